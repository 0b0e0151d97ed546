/*
 * A menu item whose label is a fixed two-letter code chosen by its numeric kind; any kind outside
 * 1 to 5 gets "????".
 */
package unnamed;

public final class CodeLabel extends MenuItem
{
    public final int kind;

    public CodeLabel(final int kind)
    {
        super(1);

        this.kind = kind;
    }

    public final String getLabel(final MenuCatalog catalog)
    {
        switch (kind)
        {
            case 1:  return "Me";
            case 2:  return "Ge";
            case 3:  return "Ar";
            case 4:  return "aL";
            case 5:  return "To";
            default: return "????";
        }
    }
}
