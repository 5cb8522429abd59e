package com.zallador.installer.docker.dockerfile;

import java.util.ArrayList;
import java.util.List;

/**
 * Fluent builder of a {@link Dockerfile}: FROM comes first, then ENV, COPY and RUN instructions.
 */
public final class DockerfileGenerator {

    private DockerfileGenerator() {
    }

    public static FromStep newBuilder() {
        return new Step();
    }

    /** The first step: the base image. */
    public interface FromStep {
        Step from(String baseImage);
    }

    /** Adds instructions; a list gives one instruction an entry. */
    public static class Step implements FromStep {
        private final List<String> instructions = new ArrayList<>();

        @Override
        public Step from(String baseImage) {
            return add("FROM", baseImage);
        }

        public Step env(String entry) {
            return add("ENV", entry);
        }

        public Step copy(String entry) {
            return add("COPY", entry);
        }

        public Step copy(List<String> entries) {
            entries.forEach(this::copy);
            return this;
        }

        public Step run(String entry) {
            return add("RUN", entry);
        }

        public Step run(List<String> entries) {
            entries.forEach(this::run);
            return this;
        }

        public Dockerfile build() {
            return new Dockerfile(instructions);
        }

        private Step add(String instruction, String entry) {
            instructions.add(instruction + " " + entry);
            return this;
        }
    }
}
