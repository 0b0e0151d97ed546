/*
 * Part of the stand-in shop server (see ShopServer): its data file, read again whenever it
 * changes. Lines are key=value: program.version and program.url, a song= line per song, and
 * notices sent once with the next answer (notice.usermessage, notice.disabled,
 * notice.reauthenticate=true, notice.property.<name>=<value>).
 */
package shopserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

final class ShopData {
    /** song=id|title|artist|album|genre|track|price|discount|explicit|copyright|phone or search */
    static final class Song {
        long id;
        String title, artist, album, genre, copyright;
        int track, price, discount;
        boolean explicit, onPhone;
    }

    String programVersion = "0";
    String programUrl;
    final List<Song> songs = new ArrayList<>();
    final Map<String, String> notices = new LinkedHashMap<>();
    final Map<String, String> properties = new LinkedHashMap<>();
    /** Follows the songs, so that changed songs give a new catalog. */
    int serial;

    static ShopData read(Path file) throws IOException {
        ShopData d = new ShopData();
        CRC32 crc = new CRC32();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 0) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            if (key.equals("program.version")) {
                d.programVersion = value;
            } else if (key.equals("program.url")) {
                d.programUrl = value;
            } else if (key.startsWith("notice.property.")) {
                d.properties.put(key.substring("notice.property.".length()).toLowerCase(), value);
            } else if (key.startsWith("notice.")) {
                d.notices.put(key.substring("notice.".length()), value);
            } else if (key.equals("song")) {
                crc.update(value.getBytes(StandardCharsets.UTF_8));
                String[] f = value.split("\\|", -1);
                Song s = new Song();
                s.id = Long.parseLong(f[0]);
                s.title = f[1];
                s.artist = f[2];
                s.album = f[3];
                s.genre = f[4];
                s.track = Integer.parseInt(f[5]);
                s.price = Integer.parseInt(f[6]);
                s.discount = Integer.parseInt(f[7]);
                s.explicit = f[8].equals("yes");
                s.copyright = f[9];
                s.onPhone = f[10].equals("phone");
                d.songs.add(s);
            }
        }
        d.serial = (int) (crc.getValue() & 0x7fffffff);
        return d;
    }

    List<Song> phoneSongs() {
        List<Song> list = new ArrayList<>();
        for (Song s : songs) {
            if (s.onPhone) {
                list.add(s);
            }
        }
        return list;
    }

    Song song(long id) {
        for (Song s : songs) {
            if (s.id == id) {
                return s;
            }
        }
        return null;
    }
}
