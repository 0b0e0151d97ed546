/*
 * Tests Catalog's postfix queries, keypad filtering and MenuCatalog's length check against
 * catalogs built from song lines written to a temporary file. Each test builds its own catalog and
 * loads a query made by pushing items onto a NodeStack in postfix order. It then checks the names,
 * ids, filter string or match ranges that result.
 */
package shopserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;

import unnamed.Match;
import unnamed.Catalog;
import unnamed.MenuCatalog;
import unnamed.MenuItem;
import unnamed.NodeStack;
import unnamed.ProtocolException;
import unnamed.TypeConstants;

/** Catalog's postfix query and keypad filter over a catalog from the stand-in's builder. */
public class CatalogTest {
    /**
     * Writes the song lines to a temporary file, reads them back with ShopData and builds the menu
     * data with CatalogBuilder, using the arguments 7 and true as they stand.
     */
    private static Catalog catalog(String... songs) throws Exception {
        Path data = Files.createTempFile("songs", ".txt");
        Files.write(data, Arrays.asList(songs));
        Catalog c = new Catalog();
        c.menu = new MenuCatalog(CatalogBuilder.build(ShopData.read(data).songs, 7, true));
        return c;
    }

    /**
     * Joins the names of all current entries with ", ", so an empty selection gives the empty
     * string.
     */
    private static String names(Catalog c) {
        String[] names = new String[c.getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = c.getNameAt(i);
        }
        return String.join(", ", names);
    }

    /**
     * Pushes the items in the given order, so operators follow their operands: GENRES, x, NOT, AND
     * selects genres AND NOT x.
     */
    private static NodeStack query(MenuItem... items) {
        NodeStack nodes = new NodeStack();
        for (MenuItem item : items) {
            nodes.pushNode(item);
        }
        return nodes;
    }

    @Test
    public void notAndTextTermsSelectEntries() throws Exception {
        Catalog c = catalog("song=1|Late Train|Anna Berg|City Lines|Pop|1|249|0|no||phone",
                "song=2|Own Song|Me|Mine|My Tunes|1|0|0|no||phone",
                "song=3|Blue|Anna Berg|First Light|Rock|2|99|0|no||phone");
        // The main screen's root: genres that are not My Tunes.
        c.load(query(TypeConstants.GENRES, MenuItem.create(0, "My Tunes", c), TypeConstants.NOT,
                TypeConstants.AND));
        assertEquals("Pop, Rock", names(c));
        // Anna Berg's albums, then her songs of one album.
        c.load(query(TypeConstants.ALBUMS, MenuItem.create(3, "Anna Berg", c), TypeConstants.AND));
        // Besides her two albums, the selection ends with a "More by" entry named after the
        // artist.
        assertEquals("City Lines, First Light, More by Anna Berg", names(c));
        // The filter is compared as one whole string, trailing space included, so any change in
        // how Catalog encodes this query fails here.
        assertEquals("aL a Anna_Berg 11 ", c.getFilter());
        c.load(query(TypeConstants.SONGS, MenuItem.create(3, "Anna Berg", c), TypeConstants.AND,
                MenuItem.create(4, "First Light", c), TypeConstants.AND));
        assertEquals("Blue", names(c));
        // The one match is song 3, so the item carries that song's id.
        assertEquals(3, c.getItem(0).id);
        // A text the catalog lacks selects nothing.
        c.load(query(TypeConstants.ARTISTS, MenuItem.create(2, "Jazz", c), TypeConstants.AND));
        assertEquals("", names(c));
    }

    @Test
    public void typedKeysMatchFromWordStarts() throws Exception {
        Catalog c = catalog("song=1|Late Train|A|B|Pop|1|1|0|no||phone",
                "song=2|Trésor|A|B|Pop|2|1|0|no||phone",
                "song=3|Star|A|B|Pop|3|1|0|no||phone");
        c.load(query(TypeConstants.SONGS));
        // Keys go in as the values 8 and 7, not as the characters '8' and '7'. On a phone keypad
        // these cover T then R, so the word starts "Train" and "Trésor" match, and "Star" does
        // not.
        c.feedKey((char) 8, 0);
        c.feedKey((char) 7, 0);
        assertEquals("Late Train, Trésor", names(c));
        Match match = (Match) c.getItem(0).matches.elementAt(0);
        // The match in "Late Train" begins at index 5, the start of "Train", and spans the two
        // keys typed.
        assertEquals(5, match.start);
        assertEquals(2, match.length);
        // Key 3 keeps "Trésor", where é is matched to the 3 key, and drops "Late Train", whose
        // third letter a is not on that key.
        c.feedKey((char) 3, 0);
        assertEquals("Trésor", names(c));
        assertArrayEquals(new char[] {8, 7, 3}, c.getKeys());
        // Four clears after three keys show that clearing an empty query leaves its length at 0,
        // and that the full list of three comes back.
        c.clearQuery();
        c.clearQuery();
        c.clearQuery();
        c.clearQuery();
        assertEquals(0, c.getQueryLength());
        assertEquals(3, c.getCount());
    }

    @Test
    public void truncatedCatalogIsRefused() throws Exception {
        Catalog c = catalog("song=1|Late Train|A|B|Pop|1|1|0|no||phone");
        try {
            // Dropping the last byte must raise ProtocolException. Its message gives the actual
            // length, L-1, and an expected length of L-8, where L is the full data length.
            new MenuCatalog(Arrays.copyOf(c.menu.data, c.menu.data.length - 1));
            fail();
        } catch (ProtocolException e) {
            assertEquals("MLmenuData length is " + (c.menu.data.length - 1) + " not " + (c.menu.data.length - 8),
                    e.getMessage());
        }
    }
}
