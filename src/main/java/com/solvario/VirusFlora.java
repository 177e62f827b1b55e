package com.solvario;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The living rot's own flora - small sprouts grown on a mound so that it reads alive.
 *
 * Everything here is built out of spore blocks, looked up by id; a block that is not
 * registered is simply skipped.
 *
 * Whether a sprout grows at all, and what sort it is, is a pure function of position
 * and band - so a mound is dressed the same way every time.
 *
 * Everything here is server-side and per mound.
 */
public final class VirusFlora {
    private VirusFlora() {}

    /** Tallest sprout we will build. A mound should have growth on it, not in orbit. */
    private static final int MAX_H = 7;

    /** What a sprout can be. */
    public enum Kind { STALK, SAC, VENT, CORAL }

    /**
     * Fraction of mound columns that carry a sprout, per band. Sparse on purpose: a
     * mound dressed in trees is a grove, and this is a mound.
     */
    public static double density(InfectionBands.Band b) {
        // Any band not listed gets zero, so grows() never fires there and kindsFor() has nothing
        // to pick.
        return switch (b) {
            case EDGE    -> 0.07;
            case LIVING  -> 0.04;
            case BILE    -> 0.05;
            case MASS    -> 0.05;
            case THICKET -> 0.02;
            case FLESH   -> 0.06;
            default      -> 0.0;
        };
    }

    /** What may grow at this depth. */
    private static Kind[] kindsFor(InfectionBands.Band b) {
        // Repeating a kind weights it: EDGE yields a stalk two times in three, and BILE yields
        // coral two times in three.
        return switch (b) {
            case EDGE    -> new Kind[]{ Kind.STALK, Kind.VENT, Kind.STALK };
            case LIVING  -> new Kind[]{ Kind.SAC, Kind.STALK, Kind.VENT };
            case BILE    -> new Kind[]{ Kind.CORAL, Kind.CORAL, Kind.VENT };
            case MASS    -> new Kind[]{ Kind.SAC, Kind.VENT };
            // The thicket grows stalks and coral - flower-like fungal growth, not flesh.
            case THICKET -> new Kind[]{ Kind.STALK, Kind.CORAL };
            case FLESH   -> new Kind[]{ Kind.SAC, Kind.SAC, Kind.STALK };
            default      -> null;
        };
    }

    /** Does a sprout grow at this column? Deterministic from position, not a roll. */
    public static boolean grows(int x, int z, long seed, InfectionBands.Band b) {
        double p = density(b);
        if (p <= 0) return false;
        // Each decision xors its own salt into the seed, so whether a column grows and what it
        // grows come from different hash values.
        double h = hash(x, z, seed ^ 0x0F10A11L);
        return h < p;
    }

    /** What grows at this column. Same column, same answer - every time. */
    public static Kind kindAt(int x, int z, long seed, InfectionBands.Band b) {
        Kind[] kinds = kindsFor(b);
        if (kinds == null) return null;
        // The hash lies in [0,1), so the product stays below kinds.length; 0.7 * 3 floors to 2.
        // The modulo only guards the bound.
        return kinds[(int) (hash(x, z, seed ^ 0x0F10A22L) * kinds.length) % kinds.length];
    }

    /**
     * Grow one sprout at a column. The caller has already tested {@link #grows}.
     * Returns whether anything was built - a column with no floor under it, or with no
     * room over it, is refused rather than grown half-way.
     */
    public static boolean build(ServerLevel level, BlockPos site, long seed, InfectionBands.Band b) {
        Kind kind = kindAt(site.getX(), site.getZ(), seed, b);
        if (kind == null) return false;

        BlockPos base = footing(level, site);
        if (base == null) return false;

        // Height is 2 plus floor(hash * 5), so 2 to 6; a hash of 0.99 gives 6.
        int h = 2 + (int) (hash(site.getX(), site.getZ(), seed ^ 0x0F10A33L) * (MAX_H - 2));
        return switch (kind) {
            case STALK -> stalk(level, base, h, seed);
            case SAC   -> sac(level, base, seed);
            case VENT  -> vent(level, base, Math.min(h, 4), seed);
            case CORAL -> coral(level, base, seed);
        };
    }

