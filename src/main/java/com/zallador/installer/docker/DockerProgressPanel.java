/*
 * Builds a Docker image with the product installed inside it. installExecute logs in to a registry
 * when credentials are given and writes a base Dockerfile. That Dockerfile copies the installer,
 * its script, an optional install image and license files into a base image and runs the installer
 * there; the result is built as a temporary '-base' image. The installed tree is then copied out
 * of a container of that image into an 'installation' folder, and the final image is built from
 * the Dockerfile found there. When product YAI is selected, a second gateway image is stacked on
 * top. The base image and the folder are removed in a finally block whether or not the build
 * succeeded.
 */
package com.zallador.installer.docker;

import com.zallador.installer.docker.dockerfile.Dockerfile;
import com.zallador.installer.docker.dockerfile.DockerfileGenerationException;
import com.zallador.installer.docker.dockerfile.DockerfileGenerator;
import com.zallador.installer.updatemanager.FileUtil;
import com.zallador.installer.updatemanager.UpdatesInstallationSession;
import com.zallador.installer.utils.CommandExecutor;
import com.zallador.installer.utils.Util;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.GenericInstallerProgressPanel;
import com.wm.distman.install.InstallerError;
import com.wm.distman.install.InstallerPersistException;
import com.wm.distman.install.SilentInstallManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Installer panel whose real work is in installExecute; the silent, console and docker mode flags
 * all report true, so the panel also runs outside the graphical flow.
 */
public class DockerProgressPanel extends GenericInstallerProgressPanel {

    /**
     * File name of the gateway Dockerfile, looked up under
     * IntegrationServer/instances/<instance.name>/packages of the copied installation.
     */
    private static final String DOCKERFILE_IS_APIGW = "Dockerfile_IS_APIGW";
    /**
     * File name of the Dockerfile expected at the root of the copied installation; the first final
     * build uses it.
     */
    private static final String DOCKERFILE_IS = "Dockerfile_IS";
    /**
     * Set anew on each installExecute call; the private helpers read the base image and registry
     * credentials from it, so they only work after it is assigned.
     */
    private DockerSession ds;

    @Override
    public boolean isInstallPanelEnabled() {
        DebugLog.debug(15, "DPP >> Checking DockerProgressPanel");
        // Enabled only when Docker image creation was requested and the run is not just writing an
        // installer script.
        return installerAccess.isDockerCreateImage() && !installerAccess.getCommandLineArgs().isWriteScript();
    }

    @Override
    public boolean isSilentEnabled() {
        return true;
    }

    @Override
    public boolean isConsoleEnabled() {
        return true;
    }

    @Override
    public boolean isDockerModeEnabled() {
        return true;
    }

