/*
 * Shows a pop-up list of labelled entries anchored to the bottom-left of the screen. Callers chain
 * addItem calls and then call show. show sizes the ScrollableList to half the screen width and to
 * the height of all entries, capped at the screen height. The list reads labels and icons by index
 * through the ListDataSource methods. Select, by command or the fire key, reports 501 to the
 * listener and cancel reports 502. The listener can then read the chosen entry's id through
 * getSelectedId.
 */
package unnamed;

import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PopUpMenu extends BaseScreen implements ListDataSource
{
    /**
     * Entries in insertion order. Their indexes are the list indexes used by getItemText,
     * getItemIcon and getSelectedId.
     */
    private final Vector items = new Vector();
    private final ScreenListener listener;
    private final Font font;
    private final int itemHeight;
    
    private final ScrollableList list;
    
    public PopUpMenu(ScreenListener listener)
    {
        this.listener = listener;
        
        font = manager.mediumFont;
        itemHeight = manager.getTextHeight(font);
        
        // Starts at full screen height. show and onSizeChanged set the real height from the entry
        // count.
        list = new ScrollableList(this, 0,
                                  manager.getWidth() / 2, manager.getHeight(),
                                  font, itemHeight, 
                                  Theme.MENU_BACKGROUND, Theme.MENU_FOREGROUND,
                                  Theme.MENU_BORDER, Theme.MENU_HIGHLIGHT);
    }
    
    public final String toString()
    {
        return "PopUpMenu";
    }
    
    /**
     * Returns this so calls can be chained. Duplicate ids are kept as separate entries. The list
     * sees only entries added before show.
     */
    public final PopUpMenu addItem(String text, int id, Image icon)
    {
        MenuEntry item = new MenuEntry(text, id, icon);
        items.addElement(item);
        
        return this;
    }
    
    public final void show()
    {
        final int itemCount = items.size();
        list.setItemCount(itemCount);
        
        // Five entries of 20 pixels need 100. Thirty entries on a 320-pixel screen would need 600,
        // so 320 is used and the list scrolls.
        int requestedHeight = (itemCount * itemHeight);
        
        if (requestedHeight > manager.getHeight())
        {
            requestedHeight = manager.getHeight();
        }
        
        list.setSize(manager.getWidth() / 2, requestedHeight);
        manager.show(this, true);
    }
    
    public final int getSelectedId()
    {
        int activeIndex = list.getActiveIndex();
        
        if (activeIndex == -1)
        {
            // The list reports -1 when no entry is active, so there is no id to return.
            throw new NoSuchElementException();
        }
        else
        {
            MenuEntry item = (MenuEntry) items.elementAt(activeIndex);
            return item.id;
        }
    }
    
    public final void paint(Graphics g)
    {
        int width = manager.getWidth();
        int height = manager.getHeight();
        int x = 0;
        // Bottom-aligned: a 100-pixel list on a 320-pixel screen starts at y = 220. A list taller
        // than the screen starts at the top.
        int y = height - list.height;
        if (y < 0)
        {
            y = 0;
        }
        
        list.paint(g, x, y);
        
        // draw no-fill border
        g.setStrokeStyle(Graphics.SOLID);
        g.setColor(Theme.MENU_BORDER);
        // drawRect spans one pixel more than its height, so height minus 1 keeps the bottom edge
        // on the list's last row.
        g.drawRect(x, y, list.width, list.height - 1);      
    }

    public final void onCommand(final Command command)
    {
        if (command == Commands.selectCommand)
        {
            listener.onAction(501, command);
        }
        else if (command == Commands.cancelCommand)
        {
            listener.onAction(502, command);
        }
    }
    
    public final void onHide()
    {
        manager.removeCommand(Commands.selectCommand);
        manager.removeCommand(Commands.cancelCommand);
    }
    
    public final void onShow()
    {
        manager.addCommand(Commands.selectCommand);
        manager.addCommand(Commands.cancelCommand);
    }

    public final void onSizeChanged(int width, int height)
    {
        // Keeps the half width and the content height, capped at the screen height, that show()
        // gives.
        list.setSize(width / 2, Math.min(items.size() * itemHeight, height));
    }
    
    public final void onKeyPressed(int keyCode)
    {
        switch (manager.getGameAction(keyCode))
        {
            case UiEngine.UP:
                list.movePrevious(false);
                break;
                
            case UiEngine.DOWN:
                list.moveNext(false);
                break;
                
            case UiEngine.FIRE:
                // Fire goes through the same path as the select command, so both report 501.
                onCommand(Commands.selectCommand);
                break;
        }
    }
    
    public final void onListChanged(ScrollableList list,
                                    int activeIndex,
                                    int topIndex,
                                    int pageCount,
                                    int itemCount)
    {
        // Any change of selection or scroll position repaints the whole screen.
        manager.repaint();
    }
    
    private static final class MenuEntry
    {
        public final String label;
        public final int id;
        public final Image icon;
        
        MenuEntry(String label, int id, Image icon)
        {
            this.label = label;
            this.id = id;
            this.icon = icon;
        }
    }

    public final String getItemText(ScrollableList source, int index)
    {
        MenuEntry item = (MenuEntry) items.elementAt(index);
        return item.label;
    }

    public final Image getItemIcon(ScrollableList source, int index)
    {
        MenuEntry item = (MenuEntry) items.elementAt(index);
        return item.icon;
    }
}
