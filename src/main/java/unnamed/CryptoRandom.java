package unnamed;

/**
 * Random bytes from a SHA-1 pool stirred with the clock and the memory counters at every draw.
 * The pool is shared by all instances, so entropy added through one reaches the others.
 */
public final class CryptoRandom {
    private static final Sha1Digest pool = new Sha1Digest();
    private static long draws;

    public final void addEntropy(byte[] data) {
        synchronized (pool) {
            pool.writeBytes(data, 0, data.length);
        }
    }

    public final void nextBytes(byte[] out) {
        final byte[] block = new byte[20];
        synchronized (pool) {
            for (int offset = 0; offset < out.length; offset += block.length) {
                stir(System.currentTimeMillis());
                stir(Runtime.getRuntime().freeMemory());
                stir(Runtime.getRuntime().totalMemory());
                stir(draws++);
                new Sha1Digest(pool).readBytes(block, 0);
                // The output goes back into the pool, so the next draw differs even with a still clock.
                pool.writeBytes(block, 0, block.length);
                final int n = out.length - offset;
                System.arraycopy(block, 0, out, offset, n < block.length ? n : block.length);
            }
        }
    }

    private static void stir(long value) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            pool.writeByte((byte) (value >> shift));
        }
    }
}
