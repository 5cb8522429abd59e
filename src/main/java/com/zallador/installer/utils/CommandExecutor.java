package com.zallador.installer.utils;

import com.zallador.installer.docker.ExecResult;
import com.wm.distman.install.DebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

/**
 * Runs an external command with stdout and stderr merged, and returns the exit code together with
 * the captured output. The masked command, if one is set, is what gets logged.
 */
public class CommandExecutor {
    private ProcessBuilder processBuilder;
    private List<String> obfuscatedCommand;
    private String input;

    public CommandExecutor() {
        processBuilder = new ProcessBuilder();
        obfuscatedCommand = new ArrayList<>();
    }

    public List<String> command() {
        return processBuilder.command();
    }

    public void command(String... command) {
        command(new ArrayList<>(), command);
    }

    /**
     * The first list is used only for logging. An empty list means the real command is logged.
     * Any input set for an earlier command is dropped.
     */
    public void command(List<String> obfuscatedCommand, String... command){
        this.obfuscatedCommand = obfuscatedCommand;
        this.input = null;
        processBuilder.command(command);
    }

    /**
     * Text written to the standard input of the command, e.g. a password for "--password-stdin",
     * so that it never shows in the process arguments.
     */
    public void input(String input) {
        this.input = input;
    }

    public ExecResult execute(File workDirectory, Map<String, String> env) throws InterruptedException, IOException {
        // A null env adds no variables.
        if (env == null) {
            env = new HashMap<>();
        }
        List<String> commandToLog = obfuscatedCommand.isEmpty() ? processBuilder.command() : obfuscatedCommand;

        // Variables are added to the inherited environment of the reused builder, so they carry
        // over into later execute calls.
        processBuilder.environment().putAll(env);
        processBuilder.directory(workDirectory);
        DebugLog.debug(15, String.format("Exec command %s from dir %s", commandToLog, workDirectory));
        // only variable names are logged, values may hold secrets
        DebugLog.debug(15, String.format("Environment of the process %s ", processBuilder.environment().keySet()));

        // Merging stderr lets a single reader drain both streams.
        processBuilder.redirectErrorStream(true);

        Process process = processBuilder.start();
        StringBuilder result = new StringBuilder();

        // Output is read on a separate thread so the child does not block on a full pipe. Each
        // line is stored followed by CRLF.
        StreamGobbler sg = new StreamGobbler(process.getInputStream(), s -> result.append(s).append("\r\n"));
        ExecutorService outputReader = Executors.newSingleThreadExecutor();
        Future<?> outputRead = outputReader.submit(sg);
        if (input != null) {
            try (OutputStream stdin = process.getOutputStream()) {
                stdin.write(input.getBytes());
            }
        }

        int exitCode = process.waitFor();
        // The whole output is read before the result is made, and the reader thread ends.
        try {
            outputRead.get();
        } catch (ExecutionException e) {
            throw new IOException(e.getCause());
        } finally {
            outputReader.shutdown();
        }

        ExecResult execResult = new ExecResult(exitCode, result, String.join(" ", commandToLog));
        DebugLog.debug(15, String.format("Result from command execution: %s", execResult));
        return execResult;
    }

    private class StreamGobbler implements Runnable {
        private InputStream inputStream;
        private Consumer<String> consumer;

        public StreamGobbler(InputStream inputStream, Consumer<String> consumer) {
            this.inputStream = inputStream;
            this.consumer = consumer;
        }

        @Override
        public void run() {
            new BufferedReader(new InputStreamReader(inputStream)).lines()
                    .forEach(consumer);
        }
    }

}
