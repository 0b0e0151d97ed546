/*
 * Wraps a byte stream laid out as a fixed header followed by length-prefixed chunks, returning
 * each chunk's data only after decrypting it if flagged and verifying its MAC. Reads pull from a
 * single 2048-byte buffer that holds one chunk at a time; fillBuffer loads the next chunk only
 * when the current one is used up. The header is checked once before the first chunk. A chunk
 * counter, the stream id and the header all go into each chunk's MAC, so chunks must arrive in
 * order. The stream ends after the chunk flagged as last has been drained.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Transforms a stream of encrypted chunks into a normal input stream, using
 * the provided encryption algorithms and keys.
 */
public final class ChunkedInputStream extends InputStream {
    private final DataInputStream input;
    /**
     * The caller's header prefixed with two bytes of value 1; it is both matched against the
     * stream start and fed into every MAC.
     */
    private final byte[] expectedHeader;
    private final CtrCipher decryptor;
    private final MessageAuthenticator macState;
    private final int macLength;
    private final int streamId;

    /**
     * Holds one chunk's data followed by its MAC, so dataLength plus macLength may not exceed
     * 2048.
     */
    private final byte[] buffer = new byte[2048];
    private int readPos;
    /**
     * End of the current chunk's data; the MAC bytes after it are never returned to readers.
     */
    private int bufferLimit;

    private boolean headerChecked;
    private boolean lastChunkSeen;
    /**
     * Chunk index fed big-endian into the MAC, incremented after each verified chunk.
     */
    private int chunkCounter;

    public ChunkedInputStream(InputStream in, byte[] expectedHeader,
            CtrCipher decryptor, MessageAuthenticator macState, int streamId) {
        this.input = new DataInputStream(in);
        this.decryptor = decryptor;
        this.macState = macState;
        this.macLength = macState.macLength;
        this.streamId = streamId;
        this.expectedHeader = new byte[2 + expectedHeader.length];
        this.expectedHeader[0] = 1;
        this.expectedHeader[1] = 1;
        System.arraycopy(expectedHeader, 0, this.expectedHeader, 2,
                expectedHeader.length);
    }

    public final int read() throws IOException {
        fillBuffer();
        // fillBuffer returns at once while unread data remains; -1 comes only after the last chunk
        // has been drained.
        return readPos < bufferLimit ? buffer[readPos++] & 0xff : -1;
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        if (off < 0 || off > b.length ||
            len < 0 || off + len > b.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        }
        fillBuffer();
        if (readPos >= bufferLimit) {
            return -1;
        }
        // A single call returns at most what remains of the current chunk and never spans two
        // chunks.
        if (readPos + len > bufferLimit) {
            len = bufferLimit - readPos;
        }
        if (len <= 0) {
            return 0;
        }
        System.arraycopy(buffer, readPos, b, off, len);
        readPos += len;
        return len;
    }

    public final int available() {
        // Counts only bytes already verified and buffered, never bytes still in the underlying
        // stream.
        return bufferLimit - readPos;
    }

    public final void close() throws IOException {
        input.close();
    }

    /** Read the next chunk, decrypting, verifying and extracting data. */
    private void fillBuffer() throws IOException {
        // The flag is set before reading, so after a header mismatch later calls do not check the
        // header again.
        if (!headerChecked) {
            headerChecked = true;
            int size = expectedHeader.length;
            for (int i = 0; i < size; i++) {
                if (expectedHeader[i] != input.readByte()) {
                    throw new AppIOException("Bad block start");
                }
            }
        }
        if (readPos < bufferLimit || lastChunkSeen) {
            return;
        }

        // Read the next chunk, storing the result in the main buffer.
        int dataLength = input.readInt();
        byte mode = input.readByte();
        // With a 20-byte MAC, a data length of 2028 fills the buffer exactly, while 2029 is
        // rejected.
        int fullLength = dataLength + macLength;
        if (dataLength < 0 || fullLength > buffer.length) {
            throw new AppIOException("Invalid chunk size " + dataLength);
        }
        input.readFully(buffer, 0, fullLength);
        readPos = 0;
        bufferLimit = dataLength;

        // Decrypt and verify the data stored in the buffer.
        if ((mode & 1) != 0) {
            // Decryption covers both the data and the trailing MAC bytes.
            decryptor.process(buffer, 0, fullLength);
        }

        // MAC input order: byte 2, the low three bytes of streamId, the full header, the counter,
        // the mode byte, then the data.
        macState.update((byte) 2);
        macState.update((byte) (streamId >> 16));
        macState.update((byte) (streamId >> 8));
        macState.update((byte) streamId);
        macState.update(expectedHeader, 0, expectedHeader.length);
        macState.update((byte) (chunkCounter >> 24));
        macState.update((byte) (chunkCounter >> 16));
        macState.update((byte) (chunkCounter >> 8));
        macState.update((byte) chunkCounter);
        macState.update(mode);
        macState.update(buffer, 0, dataLength);

        byte[] macBytes = new byte[macLength];
        macState.doFinal(macBytes, 0);
        // The computed MAC must equal the bytes stored directly after the data.
        for (int i = 0, j = dataLength; i < macLength; i++, j++) {
            if (macBytes[i] != buffer[j]) {
                throw new AppIOException("Bad MAC");
            }
        }
        
        chunkCounter++;
        // Mode bit 1 means encrypted and bit 2 marks the last chunk; after it fillBuffer reads
        // nothing more.
        if ((mode & 2) != 0) {
            lastChunkSeen = true;
        }
        // An empty chunk before the last holds no data, so the next one is read.
        if (dataLength == 0) {
            fillBuffer();
        }
    }
}
