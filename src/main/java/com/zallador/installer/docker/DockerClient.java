package com.zallador.installer.docker;

import com.zallador.installer.utils.CommandExecutor;
import com.wm.distman.install.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The goal of this class is to wrap Docker CLI commands in a fluent form
 */
@SuppressWarnings({"squid:S1192", "squid:S3358"})
public class DockerClient {

    private File workingDirectory;
    private DockerSession dockerSession;

    // Every step of this client configures this one executor, so a step's command is only valid
    // until another step is prepared; steps from one client must not run concurrently.
    private CommandExecutor commandExecutor = new CommandExecutor();

    /**
     *
     * @param workingDirectory the mandatory property of an executable command execution
     */
    public DockerClient(File workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    // The installer executable directory becomes the working directory for every command this
    // client runs.
    public DockerClient(DockerSession dockerSession) {
        this(dockerSession.getInstallerExecutableDir().toFile());
        this.dockerSession = dockerSession;
    }

    /**
     * Creates a login step definition, which is the first step of the fluent API definition.
     *
     * @return the next execution step
     */
    public Step login() {
        return new LoginStepImpl();
    }

    /**
     * Creates a list images step definition, which is the first step of th fluent API definition
     *
     * @return the next execution step
     */
    public StepWithTag listImages() {
        return new ListImagesStepImpl();
    }

    /**
     * The entry step for building docker image step.
     *
     * @return the next execution step
     */
    public BuildImageStep buildImage() {
        return new BuildImageStepImpl();
    }


    /**
     * Creates a remove image step definition, which is the first step of th fluent API definition
     *
     * @return the next execution step
     */
    public StepWithId removeImage() {
        return new RemoveImageStepImpl();
    }

    /**
     * Creates a create container step definition, which is the first step of th fluent API definition
     *
     * @return the next execution step
     */
    public StepWithId createContainer() {
        return new CreateContainerStepImpl();
    }

    /**
     * Creates a remove container step definition, which is the first step of th fluent API definition
     *
     * @return the next execution step
     */
    public StepWithId removeContainer() {
        return new RemoveContainerStepImpl();
    }

    /**
     * Creates a copy from container step definition, which is the first step of th fluent API definition
     *
     * @return the next execution step
     */
    public CopyStep copy() {
        return new CopyStepImpl();
    }

    /**
     * Creates a version step definition, which is the first step of th fluent API definition
     *
     * @return the next execution step
     */
    public Step version() {
        return new VersionStepImpl();
    }


    // Returns the executor that all steps of this client share.
    protected CommandExecutor getCommandExecutor() {
        return commandExecutor;
    }

    // ==========  The fluent API steps

    /**
     * Step that accepts an image tag.
     */
    interface StepWithTag {
        Step withTag(String tag);
    }

    /**
     * Step that accepts an image or container ID.
     */
    interface StepWithId {
        Step withId(String id);
    }

    /**
     * Defines the basic Step interface, which is used to execute a command.
     */
    public interface Step {
        void prepareCommand();

        /**
         * Executes a command.
         * <p><b>Note:</b> It will throw exception if execution's result code is not zero.
         *
         * @return result of the command's execution
         * @throws DockerClientExecutionException if execution's result code is not zero
         */
        ExecResult exec() throws DockerClientExecutionException;
    }


    /**
     * Step to remove a container.
     */
    interface RemoveContainerStep extends Step {
        Step withId(String id);
    }

    /**
     * Step to allow only setting the tag, path is optional and defaults to the current directory
     */
    interface BuildImageStep extends StepWithTag {
        /**
         * withDockerFile is required: prepareCommand reads its absolute path.
         */
        BuildImageStep withDockerFile(File dockerFile);

        /**
         * The build context, relative to the working directory; when unset "." is used.
         */
        StepWithTag withPath(String path);
    }

    // The chain is from, usingSource, then toDestination, which alone returns an executable Step.
    interface CopyStep extends Step {
        CopyStep from(String containerId);

        CopyStep usingSource(String source);

        Step toDestination(String destination);
    }

    // Implemented by steps whose command line holds a secret, so exec logs a masked copy instead.
    interface SensitiveInfoStep extends Step {
        List<String> getObfuscatedCommand();
    }


    // Template for all steps: build the command, log it, run it in the working directory, log the
    // outcome, then fail on a non-zero exit code. prepareCommand runs inside exec so the shared
    // executor holds this step's command at execution time.
    private abstract class StepImpl implements Step {

        ExecResult result;

        @Override
        public ExecResult exec() throws DockerClientExecutionException {
            prepareCommand();
            // steps carrying secrets log their masked command instead
            if (this instanceof SensitiveInfoStep) {
                DebugLog.debug("DC>> Command: " + ((SensitiveInfoStep) this).getObfuscatedCommand());
            } else {
                DebugLog.debug("DC>> Command: " + commandExecutor.command());
            }
            logMessageBeforeExecution();
            try {
                result = executeCommand(null);
            } catch (InterruptedException e) {
                // Restores the interrupt flag cleared by the catch so callers further up can still
                // see the interruption.
                Thread.currentThread().interrupt();
                throw new DockerClientExecutionException(e);
            } catch (IOException e) {
                throw new DockerClientExecutionException(e);
            }

            // Runs before the exit-code check, so the after-log also sees failed results, which is
            // why some steps branch on the exit code there.
            logMessageAfterExecution();
            if (result.getExitCode() != 0) {
                throw new DockerClientExecutionException(result.toString());
            }
            return result;
        }

        protected abstract void logMessageBeforeExecution();

        protected abstract void logMessageAfterExecution();

        private ExecResult executeCommand(Map<String, String> env) throws InterruptedException, IOException {
            return commandExecutor.execute(workingDirectory, env);
        }

    }

    // Tag is null until withTag is called; steps built on this must handle a null tag or require
    // it.
    private abstract class StepWithTagImpl extends StepImpl implements StepWithTag {
        protected String tag;

        @Override
        public Step withTag(String tag) {
            this.tag = tag;
            return this;
        }
    }

    private abstract class StepWithIdImpl extends StepImpl implements StepWithId {
        protected String id;

        @Override
        public Step withId(String id) {
            this.id = id;
            return this;
        }
    }

    private class LoginStepImpl extends StepImpl implements SensitiveInfoStep {

        String registry;

        List<String> sensitiveCommand = new ArrayList<>();

        /**
         * Needs a client built from a DockerSession; the File constructor leaves dockerSession
         * null, so this step fails there.
         */
        @SuppressWarnings("squid:S2095")
        @Override
        public void prepareCommand() {
            // The registry is the first segment of the base image when it names a host, that is
            // when it holds a "." or ":" or is "localhost", e.g. "host:5000/team/app" gives
            // "host:5000". Otherwise, as for "app" or "team/app", the image is on the default hub
            // and the registry is empty, which docker login takes as that hub.
            String[] parts = dockerSession.getBaseImage().split("/");
            registry = parts.length > 1 && parts[0].matches(".*[.:].*|localhost") ? parts[0] : "";
            // The password goes to the standard input, not into the process arguments.
            commandExecutor.command("docker", "login", registry, "-u", dockerSession.getRegistryUser(), "--password-stdin");
            // The copy is taken after the real command is set, so masking it never alters what is
            // executed.
            sensitiveCommand = new ArrayList<>(commandExecutor.command());
            // The mask is appended at the end and stands for the password given on the input.
            sensitiveCommand.remove(dockerSession.getRegistryPwd());
            sensitiveCommand.add("*****");
            commandExecutor.command(sensitiveCommand, commandExecutor.command().toArray(new String[0]));
            commandExecutor.input(dockerSession.getRegistryPwd());
        }

        @Override
        protected void logMessageBeforeExecution() {
            DebugLog.debug(15, String.format("Login to %s registry ...", registry));
        }

        @Override
        protected void logMessageAfterExecution() {
            if (result != null && result.getExitCode() == 0) {
                DebugLog.debug(15, String.format("Login to %s was successful.", registry));
            } else {
                DebugLog.debug(12, String.format("There was an error during login to %s.", registry));
            }
        }

        /**
         * Empty until prepareCommand has run, which exec always does before logging.
         */
        @Override
        public List<String> getObfuscatedCommand() {
            return sensitiveCommand;
        }
    }

    private class ListImagesStepImpl extends StepWithTagImpl {

        @Override
        public void prepareCommand() {
            if (tag != null) {
                // With -q only image IDs are printed, so empty output means no image has that tag.
                commandExecutor.command("docker", "image", "ls", "-q", tag);
            } else {
                commandExecutor.command("docker", "image", "ls");
            }
        }

        @Override
        protected void logMessageBeforeExecution() {
            if (tag != null) {
                DebugLog.debug(15, String.format("Listing images with tag %s ...", tag));
            } else {
                DebugLog.debug(15, "Listing images ...");
            }
        }

        @Override
        protected void logMessageAfterExecution() {
            DebugLog.debug(15, result.getCommandOutput());
        }
    }

    private class BuildImageStepImpl extends StepWithTagImpl implements BuildImageStep {

        private File dockerFile;
        private String path;

        @Override
        public BuildImageStep withDockerFile(File dockerFile) {
            this.dockerFile = dockerFile;
            return this;
        }

        @Override
        public StepWithTag withPath(String path) {
            this.path = path;
            return this;
        }

        /**
         * The fluent order puts the tag last, since withPath returns only StepWithTag.
         */
        @Override
        public void prepareCommand() {
            commandExecutor.command("docker", "build", "-f", dockerFile.getAbsolutePath(), "-t", tag, path != null ? path : ".");
        }

        @Override
        protected void logMessageBeforeExecution() {
            DebugLog.debug(15, String.format("Building %s image using %s ...", tag, dockerFile));
        }

        @Override
        protected void logMessageAfterExecution() {
            if (result != null && result.getExitCode() == 0) {
                DebugLog.debug(15, String.format("Image %s build successfully.", tag));
            } else {
                DebugLog.debug(12, String.format("There was an error while building image with ID %s.", tag));
            }
        }
    }


    private class RemoveImageStepImpl extends StepWithIdImpl {

        @Override
        public void prepareCommand() {
            commandExecutor.command("docker", "image", "rm", id);
        }

        @Override
        protected void logMessageBeforeExecution() {
            DebugLog.debug(15, String.format("Removing an image with ID %s ...", id));
        }

        @Override
        protected void logMessageAfterExecution() {
            if (result != null && result.getExitCode() == 0) {
                DebugLog.debug(15, String.format("Image with ID %s was removed.", id));
            } else {
                DebugLog.debug(13, String.format("There was an error while removing an image with ID %s.", id));
            }
        }
    }

    private class CreateContainerStepImpl extends StepWithIdImpl {

        @Override
        public void prepareCommand() {
            commandExecutor.command("docker", "create", id);
        }

        @Override
        protected void logMessageBeforeExecution() {
            DebugLog.debug(15, String.format("Creating a container from image with ID %s ...", id));
        }

        @Override
        protected void logMessageAfterExecution() {
            DebugLog.debug(15, String.format("Container with ID %s was created successfully.", id));
        }
    }

    private class RemoveContainerStepImpl extends StepWithIdImpl {

        @Override
        public void prepareCommand() {
            commandExecutor.command("docker", "rm", id);
        }

        @Override
        protected void logMessageBeforeExecution() {
            DebugLog.debug(15, String.format("Removing a container with ID %s ...", id));
        }

        @Override
        protected void logMessageAfterExecution() {
            DebugLog.debug(15, String.format("Container with ID %s was removed.", id));
        }
    }


    private class CopyStepImpl extends StepImpl implements CopyStep {

        private String containerId;
        private String source;
        private String destination;

        @Override
        public void prepareCommand() {
            // "containerId:source" is the docker cp form for a path inside a container; an unset
            // part appears as the text "null".
            commandExecutor.command("docker", "cp", containerId + ':' + source, destination);
        }

        @Override
        public CopyStep from(String containerId) {
            this.containerId = containerId;
            return this;
        }

        @Override
        public CopyStep usingSource(String source) {
            this.source = source;
            return this;
        }

        @Override
        public Step toDestination(String destination) {
            this.destination = destination;
            return this;
        }

        @Override
        protected void logMessageBeforeExecution() {
            DebugLog.debug(15, String.format("Copying %s to %s from a container with ID %s.", source, destination, containerId));

        }

        @Override
        protected void logMessageAfterExecution() {
            DebugLog.debug(15, String.format("Copied successfully %s to %s from a container with ID %s.", source, destination, containerId));
        }
    }

    private class VersionStepImpl extends StepImpl {

        @Override
        public void prepareCommand() {
            commandExecutor.command("docker", "version");
        }

        @Override
        protected void logMessageBeforeExecution() {
            DebugLog.debug(15, "Getting Docker version ...");
        }

        @Override
        protected void logMessageAfterExecution() {
            DebugLog.debug(15, String.format("Docker version: %s", result.getCommandOutput()));
        }
    }

}
