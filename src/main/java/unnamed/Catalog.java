/*
 * Holds the browse list for one catalog. load takes a postfix query, evaluate runs it over every
 * entry into a boolean set, and filter keeps the entries in that set whose name the typed keys
 * match. Keys added by feedKey or removed by clearQuery only refilter, while a new query also
 * resets the keys. shown and matches are rebuilt together, so list position i maps to an entry
 * number and its match.
 */
package unnamed;

import java.util.Vector;

/**
 * Browse state over one MenuCatalog: the entries that a postfix query (a NodeStack of MenuItems)
 * selects, narrowed to those whose name matches the keys typed so far.
 */
public final class Catalog {
    public MenuCatalog menu;

    private NodeStack nodes;
    private KeyMatcher keys = new KeyMatcher();
    private boolean[] selected = new boolean[0];
    private final Vector shown = new Vector();
    private final Vector matches = new Vector();

    public final void setNodes(NodeStack nodes) {
        // A new query forgets the typed keys but is not evaluated here; setActive(true) or load
        // does that.
        this.nodes = nodes;
        keys = new KeyMatcher();
    }

    /** Evaluates the query when set active. */
    public final void setActive(boolean active) {
        if (active) {
            // A call with false keeps the previous selection and list as they were.
            selected = evaluate();
            filter();
        }
    }

    public final void load(NodeStack nodes) {
        setNodes(nodes);
        setActive(true);
    }

    private boolean[] evaluate() {
        final int count = menu.entryCount;
        final Vector stack = new Vector();
        for (int n = 0; n < nodes.size(); n++) {
            final MenuItem node = nodes.getNode(n);
            final boolean[] set;
            // Operators pop their operands: NOT flips the top set in place, and AND ands the top
            // two into the upper one, which is pushed back. For the tokens song type, text X, AND,
            // the stack ends with one set: the songs whose field reaches X.
            if (node.type == MenuItem.NOT || node.type == MenuItem.AND) {
                set = (boolean[]) stack.lastElement();
                stack.removeElementAt(stack.size() - 1);
                final boolean[] other = node.type == MenuItem.AND ? (boolean[]) stack.lastElement() : null;
                if (other != null) {
                    stack.removeElementAt(stack.size() - 1);
                }
                for (int i = 0; i < count; i++) {
                    set[i] = other == null ? !set[i] : set[i] && other[i];
                }
            } else {
                set = new boolean[count];
                for (int i = 0; i < count; i++) {
                    set[i] = selects(node, i);
                }
            }
            stack.addElement(set);
        }
        // An empty query selects nothing; otherwise the top of the stack is the answer, and hidden
        // entries are then dropped from it.
        final boolean[] result = stack.isEmpty() ? new boolean[count] : (boolean[]) stack.lastElement();
        for (int i = 0; i < count; i++) {
            result[i] = result[i] && !menu.isEntryHidden(i);
        }
        return result;
    }

    private boolean selects(MenuItem node, int entry) {
        if (node instanceof CodeLabel) {
            return menu.getEntryType(entry) == ((CodeLabel) node).kind;
        }
        final PrefixedTextItem text = (PrefixedTextItem) node;
        // A text the catalog does not hold (index -1) is reached by no entry.
        if (text.index < 0) {
            return false;
        }
        final int field;
        // Kinds 2, 3 and 4 test the prev, next and child offsets; any other kind tests the data
        // offset.
        switch (text.kind) {
            case 2: field = menu.getEntryPrevOffset(entry); break;
            case 3: field = menu.getEntryNextOffset(entry); break;
            case 4: field = menu.getEntryChildOffset(entry); break;
            default: field = menu.getEntryDataOffset(entry); break;
        }
        return menu.isAncestorOf(field, text.index);
    }

    /** Keeps the selected entries whose name matches the typed keys. */
    private void filter() {
        shown.removeAllElements();
        matches.removeAllElements();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                // A null match drops the entry; with no keys typed, matchString gives an empty
                // MatchStack, so every selected entry with a name stays.
                final MatchStack match = keys.matchString(getName(i));
                if (match != null) {
                    shown.addElement(new Integer(i));
                    matches.addElement(match);
                }
            }
        }
    }

    private String getName(int entry) {
        // The name is the first string stored at the entry's data offset.
        return (String) menu.getStrings(menu.getEntryDataOffset(entry)).elementAt(0);
    }

    private int entryAt(int i) {
        return ((Integer) shown.elementAt(i)).intValue();
    }

    public final int getCount() {
        return shown.size();
    }

    public final String getNameAt(int i) {
        return getName(entryAt(i));
    }

    public final String getTitle(int i) {
        return getNameAt(i);
    }

    /** The item's id is the entry's key, toward the server. */
    public final ListItem getItem(int i) {
        final int entry = entryAt(i);
        // i is a list position, mapped through shown to the entry number.
        return new ListItem(entry, menu.getEntryKey(entry), (MatchStack) matches.elementAt(i), menu);
    }

    public final void feedKey(char key, int unused) {
        keys.pushChar(key);
        filter();
    }

    /** Removes the last typed key. */
    public final void clearQuery() {
        // With no keys left the call only refilters.
        if (!keys.empty()) {
            keys.popChar();
        }
        filter();
    }

    public final int getQueryLength() {
        return keys.size();
    }

    public final char[] getKeys() {
        final char[] typed = new char[keys.size()];
        for (int i = 0; i < typed.length; i++) {
            typed[i] = keys.getChar(i);
        }
        return typed;
    }

    public final String getFilter() {
        return nodes.format(menu);
    }
}
