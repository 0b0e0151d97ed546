package unnamed;

import java.util.Hashtable;

/**
 * One message of a server answer: its header line, its key=value lines, the object built from
 * its binary body (or null), and the message that followed it.
 */
public final class Message {
    public final String type;
    public final Hashtable params;
    public final Object payload;
    public final Message next;

    public Message(String type, Hashtable params, Object payload, Message next) {
        this.type = type;
        this.params = params;
        this.payload = payload;
        this.next = next;
    }

    public final String toString() {
        return "message " + type + " " + params;
    }
}
