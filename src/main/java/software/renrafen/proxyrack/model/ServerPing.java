/*
 * Pairs a server with its measured ping; compareTo orders by ascending ping, so a sort puts the
 * lowest ping first.
 */
package software.renrafen.proxyrack.model;

public class ServerPing implements Comparable {

    private Server server;
    private int ping;

    public ServerPing(Server server, int ping) {
        this.server = server;
        this.ping = ping;
    }

    public int getPing() {
        return this.ping;
    }

    public Server getServer() {
        return server;
    }

    public int compareTo(Object o) {
        // Raw Comparable, so an argument that is not a ServerPing throws ClassCastException.
        ServerPing b = (ServerPing) o;
        return ping > b.ping ? +1 : ping < b.ping ? -1 : 0;
    }
}
