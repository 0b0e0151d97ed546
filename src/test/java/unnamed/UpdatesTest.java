/*
 * Each test activates the phone, starts the update check with the left soft key and answers each
 * prompt with the same key. Data added to the server before the check selects the case. Without
 * additions there are no updates and the main screen returns. With program.version=1.1 the
 * newer-program prompt appears, and accepting prints the browser request for app.jad. With an
 * added song a new catalog is offered, and accepting fetches it a second time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Check for updates: none, a newer program, a changed catalog. */
public class UpdatesTest {
    @Test
    public void noUpdatesIsNoticed() throws Exception {
        Phone.activate();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPrompt("No updates are available.");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(MainScreen.class);
    }

    @Test
    public void newerProgramIsOpenedInTheBrowserAndTheProgramExits() throws Exception {
        Phone.activate();
        Phone.addData("program.version=1.1");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPrompt("A new version of the program is available. Get it now?"
                + "\nThe download opens in the browser and the program closes.");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitPrinted("handle the following URL: http://localhost:8960/app.jad");
        // After the URL is handed over, the test waits for the write of the status record.
        Phone.waitPrinted("Write status");
    }

    @Test
    public void changedCatalogIsFetchedAgain() throws Exception {
        Phone.activate();
        Phone.addData("song=5001|Green Hills|Eve Lund|Fields|Folk|1|99|0|no||phone");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPrompt("A new catalog is available. Update the catalog?");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(MainScreen.class);
        // Two qcat requests: the first comes from activation, and the second is the catalog
        // fetched again after the prompt was accepted.
        assertEquals(2, Phone.count("qcat"));
        Catalog genres = Phone.catalog();
        // The added song's genre, Folk, must appear as the last name in the refreshed catalog.
        assertEquals("Folk", genres.getNameAt(genres.getCount() - 1));
    }
}
