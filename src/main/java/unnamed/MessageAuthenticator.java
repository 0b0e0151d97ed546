/*
 * Computes HMAC-SHA1 over a Sha1Digest. init writes the inner pad and saves a copy of that keyed
 * state, update feeds message bytes, and doFinal hashes the outer pad with the inner hash before
 * restoring the copy. init must come before update and doFinal.
 */
package unnamed;

/**
 * HMAC-SHA1 (RFC 2104). After doFinal it is ready for the next message under the same key.
 */
public final class MessageAuthenticator {
    private static final int BLOCK = 64;

    public final int macLength = 20;

    private Sha1Digest digest;
    private Sha1Digest keyed;
    private final byte[] outerPad = new byte[BLOCK];

    public MessageAuthenticator(Sha1Digest digest) {
        this.digest = digest;
    }

    public final void init(MacKey macKey) {
        byte[] key = macKey.key;
        digest.flush();
        // Keys longer than the 64-byte block are first hashed down to 20 bytes.
        if (key.length > BLOCK) {
            digest.writeBytes(key, 0, key.length);
            key = new byte[macLength];
            digest.readBytes(key, 0);
        }
        final byte[] innerPad = new byte[BLOCK];
        for (int i = 0; i < BLOCK; i++) {
            // Shorter keys are padded with zeros up to the block size.
            final int b = i < key.length ? key[i] : 0;
            innerPad[i] = (byte) (b ^ 0x36);
            outerPad[i] = (byte) (b ^ 0x5c);
        }
        digest.writeBytes(innerPad, 0, BLOCK);
        keyed = new Sha1Digest(digest);
    }

    public final void update(byte b) {
        digest.writeByte(b);
    }

    public final void update(byte[] b, int offset, int len) {
        digest.writeBytes(b, offset, len);
    }

    /** Writes the 20-byte MAC at out[offset]. */
    public final void doFinal(byte[] out, int offset) {
        final byte[] inner = new byte[macLength];
        digest.readBytes(inner, 0);
        digest.writeBytes(outerPad, 0, BLOCK);
        digest.writeBytes(inner, 0, inner.length);
        digest.readBytes(out, offset);
        // A fresh copy is taken, so keyed itself stays unchanged for every later message.
        digest = new Sha1Digest(keyed);
    }
}
