/*
 * Stand-in for the installer framework's progress display (a host we cannot have).
 */
package com.wm.distman.install;

public interface ProgressUpdater {

    /** Shows a line of status text. */
    void updateStatus(String status);
}
