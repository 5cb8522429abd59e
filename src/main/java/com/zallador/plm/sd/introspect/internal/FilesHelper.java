package com.zallador.plm.sd.introspect.internal;

import com.zallador.installer.updatemanager.FileUtil;
import com.zallador.installer.utils.Util;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.InstallerAccessIntrospection;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Temp files that could not be deleted are recorded in a file in java.io.tmpdir and deleted later:
 * at the next start, or on Windows by a batch file that runs once the JVM has let go of them.
 */
public final class FilesHelper {

    static final String CLEANUP_RECORD = "introspect-cleanup.txt";

    private FilesHelper() {
    }

    static File cleanupRecord() {
        return new File(System.getProperty("java.io.tmpdir"), CLEANUP_RECORD);
    }

    /** Adds the access object's remaining temp files to the record. */
    public static synchronized void storeCleanupInfo(InstallerAccessIntrospection installerAccess) {
        List<String> recorded = recorded();
        installerAccess.getTempFilesUtils().getActiveFiles().stream()
                       .map(File::getAbsolutePath)
                       .filter(path -> !recorded.contains(path))
                       .forEach(recorded::add);
        writeRecord(recorded);
    }

    /** Deletes the recorded files; those still there stay recorded. */
    public static synchronized void cleanupTempFiles() {
        List<String> recorded = recorded();
        recorded.forEach(path -> FileUtil.delete(new File(path)));
        writeRecord(recorded.stream().filter(path -> new File(path).exists()).collect(Collectors.toList()));
    }

    /** Windows only: starts a batch file that waits a moment, then deletes the recorded files. */
    public static synchronized void runCleanupBatch() {
        List<String> recorded = recorded();
        if (recorded.isEmpty()) {
            return;
        }
        List<String> lines = new ArrayList<>();
        lines.add("@echo off");
        lines.add("timeout /t 5 /nobreak > nul");
        recorded.forEach(path -> lines.add(String.format("if exist \"%1$s\\*\" (rmdir /s /q \"%1$s\") else (del /f /q \"%1$s\")", path)));
        lines.add("del /f /q \"" + cleanupRecord().getAbsolutePath() + "\"");
        lines.add("del /f /q \"%~f0\"");
        try {
            File batch = new File(System.getProperty("java.io.tmpdir"), "introspect-cleanup.bat");
            Files.write(batch.toPath(), lines);
            new ProcessBuilder("cmd", "/c", "start", "/b", batch.getAbsolutePath()).start();
        } catch (IOException e) {
            DebugLog.printStackTrace(12, e);
        }
    }

    /** The recorded paths; none, and nothing logged, when there is no record. */
    private static List<String> recorded() {
        File record = cleanupRecord();
        return new ArrayList<>(record.exists() ? Util.readFileAsList(record).orElse(List.of()) : List.of());
    }

    private static void writeRecord(List<String> recorded) {
        try {
            if (recorded.isEmpty()) {
                Files.deleteIfExists(cleanupRecord().toPath());
            } else {
                Files.write(cleanupRecord().toPath(), recorded);
            }
        } catch (IOException e) {
            DebugLog.printStackTrace(12, e);
        }
    }
}
