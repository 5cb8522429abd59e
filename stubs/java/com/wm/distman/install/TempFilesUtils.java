/*
 * Stand-in for the installer framework's temp file tracking (a host we cannot have): files are
 * made in java.io.tmpdir and remembered until they are deleted.
 */
package com.wm.distman.install;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TempFilesUtils {

    private final List<File> activeFiles = new ArrayList<>();

    public synchronized File createFile(String name) throws IOException {
        File file = new File(System.getProperty("java.io.tmpdir"), name);
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("Unable to create " + file);
        }
        activeFiles.add(file);
        return file;
    }

    /** Deletes the remembered files; those that cannot be deleted stay remembered. */
    public synchronized void deleteActiveFiles() {
        activeFiles.removeIf(file -> file.delete() || !file.exists());
    }

    public synchronized List<File> getActiveFiles() {
        return new ArrayList<>(activeFiles);
    }
}
