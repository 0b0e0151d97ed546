package unnamed;

import java.io.IOException;

/**
 * Reads a catalog in the background.
 */
public final class ReadCatalogTask extends AsyncTask {
    private final int catalogId;
    
    /**
     * Create a new task.
     *
     * @param context context available to the task
     * @param catalogId ID of the catalog to read
     * @param listener listener to notify when the task is complete
     */
    public ReadCatalogTask(MidletContext context, int catalogId,
            TaskListener listener) {
        super(context, listener);
        this.catalogId = catalogId;
    }

    public final String toString() {
        return "task read catalog" + catalogId;
    }

    public final Object compute() throws IOException, InterruptedException,
            ProtocolException {
        Thread.sleep(1000);
        byte[] data = context.read("catalog" + catalogId);
        return new MenuCatalog(data);
    }
}
