package com.solvario;

/**
 * The coral-tower geometry as a pure function of local position:
 * d(dx, dy, dz) → what the tower holds there. No world access, no allocation.
 *
 * Shape: a column tapering with height, with a flared base, a bulge near
 * mid-height and a rim just under the crown; an inner spine that spreads into
 * root legs near the ground; four doorways at the base; an open chamber up to
 * 55% of the height; and thin radial ribs just outside the wall.
 */
public final class CoreTower {

    /** Height range in blocks. */
    public static final int HEIGHT_MIN = 62;
    public static final int HEIGHT_MAX = 88;

    private static final double BASE_R = 15.0;       // base radius at dy=0
    private static final double SHELL = 3.0;          // shell wall thickness
    private static final double SPINE_R = 3.5;        // inner biomass-spine radius
    private static final int MERGE_H = 20;            // legs join the spine at this height
    private static final int LEGS = 5;                // root legs around the spine
    private static final double LEG_SPREAD = 8.0;     // leg span at ground, radially
    private static final double LEG_HALF = 1.7;       // leg cylinder radius
    private static final int LEG_CLEAR_H = 10;
    private static final double CHAMBER_TOP = 0.55;   // open chamber caps at 55% height
    private static final int RIBS = 6;
    private static final double RIB_HALF = 1.4;       // thin radial coral walls
    private static final double RIB_OUT = 2.5;        // how far ribs reach beyond the outer wall
    private static final int DOORS = 4;                // four doors, one per quadrant
    private static final int DOOR_HEIGHT = 6;
    private static final double DOOR_HALF = 0.2;      // half-angle of each doorway, in radians

    private CoreTower() {}

    /** What a position inside the tower holds (NONE = outside). */
    public enum Part { NONE, SHELL, RIB, SPINE, CROWN, OPENING }

    /** Seeded height: same seed = same tower height. */
    public static int height(long seed) {
        int span = HEIGHT_MAX - HEIGHT_MIN + 1;
        // The shifted 16-bit field is never negative, so the result stays in [62, 88]; a field of
        // 100 gives 62 + 100 % 27 = 81.
        return HEIGHT_MIN + (int) (((seed >>> 17) & 0xFFFFL) % span);
    }

    /** Outer-shell radius at relative height t∈[0,1]: a taper with height, a
     * bulge at t≈0.42, a flare at the base and a rim just under the crown. */
    public static double radiusAt(double t) {
        // The taper alone runs from 15 at t=0 down to 4.5 at t=1. With the flare the base is about
        // 21, and with the bulge t=0.42 comes to about 18.6.
        double r = BASE_R * (0.30 + 0.70 * Math.pow(1.0 - t, 0.85));
        r += 7.5 * Math.exp(-sq((t - 0.42) / 0.17));
        if (t < 0.10) r += ((0.10 - t) / 0.10) * 6.0;   // flare into the root bases
        r += 3.0 * Math.exp(-sq((t - 0.90) / 0.06));    // crown rim
        return r;
    }

    /** Material class at one local position for a tower of this height. */
    public static Part partAt(int dx, int dy, int dz, int height, long seed) {
        // dy runs 0..height inclusive, so t covers all of [0, 1].
        if (dy < 0 || dy > height) return Part.NONE;
        double t = (double) dy / height;
        double dist = Math.sqrt((double) dx * dx + (double) dz * dz);
        double outer = radiusAt(t);
        double inner = outer - SHELL;

        // This is checked first: above 95.5% of the height, only the cap is ever produced.
        if (t > 0.955) {
            // crown: a solid cap narrower than the wall below
            return dist <= outer * 0.80 ? Part.CROWN : Part.NONE;
        }
        // Doorways are tested before spine, legs and shell, so each wedge is cut from the axis out
        // through the wall for dy 0..6.
        if (dy <= DOOR_HEIGHT && dist <= outer && isDoorway(dx, dz)) return Part.OPENING;   // the base doors
        // Below MERGE_H the spine exists only as legs; at and above it, only as the central
        // column.
        if (dy >= MERGE_H) {
            if (dist <= SPINE_R && dy < height * 0.96) return Part.SPINE;
        } else if (onLeg(dx, dz, dist, dy)) {
            return Part.SPINE;                            // spreading root legs down to the footprint
        }
        if (dist <= outer && dist >= inner) return Part.SHELL;          // wall (always, all heights)
        // dy=0 is kept out of the chamber. Above CHAMBER_TOP the hollow interior reports NONE.
        if (dist < inner && dy >= 1 && t <= CHAMBER_TOP) return Part.OPENING;   // open chamber
        // thin radial ribs just outside the wall
        if (dist > outer && dist <= outer + RIB_OUT && onRib(dx, dz, dist)) return Part.RIB;
        return Part.NONE;
    }

