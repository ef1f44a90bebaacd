/*
 * Blocks on its own thread until the given process ends, then records the process exit code;
 * getExit returns null until that happens.
 */
package software.renrafen.proxyrack.manager;

public class PingProcessWorker extends Thread {

    private final Process pingProcess;
    private Integer exit;

    public Integer getExit() {
        return exit;
    }

    public PingProcessWorker(Process pingProcess) {
        this.pingProcess = pingProcess;
    }

    @Override
    public void run() {
        try {
            // An interrupt is swallowed, and exit then stays null.
            exit = pingProcess.waitFor();
        } catch (InterruptedException ignore) {}
    }
}
