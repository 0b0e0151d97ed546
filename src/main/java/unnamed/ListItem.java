/*
 * Copies one MenuCatalog entry, found by its offset, into public fields, along with the caller's
 * id and MatchStack. All reads happen in the constructor. toString then shows the key, id and
 * name.
 */
package unnamed;

import java.util.Vector;

/**
 * Snapshot of a catalog entry; its values are read from the
 * catalog up front and stored for display.
 */
public final class ListItem
{
    public int id;
    public MatchStack matches;
    public int key;
    public String name;
    public Vector entries;
    public int fileCount;
    public int price;
    public int discount;
    public final String subtitle;
    public final boolean explicit;
    
    public ListItem(int offset, int id, MatchStack matches, MenuCatalog db)
    {   
        this.id = id;
        this.matches = matches;
        
        key = db.getEntryKey(offset);
        
        int nameOffset = db.getEntryDataOffset(offset);
        Vector names = db.getStrings(nameOffset);
        // Only the first string of the entry's data list becomes the name. An empty list would
        // fail here.
        name = (String)names.elementAt(0);
        
        entries = db.getStrings(db.getEntryNextOffset(offset));

        db.getStrings(db.getEntryPrevOffset(offset));
        db.getStrings(db.getEntryChildOffset(offset));

        fileCount = db.getEntryParent(offset);
        
        price = db.getEntryFlagsLow(offset);
        
        discount = db.getEntryFlagsHigh(offset);
        
        // A subtitle is read only when the entry's sibling offset is positive. Zero or less leaves
        // it null, so callers must check it before use.
        if (db.getEntrySiblingOffset(offset) > 0)
        {
            Vector subtitles = db.getStrings(db.getEntrySiblingOffset(offset));
            subtitle = (String)subtitles.elementAt(0);
        }
        else
        {
            subtitle = null;
        }

        // The non-short-circuit | always evaluates both checks. Either one being true marks the
        // item explicit.
        explicit = db.isEntryFolder(offset) | db.isEntryLocked(offset);
    }
    
    public final String toString()
    {
        // With key 7, id 3 and name "Song", this gives "item: 7:3:Song".
        StringBuffer buffer = new StringBuffer("item: ");
        buffer.append(this.key);
        buffer.append(':');
        buffer.append(this.id);
        buffer.append(':');
        buffer.append(this.name);
        
        return buffer.toString();
    }
    
}
