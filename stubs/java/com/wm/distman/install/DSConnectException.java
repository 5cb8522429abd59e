/*
 * Stand-in for the installer framework's server connection exception (a host we cannot have).
 */
package com.wm.distman.install;

public class DSConnectException extends Exception {

    public DSConnectException(String message) {
        super(message);
    }
}
