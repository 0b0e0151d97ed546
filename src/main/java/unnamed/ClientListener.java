/*
 * Wraps a TaskListener so each progress, completion and error report is passed to the host's
 * invokeLater instead of running on the calling thread.
 */
package unnamed;

/**
 * Hands each task callback, which comes on the task thread, to the target on the display's
 * event thread.
 */
public final class ClientListener implements TaskListener {
    private final MidletContext host;
    private final TaskListener target;

    public ClientListener(MidletContext host, TaskListener target) {
        this.host = host;
        this.target = target;
    }

    public final void onProgress(final AsyncTask task, final int workDone, final int workTotal) {
        // The parameters are final so the anonymous Runnable can capture them; it sees the values
        // passed at call time.
        host.invokeLater(new Runnable() {
            public void run() {
                target.onProgress(task, workDone, workTotal);
            }
        });
    }

    public final void onComplete(final AsyncTask task, final Object result) {
        host.invokeLater(new Runnable() {
            public void run() {
                target.onComplete(task, result);
            }
        });
    }

    public final void onError(final AsyncTask task, final Throwable t) {
        host.invokeLater(new Runnable() {
            public void run() {
                target.onError(task, t);
            }
        });
    }
}
