package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With an sms: auth URI the activation text goes out as an SMS, through the carrier stand-in. */
public class SmsTest {
    @Test
    public void activatesOverSms() throws Exception {
        Phone.jadLines.add("Cymeza-AuthSmsUri: sms://+15550100");
        Phone.activate();
        assertTrue(Phone.printed().contains("Send sms://+15550100 %01%04"));
        assertTrue(Phone.printed().contains("Write catalog1 "));
    }
}
