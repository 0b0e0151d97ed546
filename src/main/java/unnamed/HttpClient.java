package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * <p>Opens HTTP connections and returns a stream that also closes the connection when it is closed.
 */
public final class HttpClient {

	private HttpClient() {
	}

	/**
	 * Open a network connection using HTTP GET.
	 */
	public static final InputStream open(final String uri, final MidletContext context) throws IOException {
		return openConnection(uri, null, context);
	}

	/**
	 * Open a network connection using HTTP POST.
	 */
	public static final InputStream openPost(final String uri, final byte[] body, final MidletContext context)
			throws IOException {
		return openConnection(uri, body, context);
	}

	/**
	 * @param body may be null, in which case a GET is made
	 */
	private static InputStream openConnection(final String uri, final byte[] body, final MidletContext context)
			throws IOException {

		// Open connection with connector
		InputStream in = null;
		// The connection opens for writing only when a body is given, since only a POST needs an
		// output stream. The final argument asks the platform to report timeouts as exceptions.
		final HttpConnection connection = (HttpConnection) Connector.open(uri,
				body != null ? Connector.READ_WRITE : Connector.READ, true);
		try {

			// Pass the configured id as a request header
			final String id = context.getProperty("Cymeza-Id", null);
			if (id != null) {
				System.out.println("Setting Cymeza-Id: " + id);
				connection.setRequestProperty("Cymeza-Id", id);
			}

			if (body != null) {
				connection.setRequestMethod(HttpConnection.POST);
				connection.setRequestProperty("Content-Type", "application/octet-stream");
				// The method and headers must be set before the output stream is opened, because
				// the connection leaves its setup state once writing starts.
				final OutputStream out = connection.openOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}

			// Grab status and return errors
			final int code = connection.getResponseCode();
			final String message = "HTTP " + code + " " + connection.getResponseMessage();
			System.out.println(message);
			// Only 200, 471 and 571 are accepted. Any other status throws, with the status line as
			// the message.
			if (code != HttpConnection.HTTP_OK
					&& code != 471
					&& code != 571) {
				throw new IOException(message);
			}

			in = connection.openInputStream();
		} finally {
			// The connection is closed here only when no stream was obtained, after a rejected
			// status or any exception. Otherwise the returned stream owns it.
			if (in == null) {
				connection.close();
			}
		}
		// This is a final copy of the stream so the anonymous class can capture it.
		final InputStream captured = in;
		// Wraps the response stream so closing it also closes the connection
		return new InputStream() {

			private final Connection httpConnection = connection;
			private final InputStream stream = captured;

			public final int read() throws IOException {
				return stream.read();
			}

			public final int read(final byte[] buffer) throws IOException {
				return read(buffer, 0, buffer.length);
			}

			public final int read(final byte[] buffer, final int offset, final int length) throws IOException {
				return stream.read(buffer, offset, length);
			}

			public final long skip(final long n) throws IOException {
				return stream.skip(n);
			}

			public final int available() throws IOException {
				return stream.available();
			}

			public final void close() throws IOException {
				// The connection is closed even if closing the stream throws.
				try {
					stream.close();
				} finally {
					httpConnection.close();
				}
			}

			public final void mark(final int readlimit) {
				stream.mark(readlimit);
			}

			public final void reset() throws IOException {
				stream.reset();
			}

			public final boolean markSupported() {
				return stream.markSupported();
			}
		};
	}

}
