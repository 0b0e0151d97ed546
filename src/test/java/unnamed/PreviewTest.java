package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Preview fetches the clip once and shows the play screen; Back returns to the buy screen. */
public class PreviewTest {
    @Test
    public void clipIsFetchedOnce() throws Exception {
        Phone.buyScreen(0);
        for (int i = 0; i < 2; i++) {
            Phone.press(Phone.gameKey(Canvas.FIRE));
            Phone.waitFor(PlayScreen.class);
            assertEquals(1, Phone.count("qclip"));
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor(BuyScreen.class);
        }
    }
}
