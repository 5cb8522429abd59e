/*
 * Checks that CommandExecutor returns a long output in full and lets the caller exit. The test
 * starts a separate JVM running main, which runs seq 1 10000 through the executor and prints the
 * exit code, line count and last line. A separate process makes a hang show up as a timeout
 * instead of blocking the test JVM.
 */
package com.zallador.installer.utils;

import com.zallador.installer.docker.ExecResult;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandExecutorTest {

    /** A program that runs "seq 1 N" through the executor and prints its line count and last line. */
    public static void main(String[] args) throws Exception {
        CommandExecutor executor = new CommandExecutor();
        executor.command("seq", "1", args[0]);
        ExecResult result = executor.execute(new File("."), null);
        // The output is split on CRLF, matching how the executor joins the lines it collects.
        String[] lines = result.getCommandOutput().split("\r\n");
        System.out.print(result.getExitCode() + " " + lines.length + " " + lines[lines.length - 1]);
    }

    @Test
    void returnsTheWholeOutputAndLetsTheProgramExit() throws Exception {
        Process program = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), CommandExecutorTest.class.getName(), "10000")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try {
            // If the child has not exited within 30 s, the test fails, and destroyForcibly in
            // finally makes sure no process is left running.
            assertTrue(program.waitFor(30, TimeUnit.SECONDS), "the program did not exit by itself");
            assertEquals("0 10000 10000", new String(program.getInputStream().readAllBytes()));
        } finally {
            program.destroyForcibly();
        }
    }
}
