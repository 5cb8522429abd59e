/*
 * Stand-in for the installer framework's progress panel base (a host we cannot have). The
 * installer sets installerAccess before it asks the panel anything.
 */
package com.wm.distman.install;

public abstract class GenericInstallerProgressPanel {

    protected IInstallerAccess installerAccess;

    public abstract boolean isInstallPanelEnabled();

    public abstract boolean isSilentEnabled();

    public abstract boolean isConsoleEnabled();

    public abstract boolean isDockerModeEnabled();

    /** Runs the panel's work; false stops the installation. */
    public abstract boolean installExecute();

    /** The message of the key in the installer's resources, with the arguments filled in. */
    protected String msg(String key, Object... args) {
        return DistManUtils.msg(installerAccess.getResourceBundle(), key, args);
    }
}
