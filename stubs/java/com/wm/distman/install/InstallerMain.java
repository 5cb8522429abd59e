/*
 * Stand-in for the installer's start (a host we cannot have): parses the command line, makes the
 * access object, runs the Docker sanity checks and the Docker panel as the installer would, and
 * prints each registered error. Exits 1 when there is one.
 */
package com.wm.distman.install;

import com.zallador.installer.docker.DockerProgressPanel;
import com.zallador.installer.docker.DockerSanityChecks;
import com.zallador.installer.docker.DockerSession;

public final class InstallerMain {

    private InstallerMain() {
    }

    public static void main(String[] args) {
        InstallerAccess access = run(args);
        access.getErrors().forEach(System.err::println);
        System.exit(access.getErrors().isEmpty() ? 0 : 1);
    }

    /** -debugLvl N sets the debug level, -debugFile F the debug log. */
    public static InstallerAccess run(String... args) {
        CommandLineArgs cla = new CommandLineArgs(args);
        DebugLog.setDebugLevel(Integer.parseInt(cla.getOption("debugLvl") != null ? cla.getOption("debugLvl") : "0"));
        if (cla.getOption("debugFile") != null) {
            DebugLog.setDebugLogFile(new java.io.File(cla.getOption("debugFile")));
        }
        InstallerAccess access = new InstallerAccess(cla);
        if (access.isDockerCreateImage()) {
            DockerSession session = new DockerSession(cla);
            DockerSanityChecks checks = new DockerSanityChecks(access, session);
            if (checks.areClientAndServerAvailable() && checks.isImageNameValid(session.getImageName())) {
                DockerProgressPanel panel = new DockerProgressPanel();
                panel.installerAccess = access;
                if (panel.isInstallPanelEnabled()) {
                    panel.installExecute();
                }
            }
        }
        return access;
    }
}
