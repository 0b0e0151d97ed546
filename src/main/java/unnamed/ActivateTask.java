/*
 * Creates a new session from two random 16-byte values. One MAC-wrapped form of them goes out on
 * the SMS route and another in a GPRS POST. The SMS or GET leg is sent before the POST, and the
 * SecureSession is built only from the POST's answer.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Activates the client: a random password and secret travel to the server, the secret by SMS
 * (or the SMS gateway URL) under the password, the password over GPRS; the answer becomes the
 * SecureSession.
 */
public final class ActivateTask extends AsyncTask {
    private final String authSmsUri;
    private final String hostGprsUri;
    private final String premiumPath;

    public ActivateTask(MidletContext context, String authSmsUri, String hostGprsUri,
            String premiumPath, TaskListener listener) {
        super(context, listener);
        this.authSmsUri = authSmsUri;
        this.hostGprsUri = hostGprsUri;
        this.premiumPath = premiumPath;
    }

    public final String toString() {
        return "task activate";
    }

    public final Object compute() throws Exception {
        final byte[] password = new byte[16];
        final byte[] secret = new byte[16];
        final CryptoRandom random = new CryptoRandom();
        random.nextBytes(password);
        random.nextBytes(secret);

        // ISO-8859-1 turns each byte into exactly one char, so the wrapped bytes keep their values
        // until URL encoding.
        final String text = UrlCodec.encode(new String(
                SecureSession.wrapMacWithPayload(password, secret), "ISO-8859-1"));
        if (authSmsUri.startsWith("sms:")) {
            context.send(authSmsUri, text);
        } else {
            // A URI without the sms scheme gets the encoded text appended directly; the reply is
            // never read, only closed.
            context.httpGet(authSmsUri + text).close();
        }

        final InputStream in = context.httpPost(hostGprsUri, SecureSession.wrapMac(password, secret));
        final ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try {
            // Reads the whole answer byte by byte up to end of stream; the finally closes the
            // stream even when a read throws.
            for (int b; (b = in.read()) != -1;) {
                answer.write(b);
            }
        } finally {
            in.close();
        }
        return SecureSession.fromActivation(hostGprsUri, premiumPath, password, secret,
                answer.toByteArray());
    }
}
