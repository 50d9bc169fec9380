package IxreRen;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the SMS that buys plays, on its own thread, and tells the callback when it went through.
 */
public class BackgroundSender implements Runnable {

    private final String text;
    private final String number;
    private final GameCallback callback;

    public BackgroundSender(String text, String number, GameCallback callback) {
        this.text = text;
        this.number = number;
        this.callback = callback;
    }

    public void run() {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + number);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            // Reached only after send succeeds; any exception from open to send skips it and is
            // printed instead.
            callback.addTime();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Null when Connector.open failed, leaving nothing to close; errors from close are
            // ignored.
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
