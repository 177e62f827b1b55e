package com.solvario;

/**
 * Pure accounting for the phased point model. Phase k (0-based: 0..3) is
 * band k of the total point supply: total ∈ [k*ppp, (k+1)*ppp) — except the
 * final phase, whose band is the final buffer. A phase's readiness is purely
 * its own fill fraction.
 */
public final class PhaseProgress {

    public static final int PHASES = 4;

    private PhaseProgress() {}

    /** Total-point supply of a phase band. */
    public static int phaseStart(int phase, int perPhase) {
        // Example: perPhase 1000 and phase 2 give 2000. A phase of 7 clamps to 3 and gives 3000.
        return clampPhase(phase) * perPhase;
    }

    /** Point capacity of a phase band — the final phase is the safety buffer. */
    public static int phaseCapacity(int phase, int perPhase, int finalBuffer) {
        return clampPhase(phase) == PHASES - 1 ? finalBuffer : perPhase;
    }

    /** The combined supply ceiling: three normal phases plus the buffer band. */
    public static int totalMax(int perPhase, int finalBuffer) {
        // Example: perPhase 1000 and finalBuffer 500 give 3500.
        return (PHASES - 1) * perPhase + finalBuffer;
    }

    /** Phase containing {@code total}, clamped to [0, PHASES-1]. */
    public static int phaseOf(double total, int perPhase) {
        // A non-positive perPhase puts every total in phase 0 and avoids dividing by zero.
        if (perPhase <= 0) return 0;
        // Example: 2500 / 1000 is phase 2. Negative totals clamp to 0, and totals past the last
        // band stay in phase 3.
        return clampPhase((int) Math.floor(total / perPhase));
    }

    /** Progress within the current phase, in points. */
    public static double progressInPhase(double total, int perPhase) {
        double p = total - phaseStart(phaseOf(total, perPhase), perPhase);
        return Math.max(0, p);
    }

    /** Fill fraction of the current phase (1.0 = gate the next phase). */
    public static double phaseFraction(double total, int perPhase, int finalBuffer) {
        int cap = phaseCapacity(phaseOf(total, perPhase), perPhase, finalBuffer);
        // A band with zero capacity counts as already full.
        if (cap <= 0) return 1;
        return clamp01(progressInPhase(total, perPhase) / cap);
    }

    /**
     * Interpolated radius for the given total, between the previous phase's
     * radius and the current one. Radius grows with sqrt(fraction) so the
     * covered area (pi r^2) grows roughly linearly with the fill.
     */
    public static double radiusFor(double total, double[] radii, int perPhase, int finalBuffer) {
        if (radii == null || radii.length == 0) return 0;
        int phase = phaseOf(total, perPhase);
        // Math.min lets a radii array shorter than PHASES reuse its last entry.
        double to = radii[Math.min(phase, radii.length - 1)];
        // Example: with radii {16, 32, ...} in phase 1 at fraction 0.25, the radius is 16 + 16 *
        // 0.5 = 24.
        double from = phase == 0 ? 0 : radii[Math.min(phase - 1, radii.length - 1)];
        double frac = phaseFraction(total, perPhase, finalBuffer);
        return from + (to - from) * Math.sqrt(frac);
    }

    /** The largest radius in a phase list — the nexus's true reach. */
    public static double maxRadius(double[] radii) {
        if (radii == null || radii.length == 0) return 0;
        double m = 0;
        for (double r : radii) m = Math.max(m, r);
        return m;
    }

    /**
     * The highest total a nexus may reach by gaining points.
     *
     * <p>Normally gain stops just under the next phase's start. In the final
     * phase, or when {@code autoEscalate} and {@code zoneCaught} are both set,
     * the cap is the absolute total max.
     */
    public static double gainCeiling(double total, int perPhase, int finalBuffer,
                                     boolean autoEscalate, boolean zoneCaught) {
        double max = totalMax(perPhase, finalBuffer);
        int phase = phaseOf(total, perPhase);
        if (phase >= PHASES - 1) return max;          // no next checkpoint
        if (autoEscalate && zoneCaught) return max;
        // Stopping 0.001 below the next start keeps phaseOf in the current phase: with perPhase
        // 1000, phase 0 caps at 999.999.
        return Math.min(max, phaseStart(phase + 1, perPhase) - 0.001);
    }

    /**
     * The floor losses relax to: the current phase's start when
     * {@code anchored}, otherwise zero.
     */
    public static double lossFloor(double total, int perPhase, boolean anchored) {
        if (!anchored) return 0;
        return phaseStart(phaseOf(total, perPhase), perPhase);
    }

    /**
     * Converts an old power value to a total, keeping the phase index and
     * the fill fraction within that phase.
     */
    public static double migrate(double oldPower, int oldPhase,
                                 double oldPowerMax, int perPhase) {
        double frac = oldPowerMax <= 0 ? 0 : clamp01(oldPower / oldPowerMax);
        // The same 0.001 margin keeps a full old bar inside oldPhase. Example: 50/100 in phase 1
        // with perPhase 1000 gives 1500.
        double within = Math.min(frac * perPhase, perPhase - 0.001);
        return phaseStart(oldPhase, perPhase) + Math.max(0, within);
    }

    public static String roman(int phase) {
        return switch (clampPhase(phase)) {
            case 0 -> "I";
            case 1 -> "II";
            case 2 -> "III";
            default -> "IV"; // phases are capped at IV
        };
    }

    private static int clampPhase(int p) {
        return Math.max(0, Math.min(PHASES - 1, p));
    }

    private static double clamp01(double v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }
}
