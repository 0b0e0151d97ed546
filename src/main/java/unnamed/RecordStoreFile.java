/*
 * Saves a byte array in a named MIDP record store split into records of at most 16 KB, and reads
 * it back by joining records in id order. RMS errors are rethrown as IOException with the same
 * message.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RecordStoreFile {
	private static final int RECORD_SIZE = 16 * 1024;

	private RecordStoreFile() {
	}

	public static final byte[] readRecords(String id) throws IOException {
		try {
			RecordStore store = RecordStore.openRecordStore(id, false);
			try {
				int count = store.getNumRecords();
				int size = 0;
				// Ids are read as 1 through count, which holds for a store written by
				// writeRecords; the first pass sizes the buffer exactly.
				for (int i = 1; i <= count; i++) {
					size += store.getRecordSize(i);
				}
				byte[] buf = new byte[size];
				int pos = 0;
				for (int i = 1; i <= count; i++) {
					pos += store.getRecord(i, buf, pos);
				}
				return buf;
			} finally {
				store.closeRecordStore();
			}
		} catch (RecordStoreException rse) {
			throw new IOException(rse.getMessage());
		}
	}

	public static final void writeRecords(String id, byte[] data)
			throws IOException {
		// Deleting first gives a fresh store whose record ids start at 1, as readRecords expects.
		deleteStore(id);
		try {
			RecordStore store = RecordStore.openRecordStore(id, true);
			boolean success = false;
			try {
				int pos = 0;
				// Example: 40000 bytes become records of 16384, 16384 and 7232 bytes.
				for (int size = data.length; size > 0; size -= RECORD_SIZE) {
					store.addRecord(data, pos, size > RECORD_SIZE ? RECORD_SIZE
							: size);
					pos += RECORD_SIZE;
				}
				success = true;
			} finally {
				store.closeRecordStore();
				// A failed write removes the store so no partial data stays behind.
				if (!success) {
					RecordStore.deleteRecordStore(id);
				}
			}
		} catch (RecordStoreException rse) {
			throw new IOException(rse.getMessage());
		}
	}

	public static final void deleteStore(String id) throws IOException {
		try {
			RecordStore.deleteRecordStore(id);
		} catch (RecordStoreNotFoundException rse) {
		} catch (RecordStoreException rse) {
			throw new IOException(rse.getMessage());
		}
	}
}
