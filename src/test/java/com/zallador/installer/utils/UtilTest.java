/*
 * Tests the small Util and StringUtil helpers: blank checks, version trimming, numeric checks, the
 * directory used for the disk space check for each kind of install, the busy cursor on the
 * installer panel, file reading into Optional, and INSTALLER_SCRIPT_HOME resolution.
 */
package com.zallador.installer.utils;

import com.wm.distman.install.CommandLineArgs;
import com.wm.distman.install.InstallerAccess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.JPanel;
import java.awt.Component;
import java.awt.Cursor;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

class UtilTest {

    @TempDir
    Path dir;

    @Test
    void emptyChecksVersionsAndNumbers() {
        // Whitespace-only strings count as empty, but a collection holding an empty string does
        // not.
        assertTrue(Util.isNullOrEmpty(null));
        assertTrue(Util.isNullOrEmpty(" \t"));
        assertFalse(Util.isNullOrEmpty(" a "));
        assertTrue(Util.isNullOrEmptyCollection(null));
        assertTrue(Util.isNullOrEmptyCollection(List.of()));
        assertFalse(Util.isNullOrEmptyCollection(List.of("")));
        // Only a fourth part is dropped; a version with fewer than three parts is returned
        // unchanged.
        assertEquals("10.15.0", StringUtil.getMajorMinorMicroVersion("10.15.0.0000-0123"));
        assertEquals("10.15", StringUtil.getMajorMinorMicroVersion("10.15"));
        assertTrue(StringUtil.isNumeric("12"));
        // A decimal point makes the string non-numeric.
        assertFalse(StringUtil.isNumeric("1.5"));
    }

    File checkDir(String... args) {
        return Util.diskSpaceCheckDir(new InstallerAccess(new CommandLineArgs(args)));
    }

    @Test
    void diskSpaceCheckDirForEachInstallKind() throws IOException {
        String script = dir.resolve("s/install.script").toString();
        String image = dir.resolve("i/image.zip").toString();
        // With the imageScript feature the script's directory is checked, without it the image's
        // directory; for a read script, InstallDir dir/not/yet does not exist, so dir, its nearest
        // existing ancestor, is used.
        assertEquals(new File(dir + "/s"), checkDir("-features", "imageScript", "-writeScript", script, "-writeImage", image));
        assertEquals(new File(dir + "/i"), checkDir("-writeScript", script, "-writeImage", image));
        Path read = Files.writeString(dir.resolve("read.script"), "InstallDir=" + dir.resolve("not/yet"));
        assertEquals(dir.toFile(), checkDir("-readScript", read.toString()));
    }

    @Test
    void busyCursorOnlyOnAPanelOutsideAConsoleInstall() {
        JPanel panel = new JPanel();
        // A local subclass so getPanel returns a real panel whose cursor can be inspected.
        class WithPanel extends InstallerAccess {
            WithPanel(String... args) {
                super(new CommandLineArgs(args));
            }

            @Override
            public Component getPanel() {
                return panel;
            }
        }
        // A console install leaves the cursor alone even when busy is requested.
        Util.setCursor(new WithPanel("-console"), true);
        assertEquals(Cursor.DEFAULT_CURSOR, panel.getCursor().getType());
        Util.setCursor(new WithPanel(), true);
        assertEquals(Cursor.WAIT_CURSOR, panel.getCursor().getType());
        Util.setCursor(new WithPanel(), false);
        assertEquals(Cursor.DEFAULT_CURSOR, panel.getCursor().getType());
        // The default access is used only to show that the call does not throw.
        Util.setCursor(new InstallerAccess(new CommandLineArgs()), true);
    }

    @Test
    void readFileAsStringAndList() throws IOException {
        File file = Files.writeString(dir.resolve("f.txt"), "a\nb\n").toFile();
        String sep = System.lineSeparator();
        // readFileAsString ends every line with the system line separator; a missing file gives
        // Optional.empty from both methods.
        assertEquals(Optional.of("a" + sep + "b" + sep), Util.readFileAsString(file));
        assertEquals(Optional.of(List.of("a", "b")), Util.readFileAsList(file));
        assertEquals(Optional.empty(), Util.readFileAsString(new File(dir + "/none")));
        assertEquals(Optional.empty(), Util.readFileAsList(new File(dir + "/none")));
    }

    @Test
    void installerScriptHomeFromTheEnvironment() {
        String home = System.getenv("INSTALLER_SCRIPT_HOME");
        assertNotNull(home, "surefire sets INSTALLER_SCRIPT_HOME");
        // The result is the absolute form of the variable's value.
        assertEquals(new File(home).getAbsoluteFile().toPath(), Util.getInstallerScriptHome());
    }
}
