/*
 * Holds shared MenuItem constants built once at class load: four from forType with the values 2 to
 * 5, and two from forOperator for NOT and AND.
 */
package unnamed;

public final class TypeConstants
{   
    public static final MenuItem GENRES = MenuItem.forType(2);
    public static final MenuItem ARTISTS = MenuItem.forType(3);
    public static final MenuItem ALBUMS = MenuItem.forType(4);
    public static final MenuItem SONGS = MenuItem.forType(5);

    public static final MenuItem NOT = MenuItem.forOperator(MenuItem.NOT);
    public static final MenuItem AND = MenuItem.forOperator(MenuItem.AND);
    
    static
    {
        MenuItem.forOperator(3);
    }
}
