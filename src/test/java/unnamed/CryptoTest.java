/*
 * Checks SHA-1, HMAC-SHA1, AES-128 block encryption and CTR mode against the JDK's own providers,
 * using pseudo-random data from fixed seeds so that every run sees the same bytes. A last test
 * builds a chunked answer by hand and reads it back through ChunkedInputStream. Each chunk carries
 * a length, a mode byte, the data and an HMAC.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.security.MessageDigest;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The crypto classes give the standard results, as the JDK computes them. */
public class CryptoTest {
    /**
     * A seeded Random makes the bytes repeatable, so a failure reproduces with the same length and
     * seed.
     */
    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        return b;
    }

    /**
     * readBytes writes the 20-byte digest at the given offset, and the copy test below shows that
     * it also resets the digest.
     */
    private static byte[] sha1(Sha1Digest d) {
        byte[] out = new byte[20];
        d.readBytes(out, 0);
        return out;
    }

    @Test
    public void sha1MatchesAcrossPaddingBoundaries() throws Exception {
        // 55, 56 and 64 bytes cross the point where the length needs a block of its own.
        for (int n : new int[] {0, 3, 55, 56, 63, 64, 65, 1000}) {
            byte[] data = bytes(n, n);
            Sha1Digest d = new Sha1Digest();
            d.writeBytes(data, 0, n);
            assertArrayEquals("length " + n, MessageDigest.getInstance("SHA-1").digest(data), sha1(d));
        }
    }

    @Test
    public void sha1CopyContinuesIndependently() throws Exception {
        byte[] data = bytes(70, 1);
        Sha1Digest d = new Sha1Digest();
        d.writeBytes(data, 0, 33);
        // The copy starts from the state after 33 bytes, and later writes to either object must
        // not show in the other.
        Sha1Digest copy = new Sha1Digest(d);
        copy.writeBytes(data, 33, 37);
        d.writeByte((byte) 7);
        MessageDigest jdk = MessageDigest.getInstance("SHA-1");
        assertArrayEquals(jdk.digest(data), sha1(copy));
        jdk.update(data, 0, 33);
        jdk.update((byte) 7);
        assertArrayEquals(jdk.digest(), sha1(d));
        // readBytes leaves the digest ready for a new message.
        d.writeBytes(data, 0, 5);
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(java.util.Arrays.copyOf(data, 5)), sha1(d));
    }

    @Test
    public void hmacMatchesForShortAndLongKeysAndAfterReuse() throws Exception {
        // A 16-byte key is shorter than SHA-1's 64-byte block and a 100-byte key is longer. The
        // long key therefore goes through the HMAC step that first hashes the key.
        for (int keyLength : new int[] {16, 100}) {
            byte[] key = bytes(keyLength, keyLength);
            Mac jdk = Mac.getInstance("HmacSHA1");
            jdk.init(new SecretKeySpec(key, "HmacSHA1"));
            MessageAuthenticator mac = new MessageAuthenticator(new Sha1Digest());
            mac.init(new MacKey(key));
            // The second round reuses the same object without calling init again, so doFinal must
            // leave it ready for a new message.
            for (int round = 0; round < 2; round++) {
                byte[] data = bytes(90 + round, round);
                mac.update(data[0]);
                mac.update(data, 1, data.length - 1);
                // out is 22 bytes and doFinal writes at offset 2, which checks that the 20-byte
                // tag lands at the offset given.
                byte[] out = new byte[22];
                mac.doFinal(out, 2);
                assertArrayEquals(jdk.doFinal(data), java.util.Arrays.copyOfRange(out, 2, 22));
            }
        }
    }

    @Test
    public void aesEncryptsAsFips197() throws Exception {
        for (int seed = 0; seed < 4; seed++) {
            byte[] key = bytes(16, seed);
            byte[] block = bytes(16, seed + 100);
            BlockCipher cipher = new BlockCipher();
            cipher.setKey(key, 128, 1);
            byte[] out = new byte[16];
            cipher.encryptBlock(block, out);
            Cipher jdk = Cipher.getInstance("AES/ECB/NoPadding");
            jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            assertArrayEquals(jdk.doFinal(block), out);
        }
    }

    @Test
    public void ctrMatchesAcrossPartialBlocks() throws Exception {
        byte[] key = bytes(16, 5);
        byte[] iv = bytes(16, 6);
        iv[12] = 0; // the counter stays clear of the carry into byte 11
        byte[] data = bytes(100, 7);
        Cipher jdk = Cipher.getInstance("AES/CTR/NoPadding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] expected = jdk.doFinal(data);
        // CtrCipher works in place, so data itself ends up holding the ciphertext that is
        // compared.
        CtrCipher ctr = new CtrCipher(key, iv);
        // The lengths 10, 6, 37 and 47 end at 10, 16, 53 and 100, so the calls start and stop both
        // mid-block and exactly on a 16-byte boundary.
        ctr.process(data, 0, 10);
        ctr.process(data, 10, 6);
        ctr.process(data, 16, 37);
        ctr.process(data, 53, 47);
        assertArrayEquals(expected, data);
    }

    @Test
    public void chunkedStreamReadsOnPastAnEmptyChunk() throws Exception {
        byte[] key = bytes(16, 8);
        byte[] salt = bytes(4, 9);
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(answer);
        // The answer starts with the two bytes 1, 1 and the four-byte salt, ahead of the chunks.
        out.write(new byte[] {1, 1});
        out.write(salt);
        byte[][] data = {new byte[0], "song".getBytes("ISO-8859-1")};
        for (int chunk = 0; chunk < 2; chunk++) {
            // Plain chunks: mode bit 1 (encrypted) clear, bit 2 on the last.
            byte mode = (byte) (chunk == 1 ? 2 : 0);
            Mac jdk = Mac.getInstance("HmacSHA1");
            jdk.init(new SecretKeySpec(key, "HmacSHA1"));
            // Each chunk's HMAC covers these fixed bytes, then the salt, the chunk number as four
            // bytes, the mode byte and finally the data.
            jdk.update(new byte[] {2, 0, 0, 7, 1, 1});
            jdk.update(salt);
            jdk.update(new byte[] {0, 0, 0, (byte) chunk, mode});
            // On the wire, a chunk is its four-byte length, the mode byte, the data and the
            // 20-byte tag.
            out.writeInt(data[chunk].length);
            out.write(mode);
            out.write(data[chunk]);
            out.write(jdk.doFinal(data[chunk]));
        }
        MessageAuthenticator mac = new MessageAuthenticator(new Sha1Digest());
        mac.init(new MacKey(key));
        ChunkedInputStream in = new ChunkedInputStream(new ByteArrayInputStream(answer.toByteArray()), salt, null, mac, 7);
        byte[] read = new byte[10];
        // The empty first chunk yields nothing, so the first read returns the 4 bytes of "song"
        // from the second chunk. The last-chunk bit then ends the stream with -1.
        assertEquals(4, in.read(read, 0, 10));
        assertEquals(-1, in.read());
    }
}
