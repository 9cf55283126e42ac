/*
 * Saves a batch of configuration values through one SharedPreferences editor obtained from
 * ScConfig, and rewrites some older keys into the newer preference layout. saveAll walks the map
 * and hands each entry to putValue, then commits once and turns the result into a ConfigLoadTask
 * status code. putValue runs two separate if-chains. The first copies a few older keys into
 * derived preferences. The second handles identity, secrets, timers and a few keys written
 * straight through ScConfig, and sends every other key, including those the first chain already
 * handled, to ScConfig.putValue. Changing the identity moves the four stored secrets from the old
 * identity's secure store to the new one.
 */
package com.ixvolia.ello.configuration;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ixvolia.ello.configuration.keys.ConfigDefaults;
import com.selnevan.ello.log.AppLog;

import java.util.Map;

public class ConfigMigrator {

	public static int saveAll(@NonNull Map<String, ?> values) {
		
		SharedPreferences.Editor editor = ScConfig.newEditor();
		
		// Entries come in the map's own iteration order. When a value belongs to the identity key,
		// putValue calls editor.commit partway through the loop, so entries put on the editor
		// before it are already saved.
		for (Map.Entry entry : values.entrySet()) {
			try {
				putValue(editor, (String)entry.getKey(), entry.getValue(), values);
			} catch (IllegalArgumentException e) {
				AppLog.logVerbose("UpdateConfiguration", "ERROR unknown type " + entry.getValue().getClass().getSimpleName() + " for key = "+(String)entry.getKey());
				return ConfigLoadTask.ERROR_PARSE;
			}
		}
		
		// commit returns false when the write to storage fails.
		if (!editor.commit()) {
			return ConfigLoadTask.ERROR_INVALID_VALUE;
		}
		
		return ConfigLoadTask.RESULT_OK;
	}
	
