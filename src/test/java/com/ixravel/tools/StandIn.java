/*
 * Runs standin.StandInServer from target/classes in a separate java process, on a free local port
 * and with the given folder. The constructor blocks until the server prints that it is listening.
 * url() gives the server's base address, and stop() ends the process.
 */
package com.ixravel.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;

/** The stand-in server of stubs/standin, started in a process of its own as it would run elsewhere. */
public class StandIn {
    public final File folder;
    public final int port;
    private Process process;

    public StandIn(File folder) throws IOException {
        this.folder = folder;
        // Port 0 lets the system choose a free port; the socket is closed again so that the child
        // process can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        start();
    }

    public String url() {
        return "http://127.0.0.1:" + port + "/";
    }

    public void start() throws IOException {
        process = new ProcessBuilder("java", "-cp", new File("target/classes").getAbsolutePath(), "standin.StandInServer",
                String.valueOf(port), folder.getPath()).redirectErrorStream(true).start();
        // Error output is merged into this stream, so a startup failure shows in the exception.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.startsWith("listening"))
            throw new IOException("the stand-in server did not start: " + line);
    }

    public void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
