package com.solvario;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;

/**
 * The <b>biome bands</b> of an infection dome: which band a position falls in, and the ground,
 * decor, canopy, mound and fissure rules for each band. Everything here is deterministic in
 * position and seed.
 */
public final class InfectionBands {
    private InfectionBands() {}

    /** The seven bands. */
    public enum Band { CORE, LIVING, THICKET, EDGE, BILE, FLESH, MASS }

    /** "What is present here" — distinct from "what kind of world is here". */
    public enum Feature {
        MOUNDS,     // surface knolls rising off the floor
        FISSURES,   // cracks split the ground
        WET,
        POOLS,
        CANOPY,     // trees wear a fungal-shell canopy
        CLEAR,      // trees are consumed
        ORGANS
    }

    private static final EnumMap<Band, EnumSet<Feature>> FEATURES = new EnumMap<>(Band.class);
    static {
        FEATURES.put(Band.CORE,     EnumSet.of(Feature.MOUNDS, Feature.ORGANS, Feature.CLEAR));
        FEATURES.put(Band.LIVING,   EnumSet.of(Feature.MOUNDS, Feature.FISSURES, Feature.CANOPY));
        FEATURES.put(Band.THICKET,  EnumSet.of(Feature.MOUNDS, Feature.FISSURES, Feature.CANOPY));
        // EDGE has no features, so every has() check fails there.
        FEATURES.put(Band.EDGE,     EnumSet.noneOf(Feature.class));
        FEATURES.put(Band.BILE,     EnumSet.of(Feature.FISSURES, Feature.WET, Feature.POOLS));
        FEATURES.put(Band.FLESH,    EnumSet.of(Feature.MOUNDS, Feature.ORGANS, Feature.CANOPY));
        FEATURES.put(Band.MASS,     EnumSet.of(Feature.MOUNDS, Feature.ORGANS, Feature.CLEAR));
    }

    // --- combinable traits ----------------------------------------------------------------------
    /** Eight offsets plus the point itself, sampled to blur a feature's share over an area. */
    private static final int[][] VOTE = {{0, 0}, {11, 0}, {-11, 0}, {0, 11}, {0, -11}, {8, 8}, {-8, 8}, {8, -8}, {-8, -8}};

    /** Share of the VOTE samples around {@code (x, z)} whose patch band has feature {@code f}. */
    public static double featureShare(int x, int z, long seed, Feature f) {
        int yes = 0;
        for (int[] o : VOTE)
            if (has(patchAt(x + o[0], z + o[1], seed), f)) yes++;
        // Nine samples, so the share moves in ninths. Example: 6 votes give 0.667.
        return (double) yes / VOTE.length;
    }

    public static boolean has(Band band, Feature f) {
        EnumSet<Feature> set = FEATURES.get(band);
        // A band missing from FEATURES has no features.
        return set != null && set.contains(f);
    }

    /** Whether {@code band} grows the base over an existing surface, or rebuilds it wholesale. */
    public enum GroundMode { SUBSTRATE, REPLACE }
    private static final EnumMap<Band, GroundMode> MODE = new EnumMap<>(Band.class);
    /** In SUBSTRATE mode, the chance that a ground block is replaced from the band's palette. */
    private static final EnumMap<Band, Double> ACCENT = new EnumMap<>(Band.class);
    static {
        MODE.put(Band.CORE, GroundMode.REPLACE);
        MODE.put(Band.LIVING, GroundMode.REPLACE);
        MODE.put(Band.FLESH, GroundMode.REPLACE);
        MODE.put(Band.MASS, GroundMode.REPLACE);
        MODE.put(Band.THICKET, GroundMode.SUBSTRATE);
        ACCENT.put(Band.THICKET, 0.55);
        MODE.put(Band.BILE, GroundMode.SUBSTRATE);
        ACCENT.put(Band.BILE, 0.30);
        MODE.put(Band.EDGE, GroundMode.SUBSTRATE);    // untouched: no ground is replaced
        ACCENT.put(Band.EDGE, 0.0);
    }

    public static GroundMode modeOf(Band band) {
        // Bands with no MODE entry are treated as SUBSTRATE.
        return MODE.getOrDefault(band, GroundMode.SUBSTRATE);
    }

