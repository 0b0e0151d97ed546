package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A wait screen: a text with a progress bar below it, pulsing until the first progress report,
 * and one optional command that is reported as action 502.
 */
public final class ProgressScreen extends BaseScreen {
    private final ScreenListener listener;
    private final TitleBar header;
    private final ProgressBar bar;
    private Font font;
    private int x;
    private int y;
    private Vector lines;
    private Command command;

    public ProgressScreen(ScreenListener listener) {
        this.listener = listener;
        this.header = new TitleBar(manager);
        this.bar = new ProgressBar(manager);
    }

    public final String toString() {
        return "ProgressScreen";
    }

    /**
     * @param x the left margin of the text and bar
     * @param y the gap between the text and the bar
     * @param width the widest the bar gets
     */
    public final void configure(Font font, int x, int y, int width, String text, Command command,
            boolean indeterminate) {
        this.font = font;
        this.x = x;
        this.y = y;
        this.command = command;
        final int screenWidth = manager.getWidth();
        lines = TextLayout.wrapLines(text, screenWidth - 2 * x, font);
        bar.configure(width, 12, Theme.PROGRESS_FILL, Theme.PROGRESS_EMPTY, Theme.PROGRESS_BORDER,
                indeterminate);
        bar.limitSize(screenWidth - 2 * x, 12);
    }

    public final void show() {
        manager.show(this);
    }

    /** Whether the bar still pulses, waiting for a progress report. */
    public final boolean isActive() {
        return bar.indeterminate;
    }

    public final void setActive(boolean active) {
        if (!active) {
            bar.stop();
        }
        bar.indeterminate = active;
    }

    public final void setProgress(int percent) {
        bar.setLevel(percent);
        manager.repaint();
    }

    public final void onShow() {
        if (command != null) {
            manager.addCommand(command);
        }
        bar.start();
    }

    public final void onHide() {
        bar.stop();
        if (command != null) {
            manager.removeCommand(command);
        }
    }

    public final void onCommand(Command c) {
        if (c == command) {
            listener.onAction(502, c);
        }
    }

    public final void paint(Graphics g) {
        final int width = manager.getWidth();
        g.setColor(Theme.backgroundColor);
        g.fillRect(0, 0, width, manager.getHeight());
        header.paint(g, 0, 0);
        int top = header.height + 10;
        g.setColor(Theme.textColor);
        g.setFont(font);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), width / 2, top, Graphics.TOP | Graphics.HCENTER);
            top += manager.getTextHeight(font);
        }
        bar.paint(g, x, top + y);
    }
}
