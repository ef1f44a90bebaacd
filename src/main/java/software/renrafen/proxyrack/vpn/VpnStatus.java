/*
 * Holds process-wide static state behind one class lock: the last ConnectionStatus and a log of at
 * most MAX_LOG_ENTRIES items. Each new item is also pushed to the registered listeners.
 * OpenVPNService writes states and log lines from its engine thread, while readers take copies of
 * the log or register listeners.
 */
package software.renrafen.proxyrack.vpn;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The VPN's last state and its log, shared by the OpenVPN service and the screens.
 */
public class VpnStatus {

    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_CONNECTING_SERVER_REPLIED,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_NONETWORK,
        LEVEL_NOTCONNECTED,
        LEVEL_START,
        LEVEL_WAITING_FOR_USER_INPUT
    }

    public enum LogLevel {
        ERROR,
        WARNING,
        INFO,
        VERBOSE
    }

    public interface LogListener {
        void newLog(LogItem logItem);
    }

    private static final int MAX_LOG_ENTRIES = 1000;
    private static final LinkedList<LogItem> logBuffer = new LinkedList<>();
    private static final List<LogListener> logListeners = new ArrayList<>();
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    public static synchronized void updateStateString(String state, String msg, int resid, ConnectionStatus level) {
        lastLevel = level;
        // Example: state CONNECTED with an empty msg logs "CONNECTED", and with msg "x" it logs
        // "CONNECTED x"; msg must not be null.
        newLogItem(new LogItem(LogLevel.INFO, resid, state + (msg.isEmpty() ? "" : " " + msg)));
    }

    public static synchronized boolean isVPNActive() {
        // Any level but NOTCONNECTED counts as active, the connecting ones included.
        return lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED;
    }

    public static void logInfo(String message) {
        newLogItem(new LogItem(LogLevel.INFO, 0, message));
    }

    public static void logError(String message) {
        newLogItem(new LogItem(LogLevel.ERROR, 0, message));
    }

    private static synchronized void newLogItem(LogItem item) {
        logBuffer.addLast(item);
        // The 1001st item removes the oldest, so the buffer never holds more than 1000 items.
        if (logBuffer.size() > MAX_LOG_ENTRIES) {
            logBuffer.removeFirst();
        }
        // Listeners run on the logging thread while the class lock is held.
        for (LogListener listener : logListeners) {
            listener.newLog(item);
        }
    }

    public static synchronized LogItem[] getlogbuffer() {
        // Returns a snapshot array, so callers can iterate over it without the lock.
        return logBuffer.toArray(new LogItem[0]);
    }

    public static synchronized void clearLog() {
        logBuffer.clear();
    }

    public static synchronized void addLogListener(LogListener listener) {
        logListeners.add(listener);
    }

    public static synchronized void removeLogListener(LogListener listener) {
        logListeners.remove(listener);
    }
}
