/*
 * Loads a provisioning XML stream on a background thread, parses it into key/value params and
 * applies them to stored configuration, then hands an integer status to the listener on the main
 * thread. Keys the key map knows are converted and checked by registry validators and saved
 * together only when no error was recorded. Keys it does not know are stored in preferences under
 * an "unknown_" prefix. Zero means success and the named negative codes mean failure.
 */
package com.ixvolia.ello.configuration;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.ixvolia.ello.configuration.keys.ConfigKeyMap;
import com.ixvolia.ello.configuration.keys.ConfigRegistry;
import com.ixvolia.ello.configuration.validation.ConfigValueValidator;
import com.ixvolia.ello.configuration.validation.ValidationException;
import com.ixvolia.ello.configuration.validation.Validator;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.log.AppLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class ConfigLoadTask extends AsyncTask<InputStream, Void, Integer> {

  private static final String TAG = ConfigLoadTask.class.getSimpleName();

  public static int ERROR_UNKNOWN = -1;
  public static int ERROR_MISSING_VALIDATOR = -2;
  public static int ERROR_PARSE = -3;
  public static int ERROR_INVALID_VALUE = -4;
  public static int RESULT_OK = 0;

  public interface OnResultListener {
    void onResult(int result);
  }

  /**
   * Read only in notifyResult; if it is still null when the task finishes, the result is dropped.
   */
  OnResultListener listener;

  @Override
  protected Integer doInBackground(InputStream... params) {
    return loadConfig(params);
  }

  @Override
  protected void onPostExecute(Integer result) {
    notifyResult(result);
  }

  /**
   * Only the first stream is read. Any caught parse or IO exception leaves result at
   * ERROR_UNKNOWN, so applyConfig is skipped and -1 is returned; ERROR_PARSE is never produced
   * here.
   */
  protected Integer loadConfig(InputStream... params) {

    InputStream in = params[0];

    List<ProvisioningParser.Param> paramList = null;
    int result = ERROR_UNKNOWN;

    try {

      paramList = new ProvisioningParser().parse(in);
      ProvisioningParser.logParams(paramList, "AcS Config");
      result = RESULT_OK;

    } catch (IllegalStateException e) {
      AppLog.logException(TAG, "Error in HTTP response content", e);
    } catch (IOException e) {
      AppLog.logException(TAG, "Error in HTTP response content of config XML", e);
    } catch (XmlPullParserException e) {
      AppLog.logException(TAG, "Error in config XML", e);
    }
    return result == RESULT_OK ? applyConfig(paramList) : result;
  }

  protected void notifyResult(Integer resultCode) {
    if (listener != null) {
      listener.onResult(resultCode);
    }
  }


  /**
   * Splits params by whether the key map has a config name for the key. Later duplicates of a key
   * overwrite earlier values, while the key keeps its first position in the map.
   */
  private int applyConfig(List<ProvisioningParser.Param> paramList) {

    // Apply known params through their validators. Save unknown to SharedPrefs
    ConfigKeyMap keyMap = ConfigKeyMap
        .getInstance(SmartChatApplication.getContext());

    // Keep keys known to the key map apart from all others
    Map<String, String> cpmParams = new LinkedHashMap<>(paramList.size());
    Map<String, String> mnoParams = new LinkedHashMap<>();

    for (ProvisioningParser.Param param : paramList) {
      if (keyMap.getConfigName(param.key) != null) {
        cpmParams.put(param.key, param.value);
      } else {
        mnoParams.put(param.key, param.value);
      }
    }

    int result = RESULT_OK;
    // Unknown params are written only when the known ones were applied successfully or there were
    // none.
    if (cpmParams.size() > 0) {
      result = applyValues(cpmParams);
    }

    if (result == RESULT_OK && mnoParams.size() > 0) {
      SharedPreferences.Editor edit = ScConfig.newEditor();
      // Old "unknown_" entries are removed before the new ones are written, so a key missing from
      // this set does not survive. If the set has no unknown params at all, this block is skipped
      // and the old entries stay.
      for (String key : ScConfig.getAll().keySet()) {
        if (key.startsWith("unknown_"))
          edit.remove(key);
      }
      for (Map.Entry<String, String> entry : mnoParams.entrySet()) {
        edit.putString("unknown_" + entry.getKey(), entry.getValue());
      }
      edit.apply();
    }

    return result;
  }


  /**
   * A key with no validator is skipped silently if it contains "=", or if it is longer than 40
   * characters and starts with neither "config" nor "state". Otherwise it sets
   * ERROR_MISSING_VALIDATOR, overwriting any earlier code; for example, an unregistered "state_x"
   * gives -2. A validation error is kept only if no code has been set yet.
   */
  public static int applyValues(@NonNull Map<String, String> cfgSet) {
    ConfigRegistry registry = ConfigRegistry
        .getInstance(SmartChatApplication.getContext());

    int result = RESULT_OK;
    Map<String, Object> prefsMap = new LinkedHashMap<>(cfgSet.size());

    for (Map.Entry<String, String> entry : cfgSet.entrySet()) {

      String key = entry.getKey();

      Validator validator = registry.getEntry(key);
      if (validator == null) {

        if (key.contains("=") ||
            (!key.startsWith("config") && !key.startsWith("state") && key.length() > 40)) {
          continue;
        }

        result = ERROR_MISSING_VALIDATOR;
        AppLog.logTrace(TAG, "Missing Validator. param key=" + key);
        continue;
      }

      try {
        Object convertedValue = validator.convertValue(key, entry.getValue(), SmartChatApplication.getContext());
        // Apply Value Validator
        Object finalValue = ConfigValueValidator.getInstance()
            .validate(key, convertedValue, SmartChatApplication.getContext());
        prefsMap.put(key, finalValue);
      } catch (ValidationException e) {
        AppLog.logException(TAG, "Validation Error", e);
        if (result == RESULT_OK) {
          result = e.getErrorId();
        }
      }
    }

    // Nothing is saved when any code was set, even for keys that passed validation.
    return result == RESULT_OK ? ConfigMigrator.saveAll(prefsMap) : result;
  }

  /**
   * Works like applyValues but checks values that are already typed, with no conversion. A false
   * check stops the loop at once with 9999, which replaces any earlier code, and nothing is saved.
   */
  public static int validateValues(@NonNull Map<String, ?> cfgSet) {
    ConfigRegistry registry = ConfigRegistry
        .getInstance(SmartChatApplication.getContext());

    int result = RESULT_OK;
    Map<String, Object> prefsMap = new LinkedHashMap<>(cfgSet.size());

    for (Map.Entry<String, ?> entry : cfgSet.entrySet()) {

      String key = entry.getKey();

      Validator validator = registry.getEntry(key);
      if (validator == null) {

        if (key.contains("=") ||
                (!key.startsWith("config") && !key.startsWith("state") && key.length() > 40)) {
          continue;
        }

        result = ERROR_MISSING_VALIDATOR;
        AppLog.logTrace(TAG, "Missing Validator. param key=" + key);
        continue;
      }

      try {
        if (validator.validate(key, entry.getValue(), SmartChatApplication.getContext())) {
          // Apply Value Validator
          Object finalValue = ConfigValueValidator.getInstance()
                  .validate(key, entry.getValue(), SmartChatApplication.getContext());
          prefsMap.put(key, finalValue);
        } else {
          result = 9999;
          break;
        }
      } catch (ValidationException e) {
        AppLog.logException(TAG, "Validation Error", e);
        if (result == RESULT_OK) {
          result = e.getErrorId();
        }
      }
    }

    return result == RESULT_OK ? ConfigMigrator.saveAll(prefsMap) : result;
  }
}
