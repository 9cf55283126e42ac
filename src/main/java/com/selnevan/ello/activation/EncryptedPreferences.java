/*
 * Stores string values in a private SharedPreferences file as Base64 text of AES ciphertext, and
 * can encrypt the key names too. The constructor builds three ciphers and sets them up once
 * through initCiphers, which takes its IV from createIv and its key from the SHA-256 hash made by
 * createKey. After that, put, get and remove2 pass every key through encryptName and every value
 * through encryptString or decryptString, and all of these end in runCipher. The ciphers are
 * instance state shared by every call, and every crypto failure reaches callers as the unchecked
 * CryptoException.
 */
package com.selnevan.ello.activation;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
* Wrapper around {@link SharedPreferences} that encrypt all values before they are stored.
*/
public class EncryptedPreferences {

/**
 * CBC cipher for values; doFinal returns it to its initialized state, so this one instance serves
 * every put with the same key and IV.
 */
private final Cipher encryptCipher;
/**
 * Uses the same key and IV as encryptCipher, so it can reverse any value written by
 * storeEncrypted.
 */
private final Cipher decryptCipher;
/**
 * ECB cipher used only for key names; with no IV the same name always encrypts to the same Base64
 * text, which is what lets get and remove2 find an entry by encrypting its name again.
 */
private final Cipher keyCipher;

private final SharedPreferences preferences;
/**
 * Fixed at construction; entries written under the other setting are stored under different key
 * strings and will not be found.
 */
private final boolean encryptKeys;

/**
* Creates a new preferences set with the given name encrypted using the given password.
*
* @param context         Application context
* @param name            Name of the {@link SharedPreferences}.
* @param cryptoPassword  Password to use for encryption.
* @param encryptKeys     Whether preference keys must be encrypted as well.
*/
public EncryptedPreferences(Context context, String name, String cryptoPassword, boolean encryptKeys)
        throws CryptoException {
    try {
        encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        keyCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // Must run after all three getInstance calls, because createIv reads the block size from
        // encryptCipher.
        initCiphers(cryptoPassword);

        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        this.encryptKeys = encryptKeys;
    } catch (GeneralSecurityException e) {
        // Checked failures from cipher setup or UTF-8 encoding are rethrown as the unchecked
        // CryptoException.
        throw new CryptoException(e);
    } catch (UnsupportedEncodingException e) {
        throw new CryptoException(e);
    }
}

/**
* Initializes the ciphers using the given password.
*/
@SuppressWarnings("HardCodedStringLiteral")
protected void initCiphers(String secretKey) throws UnsupportedEncodingException, NoSuchAlgorithmException,
        InvalidKeyException,
        InvalidAlgorithmParameterException {
    // createIv needs encryptCipher to exist but not to be initialized, so it can run before any
    // init call.
    IvParameterSpec ivSpec = createIv();
    SecretKeySpec secretKeySpec = createKey(secretKey);

    encryptCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
    decryptCipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);
    // Initialized without an IV because ECB takes none.
    keyCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
}

/**
* Creates the initialization vector for the cipher.
*
* @return New {@link IvParameterSpec} filled from a fixed string.
*/
@SuppressWarnings("HardCodedStringLiteral")
protected IvParameterSpec createIv()
{
    // The AES block size is 16, so the IV is the first 16 bytes of the literal; the literal must
    // supply at least that many bytes or arraycopy throws.
    byte[] iv = new byte[encryptCipher.getBlockSize()];
    System.arraycopy("fldsjfodasjifudslfjdsaofshaufihadsf".getBytes(), 0, iv, 0, encryptCipher.getBlockSize());

    return new IvParameterSpec(iv);
}

/**
* Creates a key to be used for the ciphers.
*
* @param password The password to use as seed for the key.
* @return The key built from the password.
* @throws java.io.UnsupportedEncodingException
* @throws java.security.NoSuchAlgorithmException
*/
@SuppressWarnings("HardCodedStringLiteral")
protected SecretKeySpec createKey(String password) throws UnsupportedEncodingException, NoSuchAlgorithmException {
    // SHA-256 always yields 32 bytes, so the key is 256-bit AES whatever the password length.
    final byte[] hash = sha256(password);
    return new SecretKeySpec(hash, "AES/CBC/PKCS5Padding");
}

/**
* Generates a SHA256 hash from the given name.
*
* @param s Name the generate the hash for.
* @return Hash built from the given name.
*/
@SuppressWarnings("HardCodedStringLiteral")
protected byte[] sha256(String s) throws UnsupportedEncodingException, NoSuchAlgorithmException {
    final MessageDigest digest = MessageDigest.getInstance("SHA-256");
    digest.reset();

    // The same password gives the same key on every run, so values written earlier stay readable
    // after a restart.
    return digest.digest(s.getBytes("UTF-8"));
}

