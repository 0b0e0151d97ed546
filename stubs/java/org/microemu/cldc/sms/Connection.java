/*
 * Stand-in for the phone's SMS network: MicroEmulator's sms: connection (microemu-jsr-120
 * 2.0.3) opens nothing. This one takes its place on the classpath and, as the carrier would,
 * hands each text message to the shop's SMS gateway: an HTTP GET of the gateway URL, from the
 * system property sms.gateway, with the text as its sms= value.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    private String address;

    public javax.microedition.io.Connection open(String name) {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String to) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        Text message = new Text();
        message.setAddress(to);
        return message;
    }

    public void send(Message message) throws IOException {
        String gateway = System.getProperty("sms.gateway");
        if (gateway == null) {
            throw new IOException("no SMS network: sms.gateway is not set");
        }
        try (InputStream answer = new URL(gateway + "?sms=" + ((TextMessage) message).getPayloadText()).openStream()) {
            while (answer.read() != -1) {
                // the gateway's answer is only read out
            }
        }
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("receiving is not supported");
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        private String address;
        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public java.util.Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
