/*
 * Stand-in for the installer framework's script handling (a host we cannot have).
 */
package com.wm.distman.install;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Optional;
import java.util.Properties;

public class SilentInstallManager {

    private final String readFilename;
    private final Properties settings;

    SilentInstallManager(String readFilename, Properties settings) {
        this.readFilename = readFilename;
        this.settings = settings;
    }

    /** The script given with -readScript. */
    public String getReadFilename() {
        return readFilename;
    }

    /** Writes the current settings to a new script file; empty when it cannot be written. */
    public Optional<File> writeScriptOnDemand() {
        try {
            File script = File.createTempFile("installer", ".script");
            try (OutputStream out = new FileOutputStream(script)) {
                settings.store(out, null);
            }
            return Optional.of(script);
        } catch (IOException e) {
            DebugLog.printStackTrace(12, e);
            return Optional.empty();
        }
    }
}
