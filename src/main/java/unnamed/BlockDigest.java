package unnamed;

/**
 * Base of a digest over 32-bit big-endian words: bytes are gathered four at a time and handed to
 * processBlock, and finish pads the message (0x80, zeros, the bit length) as SHA-1 does.
 */
public abstract class BlockDigest implements DataPipe {
    private final byte[] word = new byte[4];
    private int wordOffset;
    private long byteCount;

    protected BlockDigest() {
    }

    /** Copies the buffered bytes and the count, so both digests can go on independently. */
    protected BlockDigest(BlockDigest other) {
        System.arraycopy(other.word, 0, word, 0, word.length);
        wordOffset = other.wordOffset;
        byteCount = other.byteCount;
    }

    public abstract void processBlock(byte[] block, int offset);

    public abstract void processLength(long bitLength);

    public abstract void transform();

    public void writeByte(byte b) {
        word[wordOffset++] = b;
        if (wordOffset == word.length) {
            processBlock(word, 0);
            wordOffset = 0;
        }
        byteCount++;
    }

    public void writeBytes(byte[] b, int offset, int len) {
        for (int end = offset + len; offset < end; offset++) {
            writeByte(b[offset]);
        }
    }

    /** Pads the message and compresses the last block. */
    public final void finish() {
        long bitLength = byteCount << 3;
        writeByte((byte) 0x80);
        while (wordOffset != 0) {
            writeByte((byte) 0);
        }
        processLength(bitLength);
        transform();
    }

    /** Forgets all input. */
    public void flush() {
        byteCount = 0;
        wordOffset = 0;
    }
}
