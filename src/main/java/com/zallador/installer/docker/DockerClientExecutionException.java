package com.zallador.installer.docker;

/**
 * A Docker CLI command could not be run or exited with a non-zero code.
 */
public class DockerClientExecutionException extends Exception {

    public DockerClientExecutionException(String message) {
        super(message);
    }

    public DockerClientExecutionException(Throwable cause) {
        super(cause);
    }
}
