/*
 * Pre-build checks for Docker image creation that report problems as registered installer errors
 * instead of throwing. A client built from the session runs its version command to confirm that
 * both client and server answer, and image names are matched against a lowercase pattern. Each
 * check returns false once it has registered its error.
 */
package com.zallador.installer.docker;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerError;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DockerSanityChecks {

    DockerClient dockerClient;
    IInstallerAccess installerAccess;

    public DockerSanityChecks(IInstallerAccess installerAccess, DockerSession session) {
        this.dockerClient = new DockerClient(session);
        this.installerAccess = installerAccess;
    }

    public boolean areClientAndServerAvailable() {
        try {
            ExecResult result = dockerClient.version().exec();
            String commandOutput = result.getCommandOutput();
            // Both words must appear in the version output; if either is missing, the client and
            // server count as unavailable.
            if (commandOutput.contains("Server") && commandOutput.contains("Client")) {
                return true;
            }else {
                installerAccess.registerError(new InstallerError("Installer", 0,
                        "Docker Client and/or Docker Server is NOT up and running!"));
            }
        } catch (DockerClientExecutionException e) {
            String message = "Unable to determine if Docker Client and Server are up and running!";
            installerAccess.registerError(new InstallerError("Installer", 0, message + e.toString()));
            // A command failure is registered and logged and also yields false.
            DebugLog.debug(12, message + e.toString());
        }
        return false;
    }

    public boolean isImageNameValid(String imageName) {
        // The whole string must match, so 'app-1.0' passes while 'App', 'repo/app' and the empty
        // string fail; a single leading whitespace character is also accepted.
        Pattern pattern = Pattern.compile("(\\s?[a-z0-9\\_\\.-]+)"); //accepts only whole lower case letters and numbers with separators
        Matcher matcher = pattern.matcher(imageName);
        boolean matches = matcher.matches();
        if(!matches) {
            installerAccess.registerError(new InstallerError("Installer", 0,
                    "Provided Docker image name: " + imageName +
                            " doesn't match Docker convention. Name must contains lowercase letters, digits and separators"));
        }
        return matches;
    }


}
