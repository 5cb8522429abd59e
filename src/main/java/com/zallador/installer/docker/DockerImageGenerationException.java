package com.zallador.installer.docker;

/**
 * Preparing the files for a Docker image build failed.
 */
public class DockerImageGenerationException extends Exception {

    public DockerImageGenerationException(String message) {
        super(message);
    }

    public DockerImageGenerationException(Throwable cause) {
        super(cause);
    }
}
