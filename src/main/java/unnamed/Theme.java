/*
 * Holds the fixed colours, as 0xRRGGBB values, and a few layout sizes that the screens read as
 * constants. Several names are defined from others, so changing a base value such as
 * separatorColor, dialogAccent or textColor also changes every name set from it. Literal values
 * that happen to match do not change together.
 */
package unnamed;

/**
 * Colours (0xRRGGBB) and layout values of the screens.
 */
public final class Theme {
    private Theme() {
    }

    /**
     * Unlike backgroundColor, this value also sets the top byte, which makes it -1 as an int.
     * Where only the low 24 bits are read, it is the same white.
     */
    public static final int background = 0xffffffff;
    public static final int backgroundColor = 0xffffff;
    public static final int splashBackground = 0x000000;
    public static final int separatorColor = 0x3a5a8c;
    public static final int dividerColor = separatorColor;

    /**
     * The title bar, soft-key bar, tab bar back and status bar each repeat 0x1f3a66 as a literal,
     * so changing one of them leaves the others as they are.
     */
    public static final int titleBackground = 0x1f3a66;
    public static final int titleText = 0xffffff;
    public static final int softKeyBackground = 0x1f3a66;
    public static final int softKeyText = 0xffffff;

    public static final int textColor = 0x000000;
    public static final int backColor = 0xffffff;
    public static final int scrollColor = 0x808080;
    public static final int scrollThumbColor = 0x3a5a8c;
    public static final int highlightColor = 0xc8d8f0;

    /**
     * Selected rows take scrollColor as their background and highlightColor as their text, so
     * changing either of those also recolours the list selection.
     */
    public static final int listBackground = backColor;
    public static final int listForeground = textColor;
    public static final int listSelectedBackground = scrollColor;
    public static final int listSelectedForeground = highlightColor;

    /**
     * Pop-up menus use light text on black, with the separator blue as both border and highlight.
     */
    public static final int MENU_BACKGROUND = 0x000000;
    public static final int MENU_FOREGROUND = 0xf0f0f0;
    public static final int MENU_BORDER = 0x3a5a8c;
    public static final int MENU_HIGHLIGHT = 0x3a5a8c;

    public static final int activeTabColor = 0xffffff;
    public static final int inactiveTabColor = 0xc0c0c0;
    public static final int tabBorderColor = 0x3a5a8c;
    public static final int tabBackColor = 0x1f3a66;
    public static final int tabTextColor = 0x000000;

    public static final int dialogBackground = 0xffffff;
    public static final int dialogForeground = 0x000000;
    public static final int dialogAccent = 0x3a5a8c;
    /**
     * Defined from the three dialog values above, so each pair always holds the same colour.
     */
    public static final int dialogBackgroundColor = dialogBackground;
    public static final int dialogTextColor = dialogForeground;
    public static final int dialogBorderColor = dialogAccent;

    public static final int bannerColor = 0x3a5a8c;
    public static final int bannerTextColor = 0xffffff;
    public static final int buttonColor = 0xe0e0e0;
    public static final int focusedButtonColor = 0xffc040;
    public static final int buttonTextColor = 0x000000;
    public static final int disabledButtonTextColor = 0x909090;
    public static final int buttonBorderColor = 0x404040;

    public static final int STATUS_BAR_BACKGROUND = 0x1f3a66;
    public static final int STATUS_BAR_TEXT = 0xffffff;
    public static final int PLAYER_TEXT = 0x000000;
    public static final int PROGRESS_FILL = 0x3a5a8c;
    public static final int PROGRESS_EMPTY = 0xe0e0e0;
    public static final int PROGRESS_BORDER = 0x404040;

    /** Prompt text colours, as PromptScreen.setContent takes them. */
    public static final int promptX = dialogBackground;
    /**
     * Equal to dialogForeground, as promptWidth is to dialogAccent, so the prompt colours follow
     * the dialog colours.
     */
    public static final int promptY = dialogForeground;
    public static final int promptWidth = dialogAccent;

    /** The wait screen's bar: left margin, gap below the text, and widest width. */
    public static final int waitX = 10;
    public static final int waitY = 10;
    /**
     * With waitX at 10, a bar at this widest width reaches 230 pixels from the screen's left edge.
     */
    public static final int waitWidth = 220;
}
