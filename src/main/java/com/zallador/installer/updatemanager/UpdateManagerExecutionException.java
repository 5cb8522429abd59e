package com.zallador.installer.updatemanager;

/**
 * Update Manager could not be run.
 */
public class UpdateManagerExecutionException extends Exception {

    public UpdateManagerExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
