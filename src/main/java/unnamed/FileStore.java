package unnamed;

import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;

/** Where downloads are written. */
public final class FileStore {
    private FileStore() {
    }

    /** The file URL of the music folder, else of the first file system root. */
    public static final String getRoot() {
        String dir = System.getProperty("fileconn.dir.music");
        if (dir != null) {
            return dir;
        }
        Enumeration roots = FileSystemRegistry.listRoots();
        return "file:///" + roots.nextElement();
    }
}
