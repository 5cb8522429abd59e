/*
 * Stand-in for the installer framework's debug log (a host we cannot have): messages up to the
 * set level go to the log file, or to standard error when no file is set.
 */
package com.wm.distman.install;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;

public final class DebugLog {

    private static final int DEFAULT_MESSAGE_LEVEL = 15;
    private static int debugLevel;
    private static File logFile;
    private static boolean inHeader = true;

    private DebugLog() {
    }

    public static synchronized void setDebugLogFile(File file) {
        file.getAbsoluteFile().getParentFile().mkdirs();
        logFile = file;
        write("Debug log started");
    }

    public static synchronized void setDebugLevel(int level) {
        debugLevel = level;
    }

    /** With the header on, each line starts with the time and the message level. */
    public static synchronized void setInHeader(boolean header) {
        inHeader = header;
    }

    public static void debug(String message) {
        debug(DEFAULT_MESSAGE_LEVEL, message);
    }

    public static void debug(int level, String message) {
        if (level <= debugLevel) {
            write(inHeader ? LocalDateTime.now() + " [" + level + "] " + message : message);
        }
    }

    /** Always written, whatever the level. */
    public static void println(String message) {
        write(message);
    }

    public static void printStackTrace(Throwable t) {
        printStackTrace(DEFAULT_MESSAGE_LEVEL, t);
    }

    public static void printStackTrace(int level, Throwable t) {
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        debug(level, trace.toString());
    }

    private static synchronized void write(String line) {
        if (logFile == null) {
            System.err.println(line);
            return;
        }
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(line + System.lineSeparator());
        } catch (IOException e) {
            System.err.println(line);
        }
    }
}
