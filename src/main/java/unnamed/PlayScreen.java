/*
 * Plays a preview of a track's bytes through an MMAPI Player and draws the preview screen: a
 * title, elapsed and total time, artist and song names, a progress bar and a controls image.
 * onShow starts playback when nothing is playing. A one-second timer polls the media time to move
 * the progress bar. Player events and commands keep the playing flag and the play/pause soft
 * command in step. Back stops the timer, player and stream, then reports 502 to the owner.
 * onCommand and updatePosition are synchronized, so a timer tick and a Back never overlap.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class PlayScreen extends BaseScreen implements PlayerListener
{
    private ScreenListener owner;
    
    private TitleBar header;
    private ProgressBar progressBar;
    private Image controlsImage;
    
    /**
     * Must be set before the screen is shown, since onShow reads its data. paint draws only the
     * blank background while it is null.
     */
    public SelectionState track;
    
    /**
     * Divisor for the progress percentage in updatePosition. It is fixed at 30 for samples.
     */
    private int totalSeconds;
    private int positionSeconds;
    private StringBuffer textBuffer;
    
    /**
     * Set by play and by player events. It decides which soft command shows, whether onShow opens
     * a new player and whether timer ticks do any work.
     */
    private boolean playing;
    /**
     * True between onShow and onHide. setCommand changes the command bar only while this is set.
     */
    private boolean active;
    /**
     * The play or pause command now on the bar, or null while a toggle waits for the player's
     * event.
     */
    private Command currentCommand;
    
    private Timer positionTimer;
    
    private InputStream stream;
    private Player player;
    
    private static String mimeType;
    
    /**
     * Uses 3GPP unless the device lists no protocols for it and at least one for AAC-LATM. With
     * none for 3GPP and one for AAC, it picks "audio/mp4a-latm". With none for either, it keeps
     * "audio/3gpp".
     */
    static
    {
        String[] gppProtocols = Manager.getSupportedProtocols("audio/3gpp");
        String[] aacProtocols = Manager.getSupportedProtocols("audio/mp4a-latm");

        if (gppProtocols.length != 0 || aacProtocols.length == 0)
        {
            mimeType = "audio/3gpp";
        }
        else
        {
            mimeType = "audio/mp4a-latm";
        }
    }
    
    public PlayScreen(ScreenListener owner)
    {
        this.owner = owner;
        this.textBuffer = new StringBuffer();
        
        header = new TitleBar(manager);
        header.overrideTitle = Strings.get("TITLE_PREVIEW");
        
        // Leaves 10 pixels on each side, matching the x offset of 10 that paint draws the bar at.
        // A 240-pixel screen gives 220. A screen narrower than 20 pixels would go negative, which
        // configure rejects, so the full width is used instead.
        int width = manager.getWidth() - 20;
        
        if (width < 0)
        {
            width = manager.getWidth();
        }
        
        progressBar = new ProgressBar(manager);
        progressBar.configure(width, 14, Theme.PROGRESS_FILL,
                              Theme.PROGRESS_EMPTY, Theme.PROGRESS_BORDER, false);
        
        controlsImage = ImageCache.loadImage("/preview_controls.png");
    }
    
    public final String toString()
    {
        return "PlayScreen";
    }
    
    public final void show()
    {
        manager.show(this);
    }
    
    public final void onShow()
    {
        active = true;
        manager.addCommand(Commands.backCommand);
        
        // The command matches the current state. When nothing plays, a new player is started from
        // the track bytes as a 30-second sample.
        setCommand(playing ? Commands.pauseCommand : Commands.playCommand);
        
        if (!playing)
        {
            InputStream is = new ByteArrayInputStream(track.data);
            play(is, true);
        }
    }
    
    public final void onHide()
    {
        active = false;
        manager.removeCommand(currentCommand);
        manager.removeCommand(Commands.backCommand);
    }
    
    public final synchronized void onCommand(Command command)
    {
        if (command == currentCommand)
        {
            togglePlayback();
        }
        else if (command == Commands.backCommand)
        {
            // The timer is stopped first, and a tick already running finishes before this method
            // starts, so no position update reaches the player while it is being closed.
            if (positionTimer != null)
            {
                // cancel and null come before closing the player, so no later tick reads a closed
                // or null player.
                positionTimer.cancel();
                positionTimer = null;
            }

            try
            {
                if (playing)
                {
                    player.stop();
                }
            }
            catch (MediaException me)
            {
                me.printStackTrace();
            }

            playing = false;

            if (player != null)
            {
                player.close();
                player = null;
            }

            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                stream = null;
            }

            // Sent only after every resource is released, so the owner can show another screen
            // right away.
            owner.onAction(502, null);
        }
    }
    
    public final void onKeyPressed(final int keyCode)
    {
        // Without a player (it failed to start) there is nothing to play, pause or turn up.
        if (player == null)
        {
            return;
        }

        // Fire toggles play and pause. Up and down change the volume by 10 on the 0–100 scale.
        switch (manager.getGameAction(keyCode))
        {
            case UiEngine.FIRE:
                togglePlayback();
                break;
                
            case UiEngine.UP:
                adjustVolume(10);
                break;
                
            case UiEngine.DOWN:
                adjustVolume(-10);
                break;
        }
    }
    
    private void togglePlayback()
    {
        // The command is cleared first. The STARTED or STOPPED event from the player then adds
        // pause or play, so the bar follows what the player really did. If start or stop throws,
        // no command is left until the next event.
        setCommand(null);

        try
        {
            if (playing)
            {
                player.stop();
            }
            else
            {
                player.start();
            }
        }
        catch (MediaException me)
        {
            me.printStackTrace();
        }
    }
    
    /**
     * Removes the old command, adds the new one unless it is null, and repaints. While the screen
     * is hidden, nothing changes, not even currentCommand. This is why onShow sets active before
     * calling it.
     */
    private void setCommand(Command command)
    {
        if (active)
        {
            manager.removeCommand(currentCommand);
            currentCommand = command;
            
            if (command != null)
            {
                manager.addCommand(command);
            }
            
            manager.repaint();
        }
    }
    
    public final void paint(Graphics g)
    {
        int x = 0;
        int y = 0;
        
        int width = manager.getWidth();
        int height = manager.getHeight();
        
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        
        // Clears to white first, so a screen missing any part still shows a blank page.
        if (track == null || header == null || progressBar == null
                || controlsImage == null)
        {
            return;
        }
        
        // draw title bar
        header.paint(g, x, y);
        y += header.height;
        
        // draw action bar
        Font font = manager.smallFont;
        
        int barHeight = manager.getTextHeight(font);
        
        g.setFont(font);
        g.setColor(Theme.STATUS_BAR_BACKGROUND);
        g.fillRect(x, y, width, barHeight);
        g.setColor(Theme.STATUS_BAR_TEXT);
        
        // draw time label
        textBuffer.setLength(0);
        textBuffer.append(Strings.formatTime(positionSeconds));
        textBuffer.append(" / ");
        textBuffer.append(Strings.formatTime(totalSeconds));
        
        // The elapsed / total label is anchored at its top-right corner to the last pixel column
        // of the status bar.
        g.drawString(textBuffer.toString(), x + width - 1, y,
                     Graphics.RIGHT | Graphics.TOP);
        
        y += barHeight;
        y += 2;
        
        // draw item names
        g.setColor(Theme.PLAYER_TEXT);
        x += 10;
        font = manager.mediumFont;
        
        barHeight = manager.getTextHeight(font);
        
        g.setFont(font);
        
        // Names start at x = 10 and are shortened to fit the width minus those 10 pixels.
        String artistName = TextLayout.ellipsize(track.artistName, width - 10, font);
        g.drawString(artistName, x, y, Graphics.LEFT | Graphics.TOP);
        y += barHeight;
        y += 2;
        
        String songName = TextLayout.ellipsize(track.getItemName(),
                                                width - 10, font);
        g.drawString(songName, x, y, Graphics.LEFT | Graphics.TOP);
        y += barHeight;
        y += 6;
        
        // draw progress bar
        progressBar.paint(g, x, y);
        // Steps past the 14-pixel bar plus a 2-pixel gap.
        y += 16;
        
        // draw the controls
        int iconWidth = controlsImage.getWidth();
        
        if (iconWidth > width)
        {
            iconWidth = width;
        }
        
        int iconHeight = controlsImage.getHeight();
        
        // The controls image is clipped to the screen width and to the height left below the bar,
        // which is none on a screen too short for it.
        if (iconHeight > (height - y))
        {
            iconHeight = (height - y) > 0 ? (height - y) : 0;
        }
        
        // Centred across the screen. A third of the space left below the image goes above it. With
        // height 320, y 200 and an image 60 high, the leftover 60 puts 20 above, so it is drawn at
        // y = 220.
        g.drawRegion(controlsImage, 0, 0,
                iconWidth, iconHeight, 0, width / 2,
                y + (((height - y) - iconHeight) / 3),
                Graphics.HCENTER | Graphics.TOP);
    }

    public final void onSizeChanged(int width, int height)
    {
        header.setSize(width, height);
        // limitSize only shrinks, so the bar never grows back after a rotation to a wider screen.
        progressBar.limitSize(width, height);
    }
    
    private void play(InputStream stream, boolean sample)
    {
        // A player and timer left from an earlier showing are released first. The player loses
        // this listener before it closes, so its CLOSED event cannot reset the new one.
        if (player != null)
        {
            player.removePlayerListener(this);
            player.close();
            player = null;
        }

        if (positionTimer != null)
        {
            positionTimer.cancel();
        }

        this.stream = stream;
        // A sample always counts as 30 seconds. Otherwise the track's item number gives the total.
        this.totalSeconds = sample ? 30 : track.getItemNumber();
        this.playing = false;
        this.positionSeconds = 0;
                
        try
        {
            player = Manager.createPlayer(stream, mimeType);
            player.addPlayerListener(this);
            // playing is set before start so the pause command shows at once. The STARTED event
            // later confirms it.
            playing = true;
            
            setCommand(Commands.pauseCommand);
            player.start();

            positionTimer = new Timer();
            
            TimerTask task = new TimerTask()
            {
                public final void run()
                {
                    updatePosition();
                }
            };
            
            // First tick after one second, then one each second until Back or the next play
            // cancels the timer.
            positionTimer.schedule(task, 1000, 1000);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Nothing plays: a player that failed to start is released and only Back is left.
            if (player != null)
            {
                player.removePlayerListener(this);
                player.close();
                player = null;
            }

            playing = false;
            setCommand(null);
        }
    }
    
    private void adjustVolume(int delta)
    {
        // Example: level 95 plus 10 is 105, clamped to 100. Level 5 minus 10 is -5, clamped to 0.
        VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
        int level = vc.getLevel();
        
        level += delta;
        
        if (level < 0)
        {
            level = 0;
        }
        
        if (level > 100)
        {
            level = 100;
        }
        
        vc.setLevel(level);        
    }
    
    public final synchronized void updatePosition()
    {
        if (playing)
        {
            // Media time is in microseconds: 12,500,000 gives 12 seconds. When the player reports
            // -1 (time unknown), the count grows by one per one-second tick instead.
            long mc = player.getMediaTime();
            
            if (mc != -1)
            {
                positionSeconds = (int) (mc / (1000 * 1000L));
            }
            else
            {
                positionSeconds++;
            }
            
            if (track != null)
            {
                // 12 seconds of 30 gives 40 percent. A position past the total goes over 100,
                // which setLevel clamps.
                int percent = ((positionSeconds * 100) / totalSeconds);
                progressBar.setLevel(percent);
                manager.repaint();
            }
        }
    }

    /**
     * STARTED and STOPPED flip the flag and the soft command. END_OF_MEDIA and CLOSED also reset
     * the position and empty the bar. All other events are ignored.
     */
    public final void playerUpdate(Player p, String event, Object data)
    {
        if (event.equals(PlayerListener.STARTED))
        {
            playing = true;
            setCommand(Commands.pauseCommand);
        }
        else if (event.equals(PlayerListener.STOPPED))
        {
            playing = false;
            setCommand(Commands.playCommand);
        }
        else if (event.equals(PlayerListener.END_OF_MEDIA))
        {
            playing = false;
            positionSeconds = 0;
            progressBar.setLevel(0);
            setCommand(Commands.playCommand);
        }
        else if (event.equals(PlayerListener.CLOSED))
        {
            playing = false;
            positionSeconds = 0;
            progressBar.setLevel(0);
            setCommand(Commands.playCommand);
        }
        else if (event.equals(PlayerListener.ERROR))
        {
        }
        else if (event.equals(PlayerListener.DURATION_UPDATED))
        {
        }
        else if (event.equals(PlayerListener.VOLUME_CHANGED))
        {
        }
        else if (event.equals(PlayerListener.DEVICE_AVAILABLE))
        {
        }
        else if (event.equals(PlayerListener.DEVICE_UNAVAILABLE))
        {
        }
    }
    
}