    @Override
    public boolean installExecute() {
        DebugLog.debug(16, "Executing DockerProgressPanel");
        ds = new DockerSession(installerAccess.getCommandLineArgs());
        Path workDir = ds.getInstallerExecutableDir();
        String imageName = ds.getImageName();
        // Tag of the intermediate image; for example, image name 'shop' gives 'shop-base'. It
        // lives only until the finally block removes it.
        String imageNameBase = imageName + "-base";
        DockerClient dockerClient = new DockerClient(ds);
        // Stays empty until the base image exists, so the finally block removes an image only when
        // one was created.
        Optional<String> baseImageId = Optional.empty();

        boolean isLoginSuccessfulOrNoLoginNeeded = performRepositoryLogin(dockerClient);
        // A failed login has already been registered as an installer error. Like every path here,
        // this one returns true, leaving failure reporting to registerError.
        if (!isLoginSuccessfulOrNoLoginNeeded) {
            return true;
        }

        try {
            Path dockerfileBasePath = workDir.resolve("Dockerfile-base");

            // Resolved before any Docker command runs, so a missing script aborts the whole
            // process early.
            String installerScriptName = retrieveInstallerScript();

            List<String> additionalDockerfileEntries = new ArrayList<>();
            // When installing from an image file, that file is copied into the base image as well.
            if (installerAccess.isImageReaderInstall()) {
                additionalDockerfileEntries.add(getCopyImageCommand(workDir));
            }
            additionalDockerfileEntries.addAll(retrieveLicenseFiles(workDir));

            // The extra RUN entries point the gateway step at the '<name>-is' tag. That is the tag
            // the first final build gets when YAI is selected, so the gateway image layers on it.
            Dockerfile dockerfileBase = generateDockerfile(
                    additionalDockerfileEntries,
                    prepareAdditionalRunEntries(imageName + "-is"),
                    installerScriptName);
            try {
                dockerfileBase.store(dockerfileBasePath);
            } catch (DockerfileGenerationException e) {
                throw new DockerImageGenerationException(e);
            }

            System.out.println();
            System.out.println(String.format("Building '%s' Docker image ...", imageName));

            dockerClient.buildImage()
                        .withDockerFile(dockerfileBasePath.toFile())
                        .withTag(imageNameBase)
                        .exec();

            // Takes the first 12 characters of the trimmed listing output as the short image id.
            // It is recorded before anything else can fail, so the finally block can delete the
            // base image from this point on. Output shorter than 12 characters throws
            // StringIndexOutOfBoundsException, which the catch below does not cover, though the
            // finally block still runs.
            baseImageId = Optional.of(dockerClient.listImages()
                                                  .withTag(imageNameBase)
                                                  .exec()
                                                  .getCommandOutput().trim()
                                                  .substring(0, 12));

            // This container only serves as the source for the copy below and is removed right
            // after it; its id is cut to 12 characters the same way.
            String containerId = dockerClient.createContainer()
                                             .withId(baseImageId.get())
                                             .exec()
                                             .getCommandOutput().trim()
                                             .substring(0, 12);

            // Copies the installed tree out of the container into workDir/installation.
            dockerClient.copy()
                        .from(containerId)
                        .usingSource(retrieveFormattedInstallDir())
                        .toDestination("./installation")
                        .exec();
            Path tempInstallationWorkDir = workDir.resolve("installation");

            // Must run before the finally block deletes the installation folder, because the log
            // is read from the copied tree.
            copyUpdatesLog(tempInstallationWorkDir);

            dockerClient.removeContainer().withId(containerId).exec();
            // Second client rooted at the copied installation, so the following builds work in
            // that folder.
            DockerClient dockerClientTempInstallation = new DockerClient(tempInstallationWorkDir.toFile());

            // With YAI selected, this image is tagged '<name>-is' as the base for the gateway
            // build; otherwise it is the final image, tagged with the plain name.
            dockerClientTempInstallation.buildImage()
                                        .withDockerFile(tempInstallationWorkDir.resolve(DOCKERFILE_IS).toFile())
                                        .withTag(isAPIGWSelected() ? imageName + "-is" : imageName)
                                        .exec();

            if (isAPIGWSelected()) {
                CommandExecutor commandExecutor = new CommandExecutor();
                try {
                    // Swaps in the gateway .dockerignore, prepared inside the base image by the
                    // extra RUN entries, before the gateway build runs in the same folder.
                    commandExecutor.command("mv",
                            tempInstallationWorkDir.resolve(".dockerignore_apigw").toString(),
                            tempInstallationWorkDir.resolve(".dockerignore").toString());
                    commandExecutor.execute(tempInstallationWorkDir.toFile(), null);
                } catch (InterruptedException t) {
                    // Restores the interrupt flag before converting to the common failure type.
                    Thread.currentThread().interrupt();
                    throw new DockerImageGenerationException(t);
                } catch (IOException e1) {
                    throw new DockerImageGenerationException(e1);
                }

                String instanceName;
                try {
                    // The PIECore instance.name decides which instance's packages directory holds
                    // the gateway Dockerfile.
                    instanceName = installerAccess.getInstallerPersist().getProductConfiguration("PIECore")
                                                  .getProperty("instance.name");
                } catch (InstallerPersistException e) {
                    throw new DockerImageGenerationException(e);
                }

                Path apiGWDockerfilePath = tempInstallationWorkDir.resolve("IntegrationServer")
                                                                  .resolve("instances")
                                                                  .resolve(instanceName)
                                                                  .resolve("packages")
                                                                  .resolve(DOCKERFILE_IS_APIGW);
                dockerClientTempInstallation.buildImage()
                                            .withDockerFile(apiGWDockerfilePath.toFile())
                                            .withTag(imageName)
                                            .exec();
            }
            System.out.println();
            System.out.println(String.format("Successfully build '%s' Docker image.", imageName));
        } catch (DockerImageGenerationException | DockerClientExecutionException e) {
            DebugLog.printStackTrace(16, e);
            installerAccess.registerError(new InstallerError("Installer", 0,
                    msg("DockerProgressPanel.failedDockerImagePreparation", imageName, e.toString())));
            return true;
        } finally {
            // Cleanup runs on success and failure alike: first the base image is removed, then the
            // copied installation folder.
            removeBaseImage(dockerClient, baseImageId);
            removeTempInstallationDir(workDir.resolve("installation").toFile());
        }
        return true;
    }

