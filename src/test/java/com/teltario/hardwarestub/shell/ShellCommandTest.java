/*
 * Runs one shell line with a pipe, a stderr redirect and an explicit exit code, and checks that
 * ShellCommand keeps the three results apart after complete().
 */
package com.teltario.hardwarestub.shell;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShellCommandTest {

    @Test
    public void givesExitCodeStdoutAndStderrOfTheShell() throws Exception {
        ShellCommand command = new ShellCommand("echo out | tr o O; echo err >&2; exit 3", true);
        command.complete();

        assertEquals(3, command.getExitCode());
        assertEquals("Out\n", command.getStdout());
        assertEquals("err\n", command.getStderr());
    }
}
