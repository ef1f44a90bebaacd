/*
 * Singleton that starts ping processes and hands each server's measurement to a fixed pool of
 * threads. getServerPingTime pings the server's first address, pairs that process with a
 * PingProcessWorker and the listener in a PingServerTask, and queues the task on the pool.
 * PingServerTask also calls the static pingProcess directly to retry the server's other addresses.
 */
package software.renrafen.proxyrack.task;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import software.renrafen.proxyrack.interfaces.ServersPingListener;
import software.renrafen.proxyrack.manager.PingProcessWorker;
import software.renrafen.proxyrack.model.Server;

public class VpnPingTask {

    private static final TimeUnit KEEP_ALIVE_TIME_UNIT;
    private static final int KEEP_ALIVE_TIME;

    static {

        KEEP_ALIVE_TIME = 1;
        KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    }

    private static final int CORE_POOL_SIZE = 8;
    private static final int MAXIMUM_POOL_SIZE = 8;
    private static VpnPingTask sInstance = new VpnPingTask();
    private final ThreadPoolExecutor mPingThreadPool;
    private final BlockingQueue<Runnable> mPingWorkQueue;
    private final Queue<PingProcessWorker> mPingTaskWorkQueue;

    private VpnPingTask() {

        mPingWorkQueue = new LinkedBlockingQueue<Runnable>();
        mPingTaskWorkQueue = new LinkedBlockingQueue<PingProcessWorker>();

        // Core and maximum are both 8 and the work queue is unbounded, so at most 8 pings run at
        // once and extra tasks wait in the queue instead of being rejected; keep-alive only
        // affects threads above the core size, and this pool has none.
        mPingThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mPingWorkQueue);

    }

    public static VpnPingTask getInstance() {
        return sInstance;
    }

    public void getServerPingTime(Server server, ServersPingListener pingInterface) {

        // A server with no usable first address is answered at once on the caller's thread with
        // MAX_VALUE, without using the pool.
        if (server == null || server.ips == null || server.ips.length == 0 || server.ips[0] == null) {
            pingInterface.serverPingResponse(server, Integer.MAX_VALUE);
            return;
        }
        String serverIp = server.ips[0];

        Process pingProcess = pingProcess(serverIp);

        // Reuses a queued worker if one is available, otherwise builds a new one around this ping
        // process.
        PingProcessWorker worker = sInstance.mPingTaskWorkQueue.poll();
        if (worker == null) {
            worker = new PingProcessWorker(pingProcess);
        }

        PingServerTask serverPingTask = new PingServerTask(worker, pingProcess, server, pingInterface);
        sInstance.mPingThreadPool.execute(serverPingTask);
    }

    public static Process pingProcess(String ipAddress) {

        final Runtime runtime = Runtime.getRuntime();
        Process pingProcess = null;

        // Ping would read a leading "-" as an option, so such an address is refused and null is
        // returned.
        if (ipAddress == null || ipAddress.startsWith("-")) {
            return null;
        }

        try {
            // Sends one echo request (-c 1) and waits at most 2 seconds for the reply (-W 2); an
            // exec failure is logged and null is returned.
            pingProcess = runtime.exec(new String[]{"/system/bin/ping", "-c", "1", "-W", "2", ipAddress});
        } catch (IOException e) {
            e.printStackTrace();
        }

        return pingProcess;
    }

}
