package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MidletContext {

	private final MIDlet midlet;

	/**
	 * Property overrides, checked before the MIDlet's own properties. Keys are lowercase.
	 */
	public final Hashtable properties = new Hashtable();

	private final CryptoRandom random = new CryptoRandom();

	public MidletContext( MIDlet midlet) {
		this.midlet = midlet;
	}

	/**
	 * Return a property, first checking external properties, then those stored internally for
	 * the MIDlet.
	 */
	public final String getProperty(final String name, final String defaultValue) {
		// Override keys are matched lowercased, so entries must be stored in lowercase. The MIDlet
		// lookup uses the name as given.
		String value = (String) properties.get(name.toLowerCase());
		if (value != null) {
			return value;
		} else {
			value = midlet.getAppProperty(name);
			if (value != null) {
				return value;
			} else {
				// The default is returned only when neither source has the property.
				return defaultValue;
			}
		}
	}

	/**
	 * Return the version of the midlet this context represents.
	 */
	public final String getVersion() {
		return midlet.getAppProperty("MIDlet-Version");
	}

	/**
	 * Return the microedition.platform system property.
	 */
	public final String getPlatform() {
		return System.getProperty("microedition.platform");
	}

	/**
	 * Return the microedition.locale system property.
	 */
	public final String getLocale() {
		return System.getProperty("microedition.locale");
	}

	/**
	 * Hand the URI to the platform via MIDP 2.0 platformRequest.
	 */
	public final boolean handleRequest(final String uri) {
		try {
			System.out.println("Handle " + uri);
			// platformRequest returns true when the MIDlet must exit before the request can be
			// handled. A ConnectionNotFoundException gives false.
			return midlet.platformRequest(uri);
		} catch (final ConnectionNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Exit the application immediately.
	 */
	public final void quit() {
		// notifyDestroyed does not call destroyApp, so cleanup must happen before this call.
		midlet.notifyDestroyed();
	}

	public final Display getDisplay() {
		return Display.getDisplay(midlet);
	}

	/**
	 * Run the given work serially on the display's event thread.
	 */
	public final void invokeLater(final Runnable work) {
		// callSerially returns at once. The work runs later on the event thread, in order with
		// other serial calls.
		getDisplay().callSerially(work);
	}

	public final InputStream httpGet(final String uri) throws IOException {
		System.out.println("GET " + uri);
		return HttpClient.open(uri, this);
	}

	/**
	 * Perform an HTTP POST operation.
	 */
	public final InputStream httpPost(final String uri, final byte[] data) throws IOException {
		System.out.println("POST " + uri);
		return HttpClient.openPost(uri, data, this);
	}

	public final void send(final String destAddress, final String text) throws IOException {
		System.out.println("Send " + destAddress + " " + text);
		SmsSender.sendText(destAddress, text);
	}

	/**
	 * Read all resource from storage.
	 */
	public final byte[] read(final String id) throws IOException {
		System.out.println("Read " + id);
		return RecordStoreFile.readRecords(id);
	}

	/**
	 * Write all resource to specified binary name.
	 */
	public final void write(final String id, final byte[] data) throws IOException {
		// data must not be null, since its length is logged.
		System.out.println("Write " + id + " " + (data.length) + " bytes");
		RecordStoreFile.writeRecords(id, data);
	}

	/**
	 * Delete specified store.
	 */
	public final void delete(final String id) throws IOException {
		System.out.println("Delete " + id);
		RecordStoreFile.deleteStore(id);
	}

	/**
	 * Listing files is not supported; always returns null.
	 */
	public final String[] listFiles() throws Exception {
		// Callers must handle null here.
		return null;
	}

	/**
	 * Add entropy to the internal random pool.
	 */
	public final void addEntropy(final byte[] data) {
		random.addEntropy(data);
	}

}
