/*
 * Draws a row of tabs that split a given width, with one active tab raised and drawn in its own
 * colour. It also moves the active index forward or back, with optional wrap-around. A tab's index
 * is the order in which its label was added. paint divides the current width among the labels and
 * shortens each label to fit its tab.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A row of equally wide tabs, one of them active.
 */
public final class TabBar {
    /** How the tabs are drawn. */
    public static final class Config {
        public Font font;
        public int fontHeight;
        public int activeTabColor;
        public int inactiveTabColor;
        public int tabBorderColor;
        public int tabBackColor;
        public int tabTextColor;
    }

    private final Config config;
    private final Vector labels = new Vector();
    private int width;

    public int activeIndex;

    public static Config createConfig() {
        return new Config();
    }

    public TabBar(UiEngine engine, Config config) {
        this.config = config;
        this.width = engine.getWidth();
    }

    /** Returns the new tab's index. */
    public final int addTab(String label) {
        labels.addElement(label);
        return labels.size() - 1;
    }

    public final void selectTab(int index) {
        activeIndex = index;
    }

    /** Returns whether the active tab changed. */
    public final boolean moveNext(boolean wrap) {
        return move(activeIndex + 1, wrap ? 0 : activeIndex);
    }

    public final boolean movePrevious(boolean wrap) {
        return move(activeIndex - 1, wrap ? labels.size() - 1 : activeIndex);
    }

    /**
     * Takes the target index if it lies within the tabs, else the fallback. With three tabs and
     * the active index at 2, moveNext(true) goes to 0 and moveNext(false) stays at 2 and returns
     * false.
     */
    private boolean move(int index, int outside) {
        final int old = activeIndex;
        activeIndex = index >= 0 && index < labels.size() ? index : outside;
        return activeIndex != old;
    }

    public final int getHeight() {
        // Four pixels more than the font: inactive tabs start two pixels lower, and text sits one
        // pixel below a tab's top.
        return config.fontHeight + 4;
    }

    public final void setSize(int width, int maxHeight) {
        this.width = width;
    }

    public final void paint(Graphics g, int x, int y) {
        final int count = labels.size();
        final int height = getHeight();
        g.setColor(config.tabBackColor);
        g.fillRect(x, y, width, height);
        g.setFont(config.font);
        for (int i = 0; i < count; i++) {
            // Multiplying before dividing spreads the leftover pixels, and the last tab ends
            // exactly at x + width. A width of 100 over 3 tabs gives edges at 0, 33, 66 and 100,
            // so the widths are 33, 33 and 34.
            final int left = x + i * width / count;
            final int tabWidth = x + (i + 1) * width / count - left;
            // The active tab starts at y and so stands two pixels above the others, while every
            // tab's fill reaches the bar's bottom edge.
            final int top = i == activeIndex ? y : y + 2;
            g.setColor(i == activeIndex ? config.activeTabColor : config.inactiveTabColor);
            g.fillRect(left + 1, top, tabWidth - 2, y + height - top);
            g.setColor(config.tabBorderColor);
            g.drawRect(left + 1, top, tabWidth - 2, y + height - top);
            g.setColor(config.tabTextColor);
            // Two pixels on each side of the tab are kept free, and TextLayout.ellipsize shortens
            // the label to the remaining width.
            final String label = TextLayout.ellipsize((String) labels.elementAt(i), tabWidth - 4, config.font);
            g.drawString(label, left + tabWidth / 2, top + 1, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
