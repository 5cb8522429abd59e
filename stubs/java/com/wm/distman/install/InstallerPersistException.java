/*
 * Stand-in for the installer framework's settings exception (a host we cannot have).
 */
package com.wm.distman.install;

public class InstallerPersistException extends Exception {

    public InstallerPersistException(String message, Throwable cause) {
        super(message, cause);
    }
}
