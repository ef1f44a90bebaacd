/*
 * Measures a server's round-trip time from the output of a ping process and reports it to a
 * listener, running on a pool thread. run() starts the worker and waits up to the timeout for it,
 * then parses the first address's ping output. If no reply time is found and the server has more
 * addresses, it pings each remaining address in turn and reports the first one that answers.
 * Integer.MAX_VALUE is the value reported when no address produced a time.
 */
package software.renrafen.proxyrack.task;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import software.renrafen.proxyrack.interfaces.ServersPingListener;
import software.renrafen.proxyrack.manager.PingProcessWorker;
import software.renrafen.proxyrack.model.Server;

public class PingServerTask implements Runnable {

    public static final String BROADCAST_ACTION_SERVERS_PING = "software.renrafen.proxyrackvpnservicebackbroadcastserverslist";
    public static final String SERVER_PING_KEY = "serverPingKey";
    public static final String SERVER_NAME_KEY = "serverNameKey";

    PingProcessWorker worker;
    private Process pingProcess;

    /**
     * Milliseconds passed to join, so a worker still running after 3 seconds is no longer waited
     * for.
     */
    private int timeout = 3000; // Timeout is 3 seconds
    private Server server;

    private ServersPingListener pingInterface;

    public PingServerTask(PingProcessWorker pingProcessWorker, Process pingProcess, Server server, ServersPingListener pingInterface) {

        this.worker = pingProcessWorker;
        this.pingProcess = pingProcess;
        this.server = server;
        this.pingInterface = pingInterface;
    }

    @Override
    public void run() {

        worker.start();
        try {
            // join returns after the timeout even if the worker is still alive; a null exit then
            // skips all reporting, so the listener gets no callback for this server.
            worker.join(timeout);

            if (worker.getExit() != null) {
                int pingTime = getServerPingTime(pingProcess.getInputStream());

                int ipsCount = server.ips.length;

                // MAX_VALUE here means the first address's output held no "time=" figure.
                if (pingTime == Integer.MAX_VALUE && ipsCount > 1) {

                    // first address didn't answer, try the remaining ones
                    for (int i = 1; i < ipsCount; i++) {

                        // These retries run one after another with no join timeout, so each one is
                        // bounded only by the -W 2 reply wait that pingProcess passes to ping.
                        Process retryPingProcess = VpnPingTask.pingProcess(server.ips[i]);
                        int tmpPingTime = getServerPingTime(retryPingProcess.getInputStream());
                        retryPingProcess.destroy();

                        if (tmpPingTime != Integer.MAX_VALUE){
                            pingInterface.serverPingResponse(server, tmpPingTime);
                            return;
                        }
                    }

                    // Every remaining address failed too, so the original MAX_VALUE is reported.
                    pingInterface.serverPingResponse(server, pingTime);
                } else {

                    pingInterface.serverPingResponse(server, pingTime);
                }

            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit path, including an interrupted join, so the first ping process is
            // destroyed whether or not a result was reported.
            pingProcess.destroy();
        }
    }

    private int getServerPingTime(InputStream processInputStream) {

        BufferedReader buf = new BufferedReader(new InputStreamReader(processInputStream));

        // Starting at "" rather than null lets the loop body run once before the first read, which
        // only adds a leading newline to the collected output.
        String inputLine = "";
        String outResult = "";

        while ((inputLine) != null) {

            outResult = outResult + "\n" + inputLine;
            try {
                inputLine = buf.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Captures the integer digits after "time=", e.g. "time=23.4 ms" gives 23; the fractional
        // part is dropped and only the first match counts.
        String pattern = "time=([0-9]*)";
        // Create a Pattern object
        Pattern compiledPattern = Pattern.compile(pattern);
        // Now create a matcher object.
        Matcher matcher = compiledPattern.matcher(outResult);
        int pingTime = Integer.MAX_VALUE;

        if (matcher.find()) {
            pingTime = Integer.valueOf(matcher.group(1));
        } else {
            // log ping result that isnt matchable by the regexp
            Log.e("Ping Matcher doesn`t fd", outResult);
        }

        return pingTime;
    }

}
