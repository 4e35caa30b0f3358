package com.evmefen.chp.dad.common.utils.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.util.Base64;

import org.junit.Test;

/**
 * The CHP servers take the encrypted user name as login: it must be the same for the same key
 * and name, differ with the key and the rounds, and never show the name.
 */
public class EncryptionManagerTest
{
    /**
     * The key is passed as bytes here, so the test needs no configuration.
     */
    private static String encrypt(String key, int iterations, String user) throws Exception
    {
        EncryptionManager encryptionManager = new EncryptionManager();
        encryptionManager.setKeyValue(key.getBytes());
        encryptionManager.setIterations(iterations);
        return encryptionManager.encrypt(user);
    }

    @Test
    public void encryptsDeterministicallyUnderTheKey() throws Exception
    {
        String login = encrypt("secret", 1000, "jdoe");
        assertEquals(login, encrypt("secret", 1000, "jdoe"));
        assertNotEquals(login, encrypt("other", 1000, "jdoe"));
        // One round fewer must change the login, which shows every round reaches the key.
        assertNotEquals(login, encrypt("secret", 999, "jdoe"));
        assertNotEquals(login, encrypt("secret", 1000, "jdoe2"));
        assertFalse(login.contains("jdoe"));
        // ISO-8859-1 maps every byte to one character, so the name cannot appear among the raw
        // cipher bytes either.
        assertFalse(new String(Base64.getDecoder().decode(login), "ISO-8859-1").contains("jdoe"));
    }
}
