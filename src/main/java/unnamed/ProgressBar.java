/*
 * Draws a bordered bar for a level from 0 to 100 on a given Canvas. In normal mode, level percent
 * of the width is filled and the rest gets the empty colour. In indeterminate mode, the whole bar
 * is filled with fillColor dimmed by level. In that mode, start runs a timer that every 100 ms
 * moves level by 10 up to 100 and back down to 0, repainting the canvas until stop. configure must
 * come first: it sets size, colours and mode, and resets the level.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ProgressBar implements Runnable
{
    private final Canvas canvas;

    private int width;
    private int height;
    private int fillColor;
    private int emptyColor;
    private int borderColor;
    public boolean indeterminate;
    /**
     * Kept within 0–100 by setLevel. Code that writes the field directly skips that clamp.
     */
    public int level;
    
    private Timer timer;
    /**
     * True while the indeterminate level is counting down.
     */
    private boolean reverse;
    
    public ProgressBar(final Canvas canvas)
    {
        this.canvas = canvas;
    }
    
    public final void configure(final int width,
                                final int height,
                                final int fillColor,
                                final int emptyColor,
                                final int borderColor,
                                final boolean indeterminate)
    {
        if (width < 0 || height < 0)
        {
            throw new IllegalArgumentException();
        }
        else
        {
            this.width = width;
            this.height = height;
            this.fillColor = fillColor;
            this.emptyColor = emptyColor;
            this.borderColor = borderColor;
            this.indeterminate = indeterminate;
            
            this.level = 0;
        }
    }
    
    public final void start()
    {
        // Does nothing in normal mode or when a timer already runs, so repeated calls never start
        // two timers.
        if (indeterminate && timer == null)
        {
            timer = new Timer();
            
            TimerTask task = new TimerTask()
            {
                public final void run()
                {
                    ProgressBar.this.run();
                }
            };
            
            timer.schedule(task, 100, 100);
        }
    }
    
    public final void stop()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }
    
    /**
     * Only shrinks the bar to fit. A larger size leaves it unchanged.
     */
    public final void limitSize(int width, int height)
    {   
        if (this.width > width)
        {
            this.width = width;
        }
        
        if (this.height > height)
        {
            this.height = height;
        }
    }
    
    public final void paint(Graphics g, int x, int y)
    {
        if (indeterminate)
        {
            // Each colour channel is scaled by level percent. At level 50, fill 0x00c080 becomes
            // 0x006040.
            int r = (level * ((fillColor >> 16) & 0xff)) / 100;
            int g2 = (level * ((fillColor >> 8) & 0xff)) / 100;
            int b = (level * ((fillColor >> 0) & 0xff)) / 100;
            
            g.setColor((r << 16) + (g2 << 8) + b);
            g.fillRect(x, y, width, height);
            
            g.setColor(borderColor);
            // drawRect covers width+1 by height+1 pixels, so the outline sits one pixel beyond the
            // fill on the right and bottom.
            g.drawRect(x, y, width, height);
        }
        else
        {
            // Level 40 on a 220-pixel bar fills 88 pixels, and the other 132 get the empty colour.
            int fillWidth = (level * width) / 100;
            
            g.setColor(fillColor);
            g.fillRect(x, y, fillWidth, height);
            
            g.setColor(emptyColor);
            g.fillRect(x + fillWidth, y, width - fillWidth, height);
            
            g.setColor(borderColor);
            g.drawRect(x, y, width, height);
        }
    }
    
    public final void setLevel(int value)
    {
        if (value > 100)
        {
            value = 100;
        }
        else if (value < 0)
        {
            value = 0;
        }
        
        this.level = value;
    }

    /**
     * Bounces the level: 90 goes to 100 and turns the direction down, then 90, 80 and so on to 0,
     * where it turns back up. It has no effect in normal mode.
     */
    public final void run()
    {
        if (indeterminate)
        {
            int value = level;
            
            if (reverse)
            {
                value -= 10;
                
                if (value <= 0)
                {
                    reverse = false;
                }
            }
            else
            {
                value += 10;
                
                if (value >= 100)
                {
                    reverse = true;
                }
            }
            
            setLevel(value);
            canvas.repaint();
        }
    }
    
}
