package com.zallador.installer.docker.dockerfile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The instructions of a Dockerfile, one line each, in the order they were added.
 */
public class Dockerfile {

    private final List<String> instructions;

    Dockerfile(List<String> instructions) {
        this.instructions = new ArrayList<>(instructions);
    }

    /**
     * Writes the instructions to the file, replacing its content.
     */
    public void store(Path path) throws DockerfileGenerationException {
        try {
            Files.write(path, instructions);
        } catch (IOException e) {
            throw new DockerfileGenerationException(e);
        }
    }
}
