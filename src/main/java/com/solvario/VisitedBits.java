package com.solvario;

import java.util.HashMap;
import java.util.Map;

/**
 * A sparse bitset over block coordinates, kept as one 4096-bit block per 16^3 section so
 * membership is an array index and a mask - no per-block objects, and memory scales with
 * how many sections actually hold a mark, not with a bounding box.
 */
public final class VisitedBits {
    public static final int WORDS = 64;                 // 4096 bits / 64

    private final Map<Long, long[]> sections = new HashMap<>();
    private int count;

    public int size()         { return count; }
    public int sectionCount() { return sections.size(); }

    public boolean mark(int x, int y, int z) {
        // The shift floors negatives: x = -1 lands in section -1 at local 15.
        long[] w = sections.computeIfAbsent(sectionKey(x >> 4, y >> 4, z >> 4), k -> new long[WORDS]);
        // The index is y*256 + z*16 + x, from 0 to 4095. For example, x=5, y=1, z=2 gives 293,
        // which is word 4, bit 37.
        int idx = ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
        long bit = 1L << (idx & 63);
        int word = idx >>> 6;
        // A repeat mark changes nothing and returns false, so count holds distinct cells.
        if ((w[word] & bit) != 0) return false;
        w[word] |= bit;
        count++;
        return true;
    }

    public boolean isMarked(int x, int y, int z) {
        long[] w = sections.get(sectionKey(x >> 4, y >> 4, z >> 4));
        if (w == null) return false;
        int idx = ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
        return (w[idx >>> 6] & (1L << (idx & 63))) != 0;
    }

    public void clear() { sections.clear(); count = 0; }

    /**
     * The live section keys. {@link #words()} returns the matching section words as one
     * flat long[], WORDS per key, in the same order.
     */
    public long[] keys() {
        // Order is the map's iteration order. keys() and words() pair up only while no section is
        // added between the two calls.
        long[] out = new long[sections.size()];
        int i = 0;
        for (Long k : sections.keySet()) out[i++] = k;
        return out;
    }

    public long[] words() {
        long[] keys = keys();
        long[] out = new long[keys.length * WORDS];
        for (int i = 0; i < keys.length; i++) {
            System.arraycopy(sections.get(keys[i]), 0, out, i * WORDS, WORDS);
        }
        return out;
    }

    /** Rebuild from a paired key-array + word-array. If the word array runs short, the
     *  load stops: the keys that had a full set of words survive, the rest is dropped. */
    public void load(long[] keys, long[] words) {
        clear();
        if (keys == null || words == null) return;
        for (int i = 0; i < keys.length; i++) {
            int off = i * WORDS;
            if (off + WORDS > words.length) break;        // short tail: stop, keep the prefix
            long[] w = new long[WORDS];
            System.arraycopy(words, off, w, 0, WORDS);
            sections.put(keys[i], w);
            // The count is rebuilt from the loaded bits.
            for (long word : w) count += Long.bitCount(word);
        }
    }

    // ---- section keys ----
    // Section coords pack into one long: 22 bits each for x and z, 20 bits for y.

    static long sectionKey(int sx, int sy, int sz) {
        // Masks keep the two's-complement low bits, so negative section coords pack too. Keys stay
        // distinct only within about ±2,097,152 sections on x and z.
        return ((sx & 0x3FFFFFL) << 42) | ((sz & 0x3FFFFFL) << 20) | (sy & 0xFFFFFL);
    }
}
