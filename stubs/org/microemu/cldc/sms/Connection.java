/*
 * Stand-in for the carrier's SMS billing (Wireless Messaging API, JSR-120): no package serves it here.
 * It never sends or charges anything and answers unpaid: send() throws an IOException unless a test
 * has called setPaid(true) (main code never does). Every message it was asked to send is kept in SENT.
 * MicroEmulator's Connector opens "sms://<number>" by instantiating org.microemu.cldc.sms.Connection.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

    /** Every message asked to be sent, paid or not, oldest first: String[] { number, text }. */
    public static final Vector SENT = new Vector();

    private static volatile boolean paid;

    private String number;

    /** For tests only: whether send() succeeds. False by default. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        Connection c = new Connection();
        c.number = name.substring(name.indexOf("://") + 3);
        return c;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message msg) throws IOException {
        SENT.addElement(new String[] { number, ((TextMessage) msg).getPayloadText() });
        if (!paid) {
            throw new IOException("stand-in: not paid");
        }
    }

    public void close() {
    }

    static class Text implements TextMessage {
        private String text;

        public void setPayloadText(String text) {
            this.text = text;
        }

        public String getPayloadText() {
            return text;
        }
    }
}
