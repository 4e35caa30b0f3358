package com.evmefen.chp.dad.common.utils.security;

import com.evmefen.chp.dad.config.Config;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the user name that the CHP servers take as login. The AES key is derived from the key
 * bytes by the configured number of SHA-256 rounds, so the same key and name always give the
 * same text.
 */
public class EncryptionManager
{
    private Config config;
    private byte[] keyValue;
    private int    iterations;

    public void setConfig(Config config)
    {
        this.config = config;
    }

    /**
     * Takes the key and the iteration count from the configuration; the key's bytes are taken as
     * the static CHP clients take them.
     */
    public void init()
    {
        // Copied once here, so later calls to encrypt use these values until a setter replaces
        // them.
        this.keyValue = config.getSecretKey().getBytes();
        this.iterations = config.getIterations();
    }

    public void setKeyValue(byte[] keyValue)
    {
        this.keyValue = keyValue;
    }

    public void setIterations(int iterations)
    {
        this.iterations = iterations;
    }

    /**
     * Returns the Base64 text of the encrypted value.
     */
    public String encrypt(String value) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException
    {
        // A new digest on each call, so one shared manager can serve concurrent requests; digest()
        // resets it after every round.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] key = keyValue;
        // Each round hashes the previous result: one round gives 32 bytes, and zero rounds leave
        // the raw key bytes.
        for(int i = 0; i < iterations; i++)
        {
            key = digest.digest(key);
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // Only the first 16 bytes become the key, so AES-128 is used; a shorter key, possible only
        // with zero rounds, is padded with zero bytes by copyOf.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
        // The name is encoded as UTF-8, so the same name gives the same login on any platform.
        return Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
    }
}
