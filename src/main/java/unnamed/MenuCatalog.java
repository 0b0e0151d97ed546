package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Holds the binary menu catalog, with accessors for finding items in it.
 */
public final class MenuCatalog {
    /** The binary catalog data. */
    public final byte[] data;

    /**
     * Header values read once; offsetScale widens every 16-bit offset, entriesOffset is where
     * entry 0 starts, and string offsets count from stringsOffset.
     */
    private final int offsetScale;
    private final int entriesOffset;
    public final int stringsOffset;
    public final int entryCount;

    /**
     * Creates a new menu catalog from binary data, verifying the
     * header in the process (throws ProtocolException if the header
     * is invalid).
     */
    public MenuCatalog(byte[] data) throws ProtocolException {
        this.data = data;
        // The version at byte 12 is checked before any other field; anything but 0xf is rejected.
        int version = readInt(12);
        
System.out.println("Catalog version: "+version);
        if (version!= 0xf) {
            throw new ProtocolException("MLmenuData version is " + version);
        }
        // The int at byte 4 counts the bytes after the first 8, so a 1000-byte catalog must store
        // 992 there.
        if (readInt(4) + 8 != this.data.length) {
            throw new ProtocolException("MLmenuData length is " +
                    this.data.length + " not " + readInt(4));
        }
        // Read little endian, the bytes 78 56 34 12 give 0x12345678; data written in the opposite
        // byte order fails here.
        if (readInt(16) != 0x12345678) {
            throw new ProtocolException("MLmenuData endian test is " +
                    readInt(16));
        }
        // Any nonzero options word is rejected.
        if (readInt(20) != 0) {
            throw new ProtocolException("MLmenuData options are " +
                    readInt(20));
        }
        // The scale, entry table position, string table position and entry count come from header
        // bytes 68, 72, 80 and 76.
        offsetScale = readInt(68);
        entriesOffset = readInt(72);
        stringsOffset = readInt(80);
        entryCount = readInt(76);
    }

    /*
     * The binary data is in little endian format. These private
     * access methods read integers and offsets from it in place.
     */

    private int readUnsignedByte(int pos) {
        return data[pos] & 0xff;
    }

    private int readUnsignedShort(int pos) {
        int b0 = data[pos++] & 0xff;
        int b1 = data[pos] & 0xff;
        return (b0 << 0) + (b1 << 8);
    }

    /**
     * Little endian: bytes 0x01 0x02 0x00 0x00 give 0x0201 = 513.
     */
    private int readInt(int pos) {
        int b0 = data[pos++] & 0xff;
        int b1 = data[pos++] & 0xff;
        int b2 = data[pos++] & 0xff;
        int b3 = data[pos] & 0xff;
        return (b0 << 0) + (b1 << 8) + (b2 << 16) + (b3 << 24);
    }

    /**
     * A stored 0x0010 with a scale of 4 gives offset 64.
     */
    private int readScaledOffset(int pos) {
        return readUnsignedShort(pos) * offsetScale;
    }

    /**
     * Entries are 20 bytes, so index 3 starts at entriesOffset + 60. Key at 0, data offset at 4,
     * type byte at 6, subtype byte at 7, parent at 8, flags at 10, then next, previous, child and
     * sibling offsets at 12, 14, 16 and 18.
     */
    private int entryPosition(int index) {
        return entriesOffset + index * 20;
    }

    /** The ID of the root menu item. */
    public final int getRootId() {
        return readInt(24);
    }

    /** Get the key associated with a catalog entry. */
    public final int getEntryKey(int index) {
        // Out-of-range indexes give 0 instead of reading past the table.
        return index >= 0 && index < entryCount ? readInt(entryPosition(index)) : 0;
    }

    /** Get the type of a catalog entry. */
    public final int getEntryType(int index) {
        if (index < 0 || index >= entryCount) {
            return 0;
        } else {
            int pos = entryPosition(index);
            
            // Byte 6 holds the type in its low three bits and the hidden (0x80), locked (0x40) and
            // folder (0x20) flags above.
            return data[pos + 6] & 7;
        }
    }

