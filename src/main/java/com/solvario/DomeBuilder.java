package com.solvario;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Grows two concentric spherical biomass shells around a core, one layer step at a time.
 */
public final class DomeBuilder {
    private DomeBuilder() {}

    /** Delay before building starts (12000 ticks = 10 minutes). */
    public static final int DELAY_TICKS = 12_000;
    /** Cooldown between layer steps, in update cycles. */
    public static final int LAYER_COOLDOWN = 2;
    /** Maximum placements per layer step. */
    private static final int BLOCKS_PER_STEP = 30;
    /** Delay between the two shells, in ticks (1200 = 1 minute). */
    public static final int SHELL_PAUSE_TICKS = 1200;
    /** Number of shells. */
    public static final int SHELL_COUNT = 2;
    /** Maintenance cooldown, in update cycles. */
    public static final int MAINTENANCE_COOLDOWN = 20;
    /** Radius of the foundation. */
    public static final int FOUNDATION_RADIUS = 10;

    /** Inner radius of each shell. */
    private static final int[] SHELL_INNER = {10, 14};
    /** Wall thickness of each shell, in blocks. */
    private static final int SHELL_THICK = 2;
    private static final double DENSITY = 0.94;

    /** Outer radius of a shell, or 0 for an invalid index. */
    public static int shellTop(int shell) { return shell >= 0 && shell < SHELL_COUNT ? SHELL_INNER[shell] + SHELL_THICK : 0; }

    /** Block palette names (namespace:path) — unknown ids are skipped, never fatal. */
    private static final String[] PALETTE = {
            // base biomass (heavily weighted)
            "spore:biomass_block", "spore:biomass_block", "spore:biomass_block", "spore:biomass_block",
            "spore:biomass_block", "spore:biomass_block", "spore:biomass_block", "spore:biomass_block",
            // calcified accents
            "spore:calcified_biomass_block", "spore:calcified_biomass_block",
            // infection variants
            "spore:sicken_biomass_block",
            "spore:rooted_biomass",
            "spore:fungal_shell"
    };

    /** Block used for the bone ribs. */
    private static final String BONE_BLOCK = "spore:mycelium_block";

    /** Persisted dome progress — one per core position. */
    public static final class State {
        public int shell = -1;        // current shell index (-1 before the first)
        public int layer = 0;         // current layer within the shell
        public int cooldown = 0;
        public long nextShellTick = 0;

        /**
         * The dome counts as built once the index has passed the last shell, i.e. it reaches 2.
         */
        public boolean isBuilt() { return shell >= SHELL_COUNT; }

        public CompoundTag write() {
            CompoundTag t = new CompoundTag();
            t.putInt("shell", shell);
            t.putInt("layer", layer);
            t.putInt("cooldown", cooldown);
            t.putLong("next", nextShellTick);
            return t;
        }

        public void read(CompoundTag t) {
            // A missing key reads as 0, so an empty tag restores shell 0 rather than -1.
            shell = t.getInt("shell");
            layer = t.getInt("layer");
            cooldown = t.getInt("cooldown");
            nextShellTick = t.getLong("next");
        }
    }

    /** Every block id the dome places as its wall. */
    private static final Set<ResourceLocation> DOME_IDS =
            new HashSet<>();
    static {
        // Repeated palette entries collapse in the set, and ids that fail to parse are left out.
        for (String s : PALETTE) {
            ResourceLocation id = ResourceLocation.tryParse(s);
            if (id != null) DOME_IDS.add(id);
        }
        DOME_IDS.add(ResourceLocation.parse("spore:membrane_block")); // doors
        ResourceLocation bone = ResourceLocation.tryParse(BONE_BLOCK);
        if (bone != null) DOME_IDS.add(bone); // bone ribs
    }
    /** Whether a state is one of the dome's own wall blocks. */
    private static boolean isDomeBlock(BlockState st) {
        // Cells already holding a dome block are never queued again, which is what lets a layer
        // finish.
        ResourceLocation id =
                BuiltInRegistries.BLOCK.getKey(st.getBlock());
        return id != null && DOME_IDS.contains(id);
    }

