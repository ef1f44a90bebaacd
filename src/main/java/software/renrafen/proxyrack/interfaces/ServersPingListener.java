/*
 * Callback that receives one server together with the ping value measured for it.
 */
package software.renrafen.proxyrack.interfaces;

import software.renrafen.proxyrack.model.Server;

public interface ServersPingListener {
    void serverPingResponse(Server server, int ping);
}
