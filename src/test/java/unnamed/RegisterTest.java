/*
 * Opens the register screen from main menu item 3 and types 1, 2, key code -8 and 3. The asserted
 * code "13" shows that -8 removed the 2. The code is submitted with the left soft key. The
 * server's refusal appears as the "Registering failed." prompt, and the printed request carries
 * code=13.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Register: the code typed on the keypad goes to the server, which refuses it. */
public class RegisterTest {
    @Test
    public void refusedCodeIsReported() throws Exception {
        Phone.mainScreen();
        Phone.choose(3);
        RegisterScreen register = Phone.waitFor(RegisterScreen.class);
        assertTrue(ShopController.instance.registrationString.startsWith("This phone's shop code: "));
        Phone.press('1');
        Phone.press('2');
        Phone.press(-8);
        Phone.press('3');
        assertEquals("13", Phone.field(register, "code").toString());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPrompt("Registering failed.");
        assertTrue(Phone.printed().contains("qact\r\ncode=13\r\n"));
    }
}
