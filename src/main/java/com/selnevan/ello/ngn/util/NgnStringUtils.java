package com.selnevan.ello.ngn.util;

import android.content.Context;
import android.content.res.AssetManager;

import com.selnevan.ello.log.AppLog;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Ngn string utility class.
 */
public class NgnStringUtils {
    /**
     * Meant for String.matches, which must match the whole string, hence the leading and trailing
     * ".*". "a1" matches and "123" does not. Since "." does not cross line terminators, a letter
     * after a newline is not found.
     */
    public static String LETTER_PATTERN = ".*[a-zA-Z].*";

    /**
     * A host name (labels of letters, digits and '-', ending in an alphabetic top-level label),
     * as opposed to an IPv4 or IPv6 address.
     */
    public static final String DOMAIN_REGEX =
            "^([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}$";

    /**
     * Empty string.
     */
    public static String empty() {
        return "";
    }

    /**
     * The string "(null)".
     */
    public static String nullString() {
        return "(null)";
    }

    /**
     * Whether the specified string is null or empty?
     */
    public static boolean isEmpty(String s) {
        // Only null and "" count as empty. " " does not.
        return s == null || NgnStringUtils.empty().equals(s);
    }

    /**
     * Compares two strings for equality with optional case.
     * @param s1 string 1
     * @param s2 string 2
     * @param ignoreCase whether to observe case sensitivity
     */
    public static boolean equalsOptionalCase(String s1, String s2, boolean ignoreCase){
        // Two nulls are equal. One null and one non-null are never equal.
        return (s1 != null && s2 != null) ? ignoreCase ? s1.equalsIgnoreCase(s2) : s1.equals(s2) : (s1 == null && s2 == null);
    }

    /**
     * Strip delimiter from the given string.
     *
     * @param target the given target string
     * @param delimiter the delimiter
     * @return the string without delimiters
     */
    public static String stripDelimiter(String target, String delimiter) {
        if (!isEmpty(target) && !isEmpty(delimiter)) {
            // The length check stops overlapping delimiters: "aba" with "ab" is returned unchanged
            // instead of failing in substring. "\"abc\"" with "\"" gives "abc", and "\"\"" gives
            // "".
            if (target.length() >= 2 * delimiter.length() && target.startsWith(delimiter) && target.endsWith(delimiter)) {
                return target.substring(delimiter.length(), target.length() - delimiter.length());
            }
        }

        return target;
    }

    /**
     * Looks only in the app's private files directory. Any FileNotFoundException means false.
     */
    public static boolean fileExists(Context context, String filename) {
        boolean flag = false;
        FileInputStream fis = null;
        try
        {
            fis = context.openFileInput(filename);

        }
        catch (FileNotFoundException e)
        {
            return flag;
        }
        if (fis == null) {
            return flag;
        }
        flag = true;
        if (fis != null)
            try {
                fis.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        return flag;
    }

    public static void copyAssetToFiles (Context context, String fileName) {
        String dst = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            AppLog.logDebug("SmartChat:NgnStringUtils", "copyFileFromassetsToData  "+fileName);
            // An existing file is never overwritten, even if the asset differs.
            if (fileExists(context,fileName))
            {
                AppLog.logDebug("SmartChat:NgnStringUtils", "openFileoInStreamReader returned true  ");
            }
            else
            {
                AssetManager assetManager = context.getAssets();
                // Same directory that openFileInput reads, so fileExists sees the copied file on
                // the next call.
                dst = context.getFilesDir().getPath() + "/" + fileName;

                in = assetManager.open(fileName);
                out = new BufferedOutputStream(new FileOutputStream(dst));
                byte[] buf = new byte[1024];
                int len;
                // Copies in chunks of up to 1024 bytes until read returns -1 at end of stream.
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
                out.close();
                in.close();
            }
        } catch (IOException e) {
            // Failures are printed, not rethrown. The caller cannot tell whether the copy
            // happened.
            e.printStackTrace();
        }
    }
}
