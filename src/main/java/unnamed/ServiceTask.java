/*
 * Builds a line-based text request, posts it through a SecureSession over HTTP and parses the
 * reply into a Message. Query methods append a command line and key=value lines to request and
 * return this for chaining; compute then sends it. If the session has no counter, compute first
 * resynchronises and stores the session header; it deletes the stored counter before sending and
 * writes the new one only once the reply header arrives. Session state is kept under sc_master and
 * sc_counter.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

public final class ServiceTask extends AsyncTask {
	public final StringBuffer request;
	private final SecureSession session;
	private boolean purchase;
	private String suffix = "";

	public ServiceTask(MidletContext context, SecureSession session,
			TaskListener listener) {
		super(context, listener);
		this.request = new StringBuffer();
		if (session == null) {
			throw new NullPointerException();
		}
		this.session = session;
	}

	public final String toString() {
		return new StringBuffer().append("task ").append(this.request)
				.toString();
	}

	public final Object compute() throws IOException, ProtocolException {
		if (!this.session.hasCounter()) {
			storeMaster();
			this.context.write("sc_master", this.session.serializeHeader());
		}
		// ISO-8859-1 maps each character to a single byte.
		byte[] requestBuf = this.request.toString().getBytes("ISO-8859-1");
		this.context.delete("sc_counter");
		String url = this.session.getUrl(this.purchase);
		// The suffix from buyOmaQuery is added only when the purchase URL differs from the normal
		// URL.
		if ((this.purchase) && (!url.equals(this.session.getUrl(false)))) {
			url = new StringBuffer().append(url).append(this.suffix).toString();
		}
		InputStream in = openRequest(url, requestBuf);
		try {
			String header = readLine(in);
			// Saved right after the header line is read, before the body is parsed.
			this.context.write("sc_counter", this.session.counterBytes());
			return parseResponse(this, header, in);
		} catch (AppIOException ce) {
			// This error resets the session counter before being rethrown.
			this.session.resetCounter();
			throw ce;
		} finally {
			in.close();
		}
	}

	/**
	 * Posts the serialized session to the normal URL and lets the session read the resynch reply.
	 */
	private void storeMaster() throws IOException {
		byte[] param = this.session.toBytes();
		InputStream in = this.context.httpPost(this.session.getUrl(false),
				param);
		try {
			this.session.readResynch(in);
		} finally {
			in.close();
		}
	}

	private InputStream openRequest(String url, byte[] requestBuf)
			throws IOException {
		// The body passes through the session's encryptRequest, and the reply is read through its
		// wrapStream.
		requestBuf = this.session.encryptRequest(requestBuf);
		InputStream httpStream = this.context.httpPost(url, requestBuf);
		return this.session.wrapStream(httpStream);
	}

	/**
	 * A reply is a header line naming its type followed by key=value lines. A non-empty line
	 * without '=' ends the section and is parsed recursively as the next header, chaining Messages
	 * through extraParams; end of stream yields null.
	 */
	public static final Message parseResponse(AsyncTask task, String header,
			InputStream in) throws IOException, ProtocolException {
		if (header == null) {
			return null;
		}

		header = header.trim().toLowerCase();
		Hashtable params = new Hashtable();
		Object data = null;
		String paramLabel;
		do {
			// Cancellation is checked before each line and each body read.
			if (task.cancelled) {
				throw new IOException("task cancelled");
			}
			paramLabel = readLine(in);
			if (paramLabel == null) {
				break;
			}
			if (paramLabel.length() == 0) {
				continue;
			}
			int separator = paramLabel.indexOf('=');
			if (separator == -1) {
				break;
			}
			String key = paramLabel.substring(0, separator).trim()
					.toLowerCase();
			Object value = paramLabel.substring(separator + 1);
			// Keys are trimmed and lowercased, values kept raw; a repeated key collects values in
			// a Vector in arrival order, so a=1, a=2 give [1, 2].
			Object param = params.get(key);
			if (param != null) {
				Vector vector;
				if (!(param instanceof Vector)) {
					vector = new Vector();
					vector.addElement(param);
					param = vector;
				}
				vector = (Vector) param;
				vector.addElement(value);
				value = vector;
			}
			params.put(key, value);
			// A size line is followed at once by that many raw bytes, bounded by total memory,
			// read fully with progress reports and handed to buildResult; a later body replaces
			// data.
			if ("size".equals(key)) {
				int size = Integer.parseInt((String) value);
				if (size < 0 || size > Runtime.getRuntime().totalMemory()) {
					throw new IOException(new StringBuffer()
							.append("invalid size ").append(size).toString());
				}
				byte[] buf = new byte[size];

				int pos = 0;
				while (pos < size) {
					if (task.cancelled) {
						throw new IOException("task cancelled");
					}
					int len = in.read(buf, pos, size - pos);
					// The EOF message carries the byte count read so far.
					if (len == -1)
						throw new EOFException(new StringBuffer().append("")
								.append(pos).toString());
					pos += len;
					task.listener.onProgress(task, pos, size);
				}

				data = buildResult(task.context, header, params, buf);
			}
		} while (true);

		Message extraParams = parseResponse(task, paramLabel, in);
		return new Message(header, params, data, extraParams);
	}

	/**
	 * Reads bytes up to LF, dropping CR and turning each byte into a char. Returns null only when
	 * the stream ends before any byte; a last line without LF is still returned.
	 */
	public static final String readLine(InputStream in) throws IOException {
		StringBuffer sb = new StringBuffer();
		do {
			int c = in.read();
			switch (c) {
			case -1:
				if (sb.length() == 0)
					return null;
				// end of stream also ends the last line
			case 10:
				return sb.toString();
			case 13:
				break;
			default:
				sb.append((char) c);
			}

		}

		while (true);
	}

	private static Object buildResult(MidletContext context, String type,
			Hashtable params, byte[] data) throws IOException, ProtocolException {
		// An optional length parameter must equal the received byte count.
		String size = (String) params.get("length");
		if ((size != null) && (data.length != Integer.parseInt(size))) {
			throw new IllegalStateException(new StringBuffer()
					.append("length != size ").append(params.toString())
					.toString());
		}

		// Catalog and search bodies become a MenuCatalog; only catalog id 1 is also stored, under
		// the key catalog1.
		if (("cat".equals(type)) || ("search".equals(type))) {
			int catid = Integer.parseInt((String) params.get("catid"));
			MenuCatalog cat = new MenuCatalog(data);
			if (catid == 1) {
				context.write(new StringBuffer().append("catalog")
						.append(catid).toString(), data);
			}
			return cat;
		}
		// Clip bodies are returned as raw bytes; other types give null data.
		if ("clip".equals(type)) {
			return data;
		}

		return null;
	}

	public static final SecureSession loadSession(MidletContext context,
			String url, String serviceKey) throws IOException {
		try {
			byte[] master = context.read("sc_master");

			byte[] counter = null;
			try {
				// A missing or unreadable counter is passed on as null.
				counter = context.read("sc_counter");
			} catch (Exception e) {
			}

			SecureSession session = SecureSession.fromHeader(url, serviceKey,
					master, counter);
			return session;
		} catch (Exception e) {
		}
		// Any failure reading the master or rebuilding the session clears both stored entries and
		// returns null.
		clearSession(context);
		return null;
	}

	public static final void saveSession(MidletContext context,
			SecureSession session) throws IOException {
		context.write("sc_master", session.serializeHeader());
		context.write("sc_counter", session.counterBytes());
	}

	/**
	 * Delete errors are printed, not thrown.
	 */
	public static final void clearSession(MidletContext context) {
		try {
			context.delete("sc_master");
			context.delete("sc_counter");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public final ServiceTask catQuery(int catId) {
		// Each query writes its command name then key=value lines, all ending in CRLF; values are
		// appended as given.
		this.request.append("qcat").append("\r\n");
		this.request.append("catid").append("=").append(catId).append("\r\n");
		return this;
	}

	public final ServiceTask catInfoQuery(int catId) {
		this.request.append("catinfo").append("\r\n");
		this.request.append("serialnumber").append("=").append(catId)
				.append("\r\n");
		return this;
	}

	/**
	 * Null values, an empty agent and abilities of 0 or less are omitted.
	 */
	public final ServiceTask midpInfoQuery(String version, String platform,
			String locale, String agent, int abilities) {
		this.request.append("midpinfo").append("\r\n");
		this.request.append("version").append("=").append(version)
				.append("\r\n");

		if (platform != null) {
			this.request.append("platform").append("=").append(platform)
					.append("\r\n");
		}

		if (locale != null) {
			this.request.append("locale").append("=").append(locale)
					.append("\r\n");
		}

		if ((agent != null) && (!"".equals(agent))) {
			this.request.append("agent").append("=").append(agent)
					.append("\r\n");
		}

		if (abilities > 0) {
			this.request.append("abilities").append("=").append(abilities)
					.append("\r\n");
		}

		// Memory size and time zone are sent with every platform info query.
		this.request.append("memsize").append("=")
				.append(Runtime.getRuntime().totalMemory()).append("\r\n");
		this.request.append("timezone").append("=")
				.append(TimeZone.getDefault().getID()).append("\r\n");

		return this;
	}

	public final ServiceTask clipQuery(long songId) {
		this.request.append("qclip").append("\r\n");
		this.request.append("songid").append("=").append(songId)
				.append("\r\n");
		this.request.append("mediatype").append("=")
				.append("audio/3gpp").append("\r\n");
		// Requested length is fixed at 150000.
		this.request.append("length").append("=")
				.append(150000).append("\r\n");
		return this;
	}

	public final ServiceTask buyOmaQuery(long songId, int price,
			boolean masterVersion) {
		this.request.append("qomabuy").append("\r\n");
		this.request.append("songid").append("=").append(songId)
				.append("\r\n");
		this.request.append("mediatype").append("=")
				.append("audio/3gpp").append("\r\n");
		// Makes compute post to the session's purchase URL.
		this.purchase = true;
		if ((masterVersion) && (price != 100)) {
			// zero-padded to four digits
			String value = new StringBuffer().append("0000").append(price)
					.toString();
			// Price 7 gives "00007", kept as "0007". Prices above 9999 keep only their last four
			// digits.
			value = value.substring(value.length() - 4);
			this.suffix = value;
		} else {
			// A non-master purchase or a price of 100 adds nothing to the URL.
			this.suffix = "";
		}
		return this;
	}

	public final ServiceTask buyPcQuery(long songId, int price) {
		this.request.append("qpcbuy").append("\r\n");
		this.request.append("songid").append("=").append(songId)
				.append("\r\n");
		this.request.append("mediatype").append("=")
				.append("audio/3gpp").append("\r\n");
		// The suffix is left as it was, empty unless buyOmaQuery set it.
		this.purchase = true;
		return this;
	}

	public final ServiceTask omaRightsQuery() {
		this.request.append("qomarights").append("\r\n");
		return this;
	}

	public final ServiceTask registerQuery() {
		this.request.append("qregstr").append("\r\n");
		return this;
	}

	public final ServiceTask activateQuery(String name) {
		this.request.append("qact").append("\r\n");
		this.request.append("code").append("=").append(name).append("\r\n");
		return this;
	}

	public final ServiceTask searchQuery(String searchKey, long catId) {
		this.request.append("qsearch").append("\r\n");
		this.request.append("searchid").append("=").append(catId)
				.append("\r\n");
		this.request.append("filter").append("=").append(searchKey)
				.append("\r\n");
		return this;
	}
}