    /** True if {@code id} counts as ground of this band: any non-decor block in SUBSTRATE mode, else its palette. */
    public static boolean isGroundOf(Band band, String id) {
        // In SUBSTRATE mode any non-decor id counts as ground, even one outside every palette.
        if (modeOf(band) == GroundMode.SUBSTRATE) return !isDecor(id);
        String[] p = paletteOf(band); return p != null && contains(p, id);
    }
    private static String[] paletteOf(Band band) { return switch (band) {
        case CORE -> CORE_GROUND; case LIVING -> LIVING_GROUND; case THICKET -> THICKET_GROUND;
        case BILE -> BILE_GROUND; case FLESH -> FLESH_GROUND; case MASS -> MASS_GROUND;
        default -> null; };
    }

    // --- geometry: nested zones around the dome centre -----------------------------------------
    /** Radius of the CORE disc around the dome centre, in blocks. Overridden by {@link #loadBounds}. */
    public static double CORE_RADIUS = 26.0;
    /** Fraction of the dome radius inside which the ground is LIVING. */
    public static double ZONE_FRACTION = 0.35;

    /** Re-read the band bounds and patch weights from config. */
    public static void loadBounds() {
        CORE_RADIUS = Config.CORE_RADIUS.get();
        ZONE_FRACTION = Config.ZONE_FRACTION.get();
        // Band layout depends on these values as well as position and seed, so changed config
        // moves borders. PATCH_WEIGHT order must match PATCHES: THICKET, EDGE, BILE, FLESH.
        PATCH_WEIGHT = new double[] {
                Config.PATCH_THICKET.get(), Config.PATCH_BURNT.get(),
                Config.PATCH_BILE.get(),    Config.PATCH_FLESH.get() };
        MASS_CHANCE = Config.PATCH_MASS.get();
    }

    /**
     * How much the CORE and LIVING boundaries wobble with slow noise, as a fraction of their radius,
     * so the zone boundary never reads as a drawn circle.
     */
    private static final double RING_WOBBLE = 0.18;
    public static final double CORE_END = 0.15;
    public static final double BLUR = 0.07;
    /** Largest jitter, in blocks, applied by {@link #dithered} before sampling the patches. */
    private static final double BORDER_BLUR = 5;

    /**
     * Pick the band for surface position {@code (x, z)} of the dome anchored at {@code (cx, cz)} with
     * dome radius {@code radius}. All boundary noise is keyed by absolute {@code (x, z)} so adjacent
     * columns agree.
     */
    public static Band at(int x, int z, int cx, int cz, double radius, long seed) {
        // Tiny domes are all CORE, which also keeps the ring maths away from a degenerate radius.
        if (radius < 1) return Band.CORE;
        double dx = x - cx, dz = z - cz;
        double d = Math.sqrt(dx * dx + dz * dz);
        // Wobble lies in [-0.18, 0.18). For example, the core radius of 26 swings between about
        // 21.3 and 30.7.
        double wobble = (noise(x, z, seed) - 0.5) * 2 * RING_WOBBLE;
        // The same wobble scales both rings. If radius*ZONE_FRACTION is below CORE_RADIUS there is
        // no LIVING ring. Example: radius 60 gives 21 < 26.
        if (d < CORE_RADIUS * (1 + wobble)) return Band.CORE;
        if (d < radius * ZONE_FRACTION * (1 + wobble)) return Band.LIVING;
        return dithered(x, z, seed);
    }

    /** The patch band sampled at a jittered position, so patch borders dither instead of running straight. */
    public static Band dithered(int x, int z, long seed) {
        // Jitter is in [-5, 5] blocks per axis. jz swaps the arguments and uses a different salt,
        // so it does not simply repeat jx. Changing either salt moves every patch border.
        int jx = (int) Math.round(((hash01(x, z, seed ^ 0xd174e4L) - 0.5) * 2) * BORDER_BLUR);
        int jz = (int) Math.round(((hash01(z, x, seed ^ 0xd174e5L) - 0.5) * 2) * BORDER_BLUR);
        return patchAt(x + jx, z + jz, seed);
    }

    // --- patches outside LIVING ----------------------------------------------------------------
    /**
     * Bias added to each patch's noise field in {@link #patchAt}; the highest value wins.
     * Overridden by {@link #loadBounds}.
     */
    public static double[] PATCH_WEIGHT = {0.16, 0.06, -0.05, -0.20};

    private static final int[][] NEIGHBOURS = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    private static final Band[] PATCHES = {Band.THICKET, Band.EDGE, Band.BILE, Band.FLESH};
    private static final double[] PATCH_SCALE = {118, 104, 88, 58};

