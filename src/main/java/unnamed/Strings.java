/*
 * Holds the program's texts in one shared Messages table and formats prices and times as text. get
 * and format read the table that load last set, so load must run before either is called.
 */
package unnamed;

import java.io.IOException;

/**
 * The program's texts, from /m.properties for the phone's locale.
 */
public final class Strings {
    private static Messages messages;

    private Strings() {
    }

    public static final void load(String locale) throws IOException {
        messages = Messages.load("/m.properties", locale);
    }

    public static final String get(String key) {
        return messages.get(key);
    }

    public static final String format(String key, Object[] params) {
        return messages.format(key, params);
    }

    /** Hundredths as units: 249 gives "2.49". */
    public static final String formatPrice(int hundredths) {
        // The sign is added separately and the cents come from the absolute value, so -5 gives
        // "-0.05" and 7 gives "0.07".
        final int cents = Math.abs(hundredths) % 100;
        return (hundredths < 0 ? "-" : "") + Math.abs(hundredths) / 100 + (cents < 10 ? ".0" : ".") + cents;
    }

    /** Seconds as minutes and seconds: 75 gives "1:15". */
    public static final String formatTime(int seconds) {
        final int s = seconds % 60;
        return seconds / 60 + (s < 10 ? ":0" : ":") + s;
    }

    public static final String toText(int number) {
        return String.valueOf(number);
    }
}
