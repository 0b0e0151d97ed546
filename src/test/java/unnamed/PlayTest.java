/*
 * Drives the preview play screen opened from the buy screen. It waits for playback to start and
 * run, checks that Pause freezes the player's media time, and steps the volume with the up and
 * down keys. It then lets the clip run to its end and leaves with the right soft key. The left
 * soft key label ("Pause" or "Play") is the sign of the player's state, so the test polls it
 * before relying on a change.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

/** The preview plays: time and bar advance, Pause and Play toggle, volume steps, the clip ends. */
public class PlayTest {
    /** Waits up to the given tenths of a second for the left soft key to read the label. */
    private static void waitLeftKey(String label, int tenths) throws Exception {
        // The loop polls every 100 ms, so tenths bounds the wait: 20 allows up to 2 seconds. The
        // assert after it reports the actual label if the label never matched.
        for (int i = 0; i < tenths && !label.equals(Phone.softKey(true)); i++) {
            Thread.sleep(100);
        }
        assertEquals(label, Phone.softKey(true));
    }

    @Test
    public void clipPlaysToItsEnd() throws Exception {
        Phone.buyScreen(0);
        Phone.press(Phone.gameKey(Canvas.FIRE));
        PlayScreen play = Phone.waitFor(PlayScreen.class);
        // The player is read through the field here because Back sets that field to null; the test
        // keeps this reference to check the state of the closed player at the end.
        Player player = (Player) Phone.field(play, "player");
        waitLeftKey("Pause", 20);
        // Waits up to 5 seconds (50 × 100 ms) for the shown position to reach 2 seconds of the
        // 30-second clip.
        for (int i = 0; i < 50 && (Integer) Phone.field(play, "positionSeconds") < 2; i++) {
            Thread.sleep(100);
        }
        assertTrue((Integer) Phone.field(play, "positionSeconds") >= 2);
        assertTrue(((ProgressBar) Phone.field(play, "progressBar")).level >= 3);
        assertEquals("0:30", Strings.formatTime((Integer) Phone.field(play, "totalSeconds")));

        Phone.press(Phone.LEFT_SOFT);
        waitLeftKey("Play", 20);
        // While paused, the media time must not move: the value read now must equal the value read
        // a second later.
        long paused = player.getMediaTime();
        Thread.sleep(1000);
        assertEquals(paused, player.getMediaTime());
        Phone.press(Phone.LEFT_SOFT);
        waitLeftKey("Pause", 20);

        Phone.press(Phone.gameKey(Canvas.UP));
        VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
        // One UP gives 60, and two DOWNs then give 40, so each key moves the level by 10.
        assertEquals(60, volume.getLevel());
        Phone.press(Phone.gameKey(Canvas.DOWN));
        Phone.press(Phone.gameKey(Canvas.DOWN));
        assertEquals(40, volume.getLevel());

        // 400 tenths gives up to 40 seconds, enough for the rest of the 30-second clip. At its end
        // the label returns to Play and the position resets to 0, while the player's media time
        // stays at 30,000,000 µs or more.
        waitLeftKey("Play", 400);
        assertEquals(0, Phone.field(play, "positionSeconds"));
        assertTrue(player.getMediaTime() >= 30000000L);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(BuyScreen.class);
        // Back releases the player: the screen drops its reference and the player ends CLOSED.
        assertNull(Phone.field(play, "player"));
        assertEquals(Player.CLOSED, player.getState());
    }
}
