package com.ixvolia.ello.configuration.validation;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validation of configuration values.
 */
public class ConfigValueValidator {
    /**
     * The only instance is the static field below.
     */
    private ConfigValueValidator() {
        // hid constructor
        // singleton
    }

    private static final ConfigValueValidator instance = new ConfigValueValidator();

    /**
     * Return the instance of the config value validator.
     * @return the instance
     */
    public static ConfigValueValidator getInstance() {
        return instance;
    }

    /**
     * @param param Name of parameter to be validated
     * @param value Value of parameter to be validated
     * @param context Context
     * @return Value of parameter if validation was successful
     * @throws ValidationException if the value is out of range or contains invalid characters
     */
    public Object validate(@NonNull String param, Object value, 
            @NonNull Context context) throws ValidationException {
        // The cast expects an Integer for this parameter. Any other type throws
        // ClassCastException, and null throws NullPointerException on unboxing.
        if ("configAcs_IDLE_DPD".equals(param)) {
            int dpd = (Integer) value;

            // 0 is allowed, any other value must be within [20, 300]
            if (dpd != 0 && (dpd < 20 
                    || dpd > 300)) {
                throw new ValidationException("value: " + dpd + " out of range",
                        "configAcs_IDLE_DPD", 75);
            }
        } else if ("configAcs_WIFI_CALLING_SERVICE".equals(param)) {
            String s = (String) value;
            // One or more ASCII digits only, so "" and "12a" are both rejected.
            Pattern pattern = Pattern
                    .compile("^[0-9]+$");
            Matcher m = pattern.matcher(s);
            if (!m.matches()) {
                throw new ValidationException("value: " + s + " contains invalid characters",
                        "configAcs_WIFI_CALLING_SERVICE", 75);
            }
        }

        // more specific config value validations can be added here
        return value;
    }
}