    /** The patch band at {@code (x, z)}: the strongest weighted noise field, or MASS where the mass noise passes its cut. */
    public static Band patchAt(int x, int z, long seed) {
        Band best = Band.THICKET;
        // With the default weights every v is at least -0.20, so the first patch always replaces
        // this start. The strict > keeps the earlier patch on a tie.
        double bestV = -1;
        for (int i = 0; i < PATCHES.length; i++) {
            // Per-patch offsets and seed salts keep the four fields uncorrelated. PATCH_WEIGHT
            // must have at least PATCHES.length entries, in the same order.
            double v = noise(x + i * 9001, z - i * 7001, seed ^ (0xb10e00L + i * 31L), PATCH_SCALE[i])
                    + PATCH_WEIGHT[i];
            if (v > bestV) { bestV = v; best = PATCHES[i]; }
        }
        // Each base band turns into MASS with its own affinity.
        double mass = massAffinity(best) * MASS_CHANCE;
        // MASS is a second pass over the winning base band. A zero MASS_CHANCE or affinity never
        // yields MASS.
        if (mass > 0 && noise(x - 5100, z + 4300, seed ^ 0x4a55L, MASS_SCALE) > cut(mass)) return Band.MASS;
        return best;
    }

    /** Noise threshold above which a position turns to MASS for the given share. */
    private static double cut(double share) {
        // Larger shares lower the threshold. Share is clamped to [0, 1], so the cut stays in
        // [0.38, 1]. Example with MASS_CHANCE 0.14: FLESH share 1.6*0.14 = 0.224 gives cut 0.707;
        // THICKET share 0.14 gives 0.768.
        return 1.0 - Math.sqrt(Math.max(0.0, Math.min(1.0, share))) * 0.62;
    }

    private static double massAffinity(Band band) {
        return switch (band) {
            case THICKET -> 1.0;
            case BILE -> 0.4;
            case FLESH -> 1.6;
            default -> 0.25;
        };
    }

    public static double MASS_CHANCE = 0.14;
    private static final double MASS_SCALE = 84;

    // --- value noise (2D) ----------------------------------------------------------------------
    private static final double NOISE_SCALE = 24;

    /** Smoothly interpolated value noise in [0,1], fully determined by (x, z, seed). */
    public static double noise(int x, int z, long seed) { return noise(x, z, seed, NOISE_SCALE); }

    public static double noise(int x, int z, long seed, double scale) {
        double fx = x / scale, fz = z / scale;
        // Math.floor, not a cast, so lattice cells continue across negative coordinates without a
        // doubled cell at zero.
        int x0 = (int) Math.floor(fx), z0 = (int) Math.floor(fz);
        double tx = smooth(fx - x0), tz = smooth(fz - z0);

        double a = hash01(x0, z0, seed);
        double b = hash01(x0 + 1, z0, seed);
        double c = hash01(x0, z0 + 1, seed);
        double d = hash01(x0 + 1, z0 + 1, seed);

        // A blend of four values in [0, 1), so the noise stays in [0, 1).
        return lerp(lerp(a, b, tx), lerp(c, d, tx), tz);
    }

    // --- per-dome seed -------------------------------------------------------------------------
    /** Stable seed derived from {@code (cx, cz)}. */
    public static long seedFor(int cx, int cz) {
        // The same (cx, cz) always gives the same seed, so a dome regenerates identically.
        long h = cx * -7046029254386353131L ^ cz * -4417276706812531889L;
        h ^= h >>> 29;
        h *= -4658895280553007687L;
        h ^= h >>> 32;
        return h;
    }

