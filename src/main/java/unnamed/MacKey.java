package unnamed;

/** Holds the key bytes of a MessageAuthenticator. */
public final class MacKey {
    public final byte[] key;

    public MacKey(byte[] key) {
        this.key = key;
    }
}
