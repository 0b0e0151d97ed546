/*
 * Shows one selected track with its title, item number, artist, price and discount, plus a buy
 * button and, unless previews are disabled, a preview button. prepare must run with track set
 * before the screen is used, because it fills the focus, buy state, font and scroll fields that
 * onShow, paint and the key handlers read. Arrow keys move focus between the buttons, and FIRE or
 * the select command acts on the focused one. The action either goes straight to the listener as
 * an op code or opens a confirmation dialog whose answer returns through onAction. While shown, a
 * timer scrolls a title or artist line that is too long for the screen, alternating between the
 * two lines when both need it.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Allows the user to buy the current song, showing more details about the
 * track or just previewing it.
 */
public final class BuyScreen extends BaseScreen implements ScreenListener {
    /**
     * This screen is the dialog's listener; onAction treats op code 501 with acceptCommand as
     * acceptance.
     */
    private final PromptScreen confirmDialog;
    private ScreenListener listener;
    private TitleBar detailsView;
    /**
     * Must be set before prepare, which reads it without a null check; paint only clears the
     * background while it is null.
     */
    public SelectionState track;
    private static int FOCUS_NONE = 0;
    private static int FOCUS_BUY = 1;
    private static int FOCUS_PREVIEW = 2;
    /**
     * Selects which button is highlighted and which action FIRE or select triggers; FOCUS_NONE
     * triggers nothing.
     */
    private int focus = FOCUS_NONE;
    private static int BUY_UNKNOWN = 0;
    private static int BUY_DOWNLOAD = 1;
    private static int BUY_UNAVAILABLE = 2;
    /**
     * Set by prepare from track.purchaseUrl; decides the buy button's label, colour and whether
     * buying asks for confirmation.
     */
    private int buyState = BUY_UNKNOWN;
    /**
     * Exists only while the screen is shown and something scrolls; onHide cancels it and sets it
     * back to null.
     */
    private Timer timer;

    private Font font;
    /**
     * Screen width minus 10, computed once in prepare and used both to decide scrolling and as the
     * scroll window in paint.
     */
    private int textWidth;
    private String songTitle;
    /**
     * True when fitLength reports fewer characters than the title holds at textWidth.
     */
    private boolean titleScrolls;
    private int titleScrollPos;
    private String artistName;
    private boolean artistScrolls;
    private int artistScrollPos;
    /**
     * When both lines scroll, tells startScrolling which of the two moves on the current tick.
     */
    private boolean titleScrolling;
    private boolean previewDisabled;
    private boolean downloadDisabled;

    /** Creates a new buy screen. */
    public BuyScreen(ScreenListener listener) {
        this.listener = listener;
        detailsView = new TitleBar(manager);
        detailsView.overrideTitle = Strings.get("SONG_DETAILS");
        confirmDialog = new PromptScreen(this);
        confirmDialog.title = Strings.get("TITLE_BUY_CONFIRM");
        // Only the exact value "true" disables a feature; an absent property (null default) leaves
        // it enabled.
        previewDisabled = "true".equals(ShopController.instance.host.getProperty(
                "Cymeza-PreviewDisabled", null));
        downloadDisabled = "true".equals(ShopController.instance.host.getProperty(
                "Cymeza-DownloadDisabled", null));
    }

    public final String toString() {
        return "BuyScreen";
    }

