/*
 * Static installer helpers: blank and empty checks, choosing an existing directory for disk-space
 * checks, setting the GUI busy cursor, reading UTF-8 files, and locating the installer script
 * home.
 */
package com.zallador.installer.utils;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallImageWriter;

import java.awt.Cursor;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Util {

    /**
     * Text made only of whitespace counts as empty.
     */
    public static boolean isNullOrEmpty(String string){
        return string == null || string.trim().equals("");
    }

    public static boolean isNullOrEmptyCollection(Collection<?> collection){
        return collection == null || collection.isEmpty();
    }

    /**
     * Picks the directory whose volume is checked for space: the script file's folder, the image
     * file's folder, or the nearest existing ancestor of the install dir, falling back to the
     * working directory.
     */
    public static File diskSpaceCheckDir(IInstallerAccess installerAccess) {
        File spaceFile = null;

        if (installerAccess.isFeatureEnabled("imageScript") && installerAccess.isWriteImageScriptInstall()) {
            // for a write-script installation the directory of the script file is inspected
            spaceFile = new File(installerAccess.getRecordFilename()).getParentFile();
            if (spaceFile == null) { spaceFile = new File(System.getProperty("user.dir")); }
        } else if (installerAccess.isImageWriterInstall()) {
            InstallImageWriter iiw = installerAccess.getInstallImageWriter();
            spaceFile = iiw.getImageFile().getParentFile();
            if (spaceFile == null) { spaceFile = new File(System.getProperty("user.dir")); } // cwd
        } else { // not a script installation
            spaceFile = new File(installerAccess.getInstallDir());
            // Walks up until a folder exists; for example, for install dir /opt/a/b where only
            // /opt exists, /opt is returned.
            while (spaceFile != null && !spaceFile.exists()) {
                spaceFile = spaceFile.getParentFile();
            }
            if (spaceFile == null || !spaceFile.exists()) {
                spaceFile = new File(System.getProperty("user.dir"));
            }
        }
        return spaceFile;
    }

    /**
     * Does nothing for console installs or when no panel is present.
     */
    public static void setCursor(IInstallerAccess installerAccess, boolean busy) {
        if(installerAccess.isConsoleInstall()) { return; }
        if(installerAccess.getPanel() == null) { return; }
        installerAccess.getPanel().setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
    }

    public static Optional<String> readFileAsString(File file){
        Optional<String> result = Optional.empty();
        try(Stream<String> lines = Files.lines(file.toPath(), StandardCharsets.UTF_8)) {
            // Each line, including the last, is followed by the platform line separator; on an
            // IOException an empty Optional is returned after logging.
            result = Optional.of(lines.reduce("", (resultString, line) -> resultString + line + System.lineSeparator()));
        } catch (IOException e) {
            DebugLog.printStackTrace(13, e);
        }
        return result;
    }

    /**
     * Returns an empty Optional, not an empty list, when the file cannot be read.
     */
    public static Optional<List<String>> readFileAsList(File file){
        Optional<List<String>> result = Optional.empty();
        try(Stream<String> lines = Files.lines(file.toPath(), StandardCharsets.UTF_8)) {
            result = Optional.of(lines.collect(Collectors.toList()));
        } catch (IOException e) {
            DebugLog.printStackTrace(13, e);
        }
        return result;
    }

    public static java.nio.file.Path getInstallerScriptHome() {
        try {
            // The INSTALLER_SCRIPT_HOME variable wins; otherwise the parent of the location this
            // class was loaded from is used.
            return System.getenv().get("INSTALLER_SCRIPT_HOME") != null
                    ? ( new File((System.getenv().get("INSTALLER_SCRIPT_HOME"))).getAbsoluteFile().toPath() )
                    : new File(Util.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath().getParent();
        } catch (URISyntaxException e) {
            // The working directory is used only when the code source location cannot be turned
            // into a URI.
            DebugLog.debug(13, "Unable to get directory of Installer' script. Will use user.dir, which may cause malfunction.");
            return (new File(System.getProperty("user.dir"))).getAbsoluteFile().toPath();
        }
    }


}
