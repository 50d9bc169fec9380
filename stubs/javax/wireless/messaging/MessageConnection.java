/*
 * Stand-in for the carrier's SMS billing (Wireless Messaging API, JSR-120): no package serves it here.
 * It never sends or charges anything and answers unpaid (see org.microemu.cldc.sms.Connection).
 */
package javax.wireless.messaging;

import java.io.IOException;

/** What Connector.open("sms://...") gives: only what the game uses. */
public interface MessageConnection extends javax.microedition.io.Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
