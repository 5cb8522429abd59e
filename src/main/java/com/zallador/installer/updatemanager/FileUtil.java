package com.zallador.installer.updatemanager;

import com.wm.distman.install.DebugLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * File helpers used by the fix installation and the Docker panel.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Deletes a file, or a directory with everything below it. A missing file is ignored; a
     * failure is only logged.
     */
    public static void delete(File file) {
        if (!file.exists()) {
            return;
        }
        try (Stream<Path> paths = Files.walk(file.toPath())) {
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            DebugLog.debug(13, "Unable to delete " + file + ": " + e);
        }
    }

    /**
     * Makes the file executable for everybody.
     */
    public static void setExectutePermissions(Path file) {
        if (!file.toFile().setExecutable(true, false)) {
            DebugLog.debug(13, "Unable to set execute permission on " + file);
        }
    }
}