    /** Check if a catalog entry is hidden. */
    public final boolean isEntryHidden(int index) {
        // Only negative indexes are answered without reading; callers keep the index below
        // entryCount.
        if (index < 0) {
            return false;
        }
        int pos = entryPosition(index);
        
        return (data[pos + 6] & 0x80) != 0;
    }

    /** Check if a catalog entry is locked. */
    public final boolean isEntryLocked(int index) {
        if (index < 0) {
            return false;
        }
        int pos = entryPosition(index);
        
        return (data[pos + 6] & 0x40) != 0;
    }

    /** Check if a catalog entry is a folder-like item. */
    public final boolean isEntryFolder(int index) {
        if (index < 0) {
            return false;
        }
        int pos = entryPosition(index);
        
        return (data[pos + 6] & 0x20) != 0;
    }

    /** Get the subtype of a catalog entry. */
    public final int getEntrySubType(int index) {
        if (index < 0) {
            return 0;
        }
        int pos = entryPosition(index);   
        
        // Byte 7 holds the subtype in its low three bits and the optional-type flag in 0x80.
        return data[pos + 7] & 7;
    }

    /** Check if a catalog entry has an optional type. */
    public final boolean hasOptionalType(int index) {
        if (index < 0) {
            return false;
        }
        int pos = entryPosition(index);
        
        return (data[pos + 7] & 0x80) != 0;
    }

    /** Get the type of an entry that has an optional type, 0 otherwise. */
    public final int getOptionalType(int index) {
        return hasOptionalType(index) ? getEntryType(index) : 0;
    }

    /** Get the data offset of a catalog entry. */
    public final int getEntryDataOffset(int index) {
        // A negative index gives -1 and one past the table gives 0, so callers can tell them
        // apart.
        if (index < 0) {
            return -1;
        } else if (index >= entryCount) {
            return 0;
        }
        return readScaledOffset(entryPosition(index) + 4);
    }

    /** Get the offset of the next (right) catalog entry. */
    public final int getEntryNextOffset(int index) {
        return index < 0 ? -1 : readScaledOffset(entryPosition(index) + 12);
    }

    /** Get the offset of the previous (left) catalog entry. */
    public final int getEntryPrevOffset(int index) {
        return index < 0 ? -1 : readScaledOffset(entryPosition(index) + 14);
    }

    /** Get the offset of the first child catalog entry. */
    public final int getEntryChildOffset(int index) {
        return index < 0 ? -1 : readScaledOffset(entryPosition(index) + 16);
    }

    /** Get the offset of the sibling catalog entry. */
    public final int getEntrySiblingOffset(int index) {
        return index < 0 ? -1 : readScaledOffset(entryPosition(index) + 18);
    }

    /** Get the index of the parent of an entry. */
    public final int getEntryParent(int index) {
        // The parent is read unscaled, as an entry index rather than an offset.
        return index < 0 ? 0 : readUnsignedShort(entryPosition(index) + 8);
    }

    /** Get the flags of an entry. */
    public final int getEntryFlags(int index) {
        return index < 0 ? 0 : readUnsignedShort(entryPosition(index) + 10);
    }

    /** Get the low flags of an entry. */
    public final int getEntryFlagsLow(int index) {
        return getEntryFlags(index) & 0xff;
    }

    /** Get the high flags of an entry. */
    public final int getEntryFlagsHigh(int index) {
        // Flags 0x1234 give 0x12 here and 0x34 as low flags.
        return (getEntryFlags(index) & 0xff00) >> 8;
    }


    /** Traverse all strings from a string offset, storing them in a vector. */
    public final void collectStrings(Vector strings, int offset) {
        // Offset 0 means no string and adds nothing.
        if (offset > 0) {
            // Follow offset.
            int pos = offset + stringsOffset;
            // A leading 0x1f byte marks an offset list: one 16-bit offset after the marker, then
            // more in 2-byte steps up to a zero offset. Members may be lists themselves.
            if (readUnsignedByte(pos) == 0x1f) {
                // This item is an offset list - traverse it.
                collectStrings(strings, readScaledOffset(pos + 1));
                pos += 3;
                while (true) {
                    int next = readScaledOffset(pos);
                    if (next == 0) {
                        break;
                    } else {
                        collectStrings(strings, next);
                    }
                    pos += 2;
                }
            } else {
                // This is a normal string - add it to the list.
                int length = 0;
                // Strings end at a NUL byte and decode one byte per character.
                while (data[pos + length] != 0) {
                    length++;
                }
                try {
                    strings.addElement(new String(data, pos, length, "ISO-8859-1"));
                } catch (UnsupportedEncodingException e) {
                    strings.addElement("**Encoding Error**");
                }
            }
        }
        // This runs on every recursive call, not only once at the end.
        strings.trimToSize();
    }

