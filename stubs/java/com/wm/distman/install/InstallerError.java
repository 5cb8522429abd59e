/*
 * Stand-in for the installer framework's error record (a host we cannot have).
 */
package com.wm.distman.install;

public class InstallerError {

    private final String source;
    private final int severity;
    private final String message;

    /** Severity 0 is an error, 1 a warning. */
    public InstallerError(String source, int severity, String message) {
        this.source = source;
        this.severity = severity;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return (severity == 0 ? "ERROR" : "WARNING") + " [" + source + "] " + message;
    }
}
