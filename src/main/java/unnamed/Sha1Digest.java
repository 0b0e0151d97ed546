/*
 * Computes a SHA-1 digest on top of BlockDigest. processBlock takes four bytes as one big-endian
 * word into a 16-word block and compresses the block once it is full. processLength puts a 64-bit
 * length into words 14 and 15, first compressing the block if word 14 is already taken. readBytes
 * calls finish, writes the five chaining values as a 20-byte big-endian digest and resets through
 * flush, so the object can start a new hash.
 */
package unnamed;

public final class Sha1Digest extends BlockDigest
{
    private int h0;
    private int h1;
    private int h2;
    private int h3;
    private int h4;
    
    /**
     * Sixteen message words, followed by the 64 words the schedule expands from them.
     */
    private int[] words = new int[80];
    private int wordIndex;
    
    public Sha1Digest()
    {
        flush();
    }
    
    /**
     * Copies the chaining values and the word index into this object, and the words into its own
     * array, so each object can go on hashing without changing the other's words.
     */
    public Sha1Digest(Sha1Digest other)
    {
        super(other);
        
        h0 = other.h0;
        h1 = other.h1;
        h2 = other.h2;
        h3 = other.h3;
        h4 = other.h4;
        
        System.arraycopy(other.words, 0, this.words, 0, other.words.length);
        this.wordIndex = other.wordIndex;
    }

    public final int available()
    {
        return 20;
    }

    public final void processBlock(byte[] block, int offset)
    {
        int w = ((block[offset] & 0xff) << 24)
                | ((block[offset + 1] & 0xff) << 16)
                | ((block[offset + 2] & 0xff) << 8)
                | (block[offset + 3] & 0xff);
        
        // wordIndex stays within 0–15 here, because transform resets it to 0 once 16 words are in.
        words[wordIndex++] = w;
        
        if (wordIndex == 16)
        {
            transform();
        }
    }

    private void writeWord(int word, byte[] out, int outOff)
    {
        out[outOff] = (byte) (word >>> 24);
        out[outOff + 1] = (byte) (word >>> 16);
        out[outOff + 2] = (byte) (word >>> 8);
        out[outOff + 3] = (byte) (word);
    }

    public final void processLength(long length)
    {
        // At index 15, word 14 already holds data, so that block is compressed first and the
        // length goes into a fresh, zeroed block.
        if (wordIndex > 14)
        {
            transform();
        }
        
        words[14] = (int) (length >>> 32);
        // High half into word 14 and low half into word 15, big-endian like the data words.
        words[15] = (int) (length & 0xffffffff);
    }

    public final int readBytes(byte[] out, int outOff)
    {
        finish();
        writeWord(h0, out, outOff);
        writeWord(h1, out, outOff + 4);
        writeWord(h2, out, outOff + 8);
        writeWord(h3, out, outOff + 12);
        writeWord(h4, out, outOff + 16);
        // Resets once the digest is written, so the next bytes start a new hash.
        flush();
        
        return 20;
    }

    public final void flush()
    {
        super.flush();
        
        // The SHA-1 initial hash values, written as signed decimal ints.
        h0 = 1732584193;
        h1 = -271733879;
        h2 = -1732584194;
        h3 = 271733878;
        h4 = -1009589776;
        
        wordIndex = 0;

        for (int i = 0; i != words.length; i++)
        {
            words[i] = 0;
        }
    }
    
    private int choose(int x, int y, int z)
    {
        return (x & y) | (~x & z);
    }
    
    private int parity(int x, int y, int z)
    {
        return x ^ y ^ z;
    }
    
    private int majority(int x, int y, int z)
    {
        return (x & y) | (x & z) | (y & z);
    }
    
    private int rotateLeft(int x, int n)
    {
        // Called only with shifts of 1, 5 and 30, where both shifts stay within 1–31.
        return (x << n) | (x >>> (32 - n));
    }
    
    public final void transform()
    {
        // Expand the 512-bit, 16-word block to the required
        // 80 ints for the message schedule (see FIPS 180-1).
        
        for (int i = 16; i <= 79; i++)
        {
            int word = (words[i - 3] ^ words[i - 8]
                    ^ words[i - 14] ^ words[i - 16]);

            // Each word is the XOR of the words 3, 8, 14 and 16 places back, rotated left by one
            // bit.
            words[i] = rotateLeft(word, 1);
        }

        // Initialize the five working registers
        
        int a = h0;
        int b = h1;
        int c = h2;
        int d = h3;
        int e = h4;

        for (int i = 0; i <= 19; i++)
        {
            // Rounds 0–19 use the choose function. The three later loops differ only in function
            // and constant.
            int t = rotateLeft(a, 5) + choose(b, c, d) + e + words[i]
                    + 0x5a827999;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = t;
        }

        for (int i = 20; i <= 39; i++)
        {
            int t = rotateLeft(a, 5) + parity(b, c, d) + e + words[i]
                    + 0x6ed9eba1;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = t;
        }

        for (int i = 40; i <= 59; i++)
        {
            int t = rotateLeft(a, 5) + majority(b, c, d) + e + words[i]
                    + 0x8f1bbcdc;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = t;
        }

        for (int i = 60; i <= 79; i++)
        {
            int t = rotateLeft(a, 5) + parity(b, c, d) + e + words[i]
                    + 0xca62c1d6;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = t;
        }

        // Update the chaining variables
        h0 += a;
        h1 += b;
        h2 += c;
        h3 += d;
        h4 += e;
        
        // Every word is zeroed so the next block starts empty. processLength depends on this when
        // it writes only words 14 and 15.
        wordIndex = 0;
        
        for (int i = 0; i != words.length; i++)
        {
            words[i] = 0;
        }
    }
    
}
