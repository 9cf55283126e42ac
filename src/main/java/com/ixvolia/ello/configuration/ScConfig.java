/*
 * Keeps the app's settings in a named SharedPreferences file, keeps per-user secrets in an
 * encrypted store, and migrates both from an older preferences layout on first start. A lazily
 * created singleton shares the preferences, editor and context fields with static helpers, so
 * initialize2 must run before any static accessor, which would otherwise dereference an unset
 * preferences object. Two static maps turn codec and camera-resolution names into native bit
 * values and back, for bitmaps, comma strings and string sets. Values written through put*Pref
 * stay on the shared editor until a commit or apply.
 */
package com.ixvolia.ello.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.support.annotation.NonNull;
import android.support.v7.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.sonus.wificalling.R;
import com.ixvolia.ello.configuration.keys.ConfigDefaults;
import com.ixvolia.ello.configuration.keys.ConfigRegistry;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.ixvolia.ello.configuration.validation.StringValidator;
import com.ixvolia.ello.configuration.validation.ValidationException;
import com.ixvolia.ello.configuration.validation.Validator;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.activation.EncryptedPreferences;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.call.NgnSipStack;
import com.selnevan.ello.ngn.util.NgnConfigKeys;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import junit.framework.Assert;

import org.fenvavia.tinyWRAP.tdav_codec_id_t;
import org.fenvavia.tinyWRAP.tmedia_pref_video_size_t;

/**
 * Singleton configuration store: plain settings go to SharedPreferences and secret ones to an
 * EncryptedPreferences file keyed by the reversed user name.
 */
public class ScConfig extends PrefsConfig {

    /** The encrypted store for secure entries, keyed by the user name. */
    private EncryptedPreferences secureStore = null;
    /**
     * Codec name to native codec id. Each id is ORed into a bitmap. Lookups are exact, so the
     * upper-cased names in getMediaCodecsBitmap2 and the resource names in
     * mediaCodecBitmapToString2 must match these keys.
     */
    private static HashMap<String, Integer> mediaCodecIds = new HashMap<>(12);
    /**
     * Resolution name to native video-size value. getCameraResolution uses it to turn names into a
     * bitmap, and bitmapToResolutionSet uses it to turn a bitmap back into names.
     */
    private static HashMap<String, Integer> cameraResolutionIds;

    static {
        mediaCodecIds.put("G.711A", tdav_codec_id_t.tdav_codec_id_pcma.swigValue());
        mediaCodecIds.put("G.711U", tdav_codec_id_t.tdav_codec_id_pcmu.swigValue());
        mediaCodecIds.put("AMR-NB(OA)", tdav_codec_id_t.tdav_codec_id_amr_nb_oa.swigValue());
        mediaCodecIds.put("AMR-NB(BE)", tdav_codec_id_t.tdav_codec_id_amr_nb_be.swigValue());
        mediaCodecIds.put("G.729", tdav_codec_id_t.tdav_codec_id_g729ab.swigValue());
        mediaCodecIds.put("AMR-WB(OA)", tdav_codec_id_t.tdav_codec_id_amr_wb_oa.swigValue());
        mediaCodecIds.put("AMR-WB(BE)", tdav_codec_id_t.tdav_codec_id_amr_wb_be.swigValue());
        mediaCodecIds.put("H264-BP", tdav_codec_id_t.tdav_codec_id_h264_bp.swigValue());
        mediaCodecIds.put("VP8", tdav_codec_id_t.tdav_codec_id_vp8.swigValue());
        mediaCodecIds.put("H263P", tdav_codec_id_t.tdav_codec_id_h263p.swigValue());
        mediaCodecIds.put("H263", tdav_codec_id_t.tdav_codec_id_h263.swigValue());
        mediaCodecIds.put("G.722", tdav_codec_id_t.tdav_codec_id_g722.swigValue());
    }

