/*
 * A servlet context listener that builds the single Config at startup, stores it both statically
 * and as a context attribute, and then sets up the shared EncryptionManager from it.
 */
package com.evmefen.chp.dad.config;

import com.evmefen.chp.dad.common.utils.security.EncryptionManager;
import com.evmefen.chp.dad.common.utils.security.EncryptionManagerWrapper;

import java.io.InputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

/**
 * Reads the configuration when the application starts: the servlets find it in the servlet
 * context under Config.CONTEXT_NAME, other code through getConfig() and the
 * EncryptionManagerWrapper.
 */
public class ConfigWrapper implements ServletContextListener
{
    private static final Logger logger = Logger.getLogger(ConfigWrapper.class);

    /** The configuration file, a path in the web application. */
    public static final String CONFIG_PATH = "/WEB-INF/CHP/config.xml";

    /**
     * Static so that code without the servlet context can reach it; it is null until
     * contextInitialized has run.
     */
    private static Config config;

    public static Config getConfig()
    {
        return config;
    }

    @Override
    public void contextInitialized(ServletContextEvent event)
    {
        ServletContext context = event.getServletContext();
        try
        {
            InputStream xml = context.getResourceAsStream(CONFIG_PATH);
            try
            {
                config = new Config(xml, context);
            } finally
            {
                xml.close();
            }
        } catch (Exception e)
        {
            // Any failure, including a missing or malformed file, is logged and rethrown.
            // contextInitialized then ends before the context attribute or the EncryptionManager
            // is set.
            logger.error(String.format("Unable to read the configuration %s", CONFIG_PATH), e);
            throw new IllegalStateException(e);
        }
        context.setAttribute(Config.CONTEXT_NAME, config);
        // This must follow the configuration read, since init takes the secret key and iteration
        // count from it. The manager is the one EncryptionManagerWrapper returns afterwards.
        EncryptionManager encryptionManager = new EncryptionManager();
        encryptionManager.setConfig(config);
        encryptionManager.init();
        EncryptionManagerWrapper.setEncryptionManager(encryptionManager);
    }

    @Override
    public void contextDestroyed(ServletContextEvent event)
    {
    }
}
