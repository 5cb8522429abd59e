package com.zallador.installer.updatemanager;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the Update Manager launcher options for a repository and for a proxy.
 */
public final class LauncherParameterConstruct {

    private final FixRepoDesc repoDesc;
    private final String platform;

    private LauncherParameterConstruct(FixRepoDesc repoDesc, String platform) {
        this.repoDesc = repoDesc;
        this.platform = platform;
    }

    public static LauncherParameterConstruct getInstance(FixRepoDesc repoDesc, String platform) {
        return new LauncherParameterConstruct(repoDesc, platform);
    }

    /**
     * JVM options that route the launcher's HTTP and HTTPS traffic through the proxy.
     */
    public static String getProxyParameters(FixProxyData proxyData) {
        return String.format("-Dhttp.proxyHost=%1$s -Dhttp.proxyPort=%2$d -Dhttps.proxyHost=%1$s -Dhttps.proxyPort=%2$d",
                proxyData.getHost(), proxyData.getPort());
    }

    /**
     * A local image gives "-image PATH"; a remote repository gives "-serverUrl URL"; both name the
     * platform.
     */
    public List<String> getParameters() {
        List<String> params = new ArrayList<>();
        if (repoDesc.isLocal()) {
            params.add("-image");
            params.add(repoDesc.getLocation().getAbsolutePath());
        } else {
            params.add("-serverUrl");
            params.add(((FixRepoDescRemote) repoDesc).getServerUrl());
        }
        params.add("-platform");
        params.add(platform);
        return params;
    }
}
