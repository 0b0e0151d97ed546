/*
 * Keeps a session's keys, salt and 24-bit message counter, and turns them into the byte formats
 * sent and received. A session comes from one of two sources. It can come from an activation
 * response, which is decrypted, checked against a MAC and expanded into four 16-byte values. It
 * can also come from a saved header and counter blob written earlier by serializeHeader and
 * counterBytes. encryptRequest advances the counter, then MACs and encrypts a request, and
 * wrapStream uses the counter as it stands to decrypt a reply. toBytes builds a resync request,
 * and readResynch verifies the reply, overwrites all four values in place and sets the counter to
 * 0.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the keys and the message counter of a secure session with the
 * server.
 */
public final class SecureSession
{
    /**
     * Fixed 16-byte initial counter blocks for CtrCipher: zeroBlock is used in wrapMacWithPayload,
     * and oneBlock when decrypting an activation response.
     */
    private static final byte[] zeroBlock = {
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
    };

    private static final byte[] oneBlock = {
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 1, 0, 0, 0, 0,
    };

    private final String primaryUrl;
    private final String alternateUrl;

    /** Salt for the crypto functions; 8 bytes. */
    private final byte[] salt;

    /** MAC key for messages; 16 bytes. */
    private final byte[] macKey;

    /** Encryption key for messages; 16 bytes. */
    private final byte[] encKey;

    /** MAC key for resynch requests and responses; 16 bytes. */
    private final byte[] resyncKey;

    /** Salt sent in resynch requests; 16 bytes. */
    private final byte[] resyncSalt;

    /** Message counter; 0xFFFFFF when not set. */
    private int counter;

    public SecureSession(
        final String primaryUrl,
        final String alternateUrl,
        final byte[] salt,
        final byte[] macKey,
        final byte[] encKey,
        final byte[] resyncKey,
        final byte[] resyncSalt,
        final boolean hasCounter)
    {
        // The length checks make every serialized header exactly 4 + 8 + 4 × 16 = 76 bytes, which
        // maskHeader and fromHeader rely on.
        if (salt.length != 8
            || macKey.length != 16
            || encKey.length != 16
            || resyncKey.length != 16
            || resyncSalt.length != 16)
        {
            throw new IllegalArgumentException();
        }

        this.primaryUrl = primaryUrl;
        this.alternateUrl = alternateUrl;
        this.salt = salt;
        this.macKey = macKey;
        this.encKey = encKey;
        this.resyncKey = resyncKey;
        this.resyncSalt = resyncSalt;
        // A session from activation starts at 0; one rebuilt from a header starts unset until
        // fromHeader reads a saved counter.
        this.counter = hasCounter ? 0 : 0xFFFFFF;
    }

    public static final SecureSession fromHeader(
        final String primaryUrl,
        final String alternateUrl,
        final byte[] headerBytes,
        final byte[] counterBytes)
    throws IOException
    {
        // The stream reads headerBytes itself rather than a copy, so unmasking that array in place
        // after the magic number makes the later reads return the clear keys.
        final DataInputStream headerDin = new DataInputStream(new ByteArrayInputStream(headerBytes));

        /* Validate and retrieve the session info from the header byte array. */
        {
            final int magic;
            if ((magic = headerDin.readInt()) != 0x61637400)
            {
                throw new IOException("Active header = " + magic);
            }

            // This rewrites the caller's headerBytes; passing the same array in twice would mask
            // it back.
            maskHeader(headerBytes);

            final byte[] salt = new byte[8];
            final byte[] macKey = new byte[16];
            final byte[] encKey = new byte[16];
            final byte[] resyncKey = new byte[16];
            final byte[] resyncSalt = new byte[16];

            headerDin.readFully(salt);
            headerDin.readFully(macKey);
            headerDin.readFully(encKey);
            headerDin.readFully(resyncKey);
            headerDin.readFully(resyncSalt);

            final SecureSession session = new SecureSession(primaryUrl,
                                                            alternateUrl,
                                                            salt,
                                                            macKey,
                                                            encKey,
                                                            resyncKey,
                                                            resyncSalt,
                                                            false);

            /* Set the counter value from the counter bytes; if they are
             * corrupted, we reset it. */

            if (counterBytes != null)
            {
                // With no counter blob the session stays without a counter; a blob with the wrong
                // magic number, or too short to read, lands in the catch and is treated as unset
                // too.
                final DataInputStream counterDin = new DataInputStream(new ByteArrayInputStream(counterBytes));

                try
                {
                    final int magic2;
                    if ((magic2 = counterDin.readInt()) != 0x636E7400)
                    {
                        throw new IOException("Count header = " + magic2);
                    }

                    session.counter = counterDin.readInt();
                }

                catch (final Exception e)
                {
                    e.printStackTrace();
                    session.resetCounter();
                }
            }

            return session;
        }
    }

