package unnamed;

/**
 * Applies a 16-byte block cipher in CTR stream mode.
 */
public final class CtrCipher {

	private final BlockCipher cipher;
	private final byte [] counter;
	private final byte [] keystream;
	private int offset;

	/**
	 * @param key must have exactly 16 bytes
	 * @param iv initialization vector must have exactly 16 bytes
	 */
	public CtrCipher(byte [] key, byte [] iv) {
		cipher = new BlockCipher();
		counter = new byte[16];
		keystream = new byte[16];

		// The key length is given in bits: 8 * 16 = 128.
		cipher.setKey(key, 8 * 16, 1);
		System.arraycopy(iv, 0, counter, 0, 16);
		// The first keystream block is the encrypted IV, so the counter starts at the IV value.
		cipher.encryptBlock(iv, keystream);
	}

	public final void process(byte [] data, int offset, int length) {
		// Only bytes 12 to 15 form the counter, read big-endian. It wraps from 0xFFFFFFFF to 0
		// without touching byte 11.
		int cntr = getCounter();

		// Check partial block
		if (this.offset > 0) {
			// Example: with offset 10, length 3 uses keystream bytes 10 to 12 and leaves offset
			// 13. Length 10 is capped at 16, uses 6 bytes, leaves offset 0 and advances the
			// counter.
			int amount = this.offset + length;
			if (amount > 16) {
				amount = 16;
			}
			for (int n = this.offset; n < amount; n++) {
				data[offset++] ^= keystream[n];
			}
			length -= amount - this.offset;
			this.offset = amount % 16;

			// Step up to next counter if this was full block
			if (this.offset == 0) {
				cntr++;
				setCounter(cntr);
			}
		}

		// Check if that was the complete block
		if (length == 0) {
			return;
		}

		// Blocks that are full remain
		int blocks = length / 16;
		while (--blocks >= 0) {
			for (int n = 0; n < 16; n++) {
				data[offset++] ^= keystream[n];
			}

			// Step up to next counter for each full block
			cntr++;
			setCounter(cntr);
		}

		// Leftover bytes start a new partial block
		this.offset = length % 16;
		if (this.offset > 0) {
			final int amount = this.offset;
			for (int n = 0; n < amount; n++) {
				data[offset++] ^= keystream[n];
			}
		}

	}

	private void setCounter(int cntr) {
		counter[12] = (byte) (cntr >> 24);
		counter[13] = (byte) (cntr >> 16);
		counter[14] = (byte) (cntr >> 8);
		counter[15] = (byte) (cntr >> 0);
		cipher.encryptBlock(counter, keystream);
	}

	private int getCounter() {
		return ((counter[12] & 0xFF) << 24)
				+ ((counter[13] & 0xFF) << 16)
				+ ((counter[14] & 0xFF) << 8)
				+ ((counter[15] & 0xFF) << 0);
	}

}
