package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** With no server running the MIDlet comes up on the licence screen, and activation fails. */
public class FirstStartTest {
    @Test
    public void showsLicenceAndHandsItsUrlToThePlatform() throws Exception {
        Phone.start();
        EulaScreen eula = Phone.waitFor(EulaScreen.class);
        assertEquals("Licence", Phone.field(eula, "title"));
        assertEquals("Options", Phone.softKey(true));
        assertEquals("Exit", Phone.softKey(false));

        Phone.press(Phone.LEFT_SOFT);
        PopUpMenu menu = Phone.waitFor(PopUpMenu.class);
        assertEquals("Accept", menu.getItemText(null, 0));
        assertEquals("Read licence", menu.getItemText(null, 1));

        Phone.press(Phone.gameKey(Canvas.DOWN));
        Phone.press(Phone.gameKey(Canvas.FIRE));
        Phone.waitFor(EulaScreen.class);
        Phone.waitPrinted("MIDlet requests that the device handle the following URL: http://localhost:8960/licence");

        // Accept: with no server to answer, the activation fails.
        Phone.choose(0);
        Phone.waitForPrompt("Activation failed. Try again?");
    }
}
