package unnamed;

import java.io.IOException;

/** A secured answer that fails its checks: a bad block start, chunk size or MAC. */
public final class AppIOException extends IOException {
    public AppIOException(String message) {
        super(message);
    }
}
