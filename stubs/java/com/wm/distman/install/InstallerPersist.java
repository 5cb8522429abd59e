/*
 * Stand-in for the installer framework's settings store (a host we cannot have): a product's
 * settings are the installer script's "<product>.<setting>" lines.
 */
package com.wm.distman.install;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.Callable;

public class InstallerPersist {

    private final Callable<Properties> script;

    InstallerPersist(Callable<Properties> script) {
        this.script = script;
    }

    /** The product's settings with the "<product>." prefix removed. */
    public Properties getProductConfiguration(String productName) throws InstallerPersistException {
        Properties settings;
        try {
            settings = script.call();
        } catch (Exception e) {
            throw new InstallerPersistException("Unable to read the settings of " + productName, e);
        }
        Properties configuration = new Properties();
        String prefix = productName + ".";
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                configuration.setProperty(key.substring(prefix.length()), settings.getProperty(key));
            }
        }
        return configuration;
    }
}
