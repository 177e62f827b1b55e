package com.solvario;

/**
 * Pure pressure curve, free of Minecraft types.
 */
public final class HuntPressure {
    public static final double EPSILON = 0.01;
    private HuntPressure() {}

    /** Add one point, treating cap <= 0 as no cap. */
    public static double add(double value, double cap) {
        double v = value + 1.0D;
        return cap > 0.0D ? Math.min(cap, v) : v;
    }

    /** Time-drain toward zero; the rate is clamped to at least 0.001 seconds per point. */
    public static double drain(double value, double seconds, double secondsPerPoint) {
        if (value <= 0.0D) return 0.0D;
        double rate = Math.max(0.001D, secondsPerPoint);
        // Negative time never raises the value. For example, 5 points over 2 s at 0.5 s/point
        // leaves 1.
        double v = value - Math.max(0.0D, seconds) / rate;
        // Any residue under EPSILON snaps to 0.
        return v < EPSILON ? 0.0D : v;
    }

    /** Pause/resume decision with hysteresis: between resume and pause the previous state holds. */
    public static boolean held(double value, boolean wasHeld, double pause, double resume) {
        double lo = Math.min(resume, pause);
        // If resume exceeds pause, lo equals pause and there is no holding band.
        if (value >= pause) return true;
        if (value <= lo) return false;
        return wasHeld;
    }

    /** Seconds needed to drain from one value to another. */
    public static double secondsToFall(double from, double to, double secondsPerPoint) {
        if (from <= to) return 0.0D;
        // This ignores the EPSILON snap: going from 10 to 4 at 3 s/point takes 18 s.
        return (from - to) * Math.max(0.001D, secondsPerPoint);
    }
}
