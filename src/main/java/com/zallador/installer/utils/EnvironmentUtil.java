package com.zallador.installer.utils;

import java.io.File;

/**
 * Facts about the environment an installation runs in.
 */
public final class EnvironmentUtil {

    private EnvironmentUtil() {
    }

    /**
     * The first line of version.txt in the Update Manager directory; empty when there is none.
     */
    public static String getUpdateManagerVersion(File updateManagerDir) {
        return Util.readFileAsList(new File(updateManagerDir, "version.txt"))
                   .filter(lines -> !lines.isEmpty())
                   .map(lines -> lines.get(0).trim())
                   .orElse("");
    }
}