/**
* Updates the value associated with the given key in the preference set with the given value. If the provided
* value is null, the key is removed from the preference set.
*
* @param key   Key to set
* @param value New value.
*/
public void put(String key, String value) {
    if (value == null) {
        // A null value deletes the entry instead of being encrypted, so a later get returns null.
        preferences.edit().remove(encryptName(key)).apply();
    } else {
        storeEncrypted(encryptName(key), value);
    }
}

/**
* Removes the key from the preference set.
*
* @param key Key to remove.
*/
public void remove2(String key) {
    // Goes through encryptName so the entry removed is the one put wrote, whether or not key names
    // are encrypted.
    preferences.edit().remove(encryptName(key)).apply();
}

/**
* Retrieves the value for the given key.
*
* @param key Key to get the value for.
* @return The value associated with the given key or <code>null</code> if it is not set.
*/
public String get(String key) throws CryptoException {
    // The name is encrypted once for this check and again for the read; ECB output being
    // deterministic guarantees both give the same stored key.
    if (preferences.contains(encryptName(key))) {
        // The empty default is not reached in practice because contains was checked just before.
        String encrypted = preferences.getString(encryptName(key), "");
        return decryptString(encrypted);
    }

    return null;
}

/**
* Encrypts the key name using a separate cipher.
*
* @param name Key name to encrypt.
* @return Encrypted key name.
* @throws CryptoException
*          When the key cannot be encrypted.
*/
private String encryptName(String name) {
    // With encryptKeys false the name is used as is; with it true a 5-byte name pads to one
    // 16-byte block, which Base64 turns into 24 characters.
    return encryptKeys ? encryptString(name, keyCipher) : name;
}

/**
* Stores the value in the preference set using the given key name.
*
* @param name  Key name for the value.
* @param value Value to store.
* @throws CryptoException
*          When the value cannot be encrypted.
*/
private void storeEncrypted(String name, String value) throws CryptoException {
    // PKCS5 padding rounds up to the next 16-byte block: a 20-byte UTF-8 value becomes 32 bytes of
    // ciphertext, then 44 Base64 characters.
    String encrypted = encryptString(value, encryptCipher);
    preferences.edit().putString(name, encrypted).apply();
}

/**
* Encrypts the given string. The string is encrypted using the given cipher.
*
* @param input  String to encrypt.
* @param cipher to use to encrypt the string.
* @return The encrypted string Base64 encoded.
* @throws CryptoException
*          When the string cannot be encrypted.
*/
protected String encryptString(String input, Cipher cipher) throws CryptoException {
    final byte[] result;

    try {
        result = runCipher(cipher, input.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
        throw new CryptoException(e);
    }

    // NO_WRAP keeps the text on one line, which matters when the result is used as a preference
    // key.
    return Base64.encodeToString(result, Base64.NO_WRAP);
}

/**
* Decrypts the given string using the decryption cipher.
*
* @param name String to decrypt.
* @return Decrypted string.
*/
protected String decryptString(String name) {
    // Must use the same NO_WRAP flag as encryptString so the round trip matches.
    final byte[] binary = Base64.decode(name, Base64.NO_WRAP);
    // Corrupted ciphertext or a key other than the one used to write makes doFinal throw, and
    // runCipher wraps that in CryptoException.
    final byte[] raw = runCipher(decryptCipher, binary);

    try {
        return new String(raw, "UTF-8");
    } catch (UnsupportedEncodingException e) {
        throw new CryptoException(e);
    }
}

/**
* Runs the input name using the given cipher.
*
* @param cipher Cipher to use.
* @param input  Input to use on the cipher.
* @return Output of the cipher for the given input name.
* @throws CryptoException
*          When the cipher fails.
*/
private static byte[] runCipher(Cipher cipher, byte[] input) throws CryptoException {
    try {
        // Any exception from doFinal, such as bad padding, is wrapped, so callers only ever see
        // CryptoException.
        return cipher.doFinal(input);
    } catch (Exception e) {
        throw new CryptoException(e);
    }
}

/**
* Exception thrown when encryption or decryption fail.
*/
public static class CryptoException extends RuntimeException {
    /**
     * Created a new {@link CryptoException} based on an underlying exception thrown by the implementation.
     *
     * @param e The underlying exception.
     */
    public CryptoException(Throwable e) {
        super(e);
    }
}
}
