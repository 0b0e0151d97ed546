/*
 * Background task whose compute step returns whatever the midlet context's listFiles call
 * produces, for delivery to its listener.
 */
package unnamed;

public final class ReadMusicTask extends AsyncTask
{
    public ReadMusicTask(final MidletContext context, final TaskListener listener)
    {
        super(context, listener);
    }

    public final String toString()
    {
        return "task read music files";
    }

    public final Object compute() throws Exception
    {
        return context.listFiles();
    }
}
