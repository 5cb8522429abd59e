package com.zallador.installer.updatemanager;

/**
 * The proxy that Update Manager uses to reach a remote repository.
 */
public class FixProxyData {

    private final String host;
    private final int port;

    public FixProxyData(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return "Proxy " + host + ":" + port;
    }
}
