package unnamed;

/**
 * State of an item shown by the user interface.
 */
public final class ViewState {
    public int id;
    public int flags;
    public int parentId = -1;
    public int x;
    public int y;
    public int width;
    public int depth = 0;

    public KeyMatcher keyMatcher;

    public int style;

    /** Creates a deep copy of the view state. */
    public final ViewState copy() {
        ViewState state = new ViewState();
        state.id = this.id;
        state.flags = this.flags;
        state.parentId = this.parentId;
        state.x = this.x;
        state.y = this.y;
        state.width = this.width;
        state.depth = this.depth;
        state.style = this.style;
        // The key matcher is duplicated through its own copy(); a null matcher stays null.
        if (this.keyMatcher != null) {
            state.keyMatcher = this.keyMatcher.copy();
        }
        return state;
    }
}
