/*
 * Stand-in for the desktop side: connects to the device's port, sends each line of standard input
 * as a request frame without waiting, and prints each reply as its type and JSON on one line. Once
 * standard input ends it waits until no reply has come for three seconds, then closes.
 * Usage: DesktopClient PORT
 */
package com.ixdelin.scrcpy.stubs;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class DesktopClient {
    private static volatile long lastReply = System.currentTimeMillis();

    private DesktopClient() {
    }

    public static void main(String... args) throws Exception {
        try (Socket socket = connect(Integer.parseInt(args[0]))) {
            DataInputStream input = new DataInputStream(socket.getInputStream());
            Thread reader = new Thread(() -> {
                try {
                    while (true) {
                        int type = input.readUnsignedByte();
                        byte[] payload = new byte[input.readInt()];
                        input.readFully(payload);
                        lastReply = System.currentTimeMillis();
                        System.out.println(type + " " + new String(payload, StandardCharsets.UTF_8));
                    }
                } catch (IOException end) {
                    // The device closed the connection
                }
            });
            reader.start();
            DataOutputStream output = new DataOutputStream(socket.getOutputStream());
            BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = lines.readLine()) != null; ) {
                send(output, line);
            }
            lastReply = System.currentTimeMillis();
            while (reader.isAlive() && System.currentTimeMillis() - lastReply < 3000) {
                reader.join(100);
            }
        }
    }

    /**
     * Connects to the device on the loopback address, retrying for a minute while it starts.
     */
    public static Socket connect(int port) throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (ConnectException notYet) {
                if (tries == 600) {
                    throw notYet;
                }
                Thread.sleep(100);
            }
        }
    }

    public static void send(DataOutputStream output, String request) throws IOException {
        byte[] payload = request.getBytes(StandardCharsets.UTF_8);
        output.writeByte(5);
        output.writeInt(payload.length);
        output.write(payload);
        output.flush();
    }
}
