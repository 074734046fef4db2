package com.ixdelin.scrcpy;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The one socket to the desktop. Both ways a frame is [type: 1 byte][length: 4 bytes, big-endian]
 * [payload]; a request's payload is its UTF-8 JSON.
 */
public final class DesktopConnection implements Closeable {
    private final Socket socket;
    private final DataInputStream input;
    private final DataOutputStream output;

    private DesktopConnection(Socket socket) throws IOException {
        this.socket = socket;
        input = new DataInputStream(socket.getInputStream());
        output = new DataOutputStream(socket.getOutputStream());
    }

    /**
     * Listens on the loopback address and accepts one desktop.
     */
    public static DesktopConnection open(int port) throws IOException {
        try (ServerSocket serverSocket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            return new DesktopConnection(serverSocket.accept());
        }
    }

    /**
     * Returns the next request's JSON, or null at end of stream.
     */
    public String receiveRequest() throws IOException {
        try {
            input.readUnsignedByte();
        } catch (EOFException end) {
            return null;
        }
        byte[] payload = new byte[input.readInt()];
        input.readFully(payload);
        return new String(payload, StandardCharsets.UTF_8);
    }

    public synchronized void sendDataMessage(int type, byte[] payload) throws IOException {
        output.writeByte(type);
        output.writeInt(payload.length);
        output.write(payload);
        output.flush();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
