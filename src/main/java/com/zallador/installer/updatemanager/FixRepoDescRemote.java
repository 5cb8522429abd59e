/*
 * Describes a repository on a server. It passes a null location to FixRepoDesc, so isLocal() is
 * false, and LauncherParameterConstruct then casts to this type to read the URL for -serverUrl.
 */
package com.zallador.installer.updatemanager;

/**
 * A repository on a server, named by the server and the repository.
 */
public class FixRepoDescRemote extends FixRepoDesc {

    private final String serverName;
    private final String repoName;
    private final String serverUrl;

    public FixRepoDescRemote(String serverName, String repoName, String serverUrl) {
        super(null);
        this.serverName = serverName;
        this.repoName = repoName;
        this.serverUrl = serverUrl;
    }

    public String getServerName() {
        return serverName;
    }

    public String getRepoName() {
        return repoName;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    @Override
    public String toString() {
        return serverName + ":" + repoName + " (" + serverUrl + ")";
    }
}