    /**
     * Masks the header in place: the first 12 bytes of the header are
     * expanded into a 64-byte mask, which is XORed over the rest.
     */
    private static void maskHeader(final byte[] headerBytes)
    {
        final KeyedByteExpander bex = new KeyedByteExpander("store");

        bex.update(headerBytes, 0, 12);

        final byte[] mask = bex.generate(64);

        // Bytes 12 to 75, the four 16-byte values, are XORed, while the magic number and salt stay
        // in clear. Because XOR undoes itself, the same call masks in serializeHeader and unmasks
        // in fromHeader. A header shorter than 76 bytes makes this loop throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0, j = 12; i < mask.length; i++, j++)
        {
            headerBytes[j] ^= mask[i];
        }
    }

    public final byte[] serializeHeader() throws IOException
    {
        final ByteArrayOutputStream headerBaos = new ByteArrayOutputStream();
        final DataOutputStream headerDos = new DataOutputStream(headerBaos);

        // Layout: 4-byte magic, 8-byte salt, then the MAC key, encryption key, resync key and
        // resync salt, 16 bytes each.
        headerDos.writeInt(0x61637400);
        headerDos.write(salt);
        headerDos.write(macKey);
        headerDos.write(encKey);
        headerDos.write(resyncKey);
        headerDos.write(resyncSalt);

        final byte[] headerBytes = headerBaos.toByteArray();

        maskHeader(headerBytes);

        return headerBytes;
    }

    public final byte[] counterBytes() throws IOException
    {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(baos);

        dos.writeInt(0x636E7400);
        // The full int is written, so the unset value 0xFFFFFF is saved and read back as unset.
        dos.writeInt(counter);

        return baos.toByteArray();
    }

    public final String getUrl(final boolean useAlternate)
    {
        return useAlternate ? alternateUrl : primaryUrl;
    }

    public final boolean hasCounter()
    {
        return counter != 0xFFFFFF;
    }

    public final void resetCounter()
    {
        counter = 0xFFFFFF;
    }

    public static final byte[] wrapMac(final byte[] data, final byte[] key)
    {
        final Sha1Digest d = new Sha1Digest();
        // Output is a 2-byte tag, then the 20-byte SHA-1 digest of the key at offsets 2 to 21,
        // then the data unchanged from offset 22.
        final byte[] out = new byte[22 + data.length];

        out[0] = 0x01;
        out[1] = 0x03;

        d.writeBytes(key, 0, key.length);
        d.readBytes(out, 2);

        System.arraycopy(data, 0, out, 22, data.length);

        return out;
    }

    public static final byte[] wrapMacWithPayload(final byte[] key, final byte[] data)
    {
        final byte[] out = new byte[22 + data.length];

        out[0] = 0x01;
        out[1] = 0x04;

        /* Add the digest of the key. */

        final Sha1Digest d = new Sha1Digest();
        d.writeBytes(key, 0, key.length);
        d.readBytes(out, 2);

        // Same layout as wrapMac with tag 0x04, except that the copied data is then encrypted in
        // place from offset 22 under the key, and the digest stays in clear.
        System.arraycopy(data, 0, out, 22, data.length);

        /* Encrypt the data using the key. */
        new CtrCipher(key, zeroBlock).process(out, 22, data.length);

        return out;
    }

