package com.ixdelin.scrcpy;

public final class Server {
    private Server() {
    }

    /**
     * Serves one desktop on the port given as first argument until it closes its side.
     */
    public static void main(String... args) throws Exception {
        try (DesktopConnection connection = DesktopConnection.open(Integer.parseInt(args[0]))) {
            PackageDiagnosticsProcessor processor = new PackageDiagnosticsProcessor(connection);
            String request;
            while ((request = connection.receiveRequest()) != null) {
                processor.request(request);
            }
            processor.close();
        }
    }
}
