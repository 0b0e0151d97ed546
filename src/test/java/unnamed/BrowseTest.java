/*
 * Drives the shop screen by key presses: it opens the first genre, filters that genre's artists
 * with keypad digits, moves between tabs and opens a song's buy screen. The title bar's override
 * text shows the typed prefix, or "No match". After each step the test reads the catalog behind
 * the screens to check the names listed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;

/** A genre opens the shop screen: its artists, keypad filtering, the album and song tabs. */
public class BrowseTest {
    /**
     * Reads the title bar's override text by reflection, which is where the typed prefix and "No
     * match" appear.
     */
    private static String title(ShopScreen shop) throws Exception {
        return ((TitleBar) Phone.field(shop, "titleBar")).overrideTitle;
    }

    private static String names(Catalog c) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < c.getCount(); i++) {
            s.append(i == 0 ? "" : ", ").append(c.getNameAt(i));
        }
        return s.toString();
    }

    @Test
    public void browsesFiltersAndOpensASong() throws Exception {
        Phone.mainScreen();
        Phone.press(Phone.gameKey(Canvas.FIRE));
        ShopScreen shop = Phone.waitFor(ShopScreen.class);
        assertEquals("Pop", title(shop));
        // Clara Voss is in Pop with one song of an album that is also Jazz.
        assertEquals("Anna Berg, Clara Voss", names(Phone.catalog()));
        // A name too wide for its row ends in dots within the row.
        Font font = UiEngine.getInstance().mediumFont;
        // The check passes only if the shortened name ends in three dots and still fits within 60
        // pixels of the medium font.
        String name = TextLayout.ellipsize("Anna Berg and the Late Train Orchestra", 60, font);
        assertTrue(name, name.endsWith("...") && font.stringWidth(name) <= 60);

        // Each typed key adds a letter to the title, followed by an underscore: '2' shows "A_",
        // then '6' narrows the list to Anna Berg.
        Phone.press('2');
        assertEquals("A_", title(shop));
        Phone.press('6');
        assertEquals("Anna Berg", names(Phone.catalog()));
        assertEquals("An_", title(shop));
        // After '9', no artist matches: the title reads "No match" and the list is empty.
        Phone.press('9');
        assertEquals("No match", title(shop));
        assertEquals("", names(Phone.catalog()));
        // Fire on the empty list opens nothing.
        UiEngine.getInstance().keyPressed(Phone.gameKey(Canvas.FIRE));
        assertSame(shop, Phone.screen());
        // Each -8 press removes one typed key. Two presses leave only "2", which matches both
        // artists, and a third press clears the query and brings back the genre title.
        Phone.press(-8);
        Phone.press(-8);
        assertEquals("Anna Berg, Clara Voss", names(Phone.catalog()));
        Phone.press(-8);
        assertEquals("Pop", title(shop));

        // LEFT makes the title the first artist's name and lists her albums, then two RIGHT
        // presses reach her song list.
        Phone.press(Phone.gameKey(Canvas.LEFT));
        assertEquals("Anna Berg", title(shop));
        assertEquals("First Light, City Lines, More by Anna Berg", names(Phone.catalog()));
        Phone.press(Phone.gameKey(Canvas.RIGHT));
        Phone.press(Phone.gameKey(Canvas.RIGHT));
        assertEquals("Blue Morning, Paper Boats, Late Train", names(Phone.catalog()));

        // DOWN moves to the second song, so the buy screen opens for "Paper Boats".
        Phone.press(Phone.gameKey(Canvas.DOWN));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(BuyScreen.class);
        assertEquals("Paper Boats", ((SelectionState) Phone.field(ShopController.instance, "trackSelection")).getItemName());
    }
}
