/*
 * The home screen: a title bar, a 10-pixel separator and a scrollable list of track titles, with
 * an options pop-up menu and an Exit softkey. onShow(Catalog) must run before any painting or key
 * handling, because it loads the catalog and creates the header and list that paint, onSizeChanged
 * and onKeyPressed use. The list pulls its row text back from this screen through getItemText.
 * User choices such as exit, play and register go to the screen listener as numeric actions, and
 * play carries the highlighted row index.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainScreen extends BaseScreen
implements ScreenListener, ListDataSource
{
    /** Listener to dispatch user choices to. */
    private ScreenListener screenListener;

    /** Music browser for the root/main view. */
    private Catalog trackSource;

    /** Scrollable track list for all music. */
    private ScrollableList listView;

    /** Currently active view with scrollable list. */
    private ScrollableList activeView;

    /** Title bar at the top of the screen. */
    private TitleBar header;

    /** Pop-up menu of actions available to this screen. */
    private PopUpMenu menu;

    /** Becomes true once the list has been created. */
    private boolean listCreated;

    /**
     * Node stack handed to the catalog to load the root view's entries; built in onShow(Catalog).
     */
    private NodeStack rootQuery;

    /** Prompt screen used for the About and Help texts. */
    private final PromptScreen aboutDialog;

    public MainScreen(final ScreenListener mainListener)
    {
        this.screenListener = mainListener;

        aboutDialog = new PromptScreen(this);

        // The Register item is added unless this application property reads exactly "true"; a
        // missing property gives null, which leaves registration enabled.
        final String disableRegistration =
            ShopController.instance.host.getProperty("Cymeza-RegisterDisabled", null);

        // Menu ids 1 to 4 are what onMenuItem switches on, so changing an id here needs the
        // matching case changed there.
        menu =
            new PopUpMenu(this)
            .addItem(Strings.get("FN_SELECT"), 1, null)
            .addItem(Strings.get("ABOUT"), 2, null)
            .addItem(Strings.get("HELP"), 3, null);

        if (!"true".equals(disableRegistration))
        {
            menu.addItem(Strings.get("REGISTER"), 4, null);
        }
    }

    // Public methods -------------------------------------------------------

    public final void onShow(final Catalog trackSource)
    {
        /* Store the reference to the track source. */

        this.trackSource = trackSource;

        final MenuItem myTunes = MenuItem.create(0, "My Tunes", trackSource);

        /* Build the node stack of the root view. */

        rootQuery = new NodeStack();

        // The stack is passed whole to trackSource.load, so this push order is exactly what load
        // receives.
        rootQuery.push(TypeConstants.GENRES);
        rootQuery.push(myTunes);
        rootQuery.push(TypeConstants.NOT);
        rootQuery.push(TypeConstants.AND);

        /* Lay out the title bar. */

        int topY = 0, midHeight = 0;

        final Font listFont = manager.mediumFont;
        final int rowHeight = manager.getTextHeight(listFont);

        header = new TitleBar(manager);
        // The list starts below the title bar and the separator; for example, a 30-pixel header
        // gives topY 40, and on a 320-pixel screen the list gets 280 pixels.
        topY += header.height;
        // 10-pixel bar between the title bar and the list
        topY += 10;

        /* Create and fill the song list. */

        final int midWidth = manager.getWidth();
        midHeight = manager.getHeight() - topY;

        // The catalog is loaded before its count is read, so the list is created with the row
        // count of the root query.
        trackSource.load(rootQuery);

        final int rowCount = trackSource.getCount();

        listView = new ScrollableList(this,
                                      rowCount,
                                      midWidth,
                                      midHeight,
                                      listFont,
                                      rowHeight,
                                      Theme.listBackground,
                                      Theme.listForeground,
                                      Theme.listSelectedBackground,
                                      Theme.listSelectedForeground);
        /* List view is preselected. */
        activeView = listView;

        // Set only once the list exists; FIRE is ignored until then.
        listCreated = true;
    }

    public final String toString()
    {
        return "MainScreen";
    }

    public final void show()
    {
        manager.show(this);
    }

    public final void onHide()
    {
        // Commands are added on show and removed on hide, so Options and Exit appear only while
        // this screen is current.
        manager.removeCommand(Commands.optionsCommand);
        manager.removeCommand(Commands.exitCommand);
    }

    public final void onShow()
    {
        manager.addCommand(Commands.optionsCommand);
        manager.addCommand(Commands.exitCommand);
    }

    public final void onCommand(final Command cmd)
    {
        if (cmd == Commands.optionsCommand)
        {
            menu.show();
        }

        else if (cmd == Commands.exitCommand)
        {
            // Exit is not handled here; it is reported to the screen listener as action 503.
            screenListener.onAction(503, null);
        }
    }

    public final void onKeyPressed(final int keyCode)
    {
        final int action = manager.getGameAction(keyCode);

        switch (action)
        {
            case Canvas.UP:
            {
                activeView.movePrevious(false);
                break;
            }

            case Canvas.DOWN:
            {
                activeView.moveNext(false);
                break;
            }

            case Canvas.FIRE:
            {
                // FIRE plays the highlighted track, the same as the Select menu item; LEFT and
                // RIGHT are consumed without effect.
                if (listCreated)
                {
                    sendPlayCommand();
                }
                break;
            }

            case Canvas.LEFT:
            case Canvas.RIGHT:
            {
                break;
            }
        }
    }

    public final void paint(final Graphics g)
    {
        int topY = 0;

        /* Paint the header. */

        header.overrideTitle = null;
        // overrideTitle is cleared on every paint, so header.paint here always sees it as null.
        header.paint(g, 0, topY);
        topY += header.height;

        /* Paint the bar below the header. */

        final int width = manager.getWidth();
        g.setColor(Theme.separatorColor);
        // The 10-pixel separator height must match the 10 added in onShow(Catalog) and
        // onSizeChanged, or the list would be laid out and painted at different offsets.
        g.fillRect(0, topY, width, 10);
        topY += 10;

        /* Paint the list view. */

        activeView.paint(g, 0, topY);
    }

    public final void onSizeChanged(int width, int height)
    {
        /* Update the header with the new size. */

        int topY = 0;

        // Repeats the layout of onShow(Catalog): the header takes the new size first, so its
        // height is current when the list's height is computed.
        header.setSize(width, height);
        topY += header.height;

        topY += 10;

        /* Update the list view with the new size. */

        listView.setSize(width, height - topY);
    }

    public final void onListChanged(final ScrollableList list,
        final int itemCount, final int activeIndex,
        final int topIndex, final int screenRows)
    {
        // Any scroll or selection change in the list repaints the whole screen.
        manager.repaint();
    }

    public final String getItemText(final ScrollableList list, final int i)
    {
        // Rows have text only while the track list is the active view; otherwise null is returned.
        if (activeView == listView)
        {
            return trackSource.getTitle(i);
        }

        else
        {
            return null;
        }
    }

    public final Image getItemIcon(final ScrollableList list, final int i)
    {
        return null;
    }

    /**
     * Handles the item chosen in the pop-up menu; any other action returns
     * to this screen.
     */
    public final void onAction(final int action, final Object extra)
    {
        // Only action 501 carrying the Select command runs a menu item; every other action brings
        // this screen back.
        if (action == 501 && extra == Commands.selectCommand)
        {
            onMenuItem(menu.getSelectedId());
        }

        else
        {
            show();
        }
    }

    // Private utility methods ----------------------------------------------

    /**
     * Runs the action of the chosen menu item.
     */
    private void onMenuItem(final int item)
    {
        switch (item)
        {
            case 2:
            {
                // The About text is formatted with the client name, client version, agent name and
                // the catalog menu's entry count as its arguments, in that order.
                final Image icon = ImageCache.loadImage(Strings.get("ICON_ABOUT_SCREEN"));

                aboutDialog.title = Strings.get("ABOUT");
                aboutDialog.setContent(null,
                                       Commands.backCommand,
                                       manager.mediumFont,
                                       Theme.dialogBackground,
                                       Theme.dialogForeground,
                                       Theme.dialogAccent,
                                       Strings.format("ABOUT_TEXT", new Object[] {
                                           Strings.get("CLIENT_NAME"),
                                           ShopController.instance.clientVersion,
                                           ShopController.instance.agentName,
                                           String.valueOf(trackSource.menu.entryCount)}),
                                       icon);
                // One PromptScreen serves both About and Help, so its title and content are reset
                // before each show.
                aboutDialog.show();
                break;
            }

            case 3:
            {
                aboutDialog.title = Strings.get("HELP");
                aboutDialog.setContent(null,
                                       Commands.backCommand,
                                       manager.mediumFont,
                                       Theme.dialogBackground,
                                       Theme.dialogForeground,
                                       Theme.dialogAccent,
                                       Strings.get("HELP_TEXT"),
                                       null);
                aboutDialog.show();
                break;
            }

            case 1:
            {
                sendPlayCommand();
                break;
            }

            case 4:
            {
                // Registration is left to the screen listener as action 511.
                screenListener.onAction(511, null);
                break;
            }
        }
    }

    private void sendPlayCommand()
    {
        // An empty list has no active entry (index -1) to open.
        if (listView.getActiveIndex() >= 0)
        {
            // The highlighted row index is boxed as an Integer for the listener; for example, the
            // third of five rows is sent as action 504 with 2.
            screenListener.onAction(504,
                                    new Integer(listView.getActiveIndex()));
        }
    }
}