    /**
     * Find solid floor to stand on, searching from two blocks above the site down to
     * the site itself, so a small ledge does not stop a sprout.
     */
    private static BlockPos footing(ServerLevel level, BlockPos at) {
        // Searching top-down returns the highest floor with room over it. A block of ours at any
        // of the three levels refuses the whole column.
        for (int dy = 2; dy >= 0; dy--) {
            BlockPos p = new BlockPos(at.getX(), at.getY() + dy, at.getZ());
            // A column with our flora already on it is refused, not re-dressed, so
            // sprouts never pile up on one another. Coral is rooted biomass, which is also band
            // ground, so it counts as ours only above the site.
            if (isOurs(level, p) || dy > 0 && isCoral(level, p)) return null;
            if (standsOn(level, p) && free(level, p.above())) return p;
        }
        return null;
    }

    /** Already our own flora - the compounding guard keys on this. */
    private static final Set<String> OURS = Set.of(
            "spore:fungal_stem", "spore:fungal_stem_top",
            "spore:biomass_bulb", "spore:biomass_lump");

    private static boolean isOurs(ServerLevel level, BlockPos p) {
        // An unloaded cell counts as not ours and its state is never read, so this check does not
        // pull a chunk in.
        if (!level.isLoaded(p)) return false;
        ResourceLocation id = BuiltInRegistries.BLOCK
                .getKey(level.getBlockState(p).getBlock());
        return id != null && OURS.contains(id.toString());
    }

    private static boolean isCoral(ServerLevel level, BlockPos p) {
        return level.isLoaded(p) && level.getBlockState(p).getBlock() == byId("spore:rooted_biomass");
    }

    /** Free space ABOVE a column, so a sprout at this footing is known to fit. */
    private static int headroom(ServerLevel level, BlockPos base, int want) {
        int h = 0;
        while (h < want && free(level, base.above(h + 1))) h++;
        return h;
    }

    /** A thin stalk topped by a cap - the basic fruiting shape, and the one that caps a vent. */
    private static boolean stalk(ServerLevel level, BlockPos base, int h, long seed) {
        Block stem = byId("spore:fungal_stem");
        Block cap = byId("spore:fungal_stem_top");
        if (stem == null) return false;

        // Measure the real headroom first: a height we cannot fit is shortened, so the
        // cap always lands on the top block.
        h = headroom(level, base, h);
        // Two is the least that holds both a stem and a cap.
        if (h < 2) return false;

        for (int i = 1; i <= h; i++) {
            // Without a cap block the whole stalk is stem.
            put(level, base.above(i), i == h && cap != null ? cap : stem);
        }
        return true;
    }

    /** A vent: two or three stalks rising together, a mass with structure to it. */
    private static boolean vent(ServerLevel level, BlockPos base, int h, long seed) {
        Block stem = byId("spore:fungal_stem");
        Block cap = byId("spore:fungal_stem_top");
        if (stem == null) return false;

        boolean any = false;
        // Two or three stalks, since hash * 2 floors to 0 or 1.
        int n = 2 + (int) (hash(base.getX(), base.getZ(), seed ^ 0x0F10A44L) * 2);
        for (int i = 0; i < n; i++) {
            // Centre plus two offsets - enough cluster to read as one growth, not three.
            int dx = i == 0 ? 0 : (i == 1 ? 1 : -1);
            // The feet sit at (0,0), (1,0) and (-1,1) from base, all at the base's height.
            int dz = i == 2 ? 1 : 0;
            BlockPos foot = base.offset(dx, 0, dz);
            if (!standsOn(level, foot)) continue;

            // Each later stalk asks for one less, but never below 1: with h = 4 they want 4, 3 and
            // 2. A one-block stalk is all cap when a cap block exists.
            int hh = headroom(level, foot, Math.max(1, h - i));
            if (hh < 1) continue;
            for (int y = 1; y <= hh; y++) {
                put(level, foot.above(y), y == hh && cap != null ? cap : stem);
            }
            any = true;
        }
        // True if at least one stalk stood. A vent whose feet all lack floor builds nothing.
        return any;
    }