    public final void prepare() {
        // A null purchaseUrl leaves the buy state unknown, an empty one makes it unavailable, and
        // any other value allows download; only that last case starts with focus on buy.
        String purchaseUrl = track.purchaseUrl;
        if (null == purchaseUrl) {
            buyState = BUY_UNKNOWN;
            focus = FOCUS_PREVIEW;
        }
        else if ("".equals(purchaseUrl)) {
            buyState = BUY_UNAVAILABLE;
            focus = FOCUS_PREVIEW;
        }
        else {
            buyState = BUY_DOWNLOAD;
            focus = FOCUS_BUY;
        }
        // The preview button is not painted when disabled, so focus is forced onto buy.
        if (previewDisabled) {
            focus = FOCUS_BUY;
        }

        font = manager.mediumFont;
        textWidth = manager.getWidth() - 10;

        songTitle = track.getItemName();
        // Example: a 30-character title of which 22 characters fit gives 22 < 30, so the title
        // scrolls.
        titleScrolls = TextLayout.fitLength(songTitle, textWidth, font) < songTitle.length();
        titleScrollPos = 0;

        int artistFitLength = 0;
        // If fitLength throws, artistFitLength stays 0, so the artist scrolls whenever
        // track.artistName is non-empty.
        try {
            artistName = track.artistName;
            artistFitLength = TextLayout.fitLength(track.artistName, textWidth, font);
        } catch (java.lang.ArrayIndexOutOfBoundsException e) {
            artistName = Strings.get("UNKNOWN");
        }
        artistScrolls = artistFitLength < track.artistName.length();
        artistScrollPos = 0;

        System.out.println("BuyScreen - showing ourselves for now (until CB ready to show me)");
        // prepare itself displays the screen once its fields are ready.
        manager.show(this);
    }

    public final void onHide() {
        manager.removeCommand(Commands.selectCommand);
        manager.removeCommand(Commands.backCommand);
        // A cancelled java.util.Timer cannot be scheduled again, so the reference is dropped and
        // onShow creates a new one.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public final void onShow() {
        manager.addCommand(Commands.selectCommand);
        manager.addCommand(Commands.backCommand);
        // Every showing starts both lines from their first character.
        titleScrollPos = 0;
        artistScrollPos = 0;
        if (titleScrolls || artistScrolls) {
            // The title scrolls first if it needs to; otherwise the artist line starts.
            titleScrolling = titleScrolls;
            timer = new Timer();
            // The first tick comes after 1800 ms and then one every 200 ms, each advancing one
            // character.
            timer.schedule(new TimerTask() {
                public final void run() {
                    startScrolling();
                }
            }, 1800, 200);
        }
    }

    public final void onSizeChanged(int width, int height) {
        detailsView.setSize(width, height);
    }

    /**
     * Select runs the same path as FIRE; back forwards op code 502 with the command to the
     * listener.
     */
    public final void onCommand(Command command) {
        if (command == Commands.selectCommand) {
            confirmPurchase();
        } else if (command == Commands.backCommand) {
            listener.onAction(502, command);
        }
    }

    public final void onKeyPressed(int keyCode) {
        switch (manager.getGameAction(keyCode)) {
            case Canvas.LEFT:
            case Canvas.UP:
            case Canvas.RIGHT:
            case Canvas.DOWN:
                // Any direction toggles between the two buttons; with previews disabled focus
                // stays on buy and nothing is repainted.
                if (focus == FOCUS_BUY) {
                    if (previewDisabled) {
                        break;
                    }
                    focus = FOCUS_PREVIEW;
                } else {
                    focus = FOCUS_BUY;
                }
                manager.repaint();
                break;
            case Canvas.FIRE:
                confirmPurchase();
                break;
        }
    }

    /** Called when the user presses the SELECT key. */
    private void confirmPurchase() {
        // A downloadable track with downloads enabled goes straight to the listener as op code
        // 507; every other buy case first opens the confirmation dialog.
        if (focus == FOCUS_BUY) {
            if (buyState == BUY_DOWNLOAD && !downloadDisabled) {
                listener.onAction(507,
                    null);
            } else {
                String copyright;
                String copyrightLine;
                if ((copyright = track.getItemSubtitle()) != null) {
                    copyrightLine = "\n\n" + songTitle + "\n" +
                            Strings.format("COPYRIGHT_FORMAT",
                            new Object[] {copyright});
                } else {
                    copyrightLine = "";
                }
                String content;
                // With downloads disabled the dialog uses its own text key, still showing title
                // and net price.
                if (downloadDisabled) {
                    content = Strings.format("BUY_PCONLY_CONFIRM_TEXT",
                        new Object[] { songTitle, getPriceLabel()}) +
                        copyrightLine;
                }
                else {
                    content = Strings.format("BUY_CONFIRM_TEXT",
                        new Object[] { songTitle, getPriceLabel()}) +
                        copyrightLine;
                }
                confirmDialog.setContent(Commands.acceptCommand, Commands.cancelCommand,
                        manager.smallFont, Theme.dialogBackgroundColor, Theme.dialogTextColor,
                        Theme.dialogBorderColor, content, null);
                // The title is set again on each opening, just before show.
                confirmDialog.title = Strings.get("TITLE_BUY_CONFIRM");
                confirmDialog.show();
            }
        } else if (focus == FOCUS_PREVIEW) {
            // Preview goes to the listener as op code 508 without confirmation.
            listener.onAction(508, null);
        }
    }