    static {
        cameraResolutionIds = new HashMap<String, Integer>(12);
        cameraResolutionIds.put("sqcif",
                tmedia_pref_video_size_t.tmedia_pref_video_size_sqcif.swigValue());
        cameraResolutionIds.put("qcif",
                tmedia_pref_video_size_t.tmedia_pref_video_size_qcif.swigValue());
        cameraResolutionIds.put("qvga",
                tmedia_pref_video_size_t.tmedia_pref_video_size_qvga.swigValue());
        cameraResolutionIds.put("cif", tmedia_pref_video_size_t.tmedia_pref_video_size_cif.swigValue());
        cameraResolutionIds.put("hvga",
                tmedia_pref_video_size_t.tmedia_pref_video_size_hvga.swigValue());
        cameraResolutionIds.put("vga", tmedia_pref_video_size_t.tmedia_pref_video_size_vga.swigValue());
        cameraResolutionIds.put("4cif",
                tmedia_pref_video_size_t.tmedia_pref_video_size_4cif.swigValue());
        cameraResolutionIds.put("svga",
                tmedia_pref_video_size_t.tmedia_pref_video_size_svga.swigValue());
        cameraResolutionIds.put("480p",
                tmedia_pref_video_size_t.tmedia_pref_video_size_480p.swigValue());
        cameraResolutionIds.put("720p",
                tmedia_pref_video_size_t.tmedia_pref_video_size_720p.swigValue());
        cameraResolutionIds.put("16cif",
                tmedia_pref_video_size_t.tmedia_pref_video_size_16cif.swigValue());
        cameraResolutionIds.put("1080p",
                tmedia_pref_video_size_t.tmedia_pref_video_size_1080p.swigValue());
    }

    /**
     * Returns the instance of the class.
     *
     * @return the instance
     */
    public static ScConfig getInstance() {
        // Created on the first call and stored in the shared instance field, then cast back
        // because that field is declared with a wider type.
        if (instance == null) {
            instance = new ScConfig();
        }
        return (ScConfig) instance;
    }

    /**
     * Binds the context and opens the preferences and shared editor. Only while the first-run flag
     * is missing does it also load the XML defaults, set the log level and migrate the old files.
     */
    public void initialize2(Context context) {
        AppLog.logWarning("ScConfig", "initialize()");
        this.context = context;
        preferences = context.getSharedPreferences(getPreferencesName(), 0);
        editor = preferences.edit();
        boolean alreadySetDefaultPreferences = preferences.getBoolean("_has_set_default_values",
                false);
        if (!alreadySetDefaultPreferences) {
            // With readAgain set to true the XML defaults are read again, but values already
            // stored are not overwritten.
            PreferenceManager.setDefaultValues(context, getPreferencesName(), 0,
                    R.xml.config_preferences, true);
            // Commits at once through the shared editor, before the migration writes through its
            // own editor.
            putIntPref("LOG_LEVEL_SETTINGS", 2).commit();
            // following call should be after the PreferenceManager since we are
            // going to set new values
            upgradeSharedPreferences2(context);
            // Set after the migration returns, including after its early returns, so the migration
            // is tried once. Only an exception escaping the migration leaves the flag unset for a
            // retry on the next start.
            editor.putBoolean("_has_set_default_values", true).commit();
        }
    }

    /**
     * Gets the preferences name.
     *
     * @return the preferences name
     */
    public static String getPreferencesName() {
        return "sc_configuration";
    }

    /**
     * The shared editor collects staged changes until applyChanges, commitChanges or a commit on
     * the Editor returned by a put*Pref call.
     */
    public Editor getEditor() {
        if (editor == null) {
            editor = preferences.edit();
        }
        return editor;
    }

    /**
     * A separate editor, so its changes persist only through its own commit or apply and do not
     * flush the shared editor.
     */
    public static Editor newEditor() {
        return preferences.edit();
    }

    public static Map<String, ?> getAll() {
        return preferences.getAll();
    }

