/*
 * Stand-in for the installer framework's access object for an existing installation (a host we
 * cannot have). The installation holds install/installed.properties (the settings it was installed
 * with, in the installer script's form) and install/catalog.properties (the product catalog, see
 * InstallerProductProps, and the servers: "suite.<suite>=<server>,<server>" and
 * "server.<server>=<release>,<release>"). Both are read anew at each query.
 */
package com.wm.distman.install;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

public class InstallerAccessIntrospection extends InstallerAccess {

    private final File installDir;

    public InstallerAccessIntrospection(File installDir) {
        super(new CommandLineArgs("-readScript", new File(installDir, "install/installed.properties").getPath(),
                "-catalog", new File(installDir, "install/catalog.properties").getPath()));
        this.installDir = installDir;
    }

    @Override
    public String getInstallDir() {
        return installDir.getPath();
    }

    /** The suites of the servers data, sorted. */
    public String[] getServerSuiteVersions() {
        return catalog().stringPropertyNames().stream()
                        .filter(key -> key.startsWith("suite."))
                        .map(key -> key.substring("suite.".length()))
                        .sorted()
                        .toArray(String[]::new);
    }

    public String[] getServers(String suite) {
        return list(catalog(), "suite." + suite);
    }

    public String[] getReleases(String server) {
        return list(catalog(), "server." + server);
    }

    private static String[] list(Properties data, String key) {
        String value = data.getProperty(key, "").trim();
        return value.isEmpty() ? new String[0] : Arrays.stream(value.split(",")).map(String::trim).toArray(String[]::new);
    }
}
