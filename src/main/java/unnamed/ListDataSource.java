/*
 * Supplies a ScrollableList with each row's text and icon, and receives its change notifications.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface ListDataSource{
    void onListChanged(ScrollableList list,int oldSelection,int oldTop,int newSelection,int newTop);
    String getItemText(ScrollableList list,int index);
    Image getItemIcon(ScrollableList list,int index);
}
