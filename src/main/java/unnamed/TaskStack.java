package unnamed;

import java.util.Stack;

/** The result of a key match: empty when there are no keys, else the Action of the match. */
public final class TaskStack extends Stack {
    public final Action pushTask(Action action) {
        return (Action) push(action);
    }
}
