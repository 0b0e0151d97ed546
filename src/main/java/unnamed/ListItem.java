package unnamed;

import java.util.Vector;

/**
 * Snapshot of a catalog entry; its values are read from the
 * catalog up front and stored for display.
 */
public final class ListItem
{
    public int index;
    public TaskStack folder;
    public int kind;
    public String name;
    public Vector entries;
    public int fileCount;
    public int duration;
    public int rating;
    public final String subtitle;
    public final boolean hidden;
    
    /**
     * All fields are read from the catalog entry at offset when the item is built.
     */
    public ListItem(int offset, int index, TaskStack folder, MenuCatalog db)
    {   
        this.index = index;
        this.folder = folder;
        
        kind = db.getEntryKey(offset);
        
        int nameOffset = db.getEntryDataOffset(offset);
        Vector names = db.getStrings(nameOffset);
        name = (String)names.elementAt(0);
        
        int tracksId = db.getEntryNextOffset(offset);
        entries = db.getStrings(tracksId);

        db.getStrings(db.getEntryPrevOffset(offset));
        db.getStrings(db.getEntryChildOffset(offset));

        int trackCount = db.getEntryParent(offset);
        fileCount = trackCount;
        
        int durationInSeconds = db.getEntryFlagsLow(offset);
        duration = durationInSeconds;
        
        int weeklyCount = db.getEntryFlagsHigh(offset);
        rating = weeklyCount;
        
        int author = db.getEntrySiblingOffset(offset);
        
        // A sibling offset of 0 or less means the entry has no subtitle, so subtitle stays null.
        if (author > 0)
        {
            Vector subtitles = db.getStrings(db.getEntrySiblingOffset(offset));
            subtitle = (String)subtitles.elementAt(0);
        }
        else
        {
            subtitle = null;
        }

        // The non-short-circuit | always evaluates both checks. Either one being true marks the
        // item hidden.
        hidden = db.isEntryFolder(offset) | db.isEntryLocked(offset);
    }
    
    public final String toString()
    {
        StringBuffer buffer = new StringBuffer("item: ");
        buffer.append(this.kind);
        buffer.append(':');
        buffer.append(this.index);
        buffer.append(':');
        buffer.append(this.name);
        
        return buffer.toString();
    }
    
}
