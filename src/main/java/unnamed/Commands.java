/*
 * Shared softkey commands for the screens, each built once when the class is first used, with its
 * label looked up through Strings by key.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class Commands
{
    private Commands()
    {
    }

    /**
     * Every command here has priority 1, and its type (SCREEN, BACK, EXIT, CANCEL) tells the
     * platform how to place it; screens compare against these instances by identity, as MainScreen
     * does.
     */
    public static final Command optionsCommand = new Command(Strings.get("FN_OPTIONS"), Command.SCREEN, 1);

    public static final Command selectCommand = new Command(Strings.get("FN_SELECT"), Command.SCREEN, 1);
    public static final Command okCommand = new Command(Strings.get("FN_OK"), Command.SCREEN, 1);
    public static final Command yesCommand = new Command(Strings.get("FN_YES"), Command.SCREEN, 1);
    public static final Command noCommand = new Command(Strings.get("FN_NO"), Command.CANCEL, 1);

    static
    {
        new Command(Strings.get("FN_RETRY"), Command.SCREEN, 1);
    }

    /**
     * Static fields and the static block are initialized in textual order, so Strings must resolve
     * keys before this class is first touched.
     */
    public static final Command backCommand = new Command(Strings.get("FN_BACK"), Command.BACK, 1);
    public static final Command exitCommand = new Command(Strings.get("FN_EXIT"), Command.EXIT, 1);
    public static final Command cancelCommand = new Command(Strings.get("FN_CANCEL"), Command.CANCEL, 1);

    public static final Command acceptCommand = new Command(Strings.get("FN_ACCEPT"), Command.SCREEN, 1);

    public static final Command playCommand = new Command(Strings.get("FN_PLAY"), Command.SCREEN, 1);
    public static final Command pauseCommand = new Command(Strings.get("FN_PAUSE"), Command.SCREEN, 1);

    public static final Command sendCommand = new Command(Strings.get("FN_SEND"), Command.SCREEN, 1);
}
