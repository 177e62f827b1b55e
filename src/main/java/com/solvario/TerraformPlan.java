package com.solvario;

/**
 * Pure geometry for one column of the terraforming pass - nothing here touches a Level.
 *
 * The surface is driven toward a target height (fill up to it, carve down to it) rather than
 * painted on top.
 */
public final class TerraformPlan {
    private TerraformPlan() {}

    /** Hard ceiling on mound lift. */
    public static final int MOUND_MAX = 24;
    /** Hard ceiling on core lift. */
    public static final int CORE_MAX_LIFT = 64;
    public static final int HOLE_MARGIN = 2;
    /** Clearance passed to the fissure depth calculation. */
    public static final double FISSURE_CLEAR = 26.0;
    /** The core region: relief clearance and the distance within which the full lift applies. */
    private static final double CORE_CLEAR = 14.0;
    private static final double CORE_FLOOD_FULL = 14.0;

    /**
     * Everything one column needs to become, planned once.
     *
     * @param carveFrom highest cut; {@code carveFrom < carveTo} means no cut
     * @param valley    whether the column ends up as a low spot: a level core column past the
     *                  full-lift distance, or a column cut down by a fissure of depth 4 or more
     */
    public record ColumnPlan(int baseY, int targetY, int fillFrom, int crustTop, int crustBottom,
                             int carveFrom, int carveTo, int fissure, boolean valley) {
        /**
         * With no fissure the bounds are MIN_VALUE and MAX_VALUE, so this is false and cells()
         * never computes carveFrom - carveTo, which would overflow.
         */
        public boolean carves() { return carveFrom >= carveTo; }

        /** Lift above the old surface; negative where the column sinks. */
        public int lift() { return targetY - baseY; }

        /** Block cells this column touches. */
        public int cells() {
            // Fill runs from two below the lower surface, so it always spans at least three cells.
            // A column raised from 70 to 73 fills 68 to 73, which is six cells.
            int fill = targetY - fillFrom + 1;
            int crust = crustTop - crustBottom + 1;
            int cut = carves() ? carveFrom - carveTo + 1 : 0;
            return Math.max(0, fill) + Math.max(0, crust) + cut;
        }
    }

    /**
     * Plan one surface column. {@code groundY} is the raw ground height.
     *
     * @param maxMound    the mound lift cap passed to the mound height; four times it bounds the
     *                    core relief.
     * @param phaseFactor scales the mound, fissure and core relief shapes.
     */
    public static ColumnPlan planFor(int groundY, InfectionBands.Band band, int x, int z,
                                     int cx, int cz, double radius, long seed,
                                     double phaseFactor, int maxMound, int nexusY) {
        int targetY;
        int fissure = 0;
        boolean valley;
        if (band == InfectionBands.Band.CORE) {
            int relief = InfectionBands.coreRelief(x, z, cx, cz, seed, phaseFactor, maxMound * 4, CORE_FLOOD_FULL);

            double d = Math.sqrt((double) (x - cx) * (x - cx) + (double) (z - cz) * (z - cz));
            // The lift allowance is full near the centre and falls off quadratically to zero at
            // the core's edge (15% of the radius).
            int allowance;
            if (d <= CORE_FLOOD_FULL) {
                allowance = CORE_MAX_LIFT;
            } else {
                // For radius 200 the edge is 30, so at d = 22 t is 0.5 and the allowance is
                // round(64 * 0.25) = 16. When radius * 0.15 is at most 15, the divisor clamps to
                // 1.
                double t = Math.min(1, (d - CORE_FLOOD_FULL) / Math.max(1, radius * InfectionBands.CORE_END - CORE_FLOOD_FULL));
                double fall = 1 - t;
                allowance = (int) Math.round(CORE_MAX_LIFT * fall * fall);
            }
            // Flood stays below nexusY, but ground already higher than that is kept by the max on
            // the next line.
            int flood = Math.min(nexusY - 1, groundY + allowance);
            targetY = Math.max(groundY, flood) + relief;
            // Relief included, no core column rises more than CORE_MAX_LIFT above its ground.
            targetY = Math.min(targetY, groundY + CORE_MAX_LIFT);
            valley = relief == 0 && d > CORE_FLOOD_FULL;
        } else {
            // Mound: lift above ground, capped at MOUND_MAX.
            int lift = Math.max(0, Math.min(MOUND_MAX, InfectionBands.moundHeight(band, x, z, cx, cz, radius, seed, maxMound, phaseFactor)));
            fissure = InfectionBands.fissureDepth(band, x, z, cx, cz, seed, phaseFactor, FISSURE_CLEAR);
            // The fissure is subtracted after the clamp, so a mound column can end below ground.
            // Ground 70, lift 3 and fissure 6 give 67, a valley, carved from 70 down to 68.
            targetY = groundY + lift - fissure;
            // A deep enough fissure that leaves the column at or below the old ground.
            valley = fissure >= 4 && targetY <= groundY;
        }
        int crustTop = Math.min(groundY, targetY);
        int crustBottom = crustTop - InfectionBands.crustDepth(band) + 1;
        int fillFrom = Math.min(groundY, targetY) - 2;
        // Only fissured columns get a cut range, from the old ground down to just above the
        // target; otherwise the range is empty.
        int carveFrom = fissure > 0 ? groundY : Integer.MIN_VALUE;
        int carveTo = fissure > 0 ? targetY + 1 : Integer.MAX_VALUE;
        return new ColumnPlan(groundY, targetY, fillFrom, crustTop, crustBottom, carveFrom, carveTo, fissure, valley);
    }
}
