package com.teltario.hardwarestub.shell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This thread reads the stdout or stderr of the shell command into a buffer on its own thread,
 * so that the command's output is drained while it runs.
 */
final class OutputReader extends Thread {

    /**
     * The builder is also the lock for appends and reads, so getOutput() may return a partial
     * capture while the command still runs.
     */
    private StringBuilder output = new StringBuilder();
    private InputStream stream;

    public OutputReader(ShellCommand command, InputStream stream) {
        this.stream = stream;
    }

    public final String getOutput() {
        synchronized (output) {
            return output.toString();
        }
    }

    @Override
    public final void run() {
        InputStreamReader streamReader = new InputStreamReader (stream);
        try {
            BufferedReader bufferedReader = new BufferedReader (streamReader, 8192);
            try {
                String line;
                // readLine strips the line terminator and each line gets '\n' back, so "\r\n"
                // output comes out as "\n".
                while ((line = bufferedReader.readLine()) != null) {
                    synchronized (output) {
                        output.append(line);
                        output.append('\n');
                    }
                }
            } finally {
                bufferedReader.close();
            }
        } catch (IOException e) {
            synchronized (output) {
                output.append(e.toString());
            }
        }
    }
}