    // --- block palettes ------------------------------------------------------------------------
    private static final String[] CORE_GROUND = {
            "spore:biomass_block", "spore:biomass_block", "spore:biomass_block",
            "spore:biomass_block", "spore:biomass_block", "spore:biomass_block",
            "spore:biomass_block", "spore:biomass_block", "spore:rooted_biomass",
            "spore:rooted_biomass", "spore:rooted_biomass", "spore:calcified_biomass_block",
            "spore:calcified_biomass_block", "spore:sicken_biomass_block"
    };
    private static final String[] LIVING_GROUND = {
            "spore:rooted_biomass", "spore:rooted_biomass", "spore:rooted_biomass",
            "spore:rooted_biomass", "spore:rooted_biomass", "spore:biomass_block",
            "spore:biomass_block", "spore:biomass_block", "spore:biomass_block",
            "spore:biomass_block", "spore:biomass_block", "spore:calcified_biomass_block",
            "spore:calcified_biomass_block", "spore:calcified_biomass_block",
            "spore:calcified_biomass_block", "spore:sicken_biomass_block"
    };
    private static final String[] THICKET_GROUND = {
            "minecraft:mycelium", "minecraft:mycelium", "minecraft:mycelium",
            "spore:rooted_mycelium", "spore:rooted_mycelium", "spore:rooted_mycelium"
    };
    private static final String[] BILE_GROUND = {
            "spore:crusted_bile", "spore:crusted_bile",
            "spore:biomass_block", "spore:biomass_block", "spore:biomass_block",
            "spore:gastric_biomass_block", "spore:sicken_biomass_block"
    };
    private static final String[] MASS_GROUND = {
            "spore:biomass_block", "spore:biomass_block", "spore:biomass_block", "spore:biomass_block",
            "spore:gastric_biomass_block", "spore:sicken_biomass_block",
            "spore:calcified_biomass_block", "spore:rooted_biomass"
    };
    private static final String[] MASS_DECOR = {
            "spore:biomass_bulb", "spore:growths_big", "spore:growths_small",
            "spore:fang_lump", "spore:organite"
    };
    private static final String[] FLESH_GROUND = {
            "spore:biomass_block", "spore:biomass_block", "spore:biomass_block",
            "spore:biomass_block", "spore:rooted_biomass", "spore:rooted_biomass",
            "spore:sicken_biomass_block"
    };

    // --- decor palettes, by band -----------------------------------------------------------------
    private static final String[] CORE_DECOR = {
            "spore:bile_lump", "spore:fang_lump", "spore:fang_lump",
            "spore:exploding_lump", "spore:fungal_clamp", "spore:fungal_clamp",
            "spore:biomass_bulb", "spore:biomass_bulb", "spore:growths_big", "spore:growths_big",
            "spore:organite"
    };
    private static final String[] LIVING_DECOR = {
            "spore:growths_big", "spore:growths_big", "spore:growths_big", "spore:biomass_bulb", "spore:biomass_bulb", "spore:blomfung", "spore:bloomfung2", "spore:fang_lump", "spore:fungal_clamp", "spore:mycelium_veins"
    };
    private static final String[] BILE_DECOR = {
            "spore:bile_lump", "spore:bile_lump", "spore:blomfung", "spore:growths_small", "spore:bloomfung2", "spore:growths_big"
    };
    private static final String[] FLESH_DECOR = {
            "spore:biomass_bulb", "spore:biomass_bulb", "spore:growths_big",
            "spore:organite", "spore:fang_lump"
    };
    private static final String[] THICKET_DECOR = {
            "spore:growths_small", "spore:growths_big", "spore:growth_mycelium",
            "spore:blomfung", "spore:bloomfung2", "spore:mycelium_veins", "spore:mycelium_veins",
            "spore:growth_mycelium", "spore:fungal_stem_sapling"
    };
    /** The decor palette of a band, or null if it has none. */
    public static String[] decor(Band b) { return switch (b) {
        case CORE -> CORE_DECOR; case LIVING -> LIVING_DECOR; case THICKET -> THICKET_DECOR;
        case BILE -> BILE_DECOR; case FLESH -> FLESH_DECOR; case MASS -> MASS_DECOR;
        default -> null; };
    }

    /** Every block id used by any palette, without duplicates. */
    public static String[] allBlockIds() {
        String[][] all = {CORE_GROUND, LIVING_GROUND, THICKET_GROUND, BILE_GROUND, FLESH_GROUND, MASS_GROUND,
                CORE_DECOR, LIVING_DECOR, THICKET_DECOR, BILE_DECOR, FLESH_DECOR, MASS_DECOR, ORGAN_BLOCKS};
        LinkedHashSet<String> out = new LinkedHashSet<>();
        // LinkedHashSet drops repeats but keeps first-seen order, so the output order is stable.
        for (String[] p : all) Collections.addAll(out, p);
        return out.toArray(new String[0]);
    }

    public static boolean isDecor(String id) {
        for (String[] p : new String[][] {CORE_DECOR, LIVING_DECOR, THICKET_DECOR, BILE_DECOR, FLESH_DECOR, MASS_DECOR})
            if (contains(p, id)) return true;
        return false;
    }

