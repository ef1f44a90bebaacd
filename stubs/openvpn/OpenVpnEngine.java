package openvpn;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for the native OpenVPN program, which can't be had here. It connects over TCP to the
 * profile's remote and reports the states that the program's management interface reports
 * (CONNECTING, CONNECTED, EXITING), with a log line for each step and for a failure. It carries no
 * traffic; stopVPN closes the connection.
 */
public class OpenVpnEngine implements Runnable {

    public static final String STATE_CONNECTING = "CONNECTING";
    public static final String STATE_CONNECTED = "CONNECTED";
    public static final String STATE_EXITING = "EXITING";

    private static final int CONNECT_TIMEOUT_MS = 5000;

    public interface Listener {
        void onState(OpenVpnEngine engine, String state, String message);

        void onLog(boolean error, String message);
    }

    private final String host;
    private final int port;
    private final Listener listener;
    private volatile Socket socket;
    private volatile boolean stopped;

    public OpenVpnEngine(String host, int port, Listener listener) {
        this.host = host;
        this.port = port;
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onState(this, STATE_CONNECTING, host + ":" + port);
        try (Socket connection = new Socket()) {
            socket = connection;
            listener.onLog(false, "TCP connection to " + host + ":" + port);
            connection.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            if (stopped) {
                throw new IOException("stopped");
            }
            listener.onState(this, STATE_CONNECTED, connection.getLocalAddress().getHostAddress());
            InputStream in = connection.getInputStream();
            while (in.read() != -1) {
                // The stand-in carries no traffic: it waits until either side closes.
            }
            listener.onLog(false, "Connection closed by the server");
        } catch (IOException e) {
            if (!stopped) {
                listener.onLog(true, "Connection to " + host + ":" + port + " failed: " + e.getMessage());
            }
        }
        listener.onState(this, STATE_EXITING, stopped ? "stopped" : "connection lost");
    }

    public boolean stopVPN(boolean replaceConnection) {
        stopped = true;
        Socket connection = socket;
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException ignored) {
            }
        }
        return true;
    }
}