    private boolean performRepositoryLogin(DockerClient dockerClient) {
        // Login is attempted only when both user and password were given; if either is missing,
        // the method reports success without contacting a registry.
        if (ds.getRegistryUser() != null && ds.getRegistryPwd() != null) {
            try {
                dockerClient.login().exec();
            } catch (DockerClientExecutionException e) {
                DebugLog.printStackTrace(16, e);
                installerAccess.registerError(new InstallerError("Installer", 0,
                        msg("DockerProgressPanel.failedDockerLogin", e.toString())));
                // Returning false makes installExecute stop before building anything.
                return false;
            }
        }
        return true;
    }

    private void copyUpdatesLog(Path tempInstallationWorkDir) {
        // Update manager debug log inside the copied installation; it exists only if updates were
        // installed in the image.
        Path updatesLogPath = tempInstallationWorkDir.resolve("SAGUpdateManager")
                                                     .resolve("UpdateManager")
                                                     .resolve("logs")
                                                     .resolve("debug")
                                                     .resolve("debug.log");
        if (Files.exists(updatesLogPath)) {
            try {
                // Destination is install/logs/updatesLog.txt under the install directory on the
                // local filesystem; an earlier copy there is replaced.
                Path updatesLogDestinationPath = Paths.get(retrieveFormattedInstallDir())
                                                      .resolve("install")
                                                      .resolve("logs")
                                                      .resolve("updatesLog.txt");
                DebugLog.debug(16, String.format("Copying %s to %s ...",
                        updatesLogPath,
                        updatesLogDestinationPath));
                Files.copy(updatesLogPath,
                        updatesLogDestinationPath,
                        StandardCopyOption.REPLACE_EXISTING);
                DebugLog.debug(16,
                        String.format("%s was copied successfully to %s", updatesLogPath,
                                updatesLogDestinationPath));
            } catch (IOException e) {
                // A copy failure is only logged, and the image build carries on.
                DebugLog.debug(13,
                        String.format("Unable to copy %s to %s directory.", updatesLogPath, retrieveFormattedInstallDir()));
            }
        }
    }

    private void removeTempInstallationDir(File tempInstallationDir) {
        // There is nothing to delete when a failure came before the copy step created the folder.
        if (tempInstallationDir.exists()) {
            FileUtil.delete(tempInstallationDir);
        }
    }

    private void removeBaseImage(DockerClient dockerClient, Optional<String> baseImageId) {
        if (baseImageId.isPresent()) {
            try {
                dockerClient.removeImage()
                            .withId(baseImageId.get())
                            .exec();
            } catch (DockerClientExecutionException e) {
                DebugLog.printStackTrace(e);
                // A removal failure is registered but not rethrown, so the finally block still
                // goes on to delete the temporary folder.
                installerAccess.registerError(new InstallerError("Installer", 1,
                        msg("DockerProgressPanel.failedBaseDockerImageRemoval", baseImageId.get())));
            }
        }
    }

    private String retrieveFormattedInstallDir() {
        String installDir = installerAccess.getInstallDir();
        // Appends one slash when it is missing: '/opt/app' becomes '/opt/app/', and '/opt/app/'
        // stays as is. The result is the container copy source and the root of the log
        // destination.
        return installDir.endsWith("/") ? installDir : installDir + '/';
    }

    private boolean isAPIGWSelected() {
        Set<String> remoteEnabledProductNames = installerAccess.getInstallerProductProps()
                                                               .getRemoteEnabledProductNamesSet();
        // YAI among the remote-enabled product names switches on the extra gateway steps.
        return remoteEnabledProductNames.contains("YAI");
    }

