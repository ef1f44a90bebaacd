/*
 * Reply to the servers request, with error and logout flags, a message and the server list;
 * toString returns it as JSON.
 */
package software.renrafen.proxyrack.model;

import com.google.gson.Gson;

import java.util.ArrayList;

public class ServersResponse {

    public boolean error;
    public boolean logout;
    public String message;
    public ArrayList<Server> servers;

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

}
