package com.zallador.installer.updatemanager;

import java.io.File;

/**
 * Where fixes and the bootstrapper come from: a local image file, or a remote repository (see
 * {@link FixRepoDescRemote}).
 */
public class FixRepoDesc {

    private final File location;

    public FixRepoDesc(File location) {
        this.location = location;
    }

    public boolean isLocal() {
        return location != null;
    }

    public File getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return String.valueOf(location);
    }
}
