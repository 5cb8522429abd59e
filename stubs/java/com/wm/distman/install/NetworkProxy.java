/*
 * Stand-in for the installer framework's proxy settings (a host we cannot have): the proxy named
 * by the http.proxyHost and http.proxyPort system properties, or none.
 */
package com.wm.distman.install;

import java.net.InetSocketAddress;
import java.net.Proxy;

public final class NetworkProxy {

    private NetworkProxy() {
    }

    public static Proxy getActive() {
        String host = System.getProperty("http.proxyHost");
        if (host == null || host.isEmpty()) {
            return Proxy.NO_PROXY;
        }
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, Integer.getInteger("http.proxyPort", 80)));
    }
}
