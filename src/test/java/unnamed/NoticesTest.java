/*
 * Each test activates, appends one notice line to the server's data file, then accepts the update
 * check so the notice comes back with that answer. The user message and the disabled notice appear
 * only after the "No updates" prompt is dismissed. A property override changes the agent name and
 * is written to storage. Reauthentication deletes the stored master record and asks to activate
 * again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Notices the server sends with an answer: messages, property overrides, reauthentication. */
public class NoticesTest {
    /** Activates, then runs the update check with the notice in the server's data. */
    private static void checkWith(String notice) throws Exception {
        Phone.activate();
        // The line must be in the data file before the check is accepted, so that the server's
        // answer includes it.
        Phone.addData(notice);
        Phone.press(Phone.LEFT_SOFT);
    }

    private static void afterNoUpdates() throws Exception {
        Phone.waitForPrompt("No updates are available.");
        Phone.press(Phone.LEFT_SOFT);
    }

    @Test
    public void userMessageIsShownAndDismissed() throws Exception {
        checkWith("notice.usermessage=Welcome to the shop");
        afterNoUpdates();
        Phone.waitForPrompt("Welcome to the shop");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(MainScreen.class);
    }

    @Test
    public void disabledNoticeOffersOnlyExit() throws Exception {
        checkWith("notice.disabled=The shop is closed");
        afterNoUpdates();
        Phone.waitForPrompt("The shop is closed");
        // A disabled shop leaves no left soft key, so Exit is the only way on.
        assertNull(Phone.softKey(true));
        assertEquals("Exit", Phone.softKey(false));
    }

    @Test
    public void propertyOverrideIsStoredAndApplied() throws Exception {
        checkWith("notice.property.Cymeza-Agent=tester 2");
        afterNoUpdates();
        assertEquals("tester 2", ShopController.instance.agentName);
        assertTrue(Phone.printed().contains("Write properties"));
    }

    @Test
    public void reauthenticateAsksToActivateAgain() throws Exception {
        checkWith("notice.reauthenticate=true");
        Phone.waitForPrompt("The shop must be activated before first use. This sends a text message. Activate now?");
        // The record that activation wrote must be deleted before the app asks to activate again.
        assertTrue(Phone.printed().contains("Delete sc_master"));
    }
}
