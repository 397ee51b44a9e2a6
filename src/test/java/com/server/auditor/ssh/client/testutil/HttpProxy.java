/*
 * Acts as a single-use HTTP CONNECT proxy on an ephemeral loopback port. The constructor starts
 * its daemon thread, which accepts one client and reads the request head up to the blank line. It
 * then dials the host and port named in the request line, answers 200 and copies bytes both ways
 * until either side closes. Closing the server socket stops a pending accept.
 */
package com.server.auditor.ssh.client.testutil;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** HTTP CONNECT proxy for one connection; keeps the request head. */
public final class HttpProxy extends Thread implements AutoCloseable {
    public final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    public volatile String head = "";

    public HttpProxy() throws IOException {
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        try (Socket client = socket.accept()) {
            InputStream in = client.getInputStream();
            // Reads one byte at a time so that nothing past the blank line is taken from the
            // stream; those bytes belong to the tunnel.
            for (int c = 0; !head.endsWith("\r\n\r\n") && (c = in.read()) >= 0; ) {
                head += (char) c;
            }
            String[] target = head.split(" ")[1].split(":");
            try (Socket remote = new Socket(target[0], Integer.parseInt(target[1]))) {
                client.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
                new Thread(() -> {
                    try {
                        remote.getInputStream().transferTo(client.getOutputStream());
                    } catch (IOException ignored) {
                        // closed
                    }
                }).start();
                in.transferTo(remote.getOutputStream());
            }
        } catch (IOException ignored) {
            // closed
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
