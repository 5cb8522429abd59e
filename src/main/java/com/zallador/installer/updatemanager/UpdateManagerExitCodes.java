package com.zallador.installer.updatemanager;

import com.wm.distman.install.DebugLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Optional;

/**
 * Exit codes of the Update Manager launcher.
 */
public enum UpdateManagerExitCodes {
    SUCCESS(0),
    FAILURE(1),
    INVALID_ARGUMENTS(2),
    FIX_INSTALLATION_FAILED(3),
    UNKNOWN(-1);

    /** The file in the launcher's bin directory where it records its exit code. */
    static final String EXIT_CODE_FILE = "exitCode.txt";

    private final int errorCode;

    UpdateManagerExitCodes(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * A code that no constant has gives UNKNOWN.
     */
    public static UpdateManagerExitCodes getByErrorCode(int errorCode) {
        for (UpdateManagerExitCodes code : values()) {
            if (code.errorCode == errorCode) {
                return code;
            }
        }
        return UNKNOWN;
    }

    /**
     * The code the launcher recorded in its bin directory; empty when it recorded none or the
     * record cannot be read.
     */
    public static Optional<UpdateManagerExitCodes> getExitCode(File binDir) {
        File exitCodeFile = new File(binDir, EXIT_CODE_FILE);
        if (!exitCodeFile.isFile()) {
            return Optional.empty();
        }
        try {
            String code = new String(Files.readAllBytes(exitCodeFile.toPath()), StandardCharsets.UTF_8).trim();
            return Optional.of(getByErrorCode(Integer.parseInt(code)));
        } catch (IOException | NumberFormatException e) {
            DebugLog.debug(13, "Unable to read the launcher exit code from " + exitCodeFile + ": " + e);
            return Optional.empty();
        }
    }
}
