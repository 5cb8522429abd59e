/*
 * Copies a process stream line by line to a log consumer, between a start and an end message, and
 * passes each line to an optional ProgressUpdater as its status. The end message is logged even
 * when reading fails, because the catch only logs the error.
 */
package com.zallador.installer.utils;

import com.wm.distman.install.ProgressUpdater;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.function.Consumer;

/**
 * Reads a process's output line by line until it ends, logging each line and showing it as the
 * progress status when an updater is given.
 */
public class StreamGobbler implements Runnable {

    private final InputStream inputStream;
    private final String startMsg;
    private final String endMsg;
    private final Consumer<String> log;
    private final ProgressUpdater progressUpdater;

    public StreamGobbler(InputStream inputStream, String startMsg, String endMsg, Consumer<String> log,
            ProgressUpdater progressUpdater) {
        this.inputStream = inputStream;
        this.startMsg = startMsg;
        this.endMsg = endMsg;
        this.log = log;
        this.progressUpdater = progressUpdater;
    }

    @Override
    public void run() {
        log.accept(startMsg);
        // The reader decodes with the platform default charset, and closing it also closes the
        // process stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                log.accept(line);
                if (progressUpdater != null) {
                    progressUpdater.updateStatus(line);
                }
            }
        } catch (IOException e) {
            log.accept("Reading the process output failed: " + e);
        }
        log.accept(endMsg);
    }
}
