/*
 * Walks the main screen after the update check is declined. It covers the genre list, the About
 * and Help prompts opened from its menu, and the exit prompt, refused once and then accepted.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The main screen lists the genres; its menu opens About and Help; Exit asks first. */
public class MainScreenTest {
    @Test
    public void genresMenuAndExit() throws Exception {
        MainScreen main = Phone.mainScreen();
        assertEquals("Pop", main.getItemText(null, 0));
        assertEquals("Rock", main.getItemText(null, 1));
        assertEquals("Jazz", main.getItemText(null, 2));
        assertEquals(3, Phone.catalog().getCount());

        // choose(1) opens About, whose text ends with the current catalog's entry count.
        Phone.choose(1);
        PromptScreen about = Phone.waitFor(PromptScreen.class);
        assertEquals("Melocat\nVersion 1.0.0\nAgent midp\nCatalog entries: "
                + Phone.catalog().menu.entryCount, Phone.text(about));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(MainScreen.class);
        Phone.choose(2);
        assertEquals("Help", Phone.waitFor(PromptScreen.class).title);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(MainScreen.class);
        // The menu's item at index 3 is Register, and RIGHT_SOFT closes the menu without choosing
        // anything.
        Phone.press(Phone.LEFT_SOFT);
        PopUpMenu menu = Phone.waitFor(PopUpMenu.class);
        assertEquals("Register", menu.getItemText(null, 3));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(MainScreen.class);

        // The first exit prompt is refused with RIGHT_SOFT, which returns to the main screen. The
        // second is accepted with LEFT_SOFT, which writes the status record.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPrompt("Exit Melocat?");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(MainScreen.class);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPrompt("Exit Melocat?");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitPrinted("Write status");
    }
}
