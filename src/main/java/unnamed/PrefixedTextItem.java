/*
 * Builds a label from a letter chosen by kind and the first string of the catalog entry at index,
 * passed through UrlCodec.encode. Kinds 2, 3 and 4 give g, a and l, and any other kind gives t.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Menu item written as a one-letter prefix followed by the encoded first string
 * of a table entry.
 */
public final class PrefixedTextItem extends MenuItem{
    public final int kind;
    public final int index;

    public PrefixedTextItem(int kind,int index){super(2);this.kind=kind;this.index=index;}

    public final String getLabel(final MenuCatalog catalog){
        final StringBuffer buffer=new StringBuffer();
        switch(this.kind){
            case 2:buffer.append("g ");break;
            case 3:buffer.append("a ");break;
            case 4:buffer.append("l ");break;
            default:buffer.append("t ");break;
        }
        try{
            buffer.append(UrlCodec.encode((String)catalog.getStrings(this.index).elementAt(0)));
        }catch(UnsupportedEncodingException ex){
            // The label keeps its prefix, followed by a message and the raw, unencoded string.
            buffer.append(new StringBuffer().append("UnsupportedEncodingException for: ").append((String)catalog.getStrings(this.index).elementAt(0)).toString());
        }
        return buffer.toString();
    }
}
