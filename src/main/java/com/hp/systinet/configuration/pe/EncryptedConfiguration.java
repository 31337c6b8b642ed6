/*
 * Encrypts string values with AES in CBC mode on their way into the wrapped configuration, and
 * decrypts strings coming back through the getProperty overloads and getPropertyInfo; byte arrays
 * and other objects pass both ways unchanged. Each stored string is Base64 of a fresh random IV
 * followed by the cipher text, so one value stored twice gives different text. setKey has to be
 * called before any string is written or read, and every call uses that one key. The methods not
 * overridden here forward through the wrapper, so removing, listing, iterating and stream reads
 * see the encrypted text.
 */
package com.hp.systinet.configuration.pe;

import com.hp.systinet.configuration.ConfigurationException;
import com.hp.systinet.configuration.ConfigurationWrapper;
import com.hp.systinet.configuration.PropertyInfo;
import com.hp.systinet.configuration.command.GetCommand;
import com.hp.systinet.configuration.db.L10nConfigurationDB;
import com.hp.systinet.configuration.scope.Scope;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Configuration whose string values are stored encrypted (AES) in the configuration it wraps and
 * read back in clear. Other values pass unchanged.
 */
public class EncryptedConfiguration extends ConfigurationWrapper {

    /**
     * With PKCS5 padding the cipher text is the UTF-8 length rounded up to the next multiple of
     * 16: "abc" gives 16 bytes, 32 with the IV, and 44 Base64 characters.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * Equals the AES block size; decrypt takes the first 16 decoded bytes as the IV.
     */
    private static final int IV_LENGTH = 16;

    private final SecureRandom random = new SecureRandom();
    private SecretKeySpec key;

    /**
     * Sets the key; the AES key is the SHA-256 digest of its text.
     */
    public void setKey(String aKey) {
        try {
            // SHA-256 yields 32 bytes whatever the text's length, so the key is always a 256-bit
            // AES key; a null text throws NullPointerException.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(aKey.getBytes(StandardCharsets.UTF_8));
            this.key = new SecretKeySpec(digest, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setProperty(Scope aScope, String aName, Object aValue) {
        configuration.setProperty(aScope, aName, encrypt(aName, aValue));
    }

    public void setProperty(String aName, Object aValue) {
        configuration.setProperty(aName, encrypt(aName, aValue));
    }

    public void setProperties(Scope aScope, Map<String, ?> aProperties) {
        configuration.setProperties(aScope, encryptAll(aProperties));
    }

    public void setProperties(Map<String, ?> aProperties) {
        configuration.setProperties(encryptAll(aProperties));
    }

    @SuppressWarnings("unchecked")
    public <T> T getProperty(GetCommand aCommand) {
        return (T) decrypt(aCommand.getName(), configuration.getProperty(aCommand));
    }

    @SuppressWarnings("unchecked")
    public <T> T getProperty(String aName) {
        return (T) decrypt(aName, configuration.getProperty(aName));
    }

    @SuppressWarnings("unchecked")
    public <T> T getProperty(Scope aScope, String aName) {
        return (T) decrypt(aName, configuration.getProperty(aScope, aName));
    }

    public PropertyInfo getPropertyInfo(GetCommand aCommand) {
        PropertyInfo info = configuration.getPropertyInfo(aCommand);
        if (info != null) {
            // Replaces the value inside the returned object; its type and revision stay those of
            // the stored, encrypted entry.
            info.setValue(decrypt(aCommand.getName(), info.getValue()));
        }
        return info;
    }

    private Map<String, Object> encryptAll(Map<String, ?> aProperties) {
        // Builds a new map so the caller's map keeps its clear values.
        Map<String, Object> result = new HashMap<String, Object>();
        for (Map.Entry<String, ?> entry : aProperties.entrySet()) {
            result.put(entry.getKey(), encrypt(entry.getKey(), entry.getValue()));
        }
        return result;
    }

    /**
     * @return Base64 of a random IV followed by the cipher text; a non-string value as it is
     */
    private Object encrypt(String aName, Object aValue) {
        if (!(aValue instanceof String)) {
            return aValue;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(((String) aValue).getBytes(StandardCharsets.UTF_8));
            // copyOf puts the IV at the front with zeroed room behind it, which arraycopy then
            // fills with the cipher text.
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return Base64.getEncoder().encodeToString(result);
        } catch (GeneralSecurityException e) {
            throw new ConfigurationException(new L10nConfigurationDB("configuration.pe.error-crypting", aName), e);
        }
    }

    private Object decrypt(String aName, Object aValue) {
        if (!(aValue instanceof String)) {
            return aValue;
        }
        try {
            // Every string here must have been written through this class with the same key.
            // Non-Base64 text, or text shorter than the IV, throws IllegalArgumentException, and a
            // wrong key usually fails the padding check. Both become a ConfigurationException.
            byte[] data = Base64.getDecoder().decode((String) aValue);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new ConfigurationException(new L10nConfigurationDB("configuration.pe.error-crypting", aName), e);
        }
    }
}
