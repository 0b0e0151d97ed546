package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Without the host property the MIDlet stops at a message that offers only Exit. */
public class ConfigurationErrorTest {
    @Test
    public void missingHostStopsAtConfigurationMessage() throws Exception {
        Phone.start("Cymeza-Host");
        PromptScreen prompt = Phone.waitFor(PromptScreen.class);
        assertEquals("Error: improper client configuration", Phone.field(prompt, "text"));
        assertNull(Phone.softKey(true));
        assertEquals("Exit", Phone.softKey(false));
    }
}
