/*
 * Downloads a URL over HTTP into a file under the FileStore root, as a background task whose
 * compute step returns the file name. The body is streamed in 1 KB chunks. Progress goes to the
 * listener, and the task's cancelled flag is checked before each read. Any failure, including a
 * non-200 status or a cancel, comes out of compute as an exception, and a file left incomplete is
 * deleted.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

public final class DownloadTask extends AsyncTask
{
    private final String fileName;
    private final String url;

    public DownloadTask(final MidletContext context, final String fileName, final String url, final TaskListener listener)
    {
        super(context, listener);

        this.fileName = fileName;
        this.url = url;
    }

    public final String toString()
    {
        return "task download " + fileName + " " + url;
    }

    public final Object compute() throws Exception
    {
        // The nested try/finally blocks close the file, the body stream and the connection in
        // reverse order of opening, whether compute returns or throws.
        final HttpConnection conn = (HttpConnection) Connector.open(url, Connector.READ, true);

        try
        {
            final int status = conn.getResponseCode();
            final String statusLine = "HTTP " + status + " " + conn.getResponseMessage();

            System.out.println(statusLine);

            if (status != HttpConnection.HTTP_OK)
            {
                throw new IOException(statusLine);
            }

            // getLength returns -1 when the server sends no length; the cast keeps that -1, and
            // progress is then not reported.
            final int totalLength = (int) conn.getLength();

            final InputStream bodyIn = conn.openInputStream();

            try
            {
                final FileConnection fileConn = (FileConnection) Connector.open(FileStore.getRoot() + fileName);

                try
                {
                    // An existing file of the same name is replaced rather than appended to.
                    if (fileConn.exists())
                    {
                        fileConn.delete();
                    }

                    fileConn.create();

                    // Delete the file unless the download completed (incomplete file is worse than no file)
                    boolean success = false;

                    final OutputStream fileOut = fileConn.openOutputStream();

                    try
                    {
                        final byte[] buffer = new byte[1024];
                        int totalRead = 0;

                        while (true)
                        {
                            // Cancel is polled between chunks, so it takes effect at most one
                            // 1024-byte read later; the throw passes through the finally that
                            // deletes the partial file.
                            if (cancelled)
                            {
                                throw new IOException("download cancelled");
                            }

                            final int bytesRead;

                            if ((bytesRead = bodyIn.read(buffer)) == -1)
                            {
                                break;
                            }

                            fileOut.write(buffer, 0, bytesRead);

                            totalRead += bytesRead;

                            // Example: with a 3000-byte body and reads that fill the buffer, the
                            // listener sees 1024/3000, 2048/3000, then 3000/3000.
                            if (totalLength != -1)
                            {
                                listener.onProgress(this, totalRead, totalLength);
                            }
                        }

                        success = true;
                    }

                    finally
                    {
                        fileOut.close();
                        
                        if (!success)
                        {
                            fileConn.delete();
                        }
                    }
                }

                finally
                {
                    fileConn.close();
                }

                return fileName;
            }

            finally
            {
                bodyIn.close();
            }
        }

        finally
        {
            conn.close();
        }
    }
}
