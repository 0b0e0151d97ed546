/*
 * Percent-style encoding and decoding of strings for URLs, where a space becomes an underscore.
 * Encoding works on ISO-8859-1 bytes, and decoding turns each %XX back into a single char, so the
 * two round-trip for text in that character set.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class UrlCodec
{
    private UrlCodec()
    {
    }

    public static final String encode(final String str) throws UnsupportedEncodingException
    {
        return encodeTo(new StringBuffer(), str).toString();
    }

    public static final String decode(final String str) throws UnsupportedEncodingException
    {
        return decodeTo(new StringBuffer(), str).toString();
    }

    private static StringBuffer encodeTo(final StringBuffer buffer, final String str)
    throws UnsupportedEncodingException
    {
        // Bytes are signed, so any byte above 127 is negative, fails every range test below and
        // falls through to hex; for example, é (0xE9) is -23 and becomes "%E9".
        final byte[] data = str.getBytes("ISO-8859-1");

        for (int i = 0, n = data.length; i < n; i++)
        {
            final byte b = data[i];

            if ('A' <= b && b <= 'Z')
            {
                buffer.append((char) b);
            }

            else if ('a' <= b && b <= 'z')
            {
                buffer.append((char) b);
            }

            else if ('0' <= b && b <= '9')
            {
                buffer.append((char) b);
            }

            else if (b == ' ')
            {
                // Since '_' stands for a space, a literal '_' is not in the kept set and is
                // written as "%5F", which keeps decoding unambiguous.
                buffer.append('_');
            }

            else if (b == '-' || b == '.'
                || b == '!' || b == '~' || b == '*'
                || b == '\'' || b == '(' || b == ')')
            {
                buffer.append((char) b);
            }

            else
            {
                appendHexByte(buffer, b & 0xFF);
            }
        }

        return buffer;
    }

    private static StringBuffer decodeTo(final StringBuffer buffer, final String str)
    throws UnsupportedEncodingException
    {
        for (int i = 0, n = str.length(); i < n; i++)
        {
            final char c;

            if ((c = str.charAt(i)) == '_')
            {
                buffer.append(' ');
            }

            else if (c == '%')
            {
                // Both hex digits are consumed by advancing i twice; a '%' within the last two
                // characters makes charAt throw StringIndexOutOfBoundsException.
                appendDecodedByte(buffer, str.charAt(++i), str.charAt(++i));
            }

            else
            {
                buffer.append((char) c);
            }
        }

        return buffer;
    }

    private static void appendHexByte(final StringBuffer buffer, final int value)
    {
        // Writes uppercase hex; 0x2F gives "%2F", so "a b/c" encodes to "a_b%2Fc".
        buffer.append('%').append(hexDigit(value >> 4)).append(hexDigit(value & 0xF));
    }

    private static char hexDigit(final int digit)
    {
        return (char) ((digit < 10) ? ('0' + digit) : ('A' + digit - 10));
    }

    private static void appendDecodedByte(final StringBuffer buffer,
        final char c1, final char c2) throws UnsupportedEncodingException
    {
        buffer.append((char) ((hexValue(c1) << 4) + hexValue(c2)));
    }

    private static int hexValue(final char c) throws UnsupportedEncodingException
    {
        if ('A' <= c && c <= 'F')
        {
            return c - 'A' + 10;
        }

        else if ('a' <= c && c <= 'f')
        {
            return c - 'a' + 10;
        }

        else if ('0' <= c && c <= '9')
        {
            return c - '0';
        }

        else
        {
            // Any non-hex digit after '%' aborts the whole decode through this exception.
            throw new UnsupportedEncodingException("Bad hex character: " + c);
        }
    }
}
