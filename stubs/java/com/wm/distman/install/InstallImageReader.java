/*
 * Stand-in for the installer framework's install image reader (a host we cannot have).
 */
package com.wm.distman.install;

import java.io.File;

public class InstallImageReader {

    private final File imageFile;

    public InstallImageReader(File imageFile) {
        this.imageFile = imageFile;
    }

    public File getImageFile() {
        return imageFile;
    }
}