    /** A bulb with smaller sacs beside it - low, dense, mushroomy. */
    private static boolean sac(ServerLevel level, BlockPos base, long seed) {
        Block bulb = byId("spore:biomass_bulb");
        Block lump = byId("spore:biomass_lump");
        // Either sac block alone is enough, and each role falls back to whichever block exists.
        if (bulb == null && lump == null) return false;

        if (!free(level, base.above())) return false;   // nowhere for the bulb

        put(level, base.above(), bulb != null ? bulb : lump);

        // The bulb cell was just tested free, so the sprout counts as built even if no side sac
        // grows.
        boolean any = true;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // Keyed on the neighbour's own column, each side sac grows when its hash is at most
            // 0.45, about 45 percent of the time.
            if (hash(base.getX() + d.getStepX(), base.getZ() + d.getStepZ(), seed ^ 0x0F10A55L) > 0.45) continue;
            BlockPos side = base.relative(d);
            if (!standsOn(level, side)) continue;
            if (!free(level, side.above())) continue;
            put(level, side.above(), lump != null ? lump : bulb);
        }
        return any;
    }

    /**
     * Coral: low branching growth that creeps outward across the mound from a central
     * block.
     */
    private static boolean coral(ServerLevel level, BlockPos base, long seed) {
        Block body = byId("spore:rooted_biomass");
        if (body == null) return false;

        // The centre needs a free cell above the column; test it before placing anything.
        if (!free(level, base.above())) return false;

        put(level, base.above(), body);
        // Then the arms, each a step in a hashed direction, stopping at the first step
        // with no floor or no room.
        BlockPos at = base;
        // Arms run 2 to 4 steps.
        int arms = 2 + (int) (hash(base.getX(), base.getZ(), seed ^ 0x0F10A66L) * 3);
        // Each step starts from the last, so the arms form one winding chain from the centre, not
        // a star.
        for (int i = 0; i < arms; i++) {
            // Adding i to the coordinates varies the direction per step. hash * 4 floors to 0..3,
            // one horizontal direction.
            Direction d = Direction.from2DDataValue((int) (hash(at.getX() + i, at.getZ() - i, seed ^ 0x0F10A77L) * 4) & 3);
            at = at.relative(d);
            if (!standsOn(level, at)) break;
            if (!free(level, at.above())) break;
            put(level, at.above(), body);
        }
        // The centre was placed, so coral counts as built even if the first arm step fails.
        return true;
    }

    /** Free cell we may grow into: air, or a fluid-free, non-colliding block the shared
     *  overwritable set allows. Never a cell that is already our own flora. */
    private static boolean free(ServerLevel level, BlockPos p) {
        if (!level.isLoaded(p)) return false;
        BlockState bs = level.getBlockState(p);
        // Air is accepted before any other test, so it never reaches the overwritable check.
        if (bs.isAir()) return true;
        // Never a cell already ours: placing flora there would bury existing flora.
        if (isOurs(level, p)) return false;
        if (!bs.getFluidState().isEmpty()) return false;           // no fluids, no waterlogging
        if (!bs.getCollisionShape(level, p).isEmpty()) return false; // no clipping a block
        return SporeRefs.isOverwritable(level, p, bs);             // the shared ground/flora set
    }

    /** Solid, full floor under a column. */
    private static boolean standsOn(ServerLevel level, BlockPos base) {
        if (!level.isLoaded(base)) return false;
        BlockState bs = level.getBlockState(base);
        // Slabs, stairs and other partial shapes fail the full-cube test, so sprouts only stand on
        // whole blocks.
        return !bs.isAir() && bs.isCollisionShapeFullBlock(level, base);
    }

    private static void put(ServerLevel level, BlockPos p, Block b) {
        // Every placement re-tests its cell. A later block of the same sprout never overwrites an
        // earlier one.
        if (b == null || !free(level, p)) return;
        // UPDATE_CLIENTS sends the change to clients without notifying neighbours.
        level.setBlock(p, b.defaultBlockState(), Block.UPDATE_CLIENTS);
    }

    /** A cheap, well-mixed hash into [0,1). Never java.util.Random - that is per-object
     *  state and would make a mound dress differently each time. */
    private static double hash(int x, int z, long seed) {
        // The int coordinates widen to long before multiplying, so negative and large coordinates
        // mix across all 64 bits.
        long h = (x * 0x9E3779B185EBCA87L) ^ (z * 0xC2B2AE3D27D4EB4FL) ^ seed;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        // Keeps 53 bits and divides by 2^53, so the largest result is (2^53 - 1) / 2^53, just
        // under 1.
        return ((h >>> 11) & 0x1FFFFFFFFFFFFFL) / (double) (1L << 53);
    }

    private static Block byId(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null) return null;
        // The block registry answers unknown ids with air, so air is treated as not registered.
        Block b = BuiltInRegistries.BLOCK.get(rl);
        return b == null || b == Blocks.AIR ? null : b;
    }
}
