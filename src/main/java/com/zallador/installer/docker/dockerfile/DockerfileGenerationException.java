package com.zallador.installer.docker.dockerfile;

/**
 * A Dockerfile could not be written.
 */
public class DockerfileGenerationException extends Exception {

    public DockerfileGenerationException(Throwable cause) {
        super(cause);
    }
}
