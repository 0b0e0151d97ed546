/*
 * Opens the buy screen for one of Anna Berg's Pop songs and checks the title, artist, number,
 * price and explicit flag it shows. It then buys through the confirmation prompt. With the
 * server's paid flag left clear the purchase fails. With the flag set, a right is stored under the
 * song's id and the song's URL is handed to the platform. Two added JAD lines send the purchase to
 * a premium path instead.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The buy screen shows the song; buying asks first and goes through the shop's billing. */
public class BuyTest {
    /**
     * Reads ShopController's track selection by reflection, so the test sees the song that the buy
     * screen is for.
     */
    private static SelectionState track() throws Exception {
        return (SelectionState) Phone.field(ShopController.instance, "trackSelection");
    }

    /**
     * DOWN then FIRE reaches the buy action, and the prompt must offer Accept and Cancel before
     * Accept is pressed.
     */
    private static void buy() throws Exception {
        Phone.press(Phone.gameKey(Canvas.DOWN));
        Phone.press(Phone.gameKey(Canvas.FIRE));
        Phone.waitFor(PromptScreen.class);
        assertEquals("Accept", Phone.softKey(true));
        assertEquals("Cancel", Phone.softKey(false));
        Phone.press(Phone.LEFT_SOFT);
    }

    @Test
    public void unpaidPurchaseFails() throws Exception {
        BuyScreen buy = Phone.buyScreen(0);
        assertEquals("Blue Morning", Phone.field(buy, "songTitle"));
        assertEquals("Anna Berg", Phone.field(buy, "artistName"));
        assertEquals(1, track().getItemNumber());
        assertEquals("1.99", buy.getPriceLabel());
        assertFalse(track().isItemExplicit());
        buy();
        Phone.waitForPrompt("The purchase failed.");
        // Exactly one qomabuy command must reach the server for the single attempt.
        assertEquals(1, Phone.count("qomabuy"));
    }

    @Test
    public void paidPurchaseStoresTheRightAndOffersDownload() throws Exception {
        BuyScreen buy = Phone.buyScreen(2);
        // The flag is set after the screen opens but before buy(), so the purchase request is the
        // one that sees it.
        Phone.server.paid = true;
        assertTrue("explicit", track().isItemExplicit());
        buy();
        Phone.waitFor(BuyScreen.class);
        String url = "http://localhost:8960/song/1003.3gp";
        Phone.waitPrinted("handle the following URL: " + url);
        assertEquals(url, ShopController.instance.getRight(1003));
        assertEquals(1, Phone.field(buy, "buyState"));
    }

    @Test
    public void pcPurchaseGoesToThePurchasePath() throws Exception {
        // The JAD lines have to be in place before buyScreen starts the MIDlet. They are cleared
        // in finally so that later tests start with the plain JAD.
        Phone.jadLines.add("Cymeza-DownloadDisabled: true");
        Phone.jadLines.add("Cymeza-PremiumPath: http://localhost:8960/premium");
        try {
            Phone.buyScreen(0);
            buy();
            Phone.waitForPrompt("The purchase failed.");
            assertEquals(1, Phone.count("qpcbuy"));
            assertTrue(Phone.printed().contains("POST http://localhost:8960/premium\n"));
        } finally {
            Phone.jadLines.clear();
        }
    }
}
