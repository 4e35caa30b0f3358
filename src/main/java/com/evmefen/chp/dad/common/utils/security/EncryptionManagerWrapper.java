package com.evmefen.chp.dad.common.utils.security;

/**
 * Holds the EncryptionManager set up from the configuration when the application starts.
 */
public class EncryptionManagerWrapper
{
    /**
     * Null until ConfigWrapper.contextInitialized has run; after that every request shares this
     * one instance.
     */
    private static EncryptionManager encryptionManager;

    public static EncryptionManager getEncryptionManager()
    {
        return encryptionManager;
    }

    public static void setEncryptionManager(EncryptionManager encryptionManager)
    {
        EncryptionManagerWrapper.encryptionManager = encryptionManager;
    }
}
