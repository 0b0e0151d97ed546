/*
 * Sends one text SMS through the Wireless Messaging API, addressed to the same URL the connection
 * is opened with, and closes the connection even when sending fails.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender {
	private SmsSender() {
	}

	public static final void sendText(String url, String body)
			throws IOException {
		MessageConnection conn = (MessageConnection) Connector.open(url);
		try {
			TextMessage msg = (TextMessage) conn.newMessage("text");
			msg.setAddress(url);
			msg.setPayloadText(body);
			conn.send(msg);
		} finally {
			conn.close();
		}
	}
}
