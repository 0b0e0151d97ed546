package unnamed;

public final class TypeConstants
{   
    public static final MenuItem TYPE_2 = MenuItem.forType(2);
    public static final MenuItem TYPE_3 = MenuItem.forType(3);
    public static final MenuItem TYPE_4 = MenuItem.forType(4);
    public static final MenuItem TYPE_5 = MenuItem.forType(5);

    public static final MenuItem TYPE_10 = MenuItem.forId(10);
    public static final MenuItem TYPE_11 = MenuItem.forId(11);
    
    static
    {
        // The returned MenuItem is discarded; only whatever the call itself does matters here.
        MenuItem.forId(3);
    }
}
