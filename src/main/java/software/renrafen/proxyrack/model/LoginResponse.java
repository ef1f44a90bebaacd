/*
 * Login reply that Gson fills with an error flag and a message.
 */
package software.renrafen.proxyrack.model;

public class LoginResponse {
    public boolean error;
    public String message;
}