    /**
     * Throws so that cloning cannot produce a second configuration object.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * apply writes asynchronously and returns nothing; commitChanges writes synchronously and
     * reports success. Both flush everything staged on the shared editor.
     */
    public static void applyChanges() {
        editor.apply();
    }

    public static boolean commitChanges() {
        return editor.commit();
    }
    /**
     * SharedPreferences holds listeners weakly, so the caller must keep its own reference or
     * callbacks can stop.
     */
    public static void registerListener(OnSharedPreferenceChangeListener listener) {
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }
    /**
     * Migrates the old layout: it finds the preferences directory, reads the old user name from a
     * backup encrypted file, copies four secrets into the new secure store, and then copies every
     * old plain entry that maps to a registered key with a matching value type. Some keys are
     * converted by hand. Plain values are committed once at the end. Any early return leaves the
     * plain preferences untouched.
     */
    public static void upgradeSharedPreferences2(Context context) {
        AppLog.logWarning("ScConfig", "upgradeSharedPreferences()");
        String sharedPreferencesPath = ScConfig.getSharedPrefsDirectory(ScConfig
                .getPreferencesName());
        if (TextUtils.isEmpty(sharedPreferencesPath)) {
            AppLog.logTrace("ScConfig", "upgradeSharedPreferences() Can't find shared preferences path");
            return;
        }
        File sharedPrefsDirectory = new File(sharedPreferencesPath);
        if (sharedPrefsDirectory == null) {
            AppLog.logTrace("ScConfig",
                    "upgradeSharedPreferences() Can't get shared preferences directory");
            return;
        }
        if (!sharedPrefsDirectory.exists()) {
            AppLog.logTrace("ScConfig",
                    "upgradeSharedPreferences() Can't get shared preferences directory");
            return;
        }
        if (!sharedPrefsDirectory.isDirectory()) {
            AppLog.logTrace("ScConfig",
                    "upgradeSharedPreferences() Can't get shared preferences directory");
            return;
        }
        if (!sharedPrefsDirectory.canRead()) {
            AppLog.logTrace("ScConfig",
                    "upgradeSharedPreferences() Can't get shared preferences directory");
            return;
        }
        String oldPrefsName = context.getPackageName() + ".ngn.utils.NgnConfigurationEntry";
        File oldFilename = null;
        EncryptedPreferences oldEncryptedPreferences = null;
        String oldUserKey = null;
        // Finds the backup encrypted file and the old config file. If several names contain
        // BACKUP, the last one in listing order wins.
        for (File sharedPreferencesFile : sharedPrefsDirectory.listFiles()) {
            if (sharedPreferencesFile.getName().contains("BACKUP")) {
                // For "abc.BACKUP.xml" the store name is "abc.BACKUP" and the user key is the
                // fixed prefix followed by "abc".
                String filename = sharedPreferencesFile.getName().replace(".xml", "");
                oldUserKey = "KINETO." + filename.replace(".BACKUP", "");
                oldEncryptedPreferences = new EncryptedPreferences(context, filename, oldUserKey,
                        true);
                continue;
            }
            if (sharedPreferencesFile.getName().contains(oldPrefsName + ".xml")) {
                oldFilename = sharedPreferencesFile;
                continue;
            }
        }
        // The migration needs both the old plain file and the backup store; without either there
        // is nothing to copy.
        if (oldFilename == null) {
            AppLog.logTrace("ScConfig",
                    "upgradeSharedPreferences() Can't get old shared preferences file");
            return;
        }
        if (oldEncryptedPreferences == null) {
            AppLog.logTrace("ScConfig",
                    "upgradeSharedPreferences() Can't get backup secure  preferences file");
            return;
        }
        SharedPreferences oldPrefs = context.getSharedPreferences(oldPrefsName, 0);
        SharedPreferences.Editor editor = newEditor();
        String TAG_OLD;
        String oldUserName;
        String stringValue;
        String IDENTITY_PASSWORD = "IDENTITY_PASSWORD.";
        String DISCOVER_PASSWORD = "DISCOVER_PASSWORD.";
        String configAcsPrefix = "configAcs_";
        String eapAuthenticationMethod = "EAPPwd";
        String REGISTRATION_STATUS = "REGISTRATION_STATSUS.";
        String IR92_3WC = "IR92_3WC.";
        String PULL_BACK_SERVICE = "PULL_BACK_SERVICE.";
        String ISVIDEOECALLNABLED = "ISVIDEOECALLNABLED.";
        String PStoPSHOSupported = "PStoPSHOSupported.";
        // start upgrade.
        TAG_OLD = SmartChatApplication.getContext().getPackageName()
                + ".ngn.utils.NgnConfigurationEntry";
        String oldPkgName = TAG_OLD;
        oldUserName = oldEncryptedPreferences.get(oldUserKey);
        if (oldUserName == null) {
            AppLog.logVerbose("ScConfig", "upgradeSharedPreferences() Can't get user name");
            return;
        }
        // Staged on the local editor and committed only by the final commit, while the secrets
        // below are written through at once.
        editor.putString(ConfigDefaults.identityDisplayNameKey, oldUserName);
        // secure preferences
        StringBuffer sb = new StringBuffer(oldUserName);
        sb.reverse();
        // Same key rule as initSecureStore, e.g. "abc" becomes "cba". Secrets written under the
        // new layout can therefore be read later with only the user name.
        String newUserKey = sb.toString();

        EncryptedPreferences encryptedPreferences = new EncryptedPreferences(context, oldPrefsName,
                newUserKey, true);
        // secure preferences
        stringValue = encryptedPreferences.get(IDENTITY_PASSWORD + TAG_OLD);
        if (stringValue != null) {
            getInstance().putConfigValue(configAcsPrefix + "IDENTITY_PASSWORD", stringValue, oldUserName);
        }
        stringValue = encryptedPreferences.get(DISCOVER_PASSWORD + TAG_OLD);
        if (stringValue != null) {
            getInstance().putConfigValue(configAcsPrefix + "DISCOVER_PASSWORD", stringValue, oldUserName);
        }
        stringValue = encryptedPreferences.get(eapAuthenticationMethod + TAG_OLD);
        if (stringValue != null) {
            getInstance().putConfigValue(configAcsPrefix + eapAuthenticationMethod, stringValue,
                    oldUserName);
        }
        stringValue = encryptedPreferences.get("WIFI_MMS_PWD." + TAG_OLD);
        if (stringValue != null) {
            getInstance().putConfigValue(configAcsPrefix + "WIFI_MMS_PWD", stringValue, oldUserName);
        }
        // normal preferences
        Map<String, ?> keys = oldPrefs.getAll();
        ConfigRegistry configRegistry = ConfigRegistry.getInstance(context);
        // Strips the old tag from each key. With package "p",
        // "FOO.p.ngn.utils.NgnConfigurationEntry" becomes "FOO", a key ending in the tag without
        // the dot loses only the tag, and any other key is kept whole before trimming.
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            String oldPkgName2 = context.getPackageName() + ".ngn.utils.NgnConfigurationEntry";
            String oldKey = entry.getKey();
            String strippedKey;
            if (oldKey.endsWith("." + oldPkgName2)) {
                int index = oldKey.indexOf("." + oldPkgName2);
                strippedKey = new String(oldKey.substring(0, index));
            } else if (oldKey.endsWith(oldPkgName2)) {
                int index = oldKey.indexOf(oldPkgName2);
                strippedKey = new String(oldKey.substring(0, index));
            } else {
                strippedKey = new String(oldKey);
            }
            String newKey = strippedKey.trim();
            // Tries the bare key in the registry first and then the "configAcs_" form. An entry
            // that matches neither is logged and dropped.
            Validator validator = configRegistry.getEntry(newKey);
            if (validator == null) {
                String configAcsKey = configAcsPrefix + newKey;
                validator = configRegistry.getEntry(configAcsKey);
                if (validator == null) {
                    AppLog.logTrace("ScConfig",
                            "Can't find new key for oldPrefKey=" + oldKey + " newKey="
                                    + newKey + "  newConfigAcsKey=" + configAcsKey);
                    continue;
                }
                newKey = configAcsKey;
            }
            Object newObj;
            try {
                // The validator gets the old value as a string. A ValidationException or any other
                // exception skips just that entry.
                newObj = validator.convertValue(newKey, keys.get(oldKey).toString(),
                        context);
            } catch (ValidationException e) {
                AppLog.logTrace("ScConfig", "Old preference " + oldKey + " failed validation oldValue="
                        + keys.get(oldKey) + "  newKey=" + newKey);
                continue;
            } catch (Exception e) {
                AppLog.logException("ScConfig", e.getMessage() + " oldKey=  newKey=" + newKey, e);
                continue;
            }
            if (newObj == null) {
                // Only string entries accept a null result, as an empty string, so the type check
                // below compares String with String.
                if (!(validator instanceof StringValidator)) {
                    AppLog.logTrace("ScConfig",
                            "null object returned from validator. newKey=" + newKey
                                    + "  oldKey=" + oldKey + "  oldValue="
                                    + keys.get(oldKey).toString());
                    continue;
                } else {
                    // string entries accept an empty value
                    newObj = new String();
                }
            }
            // The raw old value is stored, not the converted one, and only when both share a
            // class. An old Integer 5 with an integer validator is copied. An old String "5" that
            // the validator turns into an Integer is logged and skipped.
            if (keys.get(oldKey).getClass().equals(newObj.getClass())) {
                // put value in editor.
                putValue(editor, newKey, entry.getValue());
            } else {
                AppLog.logTrace("ScConfig",
                        "Preference " + oldKey + " has type "
                                + keys.get(oldKey).getClass().getSimpleName()
                                + " in old prefs file but type "
                                + newObj.getClass().getSimpleName() + " in new file");
            }
        }
        // special case for MEDIA_CODECS
        String mediaCodecBitmapString = mediaCodecBitmapToString2(oldPrefs.getInt("MEDIA_CODECS."
                + oldPkgName, NgnConfigKeys.defaultMediaCodecs));
        editor.putString("MEDIA_CODECS", mediaCodecBitmapString);
        // --------------------------for camera resolution----------------------
        int cameraVal = oldPrefs.getInt("CAMERA_RESOLUTION." + oldPkgName, 0);
        Set<String> cameraResolutions = bitmapToResolutionSet(cameraVal);
        editor.putStringSet("CAMERA_RESOLUTION",
                cameraResolutions);
        // ---------------------------for registration status----------------------
        boolean isRegistered = oldPrefs.getBoolean(REGISTRATION_STATUS + oldPkgName, false);
        editor.putBoolean("REGISTRATION_STATUS", isRegistered);
        // ----------WIFI_MMS_PORT-----------------
        editor.putInt("configAcs_WIFI_MMS_PORT",
                oldPrefs.getInt("WIFI_MMS_PORT." + oldPkgName, 0));
        // -----WIFI_MMS_USERNAME-----------------
        editor.putString("configAcs_WIFI_MMS_USERNAME",
                oldPrefs.getString("WIFI_MMS_USERNAME." + oldPkgName, null));
        // -------------STI-----------------
        editor.putString("configAcs_STI",
                oldPrefs.getString("STI." + oldPkgName, null));
        editor.putBoolean("CHAT_SERVICE_SETTINGS_PREFS",
                oldPrefs.getBoolean("CHAT_SERVICE_SETTING_PREFS." + oldPkgName, false));
        // fetching 3WC key
        boolean is3webCallingEnabled = oldPrefs.getString(IR92_3WC + oldPkgName, "false")
                .equalsIgnoreCase("true");
        editor.putBoolean("config_IR92_3WC", is3webCallingEnabled);
        // fetching PBS key
        boolean isPullBackServiceEnabled = oldPrefs
                .getString(PULL_BACK_SERVICE + oldPkgName, "false").equalsIgnoreCase("true");
        editor.putBoolean("configAcs_PULL_BACK_SERVICE", isPullBackServiceEnabled);
        // fetching VeCE key
        boolean isVeCEEnabled = oldPrefs.getString(ISVIDEOECALLNABLED + oldPkgName, "false")
                .equalsIgnoreCase("true");
        editor.putBoolean("ISVIDEOECALLNABLED", isVeCEEnabled);
        // fetching PStoPSHO
        boolean isPStoPSHOSupported = oldPrefs.getString(PStoPSHOSupported + oldPkgName, "false")
                .equalsIgnoreCase("true");
        // The boolean flag becomes the integer 2 when set and 1 otherwise.
        if (isPStoPSHOSupported)
            editor.putInt("SUPPORTED_HO_TYPE", 2);
        else
            editor.putInt("SUPPORTED_HO_TYPE", 1);
        // A single synchronous commit for everything staged above. The secrets were already stored
        // through the secure store.
        editor.commit();
    }

    /**
     * Chooses the typed put from the runtime class. Null goes through putString and so removes the
     * key. A Set is assumed to hold Strings. Any other type throws IllegalArgumentException, and a
     * null editor or key fails the JUnit assertion.
     */
    public static void putValue(@NonNull Editor editor, @NonNull String key, Object value) {
        Assert.assertNotNull(editor);
        Assert.assertNotNull(key);
        if (value == null) {
            AppLog.logTrace("ScConfig", "Saving null value for key=" + key + " as a string");
            editor.putString(key, null);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Set) {
            editor.putStringSet(key, (Set<String>) value);
        } else {
            throw new IllegalArgumentException("Cannot save value type "
                    + value.getClass().getSimpleName() + " to Shared Preferences for key=" + key);
        }
    }

    /**
     * Parses "NAME[::flag]" items separated by commas. An item is enabled unless its flag is
     * exactly "false". For "G.711A::true,VP8::false,G.722" the result ORs the two enabled ids and
     * sets priorities 1 and 3, because the priority is the 1-based position in the whole list. An
     * empty string gives 0.
     */
    public static int getMediaCodecsBitmap2() {
        String mediaCodecs = Codecs.getMediaCodecs();
        String[] mediaCodecList = TextUtils.split(mediaCodecs, ",");
        int bitmap = 0;
        for (int i = 0; i < mediaCodecList.length; i++) {
            String string = mediaCodecList[i];
            String[] subString = TextUtils.split(string, "::");
            String key = subString[0].toUpperCase();
            boolean isChecked;
            if (subString.length == 2 && "false".equals(subString[1])) {
                isChecked = false;
            } else {
                isChecked = true;
            }
            if (isChecked) {
                if (mediaCodecIds.containsKey(key)) {
                    int current = mediaCodecIds.get(key);
                    bitmap |= current;
                    // Side effect: the native stack's codec order follows the list order, not just
                    // the enabled set.
                    NgnSipStack.prioritizeCodec(current, i + 1);
                } else
                    AppLog.logVerbose("ScConfig", "getMediaCodecsBitmap() Unknown codec: " + key
                            + " found in string_array resource CARRIER_SPECIFIC_MEDIA_CODECS");
            }
        }
        return bitmap;
    }

    /**
     * Builds the inverse of the format parsed above in resource order, skipping names that are not
     * in the map. With entries G.711A and G.729 and only the PCMA bit set, the result is
     * "G.711A::true,G.729::false".
     */
    public static String mediaCodecBitmapToString2(int mediaCodecBitmap) {
        String[] deviceSpecificMediaCodecs = SmartChatApplication.getContext().getResources()
                .getStringArray(R.array.config_MEDIA_CODECS_entries);
        List<String> deviceSpecificMediaCodecList = new ArrayList<>(
                Arrays.asList(deviceSpecificMediaCodecs));
        StringBuilder sb = new StringBuilder(deviceSpecificMediaCodecList.size() * 18);
        for (String codec : deviceSpecificMediaCodecList) {
            int current;
            if (mediaCodecIds.containsKey(codec)) {
                current = mediaCodecIds.get(codec);
            } else {
                AppLog.logVerbose("ScConfig", "mediaCodecBitmapToString() unknown codec: " + codec);
                continue;
            }
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(codec);
            // A codec counts as enabled when its id shares any bit with the bitmap.
            if ((mediaCodecBitmap & current) > 0) {
                sb.append("::true");
            } else {
                sb.append("::false");
            }
        }
        return sb.toString();
    }

    /**
     * ORs the values of the known resolution names. Unknown names are logged and ignored, and an
     * empty set gives 0.
     */
    public static int getCameraResolution() {
        int ret = 0;
        Set<String> cameraResolutions = CallDisplay.Camera2.getCameraResolutions();

        for (String cameraResolution : cameraResolutions) {
            if (cameraResolutionIds.containsKey(cameraResolution))
                ret |= cameraResolutionIds.get(cameraResolution);
            else
                AppLog.logVerbose(
                        "ScConfig",
                        "Unknown resolution: "
                                + cameraResolution
                                + " in ScConfig.Calling.Videocalling.getCameraResolution()");
        }
        return ret;
    }
    /**
     * Inverse of getCameraResolution: every name whose value shares a bit with the bitmap is
     * included. 0 gives an empty set. Map order does not matter because the result is a set.
     */
    public static Set<String> bitmapToResolutionSet(int bitmap) {
        Set<String> cameraResSet = new HashSet<String>(12);
        for (Entry<String, Integer> entry : cameraResolutionIds.entrySet()) {
            int val = bitmap & entry.getValue();
            if (val != 0) {
                String key = entry.getKey();
                cameraResSet.add(key);
            }
        }
        return cameraResSet;
    }

    public synchronized EncryptedPreferences getSecureStore(@NonNull String userName) {
        // An empty or null user name fails the assertion before any store is opened.
        Assert.assertTrue("Arg key cannot be empty", !TextUtils.isEmpty(userName));

        if (secureStore == null) {
            initSecureStore(userName);
        }
        return secureStore;
    }

    /**
     * Always replaces the current store. It is opened under the plain preferences name with the
     * reversed user name as key, so one user name always gives the same key.
     */
    public synchronized void initSecureStore(@NonNull String userName) {
        Assert.assertTrue("Arg key cannot be empty", !TextUtils.isEmpty(userName));
        StringBuffer sb = new StringBuffer(userName);
        sb.reverse();
        String newUserKey = sb.toString();
        secureStore = new EncryptedPreferences(SmartChatApplication.getContext(),
                getPreferencesName(), newUserKey, true);
    }

    /**
     * The display name goes to the plain preferences and is committed at once. Every other key
     * goes to that user's encrypted store.
     */
    public synchronized void putConfigValue(@NonNull String key, String newValue,
            @NonNull String userName) {
        Assert.assertTrue("Arg entry cannot be empty", !TextUtils.isEmpty(key));
        Assert.assertTrue("Arg key cannot be empty", !TextUtils.isEmpty(userName));
        if (ConfigDefaults.identityDisplayNameKey.equals(key)) {
            putStringPref(ConfigDefaults.identityDisplayNameKey, newValue).commit();
        } else {
            getSecureStore(userName).put(key, newValue);
        }
    }

    /**
     * The display name is read from the plain preferences. Any other key is read from the secure
     * store of the stored display name, or returns the default when no name is stored. When a name
     * is stored, the result is whatever the secure store returns and the default is not used.
     */
    @Override
    public synchronized String readString(@NonNull String key, String defaultValue) {
        Assert.assertTrue("Arg entry cannot be empty", !TextUtils.isEmpty(key));
        String value;
        if (ConfigDefaults.identityDisplayNameKey.equals(key)) {
            value = getStringPref(ConfigDefaults.identityDisplayNameKey, defaultValue);
        } else {
            String userName = getStringPref(ConfigDefaults.identityDisplayNameKey, null);
            if (!TextUtils.isEmpty(userName)) {
                value = getSecureStore(userName).get(key);
            } else {
                value = defaultValue;
            }
        }
        return value;
    }

    /**
     * The getters read through the shared preferences and return the default when a key is absent.
     * A value stored with another type throws ClassCastException.
     */
    public String getStringPref(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /**
     * The put*Pref methods only stage the value on the shared editor and return it, so the caller
     * chooses to commit or apply. Nothing persists before that.
     */
    public Editor putStringPref(String key, String value) {
        getEditor().putString(key, value);
        return editor;
    }

    public int getIntPref(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public Editor putIntPref(String key, int value) {
        getEditor().putInt(key, value);
        return editor;
    }

    public float getFloatPref(String key, float defaultValue) {
        return preferences.getFloat(key, defaultValue);
    }

    public Editor putFloatPref(String key, float value) {
        getEditor().putFloat(key, value);
        return editor;
    }

    public long getLongPref(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public Editor putLongPref(String key, long value) {
        getEditor().putLong(key, value);
        return editor;
    }

    public boolean getBooleanPref(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public Editor putBooleanPref(String key, boolean value) {
        getEditor().putBoolean(key, value);
        return editor;
    }
    /**
     * Finds the directory that holds the named preferences file. It first tries the context's
     * getSharedPrefsFile by reflection, then getSharedPreferencesPath, then a path built from the
     * files directory. Any failure of the first call, including errors thrown by invoke, falls
     * through to the next.
     */
    @SuppressWarnings("JavaReflectionMemberAccess")
    private static String getSharedPrefsDirectory(String name) {
        File sharedPrefsDirectory = null;
        Context context = SmartChatApplication.getContext();
        try {
            Method getSharedPrefsFile = context.getClass().getMethod("getSharedPrefsFile", String.class);
            sharedPrefsDirectory = (File) getSharedPrefsFile.invoke(context, name);
        } catch (Throwable e) {
            Log.w("ScConfig", "Failed call getSharedPrefsFile", e);
            try {
                Method getSharedPreferencesPath = context.getClass().getMethod("getSharedPreferencesPath", String.class);
                sharedPrefsDirectory = (File) getSharedPreferencesPath.invoke(context, name);
            } catch (Exception e1) {
                Log.w("ScConfig", "Failed call getSharedPreferencesPath", e1);
                sharedPrefsDirectory = new File(context.getFilesDir(), "../shared_prefs");
            }
        }

        String sharedPrefsDirectoryPath;
        if (sharedPrefsDirectory == null) {
            sharedPrefsDirectoryPath = null;
        } else {
            // parent directory of the preferences file
            sharedPrefsDirectoryPath = sharedPrefsDirectory.getAbsolutePath();
            // Cuts off the last path segment, so "/x/shared_prefs/sc_configuration.xml" becomes
            // "/x/shared_prefs". A path with no slash after the first character gives null.
            int position = sharedPrefsDirectoryPath.lastIndexOf("/");
            if (position > 0) {
                sharedPrefsDirectoryPath = sharedPrefsDirectoryPath.substring(0, position);
            } else {
                sharedPrefsDirectoryPath = null; // not going to work
            }
        }
        return sharedPrefsDirectoryPath;
    }
}
