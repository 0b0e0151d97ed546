package unnamed;

/**
 * Receives the actions of a screen: an action code and the command or value that goes with it.
 */
public interface ScreenListener {
    public void onAction(int action, Object extra);
}
