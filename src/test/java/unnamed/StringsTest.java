/*
 * Loads the en-US texts once before all tests. It then checks key lookup, placeholder formatting
 * and the "???" shown for an unknown key. It calls the private Messages.parse through reflection
 * to test a continued line. It also checks how cents format as prices and how seconds format as
 * minutes and seconds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

/** The texts load from /m.properties; prices and times format as the screens show them. */
public class StringsTest {
    @BeforeClass
    public static void load() throws Exception {
        Strings.load("en-US");
    }

    @Test
    public void readsAndFormatsTexts() {
        assertEquals("Licence", Strings.get("TITLE_EULA"));
        assertEquals("Buy Song for 2.49?", Strings.format("BUY_CONFIRM_TEXT", new Object[] {"Song", "2.49"}));
        // A missing key gives the visible "???" rather than null or an exception.
        assertEquals("???", Strings.get("NO_SUCH_KEY"));
    }

    @Test
    public void continuedValueReadsOnPastACrLfLineEnd() throws Exception {
        Method parse = Messages.class.getDeclaredMethod("parse", InputStream.class);
        parse.setAccessible(true);
        // The backslash after "one " continues the value past the CRLF, and the next line's
        // leading spaces are dropped, giving "one two". B checks that the entry after the
        // continuation still parses on its own.
        Hashtable table = (Hashtable) parse.invoke(null,
                new ByteArrayInputStream("A=one \\\r\n  two\r\nB=three\r\n".getBytes("ISO-8859-1")));
        assertEquals("one two", table.get("A"));
        assertEquals("three", table.get("B"));
    }

    @Test
    public void formatsPricesAndTimes() {
        // Prices are in cents: 249 gives "2.49", and 5 keeps two digits as "0.05".
        assertEquals("2.49", Strings.formatPrice(249));
        assertEquals("0.05", Strings.formatPrice(5));
        assertEquals("0:30", Strings.formatTime(30));
        // Times are in seconds: 65 gives one minute and a zero-padded 05.
        assertEquals("1:05", Strings.formatTime(65));
    }
}
