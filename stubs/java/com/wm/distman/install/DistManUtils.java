/*
 * Stand-in for the installer framework's utilities (a host we cannot have). Platform answers come
 * from the os.name and os.arch system properties; the installer's suite version from the
 * installer.server.version system property.
 */
package com.wm.distman.install;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Consumer;

public final class DistManUtils {

    /** Platform string, description, os.name prefix, os.arch values. */
    private static final String[][] PLATFORMS = {
        {"W64", "Windows x64", "windows", "amd64 x86_64"},
        {"WNT", "Windows x86", "windows", "x86 i386"},
        {"LNXAMD64", "Linux x86-64", "linux", "amd64 x86_64"},
        {"LNXS390X", "Linux on IBM Z", "linux", "s390x"},
        {"LNXARM64", "Linux ARM 64-bit", "linux", "aarch64 arm64"},
        {"OSX", "macOS", "mac os x", "x86_64 aarch64"},
        {"AIX", "IBM AIX", "aix", "ppc64"},
        {"SOL", "Solaris SPARC", "sunos", "sparcv9"},
        {"SOLAMD64", "Solaris x86-64", "sunos", "amd64"},
        {"HP11", "HP-UX PA-RISC", "hp-ux", "pa_risc2.0w"},
        {"HP11IT", "HP-UX Itanium", "hp-ux", "ia64w"},
    };

    private DistManUtils() {
    }

    /** Platform strings with their descriptions, in a fixed order. */
    public static Map<String, String> getKnownPlatforms() {
        Map<String, String> platforms = new LinkedHashMap<>();
        for (String[] platform : PLATFORMS) {
            platforms.put(platform[0], platform[1]);
        }
        return platforms;
    }

    /** The platform string of this machine, or os.name-os.arch when no known platform matches. */
    public static String pkgString() {
        for (String[] platform : PLATFORMS) {
            if (osName().startsWith(platform[2]) && (" " + platform[3] + " ").contains(" " + osArch() + " ")) {
                return platform[0];
            }
        }
        return osName() + "-" + osArch();
    }

    public static boolean isAnyWindows() {
        return osName().startsWith("windows");
    }

    public static boolean isWindows() {
        return isAnyWindows();
    }

    public static boolean isWindows64() {
        return "W64".equals(pkgString());
    }

    public static boolean isSolaris() {
        return "SOL".equals(pkgString());
    }

    public static boolean isSolarisAMD64() {
        return "SOLAMD64".equals(pkgString());
    }

    public static boolean isHPUX() {
        return "HP11".equals(pkgString());
    }

    public static boolean isHPUXIT() {
        return "HP11IT".equals(pkgString());
    }

    public static boolean isAIX() {
        return "AIX".equals(pkgString());
    }

    public static boolean isLinux() {
        return osName().startsWith("linux");
    }

    public static boolean isLinuxAMD64() {
        return "LNXAMD64".equals(pkgString());
    }

    public static boolean isLinuxS390X() {
        return "LNXS390X".equals(pkgString());
    }

    public static boolean isMacOSX() {
        return "OSX".equals(pkgString());
    }

    public static String getInstallerServerVersion() {
        return System.getProperty("installer.server.version");
    }

    /** Copies until the end of the input, telling the consumer how many bytes each chunk held. */
    public static void copyStreamToStream(InputStream in, OutputStream out, Consumer<Long> progress) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            if (progress != null) {
                progress.accept((long) read);
            }
        }
    }

    /** Throws when the file's SHA-256 is not the expected hex value (case ignored). */
    public static void verifySha256(File file, String expectedSha256) throws IOException {
        String actual;
        try {
            actual = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        if (!actual.equalsIgnoreCase(expectedSha256)) {
            throw new IOException("SHA-256 checksum of " + file + " is " + actual + ", expected " + expectedSha256);
        }
    }

    public static String msg(ResourceBundle bundle, String key, Object... args) {
        return MessageFormat.format(bundle.getString(key), args);
    }

    private static String osName() {
        return System.getProperty("os.name").toLowerCase(Locale.ROOT);
    }

    private static String osArch() {
        return System.getProperty("os.arch").toLowerCase(Locale.ROOT);
    }
}