    private List<String> retrieveLicenseFiles(Path workDir) throws DockerImageGenerationException {
        Map<String, String> licensePaths = null;
        try {
            // Keys are absolute paths and values are bare file names. When two configured paths
            // resolve to the same absolute path, the first one wins, so each file is copied once.
            licensePaths = extractProductsLicensePaths()
                    .stream()
                    .map(File::new)
                    .collect(Collectors.toMap(File::getAbsolutePath, File::getName, (x1, x2) -> x1));
        } catch (InstallerPersistException e) {
            throw new DockerImageGenerationException(e);
        }
        List<String> licensePathsToAdd = new ArrayList<>();
        for (Map.Entry<String, String> licensePathEntry : licensePaths.entrySet()) {
            File licenseFile = new File(licensePathEntry.getKey());
            // Configured license files that do not exist are skipped without an error.
            if (licenseFile.exists()) {
                Path target = null;
                try {
                    // The copy lands in workDir under its own name so the build can reach it, and
                    // it is deleted when the JVM exits.
                    target = Files.copy(licenseFile.toPath(), workDir.resolve(licensePathEntry.getValue()),
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    throw new DockerImageGenerationException(e);
                }
                target.toFile().deleteOnExit();
                // Forms a copy entry from the workDir file name to the license's original absolute
                // path, for example 'lic.xml /opt/keys/lic.xml', so inside the image the file sits
                // where the configuration points.
                licensePathsToAdd.add(licensePathEntry.getValue() + " " + licensePathEntry.getKey());
            }
        }
        return licensePathsToAdd;
    }

    private String retrieveInstallerScript() throws DockerImageGenerationException {
        SilentInstallManager silentInstallManager = installerAccess.getSilentInstallManager();

        Optional<File> installerScript;
        if (installerAccess.isInteractiveInstall()) {
            // if installation flow type is interactive we use automatically generated installer action file
            installerScript = silentInstallManager.writeScriptOnDemand();
            if (installerScript.isPresent()) {
                // The generated script is temporary and is removed at JVM exit.
                installerScript.get().deleteOnExit();
            }
        } else {
            // Non-interactive runs reuse the script given with the read option.
            installerScript = Optional.of(new File(silentInstallManager.getReadFilename()));
        }

        // An absent generated script and a path that does not exist both end in the same failure.
        if (installerScript.isPresent() && installerScript.get().exists()) {
            File installerScriptFile = installerScript.get();
            String installerScriptName = installerScriptFile.getName();
            DebugLog.debug(16, String.format("DPP>> Using %s installer script.", installerScriptFile));

            // Only a user-supplied script is copied into the installer script home, which is also
            // DockerSession's default workDir, so the Dockerfile can refer to it by bare name.
            if (!installerAccess.isInteractiveInstall()) {
                try {
                    Files.copy(
                            installerScript.get().toPath(),
                            Paths.get(Util.getInstallerScriptHome().toString(), installerScriptName),StandardCopyOption.REPLACE_EXISTING);
                        } catch (IOException e) {
                        String errorMessage = "DPP>> Cannot copy installer script from "
                                + installerScript.get().toPath() + " to "
                                + Paths.get(Util.getInstallerScriptHome().toString(), installerScriptName).toString()
                                + " because: "
                                + "Error msg: " + e.getMessage() + System.lineSeparator() + "Stacktrace: "
                                + e.getStackTrace();
                        DebugLog.debug(12, errorMessage);
                        throw new DockerImageGenerationException("Installer script needed for docker image preparation is not available.");
                    }
                }
                // Only the file name is returned; the Dockerfile copies it from workDir into
                // SAG_HOME.
                return installerScriptName;
            } else {
                throw new DockerImageGenerationException("Installer script needed for docker image preparation is not available.");
            }
    }

    private Set<String> extractProductsLicensePaths() throws InstallerPersistException {
        Set<String> products = installerAccess.getInstallerProductProps().getRemoteEnabledProductNamesSet();
        Set<String> paths = new HashSet<>();
        for (String product : products) {
            // Reads license.file from each remote-enabled product's configuration; null or empty
            // values are ignored, and the set collapses duplicates.
            String licensePath = (String) installerAccess.getInstallerPersist().getProductConfiguration(product).get("license.file");
            if (!Util.isNullOrEmpty(licensePath)) {
                paths.add(licensePath);
            }
        }
        return paths;
    }

    private Dockerfile generateDockerfile(List<String> additionalCopyEntries, List<String> additionalRunEntries, String installerScriptName) {
        String installDir = installerAccess.getInstallDir();
        // Falls back to centos:7 when no base image was given.
        String baseImage = ds.getBaseImage() != null ? ds.getBaseImage() : "centos:7";
        // The installer executable's name comes from the INSTALLER_SCRIPT_NAME environment
        // variable; the executable is copied in by that name, like the script.
        String installerExecutableName = System.getenv().get("INSTALLER_SCRIPT_NAME");
        String productScriptRunInstruction = String.format("cd %s/IntegrationServer/docker; ./is_container.sh createDockerfile -Dimage.name=%s",
                installDir, baseImage);

        UpdatesInstallationSession updatesInstallationSession = installerAccess.getUpdatesInstallationSession();
        // Adds '-updateManagerRepository <repo>' only when the updates session is initialized and
        // names a repository; otherwise the empty string leaves the switch out of the installer
        // command.
        String updateManagerRepositorySwitch = (updatesInstallationSession.isInitialized() && updatesInstallationSession
                .getUpdatesInstallationSessionOptions().getUpdateManagerRepository() != null)
                        ? String.format("%s %s", "-updateManagerRepository",
                                updatesInstallationSession.getUpdatesInstallationSessionOptions()
                                .getUpdateManagerRepository())
                        : "";

        // Instruction order matters: files are copied before the installer runs, the installer
        // runs before is_container.sh creates the product Dockerfile, and the gateway entries come
        // last.
        return DockerfileGenerator.newBuilder()
                                  .from(baseImage)
                                  .env(String.format("SAG_HOME %s", installDir))
                                  .copy(String.format("%s ${SAG_HOME}/%s", installerExecutableName,
                                          installerExecutableName))
                                  .copy(String.format("%s ${SAG_HOME}/%s", installerScriptName,
                                          installerScriptName))
                                  .copy(additionalCopyEntries)
                                  .run(String.format(
                                          "%s/%s -console %s -readScript %s/%s -scriptErrorInteract no -debugOut || true",
                                          installDir, installerExecutableName,
                                          updateManagerRepositorySwitch, installDir,
                                          installerScriptName))
                                  .run(productScriptRunInstruction)
                                  .run(additionalRunEntries)
                                  .build();
    }

    /**
     * The parameter is the tag of the intermediate '-is' image, passed to the gateway script as
     * its base image; it is not the operating system base image.
     */
    private List<String> prepareAdditionalRunEntries(String baseImage) {
        List<String> additionalRunEntries = new ArrayList<String>();
        String installDir = installerAccess.getInstallDir();
        // Without YAI the list stays empty and no extra RUN instructions are added.
        if (isAPIGWSelected()) {
            String apiGWCreateDockerCommand = String.format(
                    "cd %s/IntegrationServer/docker; ./apigw_container.sh createDockerfile --base.image %s",
                    installDir, baseImage);
            // First the product .dockerignore is parked and the gateway script runs. Then whatever
            // .dockerignore it leaves is renamed to .dockerignore_apigw, and the product file is
            // restored. The first final build therefore sees the product file, and installExecute
            // swaps in the gateway file afterwards.
            additionalRunEntries.add(String.format("mv %s/.dockerignore %s/.dockerignore_is", installDir, installDir));
            additionalRunEntries.add(apiGWCreateDockerCommand);
            additionalRunEntries.add(String.format("mv %s/.dockerignore %s/.dockerignore_apigw", installDir, installDir));
            additionalRunEntries.add(String.format("mv %s/.dockerignore_is %s/.dockerignore", installDir, installDir));

        }
        return additionalRunEntries;
    }

    private String getCopyImageCommand(Path workDir) {
        File imageFile = installerAccess.getInstallImageReader().getImageFile();
        Path imageDirPathOnHost = Paths.get(imageFile.getParent());
        // The copy source is the image file's directory relative to workDir, rooted at a
        // separator; the target is the file's full path. For example, workDir /inst and image
        // /inst/img/p.zip give '/img/p.zip /inst/img/p.zip'.
        Path relativePathToImageOnHost = workDir.relativize(imageDirPathOnHost);
        Path relativeImagePathToCopy = Paths.get(File.separator,
                relativePathToImageOnHost.toString(),
                imageFile.getName());
        return String.format("%s %s",
                relativeImagePathToCopy.toString(), imageFile.toString());
    }
}
