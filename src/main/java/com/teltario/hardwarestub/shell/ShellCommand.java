/*
 * Runs a command through /system/bin/sh -c and collects its output. The constructor starts the
 * process and two OutputReader threads that drain stdout and stderr. complete waits for the exit
 * and for both readers, after which the getters return the exit code and full text.
 */
package com.teltario.hardwarestub.shell;

import java.io.IOException;

/**
 * Execute <code>sh -c "[shellCommand]"</code> in Android shell.
 */
public final class ShellCommand {

    private Process process;
    private OutputReader stdoutReader;
    private OutputReader stderrReader;
    private int exitCode;

    public ShellCommand(String shellCommand, boolean needRoot) throws IOException {
        String[] sh = new String[3];
        sh[0] = "/system/bin/sh";
        sh[1] = "-c";
        sh[2] = shellCommand;
        process = Runtime.getRuntime().exec(sh);
        stdoutReader = new OutputReader(this, process.getInputStream());
        stderrReader = new OutputReader(this, process.getErrorStream());
        stdoutReader.start();
        stderrReader.start();
    }

    /**
     * Must be called before getExitCode, which returns 0 until then. The process is destroyed even
     * if waiting is interrupted.
     */
    public final void complete() throws InterruptedException {
        try {
            exitCode = process.waitFor();
            // The readers finish the output that the command left in the pipes.
            stdoutReader.join();
            stderrReader.join();
        } finally {
            process.destroy();
        }
    }

    public final int getExitCode() {
        return exitCode;
    }

    public final String getStdout() {
        return stdoutReader.getOutput();
    }

    public final String getStderr() {
        return stderrReader.getOutput();
    }

}
