package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Caches images as a memory cache of static resources.
 */
public final class ImageCache {
    private static final Hashtable cache = new Hashtable();

    private ImageCache() { }

    /**
     * Load an image from the cache, or loads it from the JAR resources
     * otherwise.
     */
    public static final Image loadImage(String filename) {
        Image image;
        // Failed loads are not cached: null is returned and the next call for that file tries
        // again.
        if ((image = (Image) cache.get(filename)) == null) {
            try {
                image = Image.createImage(filename);
                cache.put(filename, image);
            } catch (IOException e) {
e.printStackTrace();
            }
        }
        return image;
    }
}