	public static void putValue(@NonNull SharedPreferences.Editor editor,
	                            @NonNull String key, Object value, @NonNull Map<String, ?> values) {
		
		// Migrate some old configurations to the new mapping
		
		if ("configAcs_HO_ROAMING_AUTH_VAL".equals(key)) {
			// also mapped to HO_ROAMING_PREF
			editor.putInt("configAcs_HO_ROAMING_AUTH_VAL", (Integer)value);
			int val = (Integer)value;
			// Values 0, 1 and 3 enable HO_ROAMING_PREF. For example, 2 or 4 disables it.
			if (val == 0 || val == 1 || val == 3) {
				editor.putBoolean("HO_ROAMING_PREF", true);
			} else {
				editor.putBoolean("HO_ROAMING_PREF", false);
			}
		} else if ("configAcs_WIFI_CALLING_SERVICE".equals(key)) {
			// converting a value to new locations
			editor.putString("configAcs_WIFI_CALLING_SERVICE", (String)value);
			int val = Integer.parseInt((String)value);
			// The string is a bit mask. For example, "5" (binary 0101) turns on WiFi and HSPA and
			// leaves 3G and LTE off. When bit 0 is clear, only WIFI_CALLING_CONFIG_PREFS is
			// written, and the per-bearer preferences keep their earlier values.
			boolean calling = (val & 0x01) == 0x01;
			editor.putBoolean("WIFI_CALLING_CONFIG_PREFS", calling);
			if (calling) {
				editor.putBoolean("WIFI_CALLING_WIFI_ENGMENU_PREFS", (val & 0x01) == 0x01);
				editor.putBoolean("WIFI_CALLING_WIFI_CONFIG_PREFS", (val & 0x01) == 0x01);
				editor.putBoolean("WIFI_CALLING_3G_ENGMENU_PREFS", (val & 0x02) == 0x02);
				editor.putBoolean("WIFI_CALLING_3G_CONFIG_PREFS", (val & 0x02) == 0x02);
				editor.putBoolean("WIFI_CALLING_HSPA_ENGMENU_PREFS", (val & 0x04) == 0x04);
				editor.putBoolean("WIFI_CALLING_HSPA_CONFIG_PREFS", (val & 0x04) == 0x04);
				editor.putBoolean("WIFI_CALLING_LTE_ENGMENU_PREFS", (val & 0x08) == 0x08);
				editor.putBoolean("WIFI_CALLING_LTE_CONFIG_PREFS", (val & 0x08) == 0x08);
			}
		} else if ("configAcs_MMICOMMAND_ROUTING".equals(key)) {
			editor.putInt("configAcs_MMICOMMAND_ROUTING", (Integer)value);
			// The routing value is copied only when neither of the other two routing keys is in
			// the batch. If just one of them is given, the other is not defaulted.
			if (!values.containsKey("configAcs_USSDCOMMAND_ROUTING") && !values.containsKey("configAcs_SUPPSERVCOMMAND_ROUTING")) {
				// set defaults if not given
				editor.putInt("configAcs_USSDCOMMAND_ROUTING", (Integer)value);
				editor.putInt("configAcs_SUPPSERVCOMMAND_ROUTING", (Integer)value);
			}
		} else if ("configAcs_WIFI_SMS_CONFIG_PREFS".equals(key)) {
			editor.putBoolean("configAcs_WIFI_SMS_CONFIG_PREFS", (Boolean)value);
			editor.putBoolean("WIFI_SMS_ENGMENU_PREFS", (Boolean)value);
			editor.putBoolean("WIFI_SMS_SETTINGS_PREFS", (Boolean)value);
			
		}
			
		// Special case to convert the PASSWORD as well in case the UserID has changed.
		
		if (ConfigDefaults.identityDisplayNameKey.equals(key)) {
			
			// If the identity has actually changed, migrate the stored secrets to the new identity.
			String oldIdentity = ScConfig.getInstance().getStringPref(ConfigDefaults.identityDisplayNameKey, null);
			// TextUtils.equals treats two nulls as equal, so a null identity that is already null
			// changes nothing.
			if (!TextUtils.equals((String)value,oldIdentity)) {
				
				if (oldIdentity == null) {
					ScConfig.getInstance().putStringPref("configAcs_IDENTITY_PASSWORD", (String)value);
					editor.commit();
				} else {
					// identity was set, transfer secrets to new identity later
					String oldPass = ScConfig.getInstance().readString("configAcs_IDENTITY_PASSWORD", null);
					if (oldPass != null) {
						// remove old obsolete value.
						ScConfig.getInstance().getSecureStore(oldIdentity).remove2("configAcs_IDENTITY_PASSWORD");
					}
					// Each secret is read before anything is written, so that it can be written
					// again under the new identity after the old store entries are removed.
					String eapPass = ScConfig.getInstance().readString("configAcs_EAPPwd", null);
					if (eapPass != null) {
						// remove old obsolete value.
						ScConfig.getInstance().getSecureStore(oldIdentity).remove2("configAcs_EAPPwd");
					}
					String mmspwd = ScConfig.getInstance().readString("configAcs_WIFI_MMS_PWD", null);
					if (mmspwd != null) {
						ScConfig.getInstance().getSecureStore(oldIdentity).remove2("configAcs_WIFI_MMS_PWD");
					}
					String discoverPwd = ScConfig.getInstance().readString("configAcs_DISCOVER_PASSWORD", null);
					if (discoverPwd != null) {
						ScConfig.getInstance().getSecureStore(oldIdentity).remove2("configAcs_DISCOVER_PASSWORD");
					}
					
					
					// The editor is committed before initSecureStore, so the new value is
					// persisted before the secure store is rebuilt for the new identity.
					ScConfig.getInstance().putStringPref("configAcs_IDENTITY_PASSWORD", (String)value);
					editor.commit();
					ScConfig.getInstance().initSecureStore((String)value);
					// Only secrets that existed under the old identity are written into the new
					// identity's store.
					if (oldPass != null) {
						ScConfig.getInstance().putConfigValue("configAcs_IDENTITY_PASSWORD", oldPass, (String)value);
					}
					if (eapPass != null) {
						ScConfig.getInstance().putConfigValue("configAcs_EAPPwd", eapPass, (String)value);
					}
					if (mmspwd != null) {
						ScConfig.getInstance().putConfigValue("configAcs_WIFI_MMS_PWD", mmspwd, (String)value);
					}
					if (discoverPwd != null) {
						ScConfig.getInstance().putConfigValue("configAcs_DISCOVER_PASSWORD", discoverPwd, (String)value);	
					}
				}

			}
			
		} else if ("configAcs_IDENTITY_PASSWORD".equals(key)
			    || "configAcs_EAPPwd".equals(key)
			    || "configAcs_WIFI_MMS_PWD".equals(key)
			    || "configAcs_DISCOVER_PASSWORD".equals(key)) {
			
			// store secret configurations through this wrapper. This stores using current identity key
			String currentPwd = ScConfig.getInstance().readString(key, null);
			// An unchanged secret returns early, so it is not written again through
			// putConfigValue.
			if (TextUtils.equals(currentPwd,(String)value)) {
				// do nothing. Value is identical and should not replicate the secret
				return;
			}
			
			// The identity already stored takes priority. The identity in the same batch is used
			// only when nothing is stored yet.
			String identity = ScConfig.getInstance().getStringPref(ConfigDefaults.identityDisplayNameKey, null);
			if (TextUtils.isEmpty(identity)) {
				// if not stored yet, use the newly provided identity (if any was provided)
				identity = (String)values.get(ConfigDefaults.identityDisplayNameKey);
				if (TextUtils.isEmpty(identity)) {
					// no identity available. Bail.
					AppLog.logVerbose("UpdateConfiguration","ERROR: Invalid secure prefs key");
					return;
				}
			}
			ScConfig.getInstance().putConfigValue(key, (String)value, identity);
			
		} else if ("configAcs_ACTIVATION_VERSION_VALIDITY_TIMER".equals(key)) {

			// Upon receiving the timer value, add the current time and save the absolute time
			long duration = (Long)value;
			// The duration goes straight through ScConfig, while the derived absolute time goes on
			// the editor and waits for the batch commit.
			ScConfig.getInstance().putLongPref(key, duration);

			// Save the refresh time.
			editor.putLong("ABSOLUTETIME_VERSIONVAL", System.currentTimeMillis() + (Long)values.get("configAcs_ACTIVATION_VERSION_VALIDITY_TIMER") * 1000);
			
		} else if ("configAcs_NETWORK_TLS_PORT".equals(key)) {
			ScConfig.getInstance().putIntPref(key, (Integer)value);
			// equalsIgnoreCase returns false for null, so when the batch has no transport key the
			// secagree option is left unchanged.
			if ("TLS".equalsIgnoreCase((String)values.get("configAcs_NETWORK_TRANSPORT"))) {
				// force option for secagree to tls
				ScConfig.getInstance().putBooleanPref("NETWORK_USE_SECAGREE_TLS", true);
			}
		} else if ("PREFERRED_ACTIVATION_MODE".equals(key)) {
			String newMode = (String) value;

			ScConfig.getInstance().putStringPref(key, newMode);
		} else if ("LOG_LEVEL_SETTINGS".equals(key)) {
			ScConfig.getInstance().putIntPref(key, (Integer) value);
			// The new level takes effect in AppLog at once, before the batch is committed.
			AppLog.setLogLevel((Integer) value);
		} else {
			// Keys from the first chain also reach this branch, so they are stored under their own
			// key as well as the derived ones.
			ScConfig.putValue(editor, key, value);
		}
		
	}
	
}