    public final void paint(Graphics g) {
        int width = manager.getWidth();
        int height = manager.getHeight();
// The background is cleared before the null check, so without a track the screen is plain white.
g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        if (track == null || detailsView == null) {
            return;
        }

        int top = 0;
        detailsView.paint(g, 0, top);
        top += detailsView.height;
g.setColor(Theme.bannerColor);
        // For an explicit item a banner one small-font line high is drawn; otherwise a 10-pixel bar
        // with a 5-pixel gap below it.
        if (track.isItemExplicit() ) {
          
          final Font f=manager.smallFont;
          g.fillRect(0, top, width, f.getHeight() ); 

          g.setFont(f);
          g.setColor(Theme.bannerTextColor);
          g.drawString(Strings.get("EXPLICIT_LYRICS") , width/2,top,Graphics.HCENTER | Graphics.TOP);
          top+=f.getHeight()+1;
        }
        else {
          g.fillRect(0, top, width, 10);
          top+=15;
        }
g.setColor(Theme.textColor);
        int textWidth = width - 10;
        Font labelFont = manager.mediumFont;
        // Line height comes from the font field chosen in prepare, so paint relies on prepare
        // having run.
        int textHeight = manager.getTextHeight(font);

        g.setFont(font);
        // The title is drawn through a window of textWidth pixels starting at titleScrollPos
        // characters, with seven spaces separating the end from the repeated start.
        g.drawString(TextLayout.scrollText(this.songTitle, titleScrollPos,
                        "       ", this.textWidth, font),
                5 + 5, top, Graphics.LEFT | Graphics.TOP);
        top += textHeight + 1;

        String itemNumber = Strings.toText(track.getItemNumber());
        
        // The item number is clipped to what fits rather than scrolled.
        int fit = TextLayout.fitLength(itemNumber, textWidth, font) ;
                g.drawSubstring(itemNumber, 0, fit, 5+5, top, 
                        Graphics.LEFT | Graphics.TOP);
        top += textHeight + 1;

        g.drawString(TextLayout.scrollText(this.artistName,
                        artistScrollPos, "       ", this.textWidth,
                        font), 5 + 5, top, Graphics.LEFT | Graphics.TOP);
        top += textHeight;

        Font boldFont = manager.boldFont;
        int buttonHeight = manager.getTextHeight(labelFont);
        String buyLabel = Strings.get("FN_DOWNLOAD");
        int width1 = boldFont.stringWidth(buyLabel) + 4;
        int width2 = boldFont.stringWidth(Strings.get("FN_PREVIEW")) + 4;
        // Both buttons take the wider bold label plus 4 pixels, and that width also offsets the
        // value column; labels of 40 and 52 pixels give 56.
        int buttonWidth = width1 >= width2 ? width1 : width2;
        top++;
        g.drawString(Strings.get("PRICE") + ":", 5 + 5, top,
                Graphics.LEFT | Graphics.TOP);
        g.drawString(Strings.formatPrice(track.getItemPrice()),
                5 + 5 + buttonWidth, top, Graphics.LEFT | Graphics.TOP);
        top += textHeight + 1;

        g.drawString(Strings.get("DISCOUNT") + ":", 5 + 5, top,
                Graphics.LEFT | Graphics.TOP);
        
        g.drawString(Strings.formatPrice(track.getItemDiscount()),
                5 + 5 + buttonWidth, top, Graphics.LEFT | Graphics.TOP);
        top += textHeight + 1;
        g.setColor(focus == FOCUS_BUY ? Theme.focusedButtonColor : Theme.buttonColor);
        g.fillRoundRect(5, top, buttonWidth, buttonHeight + 1, 5, 5);
        // The buy label is greyed when the purchase is unavailable, or when a download exists but
        // downloads are disabled.
        g.setColor(buyState == BUY_UNAVAILABLE || (downloadDisabled && buyState == BUY_DOWNLOAD)
                        ? Theme.disabledButtonTextColor : Theme.buttonTextColor);
        // The download label is used only when download is actually allowed; every other state
        // shows the buy label.
        buyLabel = buyState == BUY_DOWNLOAD && !downloadDisabled
                        ? buyLabel : Strings.get("FN_BUY");
        g.setFont(boldFont);
        g.drawString(buyLabel, 5 + (buttonWidth / 2), top + 1,
                Graphics.HCENTER | Graphics.TOP);
        g.setColor(Theme.buttonBorderColor);
        g.drawRoundRect(5, top, buttonWidth, buttonHeight + 1, 5, 5);
        g.setFont(labelFont);
        // The net price from getPriceLabel sits right of the buy button, next to the price and
        // discount rows above.
        g.drawString(getPriceLabel(), 5 + 5
                + buttonWidth, top + 2, Graphics.LEFT | Graphics.TOP);
        top += buttonHeight + 3;
        // Without previews the layout ends after the buy button.
        if (previewDisabled) {
            return;
        }
top++;
        g.setColor(focus == FOCUS_PREVIEW ? Theme.focusedButtonColor : Theme.buttonColor);
        g.fillRoundRect(5, top, buttonWidth, buttonHeight + 1, 5, 5);
        g.setColor(Theme.buttonTextColor);
        g.setFont(boldFont);
        g.drawString(Strings.get("FN_PREVIEW"),
                5 + (buttonWidth / 2), top + 1,
                Graphics.HCENTER | Graphics.TOP);
        g.setColor(Theme.buttonBorderColor);
        g.drawRoundRect(5, top, buttonWidth, buttonHeight + 1, 5, 5);
        g.setFont(labelFont);
        g.drawString(Strings.get("FREE"), 5 + 5
                + buttonWidth, top + 2, Graphics.LEFT | Graphics.TOP);
    }

