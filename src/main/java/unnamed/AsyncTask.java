package unnamed;

import java.util.TimerTask;

/**
 * A timer task getting a MidletContext instance and providing a
 * TaskListener where to write its result (either a return value
 * or an error).
 */
public abstract class AsyncTask extends TimerTask {
    public final MidletContext context;
    public final TaskListener listener;
    public volatile boolean cancelled;

    /**
     * Create a new task to be run later.
     *
     * @param context context available to the task
     * @param listener listener to notify when the task is complete
     */
    public AsyncTask(MidletContext context, TaskListener listener) {
        // Both are required; null fails here, before the task can be scheduled.
        if (context == null || listener == null) {
            throw new NullPointerException();
        }
        this.context = context;
        this.listener = listener;
    }

    /** Marks the task as cancelled and cancels it. */
    public final boolean cancel() {
        // The flag is set first, so compute() can poll it even when it is already running.
        cancelled = true;
        return super.cancel();
    }


    /**
     * Runs compute(), passing its result or its error to the listener.
     */
    public final void run() {
        // Any Throwable from compute() goes to onError; an exception thrown by onComplete is
        // passed to onError too.
        try {
            listener.onComplete(this, compute());
        } catch (Throwable e) {
            listener.onError(this, e);
        }
    }

    public abstract Object compute() throws Exception;
}
