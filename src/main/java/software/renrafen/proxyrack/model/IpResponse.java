/*
 * Gson-mapped reply whose ip field holds the returned address string.
 */
package software.renrafen.proxyrack.model;

public class IpResponse {
    public String ip;
}