    public final String getPriceLabel() {
        // Net price: a price of 299 with a discount of 50 formats 249.
        return Strings.formatPrice(track.getItemPrice() - track.getItemDiscount());
    }

    /**
     * Only op code 501 with acceptCommand forwards op code 506; a cancel or any other action shows
     * this screen again.
     */
    public final void onAction(int opCode, Object result) {
        if (opCode == 501) {
            if (result == Commands.acceptCommand) {
                listener.onAction(506, null);
                return;
            }
        }
        manager.show(this);
    }
    

    public final void startScrolling() {
        // Each timer tick hands its work to host.invokeLater instead of changing state and
        // repainting on the timer thread.
        ShopController.instance.host.invokeLater(new Runnable() {
            public void run() {
                if (titleScrolls && titleScrolling) {
                    ++titleScrollPos;
                    // A full cycle is the text length plus the seven-space gap: a 25-character
                    // title resets after its position reaches 33, about 6.6 seconds at 200 ms per
                    // tick, then hands over to the artist if that scrolls too.
                    if (titleScrollPos > songTitle.length() + "       ".length()) {
                        titleScrollPos = 0;
                        if (artistScrolls) {
                            titleScrolling = false;
                        }
                    }
                } else if (artistScrolls) {
                    ++artistScrollPos;
                    if (artistScrollPos > artistName.length() + "       ".length()) {
                        artistScrollPos = 0;
                        if (titleScrolls) {
                            titleScrolling = true;
                        }
                    }
                }
                // Repaints only when some line actually scrolls.
                if (titleScrolls || artistScrolls) {
                    manager.repaint();
                }
            }
        });
    }

}
