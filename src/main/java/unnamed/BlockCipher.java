package unnamed;

/**
 * AES (FIPS-197) encryption of single 16-byte blocks. Only encryption is needed: CtrCipher
 * decrypts by encrypting its counter.
 */
public final class BlockCipher {
    private static final byte[] SBOX = new byte[256];

    static {
        // p runs over the multiplicative group by steps of 3 while q runs over the inverses.
        int p = 1;
        int q = 1;
        do {
            p = (p ^ (p << 1) ^ ((p & 0x80) != 0 ? 0x1b : 0)) & 0xff;
            q ^= q << 1;
            q ^= q << 2;
            q ^= q << 4;
            q &= 0xff;
            if ((q & 0x80) != 0) {
                q ^= 0x09;
            }
            final int x = q ^ rotate(q, 1) ^ rotate(q, 2) ^ rotate(q, 3) ^ rotate(q, 4);
            SBOX[p] = (byte) (x ^ 0x63);
        } while (p != 1);
        SBOX[0] = 0x63;
    }

    private byte[] roundKeys;
    private int rounds;

    private static int rotate(int x, int n) {
        return ((x << n) | (x >> (8 - n))) & 0xff;
    }

    private static int times2(int x) {
        return ((x << 1) ^ ((x & 0x80) != 0 ? 0x1b : 0)) & 0xff;
    }

    /**
     * @param bits the key length in bits: 128, 192 or 256
     * @param mode 1 for encryption, the only mode there is
     */
    public final void setKey(byte[] key, int bits, int mode) {
        final int words = bits / 32;
        rounds = words + 6;
        roundKeys = new byte[16 * (rounds + 1)];
        System.arraycopy(key, 0, roundKeys, 0, 4 * words);
        int rcon = 1;
        for (int i = words; i < 4 * (rounds + 1); i++) {
            final byte[] t = new byte[4];
            System.arraycopy(roundKeys, 4 * (i - 1), t, 0, 4);
            if (i % words == 0) {
                final byte first = t[0];
                t[0] = (byte) (SBOX[t[1] & 0xff] ^ rcon);
                t[1] = SBOX[t[2] & 0xff];
                t[2] = SBOX[t[3] & 0xff];
                t[3] = SBOX[first & 0xff];
                rcon = times2(rcon);
            } else if (words > 6 && i % words == 4) {
                for (int j = 0; j < 4; j++) {
                    t[j] = SBOX[t[j] & 0xff];
                }
            }
            for (int j = 0; j < 4; j++) {
                roundKeys[4 * i + j] = (byte) (roundKeys[4 * (i - words) + j] ^ t[j]);
            }
        }
    }

    public final void encryptBlock(byte[] in, byte[] out) {
        final byte[] s = new byte[16];
        for (int i = 0; i < 16; i++) {
            s[i] = (byte) (in[i] ^ roundKeys[i]);
        }
        final byte[] t = new byte[16];
        for (int round = 1; round <= rounds; round++) {
            // SubBytes and ShiftRows: row r of column c comes from column c + r.
            for (int c = 0; c < 4; c++) {
                for (int r = 0; r < 4; r++) {
                    t[4 * c + r] = SBOX[s[4 * ((c + r) % 4) + r] & 0xff];
                }
            }
            for (int c = 0; c < 4; c++) {
                final int a0 = t[4 * c] & 0xff, a1 = t[4 * c + 1] & 0xff;
                final int a2 = t[4 * c + 2] & 0xff, a3 = t[4 * c + 3] & 0xff;
                if (round < rounds) {
                    // MixColumns, left out of the last round.
                    final int all = a0 ^ a1 ^ a2 ^ a3;
                    t[4 * c] = (byte) (a0 ^ all ^ times2(a0 ^ a1));
                    t[4 * c + 1] = (byte) (a1 ^ all ^ times2(a1 ^ a2));
                    t[4 * c + 2] = (byte) (a2 ^ all ^ times2(a2 ^ a3));
                    t[4 * c + 3] = (byte) (a3 ^ all ^ times2(a3 ^ a0));
                }
            }
            for (int i = 0; i < 16; i++) {
                s[i] = (byte) (t[i] ^ roundKeys[16 * round + i]);
            }
        }
        System.arraycopy(s, 0, out, 0, 16);
    }
}
