package vpn.engine;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for the system VPN service and the VPN protocol engines, which don't run here: the
 * "tunnel" is a plain TCP connection to the server's host and port, kept open until closed.
 */
public class VpnTunnel {

    private static final int CONNECT_TIMEOUT = 3000;

    private Socket socket;

    public synchronized boolean open(String host, int port) {
        close();
        socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            return true;
        } catch (IOException e) {
            close();
            return false;
        }
    }

    public synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }
}
