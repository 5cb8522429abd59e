/*
 * Stand-in for the installer framework's access object (a host we cannot have): the members the
 * add-on calls. InstallerAccess implements it.
 */
package com.wm.distman.install;

import com.wm.distman.helpers.ILPUtilHelperFactory;
import com.zallador.installer.updatemanager.UpdatesInstallationSession;

import java.awt.Component;
import java.util.ResourceBundle;

public interface IInstallerAccess {

    CommandLineArgs getCommandLineArgs();

    String getInstallDir();

    String getImagePlatform();

    InstallImageReader getInstallImageReader();

    InstallImageWriter getInstallImageWriter();

    InstallerPersist getInstallerPersist();

    InstallerProductProps getInstallerProductProps();

    ILPUtilHelperFactory getLPUtilHelperFactory();

    /** The panel on screen; null when there is none. */
    Component getPanel();

    String getRecordFilename();

    ResourceBundle getResourceBundle();

    SilentInstallManager getSilentInstallManager();

    TempFilesUtils getTempFilesUtils();

    UpdatesInstallationSession getUpdatesInstallationSession();

    boolean isConsoleInstall();

    boolean isDockerCreateImage();

    boolean isFeatureEnabled(String feature);

    boolean isImageReaderInstall();

    boolean isImageWriterInstall();

    boolean isInteractiveInstall();

    boolean isWriteImageScriptInstall();

    void registerError(InstallerError error);
}
