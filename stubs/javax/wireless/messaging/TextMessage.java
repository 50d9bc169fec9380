/*
 * Stand-in for the carrier's SMS billing (Wireless Messaging API, JSR-120): no package serves it here.
 * It never sends or charges anything and answers unpaid (see org.microemu.cldc.sms.Connection).
 */
package javax.wireless.messaging;

/** A text message: only what the game uses, and the getter the stand-in reads it back with. */
public interface TextMessage extends Message {
    void setPayloadText(String text);

    String getPayloadText();
}
