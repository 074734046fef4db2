/*
 * Plays the desktop in tests. It starts Server.main on its own thread, connects with the same
 * framing DesktopClient uses, and reads replies as JSON. Calls on one Desktop share one socket, so
 * replies come back in the order the server writes them.
 */
package com.ixdelin.scrcpy;

import static org.junit.Assert.assertEquals;

import com.ixdelin.scrcpy.stubs.DesktopClient;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Starts Server.main on a free port and talks to it over its socket as the desktop does.
 */
final class Desktop implements Closeable {
    private final Socket socket;
    private final DataInputStream input;
    private final DataOutputStream output;

    Desktop() throws Exception {
        int port;
        // Binding port 0 makes the system pick a free port; the probe is closed at once so
        // Server.main can bind that port itself.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        // Server.main blocks until the desktop side closes, so it needs its own thread; a failure
        // there ends only that thread, not the test.
        new Thread(() -> {
            try {
                Server.main(String.valueOf(port));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).start();
        // connect retries every 100 ms while the server is not yet listening.
        socket = DesktopClient.connect(port);
        // A reply that never arrives fails the read after 60 s instead of hanging the test.
        socket.setSoTimeout(60000);
        input = new DataInputStream(socket.getInputStream());
        output = new DataOutputStream(socket.getOutputStream());
    }

    void send(String... requests) throws IOException {
        for (String request : requests) {
            DesktopClient.send(output, request);
        }
    }

    JSONObject reply() throws Exception {
        // Every reply is expected as frame type 5, the same type DesktopClient.send writes for
        // requests.
        assertEquals(5, input.readUnsignedByte());
        byte[] payload = new byte[input.readInt()];
        input.readFully(payload);
        return new JSONObject(new String(payload, StandardCharsets.UTF_8));
    }

    JSONObject ask(String request) throws Exception {
        send(request);
        return reply();
    }

    @Override
    public void close() throws IOException {
        // Closing the socket makes the server's receiveRequest reach end of stream, which ends its
        // loop and lets Server.main return.
        socket.close();
    }
}
