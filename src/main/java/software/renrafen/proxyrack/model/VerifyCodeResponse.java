/*
 * Reply to code verification, with a success flag and a message.
 */
package software.renrafen.proxyrack.model;

public class VerifyCodeResponse {
    public String message;
    public boolean success;
}