    /** Get all strings from a string offset. */
    public final Vector getStrings(int offset) {
        Vector strings = new Vector();
        collectStrings(strings, offset);
        return strings;
    }

    /** Get the length of a string reachable from a string offset. */
    private int measureString(int pos) {
        int length = 0;
        // A list measures 2 bytes per slot including its zero terminator but not the marker: two
        // offsets measure 6 and occupy 7 bytes, which the + 1 in indexOfString covers.
        if (readUnsignedByte(pos) == 0x1f) {
            // This item is an offset list - traverse it.
            pos++;
            while (true) {
                length += 2;
                if (readScaledOffset(pos) == 0) {
                    break;
                }
                pos += 2;
            }
        } else {
            // This is a normal string - measure it.
            while (data[pos++] != 0) {
                length++;
            }
        }
        return length;
    }

    /** Checks whether a string is located at a given position. */
    private boolean matchesStringAt(int pos, String string) {
        for (int i = 0, size = string.length(); i < size; i++, pos++) {
            // Characters are cast to byte, so only characters up to 0xFF compare equal to their
            // ISO-8859-1 bytes.
            if (data[pos] != (byte) string.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /** Get the offset of a string within the string table. */
    public final int indexOfString(String string) {
        // An empty string maps to offset 0, which collectStrings reads as no string.
        if (string.length() == 0) {
            return 0;
        }
        int length = this.data.length;
        // Linear scan that skips NUL padding and steps over whole entries, so only complete
        // entries match. Returns an offset relative to stringsOffset, or -1.
        for (int pos = stringsOffset; pos < length; ) {
            if (data[pos] == 0) {
                pos++;
                continue;
            }
            // Find the length of the string.
            int size = measureString(pos);
            if (size == string.length()) {
                if (matchesStringAt(pos, string)) {
                    return pos - stringsOffset;
                }
            }
            pos += size + 1;
        }
        // The string was not found.
        return -1;
    }


    /**
     * Checks whether the string offset low reaches high, following
     * offset lists on both sides.
     */
    public final boolean isAncestorOf(int low, int high) {
      // True when low equals high, when any member of low's list reaches high, or when high is a
      // list every member of which low reaches. Offset 0 reaches nothing.
      if (0==low) return false;
      int pos=low;
      lowLoop:
      while (true) {
         if (pos == high) return true;
         int listPos=stringsOffset+pos;
         if (readUnsignedByte(listPos) != 0x1f) break;
         // An empty list, whose first offset is 0, ends the search on low's side.
         int next=readScaledOffset(listPos+1);
         listPos+=3;
         if (0==next) break;
         do {
            pos=next;
            next=readScaledOffset(listPos);
            listPos+=2;
            // The last element of the list is checked by the outer loop.
            if (0==next) continue lowLoop;
         } while (!isAncestorOf(pos,high));
         return true;
      }
      // Reached only when low's side found no match.
      if (readUnsignedByte(stringsOffset+high) == 0x1f) {
         highLoop:
         while (true) {
            int listPos=stringsOffset+high;
            if (readUnsignedByte(listPos) != 0x1f) return isAncestorOf(low,high);
            int next=readScaledOffset(listPos+1);
            listPos+=3;
            if (0==next) return false;
            do {
               high=next;
               next=readScaledOffset(listPos);
               listPos+=2;
               // The last element of the list is checked by the outer loop.
               if (0==next) continue highLoop;
            } while (isAncestorOf(low,high));
            return false;
         }
      }
      return false;
    }
}