    /**
     * Places up to BLOCKS_PER_STEP missing blocks of shell `shell` at height offset `dy` from the center:
     * the spherical band r∈[SHELL_INNER[shell], +2), leaving hash holes (bone ribs stay solid), with
     * membrane doors and mycelium ribs; roots may hang under the upper part of the inner shell.
     * Only replaces blocks Spore considers overwritable. Returns true once the layer has nothing left to place.
     */
    public static boolean buildLayerStep(ServerLevel level,
                                         BlockPos center, int shell, int dy) {
        if (shell < 0 || shell >= SHELL_COUNT) return true;
        int r0 = SHELL_INNER[shell];
        int r1 = r0 + SHELL_THICK;
        // No cell at this height can fall inside the band; for shell 0 that means |dy| >= 12.
        if (Math.abs(dy) >= r1) return true;                      // beyond the shell's top or bottom
        RandomSource rng = level.getRandom();
        // This uses integer division, so for shell 0 it means dy >= 4.
        boolean innerUpper = shell == 0 && dy > r0 / 3;           // roots hang under the upper inner shell
        // Collect the cells of this layer that still need a block.
        List<BlockPos> todo = new ArrayList<>();
        for (int dx = -r1; dx <= r1; dx++) for (int dz = -r1; dz <= r1; dz++) {
            double dist2 = dx * dx + dy * dy + dz * dz;
            // The band is r0² <= d² < r1²; for shell 0 that is 100 <= d² < 144.
            if (dist2 < (double) r0 * r0) continue;                                 // inside the shell
            if (dist2 >= (double) r1 * r1) continue;                                // outside the shell
            // Holes come from a fixed hash, so every rescan skips the same cells and never fills
            // them.
            if (isHole(dx, dy, dz) && !isBone(dx, dy, dz)) continue;                // hole (bone ribs stay solid)
            BlockPos p = center.offset(dx, dy, dz);
            // Skipped cells are not queued, so a layer can report complete while cells in unloaded
            // chunks stay empty.
            if (!level.isLoaded(p)) continue;                     // unloaded: skipped this pass
            BlockState st = level.getBlockState(p);
            if (!isDomeBlock(st) && SporeRefs.isOverwritable(level, p, st)) todo.add(p);
        }
        if (todo.isEmpty()) return true;
        int n = Math.min(BLOCKS_PER_STEP, todo.size());
        for (int i = 0; i < n; i++) {
            // Random removal scatters each step's placements across the layer instead of sweeping
            // in scan order.
            BlockPos p = todo.remove(rng.nextInt(todo.size()));
            int ldx = p.getX() - center.getX();
            int ldy = p.getY() - center.getY();
            int ldz = p.getZ() - center.getZ();
            // Doors get membrane, ribs get bone, the rest comes from the palette.
            Block block = isDoor(ldx, ldy, ldz) ? byId("spore:membrane_block")
                    : isBone(ldx, ldy, ldz) ? byId(BONE_BLOCK) : pick(rng);
            // An id that fails to resolve falls back to a palette block.
            if (block == null) block = pick(rng);
            // UPDATE_CLIENTS sends the change to clients without neighbour updates.
            if (block != null) level.setBlock(p, block.defaultBlockState(), Block.UPDATE_CLIENTS);
            // About 16% of blocks placed in the upper inner shell drop a root into air directly
            // below.
            if (innerUpper && rng.nextDouble() < 0.16) {
                BlockPos under = p.below();
                if (level.isLoaded(under) && level.getBlockState(under).isAir()) {
                    Block roots = byId("spore:fungal_roots");
                    if (roots != null) level.setBlock(under, roots.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
        // This is true only when the whole queue fit in this step (at most 30 cells). Otherwise
        // the next call rescans, and the blocks placed here drop out of the queue.
        return todo.isEmpty();                    // complete this step → advance; otherwise revisit next step
    }

    /** Stable holes from a hash of the local coordinates. */
    private static boolean isHole(int dx, int dy, int dz) {
        long h = (long) dx * 0x9E3779B97F4A7C15L ^ (long) dy * 0xC2B2AE3D27D4EB4FL ^ (long) dz * 0x165667B19E3779F1L;
        h ^= h >>> 31;
        // The test passes for 0xFFFF - 0xF0A3 + 1 = 3933 of 65536 values, about 6%.
        return (h & 0xFFFFL) >= 0xF0A3;          // ~6% holes
    }

    private static final int BONE_MERIDIANS = 6;
    private static final double BONE_HALF = 0.6;
    private static final double[] BONE_LATS = {-0.5, 0.0, 0.5};
    /**
     * Bone ribs: three latitude rings, the vertical axis and six meridians, each BONE_HALF
     * blocks half-width, through the whole shell wall.
     */
    private static boolean isBone(int dx, int dy, int dz) {
        double rad = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (rad < 1.0) return false;
        // The latitude test uses dy/rad: values -0.5, 0 and 0.5 give the equator plus two rings
        // where dy = ±rad/2.
        double cosLat = dy / rad;
        for (double c : BONE_LATS) if (Math.abs(cosLat - c) * rad <= BONE_HALF) return true;
        double rHoriz = Math.sqrt(dx * dx + dz * dz);
        // Only the column dx = dz = 0 passes, marking the vertical axis through the poles.
        if (rHoriz < BONE_HALF) return true;
        double phi = Math.atan2(dz, dx);
        double step = 2 * Math.PI / BONE_MERIDIANS;
        double nearest = Math.round(phi / step) * step;
        // This is the distance from the nearest meridian plane, spaced every 60°. sin is periodic,
        // so the difference needs no wrapping.
        return Math.abs(Math.sin(phi - nearest)) * rHoriz <= BONE_HALF;
    }

    /** Doors: four quadrant gaps filled with membrane. */
    private static final double DOOR_HALF_WIDTH = 0.3;
    private static final int DOOR_HEIGHT = 4;

    /** A door cell: near one of the four axis directions, in the lowest layers at and above the center. */
    private static boolean isDoor(int dx, int dy, int dz) {
        // Doors exist only in layers 0..3 at and above the centre.
        if (dy < 0 || dy >= DOOR_HEIGHT) return false;
        double ang = Math.atan2(dz, dx);
        for (int q = 0; q < 4; q++) {
            double door = q * (Math.PI / 2);
            double diff = ang - door;
            while (diff > Math.PI) diff -= 2 * Math.PI;
            while (diff < -Math.PI) diff += 2 * Math.PI;
            // The tolerance is 0.3 rad either side; at radius 10 that is roughly 6 blocks wide.
            if (Math.abs(diff) < DOOR_HALF_WIDTH) return true;
        }
        return false;
    }

    private static Block pick(RandomSource rng) {
        // 8 of the 13 entries are biomass, so about 62% of plain wall is biomass.
        Block b = byId(PALETTE[rng.nextInt(PALETTE.length)]);
        return b != null ? b : byId("spore:biomass_block");
    }

    private static Block byId(String s) {
        ResourceLocation id = ResourceLocation.tryParse(s);
        if (id == null) return null;
        Block b =
                BuiltInRegistries.BLOCK.get(id);
        // The block registry resolves unknown ids to air, so air is treated as not found.
        return b != null && b != Blocks.AIR ? b : null;
    }
}
