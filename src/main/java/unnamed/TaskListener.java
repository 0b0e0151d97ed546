/*
 * Callbacks an AsyncTask uses to report progress, a finished result, or a failure.
 */
package unnamed;

public interface TaskListener
{
    public void onProgress(AsyncTask task, int workDone, int workTotal);

    public void onComplete(AsyncTask task, Object result);

    public void onError(AsyncTask task, Throwable t);
}
