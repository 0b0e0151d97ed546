/*
 * Part of the stand-in shop server (see ShopServer): writes catalogs in the format that the
 * MIDlet's MenuCatalog reads. Little-endian header with the version 0xf at 12, the endian test at
 * 16, the root id (the serial) at 24, the offset scale at 68, the entry table at 72, the entry
 * count at 76 and the string table at 80; 20-byte entries; NUL-terminated strings, each stored
 * once, and 0x1f offset lists, after a NUL at string offset 0.
 */
package shopserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class CatalogBuilder {
    static final int GENRE = 2, ARTIST = 3, ALBUM = 4, SONG = 5;
    static final int EXPLICIT = 0x40;
    /** Keys of the entries that start a search: one per artist. */
    static final int SEARCH_KEYS = 0xFC000020;

    private static final int HEADER = 84;

    private final ByteArrayOutputStream strings = new ByteArrayOutputStream();
    private final Map<String, Integer> offsets = new HashMap<>();
    private final List<int[]> entries = new ArrayList<>();

    private CatalogBuilder() {
        strings.write(0);
    }

    /**
     * Genre, artist and album entries for the songs, the songs themselves and, when asked, a
     * search entry per artist among its albums.
     */
    static byte[] build(List<ShopData.Song> songs, int serial, boolean searchEntries) {
        CatalogBuilder b = new CatalogBuilder();
        Map<String, Set<String>> genresOfArtist = new LinkedHashMap<>();
        Map<String, Set<String>> genresOfAlbum = new LinkedHashMap<>();
        Set<String> genres = new LinkedHashSet<>();
        for (ShopData.Song s : songs) {
            genres.add(s.genre);
            genresOfArtist.computeIfAbsent(s.artist, k -> new LinkedHashSet<>()).add(s.genre);
            genresOfAlbum.computeIfAbsent(s.artist + "\n" + s.album, k -> new LinkedHashSet<>()).add(s.genre);
        }
        int key = 1;
        for (String genre : genres) {
            b.entry(key++, GENRE, b.string(genre), 0, 0, 0, 0, 0, 0);
        }
        int artistIndex = 0;
        for (Map.Entry<String, Set<String>> artist : genresOfArtist.entrySet()) {
            int name = b.string(artist.getKey());
            int genreField = b.strings(artist.getValue());
            b.entry(key++, ARTIST, name, 0, 0, 0, genreField, 0, 0);
            for (Map.Entry<String, Set<String>> album : genresOfAlbum.entrySet()) {
                String[] parts = album.getKey().split("\n");
                if (parts[0].equals(artist.getKey())) {
                    b.entry(key++, ALBUM, b.string(parts[1]), 0, 0, name, b.strings(album.getValue()), 0, 0);
                }
            }
            if (searchEntries) {
                b.entry(SEARCH_KEYS + artistIndex, ALBUM, b.string("More by " + artist.getKey()), 0, 0,
                        name, genreField, 0, 0);
            }
            artistIndex++;
        }
        for (ShopData.Song s : songs) {
            b.entry((int) s.id, SONG | (s.explicit ? EXPLICIT : 0), b.string(s.title), s.track,
                    s.price | s.discount << 8, b.string(s.artist), b.string(s.genre), b.string(s.album),
                    s.copyright.isEmpty() ? 0 : b.string(s.copyright));
        }
        return b.toBytes(serial);
    }

    private int string(String s) {
        Integer known = offsets.get(s);
        if (known != null) {
            return known;
        }
        int offset = strings.size();
        byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
        strings.write(bytes, 0, bytes.length);
        strings.write(0);
        offsets.put(s, offset);
        return offset;
    }

    /** One string, or an offset list of several. */
    private int strings(Set<String> values) {
        if (values.size() == 1) {
            return string(values.iterator().next());
        }
        List<Integer> members = new ArrayList<>();
        for (String v : values) {
            members.add(string(v));
        }
        int offset = strings.size();
        strings.write(0x1f);
        members.add(0);
        for (int m : members) {
            strings.write(m);
            strings.write(m >> 8);
        }
        return offset;
    }

    private void entry(int key, int type, int data, int parent, int flags, int next, int prev, int child,
            int sibling) {
        entries.add(new int[] {key, type, data, parent, flags, next, prev, child, sibling});
    }

    private byte[] toBytes(int serial) {
        if (strings.size() > 0xffff) {
            throw new IllegalStateException("too many strings for offset scale 1");
        }
        int entriesOffset = HEADER;
        int stringsOffset = entriesOffset + 20 * entries.size();
        int length = stringsOffset + strings.size();
        Le out = new Le(length);
        out.putInt(4, length - 8);
        out.putInt(12, 0xf);
        out.putInt(16, 0x12345678);
        out.putInt(24, serial);
        out.putInt(68, 1);
        out.putInt(72, entriesOffset);
        out.putInt(76, entries.size());
        out.putInt(80, stringsOffset);
        int pos = entriesOffset;
        for (int[] e : entries) {
            out.putInt(pos, e[0]);
            out.putShort(pos + 4, e[2]);
            out.bytes[pos + 6] = (byte) e[1];
            out.putShort(pos + 8, e[3]);
            out.putShort(pos + 10, e[4]);
            out.putShort(pos + 12, e[5]);
            out.putShort(pos + 14, e[6]);
            out.putShort(pos + 16, e[7]);
            out.putShort(pos + 18, e[8]);
            pos += 20;
        }
        System.arraycopy(strings.toByteArray(), 0, out.bytes, stringsOffset, strings.size());
        return out.bytes;
    }

    private static final class Le {
        final byte[] bytes;

        Le(int length) {
            bytes = new byte[length];
        }

        void putShort(int pos, int v) {
            bytes[pos] = (byte) v;
            bytes[pos + 1] = (byte) (v >> 8);
        }

        void putInt(int pos, int v) {
            putShort(pos, v);
            putShort(pos + 2, v >> 16);
        }
    }
}
