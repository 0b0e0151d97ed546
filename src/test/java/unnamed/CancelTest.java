package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Cancel on a wait screen cancels the task and offers to try again. */
public class CancelTest {
    @Test
    public void cancelledCheckOffersRetry() throws Exception {
        Phone.activate();
        // The phone pauses the MIDlet, so the task waits until the cancel is in.
        ShopController.instance.pause();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(ProgressScreen.class);
        assertEquals("Cancel", Phone.softKey(false));
        Phone.press(Phone.RIGHT_SOFT);
        ProgressScreen cancelling = Phone.waitFor(ProgressScreen.class);
        assertEquals("Cancelling...", ((java.util.Vector) Phone.field(cancelling, "lines")).elementAt(0));
        ShopController.instance.resume();
        Phone.waitForPrompt("The update check was cancelled. Try again?");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPrompt("No updates are available.");
    }
}