    /** A radial doorway at one of the four quadrant directions. */
    private static boolean isDoorway(int dx, int dz) {
        double ang = Math.atan2(dz, dx);
        // Rounding picks the nearest axis direction; +π and -π land on the same doorway once
        // wrapped.
        double step = 2 * Math.PI / DOORS, nearest = Math.round(ang / step) * step;
        // At the base radius of about 21, a half-angle of 0.2 gives a doorway about 8 blocks wide.
        return Math.abs(wrap(ang - nearest)) < DOOR_HALF;
    }

    /** The inner spine widens downward into root legs along five radial
     * directions, with open space between them. */
    private static boolean onLeg(int dx, int dz, double dist, int dy) {
        double at; // leg anchor radius: full spread at the roots, moving inward above LEG_CLEAR_H
        if (dy <= LEG_CLEAR_H) at = LEG_SPREAD;
        else at = LEG_SPREAD * (1.0 - (dy - LEG_CLEAR_H) / (double) (MERGE_H - LEG_CLEAR_H));
        if (at < 0.5) return dist <= SPINE_R;            // legs met the trunk
        double ang = Math.atan2(dz, dx);
        double step = 2 * Math.PI / LEGS;
        // Legs point at multiples of 72°, starting along +x.
        double nearest = Math.round(ang / step) * step;
        // circle of radius LEG_HALF around the nearest leg's center at this height
        double lx = Math.cos(nearest) * at, lz = Math.sin(nearest) * at;
        double ddx = dx - lx, ddz = dz - lz;
        return ddx * ddx + ddz * ddz <= LEG_HALF * LEG_HALF;
    }

    private static boolean onRib(int dx, int dz, double dist) {
        // Cells this close to the axis have no meaningful angle, so they never count as rib.
        if (dist < 1.0) return false;
        double ang = Math.atan2(dz, dx);
        double step = 2 * Math.PI / RIBS;
        double nearest = Math.round(ang / step) * step;
        // |sin Δ|·dist is the perpendicular distance to the nearest rib ray, so each rib is about
        // 2.8 blocks thick at every radius.
        return Math.abs(Math.sin(wrap(ang - nearest))) * dist <= RIB_HALF;
    }

    /** Which block a part gets, chosen by the caller's roll in [0,1). */
    public static String blockFor(Part part, double roll) {
        return switch (part) {
            case RIB, SPINE -> roll < 0.75 ? "spore:calcified_biomass_block" : "spore:mycelium_block";
            case CROWN -> roll < 0.60 ? "spore:calcified_biomass_block" : "spore:fungal_shell";
            // Shell, opening and every other part share this mix: 55/17/13/9/6 percent.
            default -> roll < 0.55 ? "spore:biomass_block"
                    : roll < 0.72 ? "spore:rooted_biomass"
                    : roll < 0.85 ? "spore:sicken_biomass_block"
                    : roll < 0.94 ? "spore:gastric_biomass_block"
                    : "spore:membrane_block";                                                            // translucent biological membrane
        };
    }

    /** Bounding radius for scan-window sizing (ribs included). */
    public static int boundingRadius() {
        double max = 0;
        // The maximum lies at t=0 (about 21.02), so the result is ceil(21.02 + 2.5) + 1 = 25.
        for (double t = 0; t <= 1.0; t += 0.02) max = Math.max(max, radiusAt(t));
        return (int) Math.ceil(max + RIB_OUT) + 1;        // +1 diagonal safety
    }

    private static double sq(double v) { return v * v; }
    private static double wrap(double a) {
        while (a > Math.PI) a -= 2 * Math.PI;
        while (a < -Math.PI) a += 2 * Math.PI;
        return a;
    }
}
