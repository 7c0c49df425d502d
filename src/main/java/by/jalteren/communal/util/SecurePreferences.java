/*
 * Wraps a private SharedPreferences file so that values, and optionally key names, are stored as
 * Base64 AES ciphertext. The constructor creates the ciphers, then initCiphers derives the key
 * from a SHA-256 digest of the secret and sets one fixed IV, and only then are the preferences
 * opened. put and getString run every key through transformKey and every value through encrypt or
 * decrypt. All crypto and encoding failures surface as the unchecked SecurePreferencesException.
 */
package by.jalteren.communal.util;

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

public class SecurePreferences {

    private final Cipher encryptCipher;
    private final Cipher decryptCipher;
    /**
     * ECB needs no IV, so the same key name always encrypts to the same stored name, which lookups
     * depend on.
     */
    private final Cipher keyCipher;
    private final SharedPreferences preferences;
    /**
     * When false, key names are stored exactly as given.
     */
    private final boolean encryptKeys;

    public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
        try {
            encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            keyCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        } catch (GeneralSecurityException e) {
            throw new SecurePreferencesException(e);
        }

        try {
            initCiphers(secureKey);
        } catch (GeneralSecurityException e) {
            throw new SecurePreferencesException(e);
        } catch (UnsupportedEncodingException e) {
            throw new SecurePreferencesException(e);
        }

        preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);

        this.encryptKeys = encryptKeys;
    }

    protected void initCiphers(String secureKey) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
        // Both CBC ciphers share one key and IV, so decrypt can only read values written with the
        // same secret and IV.
        IvParameterSpec ivSpec = getIv();
        SecretKeySpec secretKey = getSecretKey(secureKey);

        encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
        decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
        keyCipher.init(Cipher.ENCRYPT_MODE, secretKey);
    }

    protected IvParameterSpec getIv() {
        // The IV is the first block-size bytes (16 for AES) of a constant string, so it is the
        // same in every run. The string must be at least that long, or arraycopy throws.
        byte[] iv = new byte[encryptCipher.getBlockSize()];
        System.arraycopy("fldsjfodasjifudslfjdsaofshaufihadsf".getBytes(), 0, iv, 0, encryptCipher.getBlockSize());
        IvParameterSpec ivParamsSpec = new IvParameterSpec(iv);
        return ivParamsSpec;
    }

    protected SecretKeySpec getSecretKey(String key) throws UnsupportedEncodingException,
            NoSuchAlgorithmException {
        byte[] keyBytes = createKeyBytes(key);
        // SHA-256 always yields 32 bytes, so any secret becomes an AES-256 key.
        return new SecretKeySpec(keyBytes, "AES/CBC/PKCS5Padding");
    }

    protected byte[] createKeyBytes(String key) throws UnsupportedEncodingException,
            NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.reset();
        byte[] keyBytes = md.digest(key.getBytes("UTF-8"));
        return keyBytes;
    }

    public void put(String key, String value) {
        // A null value deletes the entry instead of storing it.
        if (value == null) {
            preferences.edit().remove(transformKey(key)).commit();
        } else {
            putEncrypted(transformKey(key), value);
        }
    }

    public boolean containsKey(String key) {
        return preferences.contains(transformKey(key));
    }

    public void removeValue(String key) {
        preferences.edit().remove(transformKey(key)).commit();
    }

    public String getString(String key) {
        // Returns null when the key is absent. An entry that fails to decrypt, e.g. one written
        // with another secret, throws SecurePreferencesException.
        if (preferences.contains(transformKey(key))) {
            String securedEncodedValue = preferences.getString(transformKey(key), "");
            return decrypt(securedEncodedValue);
        }
        return null;
    }

    public void clear() {
        // Removes every entry in the file, including any not written through this class.
        preferences.edit().clear().commit();
    }

    private String transformKey(String key) {
        // With encryptKeys, the stored name is the Base64 ciphertext of the key; without it, the
        // key itself.
        if (encryptKeys)
            key = encrypt(key, keyCipher);
        return key;
    }

    private void putEncrypted(String key, String value) {
        String secureValueEncoded = encrypt(value, encryptCipher);
        preferences.edit().putString(key, secureValueEncoded).commit();
    }

    protected String encrypt(String value, Cipher cipher) {
        byte[] secureValue;
        try {
            secureValue = doCipher(cipher, value.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new SecurePreferencesException(e);
        }
        // NO_WRAP keeps the Base64 text on one line with no trailing newline.
        String secureValueEncoded = Base64.encodeToString(secureValue, Base64.NO_WRAP);
        return secureValueEncoded;
    }

    protected String decrypt(String securedEncodedValue) {
        byte[] securedValue = Base64.decode(securedEncodedValue, Base64.NO_WRAP);
        byte[] value = doCipher(decryptCipher, securedValue);
        try {
            return new String(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new SecurePreferencesException(e);
        }
    }

    private static byte[] doCipher(Cipher cipher, byte[] bytes) {
        try {
            // doFinal resets the cipher afterwards, so the same instance serves the next call;
            // padding and key errors are wrapped.
            return cipher.doFinal(bytes);
        } catch (Exception e) {
            throw new SecurePreferencesException(e);
        }
    }

    /**
     * Unchecked wrapper, so callers need no try blocks for crypto or encoding failures.
     */
    public static class SecurePreferencesException extends RuntimeException {

        public SecurePreferencesException(Throwable e) {
            super(e);
        }
    }
}
