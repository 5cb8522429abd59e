package com.zallador.installer.docker;

/**
 * Exit code and merged output of one executed command.
 */
public class ExecResult {

    private final int exitCode;
    private final StringBuilder output;
    private final String command;

    public ExecResult(int exitCode, StringBuilder output, String command) {
        this.exitCode = exitCode;
        this.output = output;
        this.command = command;
    }

    public int getExitCode() {
        return exitCode;
    }

    public String getCommandOutput() {
        return output.toString();
    }

    /**
     * Serves as the exception text when a command fails, so it carries the command, the exit code
     * and the output.
     */
    @Override
    public String toString() {
        return String.format("Command '%s' exited with code %d. Output:%n%s", command, exitCode, output);
    }
}
