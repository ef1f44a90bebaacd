/*
 * Reply to a purchase receipt upload, with an error flag and message text.
 */
package software.renrafen.proxyrack.model;

public class ReceiptResponse {
    public boolean error;
    public String message;
}
