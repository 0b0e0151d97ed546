/*
 * From the main screen, opens the shop, moves LEFT and then DOWN twice, and picks that entry with
 * the left soft key. It checks that a new shop screen lists songs the server returned for the
 * artist filter sent. Two RIGHT presses then show 4 entries. Back must return to the very same
 * shop screen object.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** An artist's search entry asks the server, whose results cover songs the phone lacks. */
public class SearchTest {
    @Test
    public void searchEntryListsTheServersSongs() throws Exception {
        Phone.mainScreen();
        Phone.press(Phone.gameKey(Canvas.FIRE));
        ShopScreen shop = Phone.waitFor(ShopScreen.class);
        Phone.press(Phone.gameKey(Canvas.LEFT));
        Phone.press(Phone.gameKey(Canvas.DOWN));
        Phone.press(Phone.gameKey(Canvas.DOWN));
        Phone.press(Phone.LEFT_SOFT);
        // Waits up to 5 seconds (100 × 50 ms) while the screen is still the old shop or is not yet
        // a ShopScreen, so the asserts below see the search results screen.
        for (int i = 0; i < 100 && (Phone.screen() == shop || !(Phone.screen() instanceof ShopScreen)); i++) {
            Thread.sleep(50);
        }
        assertNotSame(shop, Phone.screen());
        assertTrue(Phone.printed().contains("filter=aL a Anna_Berg 11 "));
        assertEquals("First Light", Phone.catalog().getNameAt(0));
        assertEquals("City Lines", Phone.catalog().getNameAt(1));
        Phone.press(Phone.gameKey(Canvas.RIGHT));
        Phone.press(Phone.gameKey(Canvas.RIGHT));
        assertEquals(4, Phone.catalog().getCount());
        assertEquals("Hollow Road", Phone.catalog().getNameAt(3));

        Phone.press(Phone.RIGHT_SOFT);
        Phone.settle();
        // assertSame, not just an instanceof check: Back restores the earlier ShopScreen instance
        // rather than building a new one.
        assertSame(shop, Phone.screen());
    }
}
