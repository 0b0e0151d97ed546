package unnamed;

/**
 * A token of a postfix catalog query: an entry type (CodeLabel), a string that a field of the
 * entry must reach (PrefixedTextItem), or an operator, 10 for NOT and 11 for AND.
 */
public class MenuItem {
    public static final int NOT = 10;
    public static final int AND = 11;

    public final int type;

    public MenuItem(int type) {
        this.type = type;
    }

    /** Selects the entries of one type: 1 menu, 2 genre, 3 artist, 4 album, 5 song. */
    public static MenuItem forType(int entryType) {
        return new CodeLabel(entryType);
    }

    public static MenuItem forOperator(int operator) {
        return new MenuItem(operator);
    }

    /** Selects the entries whose field of the given kind reaches the text. */
    public static MenuItem create(int kind, String text, Catalog catalog) {
        return new PrefixedTextItem(kind, catalog.menu.indexOfString(text));
    }

    public String getLabel(MenuCatalog catalog) {
        return String.valueOf(type);
    }
}
