package com.solvario;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Sparse per-column ground height map: one short per XZ column, stored in 16x16 sections
 * that are only allocated where something has been recorded.
 */
public final class GroundMap {
    /** Longs per packed section (256 shorts, 4 per long). */
    public static final int WORDS = 64;

    public static final int NONE = Integer.MIN_VALUE;
    private static final short EMPTY = Short.MIN_VALUE;   // == NONE in the short domain
    /** Sparse sections: key = (sx << 32) | (sz & 0xFFFFFFFF); slot index = (z & 15) * 16 + (x & 15). */
    private final Map<Long, short[]> sections = new HashMap<>();
    /** Live count of real (non-EMPTY) cells. */
    private int count;

    public int size() { return count; }

    /** Number of allocated sections. */
    public int sectionCount() { return sections.size(); }

    public boolean has(int x, int z) { return get(x, z) != NONE; }

    /** Recorded height of a column, or NONE. */
    public int get(int x, int z) {
        // Arithmetic shift floors negatives: x = -1 falls in section -1 at slot x & 15 = 15.
        short[] s = sections.get(sectionKey(x >> 4, z >> 4));
        if (s == null) return NONE;
        short v = s[index(x, z)];
        // The stored short widens with its sign, so negative heights come back as negative ints.
        return v == EMPTY ? NONE : v;
    }

    /** First write wins. Returns true if newly recorded. */
    public boolean set(int x, int z, int y) {
        long key = sectionKey(x >> 4, z >> 4);
        short[] s = sections.get(key);
        if (s == null) {
            s = new short[256];
            Arrays.fill(s, EMPTY);
            sections.put(key, s);
        }
        int i = index(x, z);
        // A later height for an already recorded column is ignored and leaves count unchanged.
        if (s[i] != EMPTY) return false;
        s[i] = clamp(y);
        count++;
        return true;
    }

    /** Wipe all sections and zero the count. */
    public void clear() {
        sections.clear();
        count = 0;
    }

    /** Section keys in map iteration order, for the packed encoding. */
    public long[] keys() {
        // words() pairs its blobs with this order, so the map must not change between a keys()
        // call and the words() call it is matched with.
        long[] out = new long[sections.size()];
        int i = 0;
        for (Long k : sections.keySet()) out[i++] = k;
        return out;
    }

    /** Packed blobs in keys() order: 64 longs per section, little-endian 16-bit slots (0x8000 = empty). */
    public long[] words() {
        long[] keys = keys();
        long[] out = new long[keys.length * WORDS];
        for (int i = 0; i < keys.length; i++) {
            short[] s = sections.get(keys[i]);
            int off = i * WORDS;
            for (int w = 0; w < WORDS; w++) {
                long packed = 0;
                for (int slot = 0; slot < 4; slot++) {
                    // Slot 0 takes the low 16 bits, so word w holds cells 4w..4w+3.
                    packed |= ((long) (s[(w << 2) | slot] & 0xFFFF)) << (16 * slot);
                }
                out[off + w] = packed;
            }
        }
        return out;
    }

    /** Replace the contents with sections from packed blobs; stops at a truncated blob and skips duplicate keys. */
    public void load(long[] keys, long[] words) {
        clear();
        if (keys == null || words == null) return;
        for (int i = 0; i < keys.length; i++) {
            // Offsets follow the key index, so a skipped duplicate still uses up its own blob.
            int off = i * WORDS;
            // A short array keeps the sections read so far and drops the rest.
            if (off + WORDS > words.length) return;
            if (sections.containsKey(keys[i])) continue;
            short[] s = new short[256];
            for (int w = 0; w < WORDS; w++) {
                long packed = words[off + w];
                for (int slot = 0; slot < 4; slot++) {
                    short v = (short) ((packed >>> (16 * slot)) & 0xFFFF);
                    s[(w << 2) | slot] = v;
                    // The count is rebuilt from the cells themselves.
                    if (v != EMPTY) count++;
                }
            }
            sections.put(keys[i], s);
        }
    }

    private static int index(int x, int z) {
        return ((z & 0xF) << 4) | (x & 0xF);
    }

    private static short clamp(int y) {
        if (y <= Short.MIN_VALUE) return Short.MIN_VALUE + 1;   // never store the EMPTY sentinel itself
        if (y > Short.MAX_VALUE) return Short.MAX_VALUE;
        return (short) y;
    }

    static long sectionKey(int sx, int sz) {
        // Masking stops a negative sz from sign-extending over sx: (1, -1) gives
        // 0x00000001FFFFFFFF.
        return ((long) sx << 32) | (sz & 0xFFFFFFFFL);
    }
}
