/*
 * Runs a first session with file storage under a fresh home directory. It buys a song through the
 * paid prompt, gives the server an agent property, deletes the sc_counter record and exits. It
 * then restarts both server and phone and checks what comes back from storage: no new catalog
 * fetch, the stored right's URL and the agent name. Accepting the update check afterwards must
 * write sc_master again, which counts as the lost counter resynching.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/**
 * A restart of the phone and the server reads back the session, catalog, rights and properties;
 * a lost counter resynchs.
 */
public class RestartTest {
    @Test
    public void storedStateIsReadBack() throws Exception {
        // A new temporary directory as user.home gives this run a home of its own for the file
        // store.
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        Phone.rms = "file";
        Phone.buyScreen(0);
        Phone.server.paid = true;
        Phone.addData("notice.property.Cymeza-Agent=tester");
        Phone.press(Phone.gameKey(javax.microedition.lcdui.Canvas.DOWN));
        Phone.press(Phone.gameKey(javax.microedition.lcdui.Canvas.FIRE));
        Phone.waitFor(PromptScreen.class);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(BuyScreen.class);
        ShopController.instance.host.delete("sc_counter");
        ShopController.instance.exitApp();

        Phone.startServer();
        Phone.start();
        Phone.waitForPrompt("Check for updates?");
        // Zero qcat requests after the restart shows the catalog came from storage, not from the
        // server.
        assertEquals(0, Phone.count("qcat"));
        assertEquals("http://localhost:8960/song/1001.3gp", ShopController.instance.getRight(1001));
        assertEquals("tester", ShopController.instance.agentName);

        // split gives one more piece than there are occurrences of "Write sc_master". A larger
        // count after the update check means at least one more write.
        int activations = Phone.printed().split("Write sc_master").length;
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPrompt("No updates are available.");
        assertTrue("resynched", Phone.printed().split("Write sc_master").length > activations);
    }
}