    /** Every ground palette block id, without duplicates. */
    public static String[] solidGroundIds() {
        String[][] all = {CORE_GROUND, LIVING_GROUND, THICKET_GROUND, BILE_GROUND, FLESH_GROUND, MASS_GROUND};
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String[] p : all) Collections.addAll(out, p);
        return out.toArray(new String[0]);
    }

    /** Every ground palette block id plus the organ blocks, without duplicates. */
    public static String[] groundBlockIds() {
        String[][] all = {CORE_GROUND, LIVING_GROUND, THICKET_GROUND, BILE_GROUND, FLESH_GROUND, MASS_GROUND,
                ORGAN_BLOCKS};
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String[] p : all) Collections.addAll(out, p);
        return out.toArray(new String[0]);
    }

    // --- canopy: the CANOPY trait, clustering into patches --------------------------------------
    private static final double LIVING_CANOPY_SHARE = 0.35;
    private static final double THICKET_CANOPY_SHARE = 0.55;
    private static final double CANOPY_FILL = 0.65;

    public static String canopy(Band band, int x, int y, int z, long seed) {
        // Treats the block's own column as the tree position.
        return canopy(band, x, z, x, y, z, seed);
    }

    /**
     * The canopy block at {@code (x, y, z)} for the tree at {@code (tx, tz)}, or null: a filled
     * position with at least two fringe neighbours becomes fungal shell.
     */
    public static String canopy(Band band, int tx, int tz, int x, int y, int z, long seed) {
        // Order matters: BROKEN trees never get a canopy, even in bands that always have one.
        if (treeRole(band, tx, tz, seed) == TreeRole.BROKEN) return null;
        if (!hasCanopy(band, tx, tz, seed)) return null;
        if (!fill(x, y, z, seed)) return null;
        int kept = 0;
        for (int[] o : NEIGHBOURS)
            if (fringe(x + o[0], y + o[1], z + o[2], seed)) kept++;
        // A filled position needs two fringe neighbours to become shell, which trims loose single
        // blocks.
        if (kept < 2) return null;
        return "spore:fungal_shell";
    }

    // Per-position coin flip: ~65% filled so the shell has openings.
    private static boolean fill(int x, int y, int z, long seed) {
        // y is mixed into both arguments so stacked layers roll independently.
        return hash01(x * 31 + y, z * 17 - y, seed ^ 0xa5a5a5a5L) < CANOPY_FILL;
    }
    /** A filled position with at least two filled face neighbours. */
    private static boolean fringe(int x, int y, int z, long seed) {
        if (!fill(x, y, z, seed)) return false;
        int kept = 0;
        for (int[] o : NEIGHBOURS)
            if (fill(x + o[0], y + o[1], z + o[2], seed)) kept++;
        return kept >= 2;
    }

    /** Whether the tree at {@code (x, z)} wears a canopy: FLESH always, LIVING and THICKET by a regional roll. */
    public static boolean hasCanopy(Band band, int x, int z, long seed) {
        // Only bands listing CANOPY in FEATURES get past here.
        if (!has(band, Feature.CANOPY)) return false;
        return switch (band) {
            case LIVING  -> roll(x, z, seed) < LIVING_CANOPY_SHARE;
            case THICKET -> roll(x, z, seed) < THICKET_CANOPY_SHARE;
            case FLESH   -> true;
            default      -> false;
        };
    }

    /** Regional roll shared by each 8x8-block cell. */
    private static double roll(int x, int z, long seed) {
        // >> 3 is floor division by 8, so x from -8 to -1 share cell -1.
        return hash01(x >> 3, z >> 3, seed ^ 0x5deece66dL);
    }

    /** Crust depth, in blocks, for each band. */
    public static int crustDepth(Band band) {
        return switch (band) {
            case CORE -> 8;
            case LIVING -> 6;
            case THICKET -> 3;
            case BILE -> 5;
            case FLESH -> 6;
            case MASS -> 8;
            default -> 0;
        };
    }

    /** Is {@code blockId} an acceptable grown block inside this band? */
    public static boolean matches(Band band, String blockId) {
        // A null block is accepted in every band.
        if (blockId == null) return true;
        return switch (band) {
            case CORE -> contains(CORE_GROUND, blockId);
            // LIVING, FLESH and MASS also accept core ground, so core blocks inside them still
            // match.
            case LIVING -> contains(LIVING_GROUND, blockId) || contains(CORE_GROUND, blockId);
            case THICKET -> contains(THICKET_GROUND, blockId);
            case BILE -> contains(BILE_GROUND, blockId);
            case FLESH -> contains(FLESH_GROUND, blockId) || contains(CORE_GROUND, blockId);
            case MASS -> contains(MASS_GROUND, blockId) || contains(CORE_GROUND, blockId);
            // EDGE accepts anything.
            default -> true;
        };
    }

    private static String pick(String[] palette, double roll) {
        if (palette.length == 0) return null;
        // Repeated ids weight the draw. For example, 8 of the 14 CORE_GROUND entries are
        // biomass_block.
        int i = (int) (clamp01(roll) * palette.length);
        // A roll of exactly 1 would index one past the end.
        return palette[Math.min(i, palette.length - 1)];
    }

    private static boolean contains(String[] palette, String id) {
        for (String s : palette) if (s.equals(id)) return true;
        return false;
    }

    // --- deterministic noise helpers -----------------------------------------------------------
    private static double hash01(int x, int z, long seed) {
        long h = x * -7046029254386353131L ^ z * -4417276706812531889L ^ seed;
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 33;
        // Keeps the top 53 bits, the precision of a double, so the result is in [0, 1).
        return ((h >>> 11) & 0x1fffffffffffffL) / (double) (1L << 53);
    }

    /**
     * Smoothstep gives 0 at 0 and 1 at 1 with zero slope at both ends, so cell edges show no
     * creases. Example: 0.5 stays 0.5.
     */
    private static double smooth(double t) { return t * t * (3 - 2 * t); }

    private static double lerp(double a, double b, double t) { return a + (b - a) * t; }

    private static double clamp01(double v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

    /** How a tree in a band is treated. */
    public enum TreeRole { CONSUMED, INTACT, BROKEN, BUTTRESSED }

    /**
     * The role of the tree at {@code (x, z)}, rolled once per 8x8-block cell. Bands with CLEAR consume
     * every tree; LIVING rolls by its underlying patch band.
     */
    public static TreeRole treeRole(Band band, int x, int z, long seed) {
        // CLEAR bands (CORE, MASS) consume trees before any roll.
        if (has(band, Feature.CLEAR)) return TreeRole.CONSUMED;
        // Uses the undithered patch, which may be MASS and then falls to the default case.
        if (band == Band.LIVING) band = patchAt(x, z, seed);
        double r = hash01(x >> 3, z >> 3, seed ^ 0x7ee7L);
        return switch (band) {
            case LIVING -> r < .6 ? TreeRole.INTACT : r < .8 ? TreeRole.BROKEN : TreeRole.BUTTRESSED;
            // THICKET: 75% intact, 15% broken, 10% buttressed.
            case THICKET -> r < .75 ? TreeRole.INTACT : r < .9 ? TreeRole.BROKEN : TreeRole.BUTTRESSED;
            case BILE -> r < .35 ? TreeRole.INTACT : r < .95 ? TreeRole.BROKEN : TreeRole.BUTTRESSED;
            case FLESH -> TreeRole.CONSUMED;
            default -> r < .4 ? TreeRole.INTACT : r < .95 ? TreeRole.BROKEN : TreeRole.BUTTRESSED;
        };
    }
    /**
     * Always from 2 to 6, the same for every tree in an 8x8 cell.
     */
    public static int breakHeight(int x, int z, long seed) { return 2 + (int) (hash01(x >> 3, z >> 3, seed ^ 0xb0ffL) * 5); }

    /**
     * How thick the decorations grow, by surface position: a smooth field in [0.15, 2.0]. The square
     * curve keeps the bare pockets wide and the lush patches narrow.
     */
    public static double decorDensity(int x, int z, long seed) {
        double n = noise(x - 1500, z + 2500, seed ^ 0xdec0L);
        // Example: n 0.5 gives 0.15 + 1.85*0.25 = 0.61.
        return 0.15 + 1.85 * n * n;
    }

    private static final double SURFACE_GROWTH_SHARE = 0.22;

    public static boolean hasSurfaceGrowth(int x, int z, long seed) {
        // The chance ranges from about 0.033 up to 0.44 with density.
        return hash01(x, z, seed ^ 0x9c0ffeeL) < SURFACE_GROWTH_SHARE * decorDensity(x, z, seed);
    }

    public static double surfaceGrowthRoll(int x, int z, long seed) {
        return hash01(x, z, seed ^ 0x5eed1e5L);
    }

    /** Organ nodes: a small disc at the centre of some 22-block grid cells. */
    public static boolean isOrganNode(int x, int z, long seed) {
        int cell = 22;
        // floorDiv keeps negative coordinates in the right cell.
        int gx = Math.floorDiv(x, cell), gz = Math.floorDiv(z, cell);
        // About 34% of cells carry a node.
        if (hash01(gx, gz, seed ^ 0x6a70L) > 0.34) return false;
        int ox = x - gx * cell - cell / 2, oz = z - gz * cell - cell / 2;
        // Radius-2 disc of 13 blocks around the cell centre, at offset 11.
        return ox * ox + oz * oz <= 4;
    }

    public static String organBlock(double roll) {
        return pick(ORGAN_BLOCKS, roll);
    }

    /** The ground block for {@code band} at this roll; SUBSTRATE bands replace only below their accent chance. */
    public static String groundFor(Band band, double roll) {
        if (modeOf(band) == GroundMode.SUBSTRATE) {
            double accent = ACCENT.getOrDefault(band, 0.0);
            if (roll >= accent) return null;
            // Rescale the accepted roll to [0, 1) so the whole palette stays reachable. Example:
            // BILE accent 0.30 and roll 0.15 give 0.5, index 3 of 7, biomass_block. EDGE, with
            // accent 0, always returns null for rolls >= 0.
            roll = accent <= 0 ? 0 : roll / accent;
        }
        return switch (band) {
            case CORE -> pick(CORE_GROUND, roll);
            case LIVING -> pick(LIVING_GROUND, roll);
            case THICKET -> pick(THICKET_GROUND, roll);
            case BILE -> pick(BILE_GROUND, roll);
            case FLESH -> pick(FLESH_GROUND, roll);
            case MASS -> pick(MASS_GROUND, roll);
            default -> null;
        };
    }

    public static String body(Band band, double roll) {
        return roll < 0.15 ? "spore:calcified_biomass_block" : "spore:biomass_block";
    }

    /** Ground for a table-mapped target block; THICKET only takes dirt, mycelium and some stone. */
    public static String ground(Band band, String tableTarget, double roll) {
        return switch (band) {
            case CORE -> pick(CORE_GROUND, roll);
            case LIVING -> pick(LIVING_GROUND, roll);
            case THICKET -> {
                if (tableTarget == null) yield null;
                // Matched by suffix, so ids in any namespace with these endings qualify.
                if (tableTarget.endsWith("infested_dirt") || tableTarget.endsWith("mycelium"))
                    yield pick(THICKET_GROUND, roll);
                // Stone converts on only a third of rolls. Every other THICKET target is left
                // alone.
                yield tableTarget.endsWith("infested_stone") && roll < 0.33 ? "spore:rooted_mycelium" : null;
            }
            default -> null;
        };
    }

    /** Organ blocks and membrane blocks. */
    public static boolean isCoreFeature(String id) {
        for (String s : ORGAN_BLOCKS) if (s.equals(id)) return true;
        return "spore:membrane_block".equals(id);
    }
    private static final String[] ORGAN_BLOCKS = {"spore:organite"};

    // --- mounds and relief ---------------------------------------------------------------------
    /** Mound height at {@code (x, z)}, scaled by the area's MOUNDS share and the local mound scale. */
    public static int moundHeight(Band band, int x, int z, int cx, int cz, double radius, long seed, int maxHeight,
                                  double phaseFactor) {
        // CORE and LIVING take their own flag unblurred. Other bands are blurred over the VOTE
        // samples, so mounds fade out at patch borders.
        double share = band != Band.CORE && band != Band.LIVING ? featureShare(x, z, seed, Feature.MOUNDS)
                : has(band, Feature.MOUNDS) ? 1 : 0;
        if (share <= 0) return 0;
        // Example: 3 of 9 samples in MASS give a scale of (3*8 + 6*1)/9 = 3.33.
        maxHeight = (int) Math.round(maxHeight * share * moundScaleAt(x, z, cx, cz, radius, seed));
        if (maxHeight <= 0) return 0;
        // Weights add to 1, so n stays in [0, 1).
        double n = noise(x + 7000, z - 3000, seed ^ 0x1234567L, 34) * 0.7
                + noise(x - 2200, z + 4400, seed ^ 0x7654321L, 15) * 0.3;
        return switch (band) {
            case LIVING, FLESH -> (int) Math.round(n * maxHeight * phaseFactor);
            // Only the top 45% of the field rises, rescaled to reach maxHeight - 1. The lower part
            // stays flat, so knolls stand apart.
            case THICKET, BILE -> n < 0.55 ? 0 : (int) Math.round((n - 0.55) / 0.45 * (maxHeight - 1) * phaseFactor);
            // Squaring flattens the low values and keeps the peaks tall.
            case MASS -> (int) Math.round(n * n * maxHeight * phaseFactor);
            default -> 0;
        };
    }

    /** Relief around the core, flat inside {@code clear} and tapering in over the next {@code clear} blocks. */
    public static int coreRelief(int x, int z, int cx, int cz, long seed, double phaseFactor, int maxHeight,
                                 double clear) {
        double dx = x - cx, dz = z - cz;
        double d = Math.sqrt(dx * dx + dz * dz);
        if (d <= clear) return 0;
        // Taper runs from 0 at clear to 1 at 2*clear. Example: clear 10 and d 15 give 0.5. The
        // max(1, ...) guards a zero or tiny clear.
        double taper = Math.min(1, (d - clear) / Math.max(1, clear));
        double broad = noise(x - 4000, z + 9000, seed ^ 0x89abcdefL, 44);
        double fine = noise(x + 1200, z - 800, seed ^ 0x1f1f1fL, 19);
        double h = broad * 0.75 + fine * 0.25;
        return (int) Math.round(h * h * maxHeight * phaseFactor * taper);
    }

    public static double moundScale(Band band) {
        return band == Band.MASS ? 8 : 1;
    }

    /** Mound scale averaged over the VOTE samples, so MASS mounds grow in smoothly. */
    private static double moundScaleAt(int x, int z, int cx, int cz, double radius, long seed) {
        double sum = 0;
        for (int[] o : VOTE)
            sum += moundScale(at(x + o[0], z + o[1], cx, cz, radius, seed));
        return sum / VOTE.length;
    }

    // --- fissures ------------------------------------------------------------------------------
    public static final int FISSURE_MAX_DEPTH = 6;
    private static final double FISSURE_HALF = 3.2;
    private static final double FISSURE_SCALE = 46;

    public static int fissureDepth(Band band, int x, int z, int cx, int cz, long seed, double phaseFactor, double clear) {
        double dx = x - cx, dz = z - cz;
        if (dx * dx + dz * dz <= clear * clear) return 0; // the clearing stays clean

        long cs = seed ^ 0xf1552aeL;
        // Distance to the crack iso-line in blocks, normalized by the field's gradient.
        double n = fissureField(x, z, seed, cs);
        double gx = fissureField(x + 2, z, seed, cs) - n;
        double gz = fissureField(x, z + 2, seed, cs) - n;
        // The differences span 2 blocks, so halving the hypotenuse gives the slope per block.
        double grad = Math.hypot(gx, gz) / 2;
        // A flat field would blow the distance up, or divide by zero, so it gets no crack.
        if (grad < 1e-6) return 0;
        // Estimated distance in blocks to the 0.5 iso-line: how far the field is from 0.5, divided
        // by its slope per block.
        double blocks = Math.abs(n - 0.5) / grad;
        if (blocks >= FISSURE_HALF) return 0;

        double t = 1 - blocks / FISSURE_HALF;
        int max = switch (band) {
            case LIVING, BILE -> FISSURE_MAX_DEPTH;
            case CORE -> 0;
            default -> 3;  // shallow scars
        };
        // Reaches full depth once t >= 1/1.8 (about 0.56), i.e. within about 1.4 blocks of the
        // line. Example: blocks 1.6 gives t 0.5, p 0.9, p² 0.81; with max 6 and phase 1 that is
        // round(4.86) = 5.
        double p = Math.min(1, t * 1.8); // quickly to full depth
        // Only where most of the area votes for FISSURES.
        double share = band == Band.CORE ? 0 : featureShare(x, z, seed, Feature.FISSURES);
        // 0.6 of nine samples means at least 6 must vote FISSURES (5/9 is only 0.56).
        if (share < 0.6) return 0;
        return (int) Math.round(p * p * max * phaseFactor);
    }

    /** The noise field behind the cracks, domain-warped so they meander. */
    private static double fissureField(int x, int z, long seed, long crackSeed) {
        double wx = x + (noise(x, z, seed ^ 0x5ea11L, 17) - 0.5) * 14;
        double wz = z + (noise(x, z, seed ^ 0x5ea12L, 17) - 0.5) * 14;
        return noise((int) Math.round(wx), (int) Math.round(wz), crackSeed, FISSURE_SCALE);
    }
}