    /**
     * Creates a session from the response to an activation request.
     */
    public static final SecureSession fromActivation(
        final String primaryUrl,
        final String alternateUrl,
        final byte[] password,
        final byte[] secret,
        final byte[] activationResponse)
    throws AppIOException
    {
        // A valid response is 62 bytes: the 2-byte tag, the 8-byte salt, then 52 bytes encrypted
        // under the password that hold a 32-byte seed and a 20-byte MAC.
        if (activationResponse.length != 62
            || activationResponse[0] != 0x01
            || activationResponse[1] != 0x05)
        {
            throw new AppIOException("Invalid activation response");
        }

        final byte[] salt = new byte[8];
        final byte[] macKey = new byte[16];
        final byte[] encKey = new byte[16];
        final byte[] resyncKey = new byte[16];
        final byte[] resyncSalt = new byte[16];

        System.arraycopy(activationResponse, 2, salt, 0, salt.length);

        // Decrypts bytes 10 to 61 in place, so the caller's activationResponse holds plaintext
        // afterwards, and the MAC check below compares against that decrypted tail.
        final CtrCipher cipher = new CtrCipher(password, oneBlock);
        cipher.process(activationResponse, 2 + salt.length, 52);

        final byte[] seed = new byte[32];

        System.arraycopy(activationResponse,
                         2 + salt.length,
                         seed,
                         0,
                         seed.length);

        /*
         * Derive the session keys from the secret and the 32 bytes of seed
         * we just read.
         */

        final KeyedByteExpander seedBex = new KeyedByteExpander("activation");

        seedBex.update(secret);
        seedBex.update(seed);

        // The 64 expanded bytes are cut into four 16-byte values in the same order applyResynch
        // uses: MAC key, encryption key, resync key, resync salt.
        final byte[] randomSeed = seedBex.generate(4 * 16);

        System.arraycopy(randomSeed, 0 * 16, macKey, 0, 16);
        System.arraycopy(randomSeed, 1 * 16, encKey, 0, 16);
        System.arraycopy(randomSeed, 2 * 16, resyncKey, 0, 16);
        System.arraycopy(randomSeed, 3 * 16, resyncSalt, 0, 16);

        final MessageAuthenticator msgMac = new MessageAuthenticator(new Sha1Digest());

        msgMac.init(new MacKey(macKey));

        // The MAC input is 02 00 00 00, then the response tag 01 05, the salt and the seed; the
        // result must match the last 20 bytes of the response.
        msgMac.update((byte) 0x02);
        msgMac.update((byte) 0x00);
        msgMac.update((byte) 0x00);
        msgMac.update((byte) 0x00);

        msgMac.update((byte) 0x01);
        msgMac.update((byte) 0x05);

        msgMac.update(salt, 0, salt.length);

        msgMac.update(seed, 0, seed.length);

        final byte[] mac = new byte[20];

        msgMac.doFinal(mac, 0);

        // Any differing byte rejects the response, and no session is built.
        for (int i = 0, j = activationResponse.length - mac.length; i < mac.length; i++, j++)
        {
            if (mac[i] != activationResponse[j])
            {
                throw new AppIOException("Bad activation response MAC");
            }
        }

        return new SecureSession(primaryUrl, alternateUrl, salt, macKey, encKey, resyncKey, resyncSalt, true);
    }

    public final byte[] encryptRequest(final byte[] data)
    {
        // Example: 10 bytes of data give 2 + 8 + 5 + 10 + 20 = 45 bytes. These are tag 01 01, the
        // salt, a 4-byte big-endian length, 0x03, the data and a 20-byte MAC.
        final byte[] buf = new byte[2 + salt.length + 5 + data.length + 20];
        int bufOfs = 0;

        buf[bufOfs++] = 0x01;
        buf[bufOfs++] = 0x01;

        System.arraycopy(salt, 0, buf, bufOfs, salt.length);
        bufOfs += salt.length;

        buf[bufOfs++] = (byte) (data.length >> 24);
        buf[bufOfs++] = (byte) (data.length >> 16);
        buf[bufOfs++] = (byte) (data.length >>  8);
        buf[bufOfs++] = (byte) (data.length >>  0);

        buf[bufOfs++] = 0x03;

        System.arraycopy(data, 0, buf, bufOfs, data.length);
        bufOfs += data.length;

        // The counter moves before the MAC and key stream are made, so the first request after
        // activation or resync uses 1. wrapStream reads the counter as it stands, so calling it
        // after this call gives the reply the same value. Only the low 24 bits enter the MAC and
        // the cipher.
        counter += 1;

        final MessageAuthenticator msgMac = new MessageAuthenticator(new Sha1Digest());

        msgMac.init(new MacKey(macKey));

        msgMac.update((byte) 0x01);
        msgMac.update((byte) (counter >> 16));
        msgMac.update((byte) (counter >>  8));
        msgMac.update((byte) (counter >>  0));

        msgMac.update((byte) 0x01);
        msgMac.update((byte) 0x01);

        msgMac.update(salt, 0, salt.length);

        msgMac.update((byte) 0x00);
        msgMac.update((byte) 0x00);
        msgMac.update((byte) 0x00);
        msgMac.update((byte) 0x00);

        msgMac.update((byte) 0x03);

        msgMac.update(data, 0, data.length);

        // The MAC is written into the last 20 bytes before encryption, so the cipher below covers
        // both data and MAC from offset 15, while the tag and salt stay readable.
        msgMac.doFinal(buf, buf.length - 20);

        final CtrCipher cipher = deriveCipher(encKey, (byte) 0x01, salt, counter);

        cipher.process(buf, 2 + salt.length + 5, data.length + 20);

        return buf;
    }

    public final InputStream wrapStream(final InputStream in)
    {
        final CtrCipher cipher = deriveCipher(encKey, (byte) 0x02, salt, counter);

        final MessageAuthenticator mac = new MessageAuthenticator(new Sha1Digest());

        mac.init(new MacKey(macKey));

        return new ChunkedInputStream(in, salt, cipher, mac, counter);
    }

