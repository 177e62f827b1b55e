package com.solvario;

/**
 * byOrdinal maps numbers to constants by position, so reordering the constants changes what stored
 * numbers mean.
 */
public enum NexusState {
    ACTIVE,
    VULNERABLE,
    DEFEATED;

    /** Looks up a state by ordinal; out-of-range values fall back to ACTIVE. */
    public static NexusState byOrdinal(int ordinal) {
        NexusState[] all = values();
        // A corrupt or unknown ordinal loads as ACTIVE instead of throwing.
        return (ordinal >= 0 && ordinal < all.length) ? all[ordinal] : ACTIVE;
    }
}
