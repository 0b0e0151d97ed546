package unnamed;

import java.io.IOException;

/** Data from the server, such as a catalog, that breaks its format. */
public final class ProtocolException extends IOException {
    public ProtocolException(String message) {
        super(message);
    }
}
