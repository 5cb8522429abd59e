/*
 * Stand-in for the installer framework's server connection (a host we cannot have), on
 * HttpURLConnection. A reply status of 400 or more is a DSConnectException.
 */
package com.wm.distman.install;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class CommonConnect implements AutoCloseable {

    private static boolean sslPref;

    private final HttpURLConnection connection;

    public CommonConnect(String url, Proxy proxy) throws IOException {
        try {
            connection = (HttpURLConnection) new URL(url).openConnection(proxy);
        } catch (ClassCastException e) {
            throw new MalformedURLException("Not an HTTP URL: " + url);
        }
    }

    /** Whether connections should prefer SSL; kept for the caller to read back. */
    public static synchronized boolean getSSLPref() {
        return sslPref;
    }

    public static synchronized void setSSLPref(boolean preferSSL) {
        sslPref = preferSSL;
    }

    public URL getURL() {
        return connection.getURL();
    }

    public void doPOST(String body, String contentType) throws IOException {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
    }

    public InputStream getInputStream() throws IOException, DSConnectException {
        int status = connection.getResponseCode();
        if (status >= 400) {
            throw new DSConnectException("Server answered " + status + " for " + getURL());
        }
        return connection.getInputStream();
    }

    @Override
    public void close() {
        connection.disconnect();
    }
}
