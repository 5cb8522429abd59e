/*
 * Stand-in for the installer framework's install image writer (a host we cannot have).
 */
package com.wm.distman.install;

import java.io.File;

public class InstallImageWriter {

    private final File imageFile;

    public InstallImageWriter(File imageFile) {
        this.imageFile = imageFile;
    }

    public File getImageFile() {
        return imageFile;
    }
}
