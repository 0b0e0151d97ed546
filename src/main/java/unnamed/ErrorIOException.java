package unnamed;

import java.io.IOException;

/** The server's error answer (01 02 03): it does not know the session. */
public final class ErrorIOException extends IOException {
    public ErrorIOException() {
        super("server refused the session");
    }

    public ErrorIOException(String message) {
        super(message);
    }
}
