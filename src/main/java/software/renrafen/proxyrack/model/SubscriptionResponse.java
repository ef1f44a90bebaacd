/*
 * Subscription reply that carries a subscription flag and a message.
 */
package software.renrafen.proxyrack.model;

public class SubscriptionResponse {
    public String message;
    public boolean subscription;
}
