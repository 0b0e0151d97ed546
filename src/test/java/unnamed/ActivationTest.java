package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** First start: licence accepted, activation over the SMS gateway and GPRS, catalog fetched. */
public class ActivationTest {
    @Test
    public void acceptingTheLicenceActivatesAndFetchesTheCatalog() throws Exception {
        Phone.activate();
        assertTrue(Phone.printed().contains("GET http://localhost:8960/sms?sms="));
        assertTrue(Phone.printed().contains("Write sc_master 76 bytes"));
        assertTrue(Phone.printed().contains("Write catalog1 "));
        assertEquals("[midpinfo, qcat, qregstr, qomarights]", Phone.server.commands.toString());
    }
}