    private static CtrCipher deriveCipher(
        final byte[] key,
        final byte type,    // 0x01 request, 0x02 response
        final byte[] salt,
        final int counter)
    {
        // Example: type 0x01, salt s0..s7 and counter 0x000102 give the block 01 s0..s7 00 01 02
        // followed by four zero bytes.
        final byte[] initCounter = new byte[16];
        int initCounterOfs = 0;

        initCounter[initCounterOfs++] = type;

        System.arraycopy(salt, 0, initCounter, initCounterOfs, salt.length);
        initCounterOfs += salt.length;

        initCounter[initCounterOfs++] = (byte) (counter >> 16);
        initCounter[initCounterOfs++] = (byte) (counter >>  8);
        initCounter[initCounterOfs  ] = (byte) (counter >>  0);

        return new CtrCipher(key, initCounter);
    }

    public final byte[] toBytes()
    {
        // A resync request is 2 + 8 + 16 + 20 = 46 bytes: tag 01 06, the salt, the resync salt,
        // and a MAC keyed by the resync key over a 0x01 prefix and the first 26 bytes.
        final byte[] message = new byte[2 + salt.length + resyncSalt.length + 20];
        int messageOfs = 0;

        message[messageOfs++] = 0x01;
        message[messageOfs++] = 0x06;

        System.arraycopy(salt, 0, message, messageOfs, salt.length);
        messageOfs += salt.length;

        System.arraycopy(resyncSalt, 0, message, messageOfs, resyncSalt.length);
        messageOfs += resyncSalt.length;

        /* Compute the message MAC. */

        final MessageAuthenticator msgMac = new MessageAuthenticator(new Sha1Digest());

        msgMac.init(new MacKey(resyncKey));

        msgMac.update((byte) 0x01);

        msgMac.update(message, 0, message.length - 20);

        msgMac.doFinal(message, message.length - 20);

        return message;
    }

    /**
     * Reads a resynch response from a stream, then updates the session's keys
     * and resets the counter to 0 if the MAC verifies properly.  This throws
     * an AppIOException if the resynch response is invalid or its MAC
     * doesn't verify.
     */
    public final void readResynch(final InputStream in)
    throws IOException, AppIOException, ErrorIOException
    {
        final byte[] response = new byte[62];

        final DataInputStream din = new DataInputStream(in);

        // The first 3 bytes are read alone, so an error reply of 01 02 03 is recognised before
        // blocking on the full 62 bytes.
        din.readFully(response, 0, 3);

        if (response[0] == 0x01
            && response[1] == 0x02
            && response[2] == 0x03)
        {
            throw new ErrorIOException();
        }

        din.readFully(response, 3, 59);
        applyResynch(response);
    }

    private void applyResynch(final byte[] response)
        throws AppIOException
    {
        // Only a 62-byte response tagged 01 07 is accepted; the seed sits at offsets 10 to 41 and
        // the MAC at 42 to 61.
        if (response.length != 62
            || response[0] != 0x01
            || response[1] != 0x07)
        {
            throw new AppIOException("Invalid resynch response");
        }

        /* Compute and verify the MAC on the response. */

        final MessageAuthenticator msgMac = new MessageAuthenticator(new Sha1Digest());

        msgMac.init(new MacKey(resyncKey));

        // The MAC uses prefix 0x02, where the request used 0x01, over the first 42 bytes, and is
        // compared with the last 20.
        msgMac.update((byte) 0x02);

        msgMac.update(response, 0, 42);

        final byte[] mac = new byte[20];

        msgMac.doFinal(mac, 0);

        for (int i = 0, j = response.length - mac.length; i < mac.length; i++, j++)
        {
            if (mac[i] != response[j])
            {
                throw new AppIOException("Bad resynch MAC");
            }
        }

        final byte[] seed = new byte[32];

        System.arraycopy(response,
                         2 + salt.length,
                         seed,
                         0,
                         seed.length);

        /*
         * Derive the new keys from the current resync key and salt and the
         * 32 bytes of seed from the response.
         */

        final KeyedByteExpander seedBex = new KeyedByteExpander("resynch");

        // The new values depend on the old resync key and salt, which are read here before the
        // copies below overwrite them.
        seedBex.update(resyncKey);
        seedBex.update(resyncSalt);
        seedBex.update(seed);

        final byte[] randomSeed = seedBex.generate(4 * 16);

        // Overwriting the arrays in place is what lets these final fields take the new keys.
        System.arraycopy(randomSeed, 0 * 16, macKey, 0, 16);
        System.arraycopy(randomSeed, 1 * 16, encKey, 0, 16);
        System.arraycopy(randomSeed, 2 * 16, resyncKey, 0, 16);
        System.arraycopy(randomSeed, 3 * 16, resyncSalt, 0, 16);

        /* Reset the counter to 0. */

        counter = 0;
    }
}
