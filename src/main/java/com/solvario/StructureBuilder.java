package com.solvario;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Incremental mound builder for the growth queue. Each {@code buildStep} writes
 * at most ~{@code BLOCKS_PER_STEP} blocks and keeps a {@link Pending} cursor in
 * the queue entry's tag so work survives server restarts.
 */
public final class StructureBuilder {
    /* structure type ids */
    public static final int TYPE_CYST = 1;
    public static final int TYPE_TENDRIL = 2;
    public static final int TYPE_SPIRE = 4;
    public static final int TYPE_TENTACLE = 8;
    public static final int TYPE_CORE_TOWER = 16;
    public static final int TYPE_ARCH = 32;
    public static final int TYPE_POOL = 64;
    public static final int TYPE_NEST = 128;

    /* structure dimensions */
    public static final int SPIRE_BASE_R_MIN = 4, SPIRE_BASE_R_MAX = 6;
    public static final int SPIRE_HEIGHT_MIN = 16, SPIRE_HEIGHT_MAX = 36;
    public static final int SPIRE_SKIRT_MAX = 20;
    public static final int FOOT_FLARE = 1;
    public static final int TOWER_SKIRT_MAX = 24;
    public static final int TENTACLE_BASE_R = 3, TENTACLE_HEIGHT_MIN = 30, TENTACLE_HEIGHT_MAX = 54;
    private static final double TENTACLE_BEND = 0.75;
    public static final int ARCH_SPAN_MIN = 14, ARCH_SPAN_MAX = 28, ARCH_FOOT_MAX = 20;
    public static final int POOL_R_MIN = 6, POOL_R_MAX = 11;

    /* per-structure counts */
    public static final int TENDRIL_COUNT = 10;
    public static final int CYST_COUNT = 8;
    public static final int SPIRE_COUNT = 14;
    public static final int TENTACLE_COUNT = 8;
    public static final int ARCH_COUNT = 6;
    public static final int POOL_COUNT = 5;
    public static final int NEST_COUNT = 9;

    /** per-call block budget so a single queue tick can't stall the server */
    public static final int BLOCKS_PER_STEP = 20;
    /**
     * Cells the scan walker may examine per call, separate from how many it
     * writes, so a long run of rejected cells can't chew a single queue tick.
     */
    public static final int CELLS_PER_STEP = 2048;

    private StructureBuilder() {}

    /** Resumable structure cursor. */
    public static final class Pending {
        public int type;
        public int x, y, z;
        public int progress;
        public long seed;
        public int limit;
        public int tx, tz;

        /**
         * read() pairs each of these short keys with the same field.
         */
        public void write(CompoundTag t) {
            t.putInt("t", type); t.putInt("x", x); t.putInt("y", y); t.putInt("z", z);
            t.putInt("p", progress); t.putLong("s", seed); t.putInt("l", limit);
            t.putInt("tx", tx); t.putInt("tz", tz);
        }
        /**
         * Missing keys read back as zero, so an entry without "l" has no length cap and one
         * without "p" starts from its first cell.
         */
        public static Pending read(CompoundTag t) {
            Pending p = new Pending();
            p.type = t.getInt("t"); p.x = t.getInt("x"); p.y = t.getInt("y"); p.z = t.getInt("z");
            p.progress = t.getInt("p"); p.seed = t.getLong("s"); p.limit = t.getInt("l");
            p.tx = t.getInt("tx"); p.tz = t.getInt("tz");
            return p;
        }
    }

    /** Persisted state machine for the per-infestation growth queue. */
    public static final class State {
        public final ArrayDeque<Pending> queue = new ArrayDeque<>();
        public boolean queueInitP2 = false;
        public boolean queueInitP3 = false;
        public int tendrilsLeft = 0, cystsLeft = 0, spiresLeft = 0, tentaclesLeft = 0;
        public int towerLeft = 0;
        public int archesLeft = 0, poolsLeft = 0, nestsLeft = 0;
        /** Seed of the core tower. */
        public long towerSeed = 0;
        public boolean towerBuilt = false;
        /** All in-flight structures. */
        public final List<Pending> active = new ArrayList<>();
        public int cooldown = 0;

        /**
         * Empty lists are left out; read() treats a missing "actives" or "queue" as empty.
         */
        public CompoundTag write() {
            CompoundTag t = new CompoundTag();
            t.putBoolean("init2", queueInitP2);
            t.putBoolean("init3", queueInitP3);
            t.putInt("cd", cooldown);
            t.putInt("tendrils", tendrilsLeft);
            t.putInt("cysts", cystsLeft);
            t.putInt("spires", spiresLeft);
            t.putInt("tentacles", tentaclesLeft);
            t.putInt("tower", towerLeft);
            t.putInt("arches", archesLeft);
            t.putInt("pools", poolsLeft);
            t.putInt("nests", nestsLeft);
            t.putLong("towerSeed", towerSeed);
            t.putBoolean("towerBuilt", towerBuilt);
            if (!active.isEmpty()) {
                ListTag al = new ListTag();
                for (Pending p : active) {
                    CompoundTag pt = new CompoundTag();
                    p.write(pt);              // full record so re-queued structures resume, not restart
                    al.add(pt);
                }
                t.put("actives", al);
            }
            if (!queue.isEmpty()) {
                ListTag list = new ListTag();
                for (Pending p : queue) {
                    CompoundTag pt = new CompoundTag();
                    p.write(pt);
                    list.add(pt);
                }
                t.put("queue", list);
            }
            return t;
        }

        /**
         * Both collections are cleared first, so reading into a reused State replaces its contents
         * instead of appending.
         */
        public void read(CompoundTag t) {
            queue.clear();
            active.clear();
            // accept the old single "init" flag
            queueInitP2 = t.contains("init2") ? t.getBoolean("init2") : t.getBoolean("init");
            queueInitP3 = t.getBoolean("init3");
            cooldown = t.getInt("cd");
            tendrilsLeft = t.getInt("tendrils");
            cystsLeft = t.getInt("cysts");
            spiresLeft = t.getInt("spires");
            tentaclesLeft = t.getInt("tentacles");
            towerLeft = t.getInt("tower");
            archesLeft = t.getInt("arches");
            poolsLeft = t.getInt("pools");
            nestsLeft = t.getInt("nests");
            towerSeed = t.getLong("towerSeed");
            // saves without the flag count a nonzero tower seed as built
            towerBuilt = t.contains("towerBuilt") ? t.getBoolean("towerBuilt") : towerSeed != 0;
            if (t.contains("actives")) {
                ListTag al = t.getList("actives", Tag.TAG_COMPOUND);
                for (int i = 0; i < al.size(); i++) active.add(Pending.read(al.getCompound(i)));
            } else if (t.contains("active")) {       // saves with a single active slot
                active.add(Pending.read(t.getCompound("active")));
            }
            if (t.contains("queue")) {
                ListTag list = t.getList("queue", Tag.TAG_COMPOUND);
                for (int i = 0; i < list.size(); i++) queue.add(Pending.read(list.getCompound(i)));
            }
        }
    }

    /** Builds up to about {@link #BLOCKS_PER_STEP} blocks. Returns true when the structure is finished. */
    public static boolean buildStep(ServerLevel level, Pending s) {
        // Type ids are distinct powers of two.
        return switch (s.type) {
            case TYPE_CYST -> buildCyst(level, s);
            case TYPE_TENDRIL -> buildTendril(level, s);
            case TYPE_SPIRE -> buildSpire(level, s);
            case TYPE_TENTACLE -> buildTentacle(level, s);
            case TYPE_CORE_TOWER -> buildCoreTower(level, s);
            case TYPE_ARCH -> buildArch(level, s);
            case TYPE_POOL -> buildPool(level, s);
            case TYPE_NEST -> buildNest(level, s);
            // An unknown type reports itself finished without building anything.
            default -> true;
        };
    }

    /* ---------------- spire: resumable freeform cone-with-twist blob ---------------- */

    /**
     * Stateless integer hash of (x, z, seed), returning a value in [0, 1).
     * Used to pick block types per position so a resumed build picks the same ones.
     */
    private static double hashNoise(int x, int z, long seed) {
        // Callers fold y into the z argument as y ^ z, so cells at the same x whose y and z XOR to
        // the same value share a sample.
        long h = (long) x * 0x9E3779B97F4A7C15L
                ^ (long) z * 0xC2B2AE3D27D4EB4FL
                ^ seed;
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        // Take the top 53 bits to produce a uniform double in [0,1).
        return (h >>> 11 & 0x1FFFFFFFFFFFFFL) / (double) 0x20000000000000L;
    }

    /**
     * Integer.MIN_VALUE lies far outside any world height, so it cannot be mistaken for ground.
     */
    private static final int NOT_DRY = Integer.MIN_VALUE;
    /** returns ground Y, or {@code NOT_DRY} when the column's floor is at or below sea level */
    private static int dryGround(ServerLevel level, int x, int z) {
        // OCEAN_FLOOR looks through water, so this is the seabed height rather than the water
        // surface.
        int y = level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z);
        return y <= level.getSeaLevel() ? NOT_DRY : y;
    }

    /**
     * Picks a freeform-spire block, weighted by a noise sample. Weights differ
     * between the top layers (calcified patches over biomass) and the body
     * (mostly biomass), with a small likelihood for sickened accents.
     */
    private static Block pickSpireBlock(double t, boolean isTop) {
        // Any of these may be unregistered; the result is null only when every candidate for that
        // layer is missing, and callers substitute their own fallback.
        Block bio = byId("spore:biomass_block");
        Block calc = byId("spore:calcified_biomass_block");
        Block sick = byId("spore:sicken_biomass_block");
        if (isTop) {
            // top cap: 45% calcified, 55% flesh
            return (t < 0.45 && calc != null) ? calc : (bio != null ? bio : calc);
        }
        // body: 80% flesh, 15% calcified, 5% sickened — mostly flesh with bone shows
        if (t < 0.80 && bio != null) return bio;
        if (t < 0.95 && calc != null) return calc;
        return sick != null ? sick : (bio != null ? bio : calc);
    }

    /**
     * Cyst: an ellipsoid shell, at least as tall as it is wide, resumable via
     * {@link Pending#progress} (a flat block index walked bottom-up). Skins some
     * blocks with membrane so the surface isn't uniform biomass.
     */
    private static boolean buildCyst(ServerLevel level, Pending s) {
        // seed >>> 24 is never negative, so % 2 yields 0 or 1: r is 2 or 3 and ry is r or r + 1.
        // For r = 2, ry = 3: side 5, sideY 7, total 175 cells.
        int r = 2 + (int) ((s.seed >>> 24) % 2);   // base radius 2-3
        int ry = r + (int) ((s.seed >>> 32) % 2);  // height 0-1 beyond the radius
        int side = 2 * r + 1;
        int sideY = 2 * ry + 1;
        int total = side * sideY * side;
        Block bio = byId("spore:biomass_block");
        Block mem = byId("spore:membrane_block");
        if (bio == null) return true;

        int placed = 0;
        int scanned = 0;
        // The height is read once, on the first cell, and kept in s.y so a resumed cyst keeps the
        // same centre; the sea-level probe defers that read until the column's chunk is loaded.
        if (s.progress == 0) {
            if (!level.isLoaded(new BlockPos(s.x, level.getSeaLevel(), s.z))) return false;
            s.y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, s.x, s.z);
        }
        while (placed < BLOCKS_PER_STEP && scanned++ < CELLS_PER_STEP) {
            if (s.progress >= total) return true;
            // progress advances before the shell and loaded checks, so a cell passed over here,
            // including one in an unloaded chunk, is never revisited on a later call.
            int idx = s.progress++;
            // dx varies fastest, then dz, then dy, so the walk fills one horizontal layer at a
            // time from the bottom.
            int dx = idx % side - r;
            int rem = idx / side;
            int dz = rem % side - r;
            int dy = rem / side - ry;
            // Hollow shell: keep only cells between 0.55 and 1.0 of the ellipsoid radius.
            double nr = (double) (dx * dx) / (r * r)
                    + (double) (dy * dy) / (ry * ry)
                    + (double) (dz * dz) / (r * r);
            if (nr < 0.55 || nr > 1.0) continue;
            BlockPos p = new BlockPos(s.x + dx, s.y + dy, s.z + dz);
            if (!level.isLoaded(p)) continue;
            BlockState cur = level.getBlockState(p);
            if (!SporeRefs.isOverwritable(level, p, cur)) continue;
            // About one cell in four (low two bits of idx xor seed are zero) gets membrane when it
            // is registered.
            Block toPlace = (((idx ^ (int) (s.seed >>> 8)) & 3) == 0 && mem != null) ? mem : bio;
            // UPDATE_CLIENTS sends the change to clients without neighbour block updates.
            level.setBlock(p, toPlace.defaultBlockState(), Block.UPDATE_CLIENTS);
            placed++;
        }
        return false;
    }

    /** Tendril: an undulating ground vein the cursor walks step by step, resumable via progress. */
    private static boolean buildTendril(ServerLevel level, Pending s) {
        // Length is 40 to 103 steps before the optional cap; a limit of 0 or below means no cap.
        int length = 40 + (int) (s.seed >>> 24 & 63L);
        if (s.limit > 0) length = Math.min(length, s.limit); // optional length cap
        // The low 16 bits pick the heading in [0, 2π); the next 16 set the phase of the
        // side-to-side wobble.
        double baseAngle = (s.seed & 0xFFFFL) / 65536.0 * Math.PI * 2;
        double jitterPhase = (s.seed >>> 16 & 0xFFFFL) * 0.0001;
        Block bio = byId("spore:biomass_block");
        Block veins = byId("spore:mycelium_veins");
        if (bio == null) return true;

        int placed = 0;
        int scanned = 0;
        while (placed < BLOCKS_PER_STEP && scanned++ < CELLS_PER_STEP) {
            if (s.progress >= length) return true;
            int step = s.progress++;
            // accumulate the jittered direction so the vein wanders smoothly instead of rippling
            double x = 0, z = 0;
            // Position is recomputed from step 0 each time, so it depends only on step and seed
            // and needs no stored heading to resume; the loop runs at most about 104 times.
            for (int i = 0; i <= step; i++) {
                double a = baseAngle + Math.sin(i * 0.30 + jitterPhase) * 0.6;
                x += Math.cos(a);
                z += Math.sin(a);
            }
            int wx = s.x + (int) Math.round(x);
            int wz = s.z + (int) Math.round(z);
            int wy = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, wx, wz);
            BlockPos floor = new BlockPos(wx, wy - 1, wz);
            BlockPos above = new BlockPos(wx, wy, wz);
            if (level.isLoaded(floor)) {
                BlockState cur = level.getBlockState(floor);
                if (!cur.isAir() && SporeRefs.isOverwritable(level, floor, cur)) {
                    level.setBlock(floor, bio.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
            // short side spurs at one and two thirds of the length
            if (step == length / 3 || step == length * 2 / 3) {
                double spurA = baseAngle + (step == length / 3 ? 1.1 : -1.1);
                // Each spur runs 6 to 9 blocks and stops at the first unloaded column.
                for (int k = 1; k <= 6 + (int) (s.seed >>> 40 & 3L); k++) {
                    int sx = wx + (int) Math.round(Math.cos(spurA) * k);
                    int sz = wz + (int) Math.round(Math.sin(spurA) * k);
                    int sy = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sx, sz);
                    BlockPos sp = new BlockPos(sx, sy - 1, sz);
                    if (!level.isLoaded(sp)) break;
                    BlockState spur = level.getBlockState(sp);
                    if (!spur.isAir() && SporeRefs.isOverwritable(level, sp, spur)) level.setBlock(sp, bio.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
            if (veins != null && level.isLoaded(above) && level.getBlockState(above).isAir()) {
                BlockState vs = veins.defaultBlockState();
                // UP is set only when the block has that property; otherwise the vein goes in its
                // default state.
                if (vs.hasProperty(BlockStateProperties.UP)) vs = vs.setValue(BlockStateProperties.UP, true);
                level.setBlock(above, vs, Block.UPDATE_CLIENTS);
            }
            // Each step counts as one toward the budget however many floor, spur and vein blocks
            // it wrote, so a spur step writes well over one block.
            placed++;
        }
        return false;
    }

    /** Tentacle: a tapering column that bends toward (tx, tz) as it rises, with a rooted foot. */
    private static boolean buildTentacle(ServerLevel level, Pending s) {
        // The masks keep both values non-negative: baseR is 3 to 5 and height 30 to 54.
        int baseR = TENTACLE_BASE_R + (int) (s.seed >>> 24 & 0xFF) % 3;
        int height = TENTACLE_HEIGHT_MIN + (int) (s.seed >>> 32 & 0xFFFF) % (TENTACLE_HEIGHT_MAX - TENTACLE_HEIGHT_MIN + 1);
        int side = 2 * baseR + 1;
        int body = height * side * side;
        int footR = baseR + FOOT_FLARE;
        int footSide = 2 * footR + 1;
        int total = body + footSide * footSide;
        // len is at least 1, so a target equal to the base gives a zero lean vector instead of a
        // division by zero.
        double lx = s.tx - s.x, lz = s.tz - s.z;
        double len = Math.max(1, Math.sqrt(lx * lx + lz * lz));
        double ux = lx / len, uz = lz / len;
        Block fallback = byId("spore:calcified_biomass_block");
        if (fallback == null) fallback = byId("spore:biomass_block");
        if (fallback == null) return true;

        int placed = 0;
        int scanned = 0;
        if (s.progress == 0) {
            if (!level.isLoaded(new BlockPos(s.x, level.getSeaLevel(), s.z))) return false;
            s.y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, s.x, s.z);
        }
        while (placed < BLOCKS_PER_STEP && scanned++ < CELLS_PER_STEP) {
            if (s.progress >= total) return true;
            int idx = s.progress;
            // Cells past the body belong to the foot, rooted only after the whole column stands;
            // footStep's -1 leaves progress unchanged so that column is retried.
            if (idx >= body) {
                int r = footStep(level, s, idx - body, footR, s.y, SPIRE_SKIRT_MAX);
                if (r < 0) return false;
                s.progress++;
                placed += r;
                continue;
            }
            // y varies slowest, so the body rises layer by layer, with dx then dz inside each
            // layer.
            int y = idx / (side * side);
            int rem = idx % (side * side);
            int dx = rem % side - baseR;
            int dz = rem / side - baseR;
            double t = height <= 1 ? 0 : (double) y / (height - 1);
            // Radius shrinks linearly to 65% on the top layer: baseR 4 gives 2.6 there.
            double rHere = baseR * (1.0 - t * 0.35);
            if (dx * dx + dz * dz > rHere * rHere) { s.progress++; continue; }
            // quadratic lean toward the target direction
            double bend = t * t * height * TENTACLE_BEND;
            BlockPos p = new BlockPos(s.x + (int) Math.round(ux * bend) + dx, s.y + y,
                    s.z + (int) Math.round(uz * bend) + dz);
            // Unloaded cells return before progress advances, so the next call resumes at this
            // same cell.
            if (!level.isLoaded(p)) return false;
            s.progress++;
            BlockState cur = level.getBlockState(p);
            if (!SporeRefs.isOverwritable(level, p, cur)) continue;
            // noise picks the material; the top three layers use the cap weights
            double mixT = hashNoise(p.getX(), p.getY() ^ p.getZ(), s.seed);
            Block b = pickSpireBlock(mixT, y >= height - 3);
            if (b == null) b = fallback;
            level.setBlock(p, b.defaultBlockState(), Block.UPDATE_CLIENTS);
            placed++;
        }
        return false;
    }

    /**
     * Freeform spire: a tapering cone whose axis drifts slightly with height,
     * with a noise-picked mix of biomass, calcified and sickened blocks and a
     * rooted foot below.
     */
    private static boolean buildSpire(ServerLevel level, Pending s) {
        // baseR is 4 to 6 and height 16 to 36; height - 1 is at least 15, so tHeight never divides
        // by zero.
        int baseR = SPIRE_BASE_R_MIN + (int) (s.seed >>> 24 & 0xFF) % (SPIRE_BASE_R_MAX - SPIRE_BASE_R_MIN + 1);
        int height = SPIRE_HEIGHT_MIN + (int) (s.seed >>> 32 & 0xFFFF) % (SPIRE_HEIGHT_MAX - SPIRE_HEIGHT_MIN + 1);
        int side = 2 * baseR + 1;
        int body = side * side * height;
        int footR = baseR + FOOT_FLARE;
        int footSide = 2 * footR + 1;
        int total = body + footSide * footSide;
        Block fallback = byId("spore:calcified_biomass_block");
        if (fallback == null) fallback = byId("spore:biomass_block");
        if (fallback == null) return true;

        int placed = 0;
        if (s.progress == 0) {
            if (!level.isLoaded(new BlockPos(s.x, level.getSeaLevel(), s.z))) return false;
            s.y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, s.x, s.z);
        }
        int gy = s.y;

        int scanned = 0;
        while (placed < BLOCKS_PER_STEP && scanned++ < CELLS_PER_STEP) {
            if (s.progress >= total) return true;
            int idx = s.progress;
            if (idx >= body) {
                int r = footStep(level, s, idx - body, footR, gy, SPIRE_SKIRT_MAX);
                if (r < 0) return false;
                s.progress++;
                placed += r;
                continue;
            }
            int y = idx / (side * side);
            int rem = idx % (side * side);
            int dx = rem % side - baseR;
            int dz = rem / side - baseR;
            double tHeight = (double) y / (height - 1);
            double rHere = baseR * (1.0 - tHeight * 0.85); // taper toward apex
            // Add a subtle drift to the central axis — turns a perfect cone into a twisted one.
            double twist = tHeight * 0.6;
            // The axis sits 0.7 blocks off centre and turns through at most 0.6 rad between base
            // and apex.
            double cx = Math.cos(twist) * 0.7;
            double cz = Math.sin(twist) * 0.7;
            double ddx = dx - cx, ddz = dz - cz;
            if (ddx * ddx + ddz * ddz > rHere * rHere) { s.progress++; continue; }
            BlockPos p = new BlockPos(s.x + dx, gy + y, s.z + dz);
            if (!level.isLoaded(p)) return false;
            s.progress++;
            BlockState cur = level.getBlockState(p);
            if (!SporeRefs.isOverwritable(level, p, cur)) continue;
            // Block pick from noise keyed by position and seed.
            double mixT = hashNoise(p.getX(), p.getY() ^ p.getZ(), s.seed);
            // The top two layers use the cap weights here, against three on a tentacle.
            boolean isTop = y >= height - 2;
            Block b = pickSpireBlock(mixT, isTop);
            if (b == null) b = fallback;
            level.setBlock(p, b.defaultBlockState(), Block.UPDATE_CLIENTS);
            placed++;
        }
        return false;
    }

    /**
     * Core tower, built bottom-up from the shared {@link CoreTower} layer table:
     * resume-safe because {@code progress} is a flat index walked bottom-up, and
     * each block's material is a pure function of its position and seed. OPENING
     * cells are carved to air.
     */
    private static boolean buildCoreTower(ServerLevel level, Pending s) {
        int height = CoreTower.height(s.seed);
        int r = CoreTower.boundingRadius();
        int side = 2 * r + 1;
        // Layers run from 0 to height inclusive, hence height + 1.
        int total = side * side * (height + 1);
        int placed = 0;
        int scanned = 0;
        // The budget is checked only between cells, so a bottom-layer cell whose footing runs the
        // full 24 blocks can push one call past BLOCKS_PER_STEP.
        while (placed < BLOCKS_PER_STEP && scanned++ < CELLS_PER_STEP) {
            if (s.progress >= total) return true;
            int idx = s.progress;
            int y = idx / (side * side);
            int rem = idx % (side * side);
            int dx = rem % side - r;
            int dz = rem / side - r;
            CoreTower.Part part = CoreTower.partAt(dx, y, dz, height, s.seed);
            if (part == CoreTower.Part.NONE) { s.progress++; continue; }
            BlockPos p = new BlockPos(s.x + dx, s.y + y, s.z + dz);
            if (!level.isLoaded(p)) return false;   // unloaded chunk — retry next step
            s.progress++;
            // Openings are carved so existing blocks there are cleared; air and non-overwritable
            // blocks are left, and carving does not count toward the budget.
            if (part == CoreTower.Part.OPENING) {
                BlockState cur = level.getBlockState(p);
                if (!cur.isAir() && SporeRefs.isOverwritable(level, p, cur)) {
                    level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
                continue;
            }
            BlockState cur = level.getBlockState(p);
            if (!SporeRefs.isOverwritable(level, p, cur)) continue;
            Block b = byId(CoreTower.blockFor(part, hashNoise(p.getX(), p.getY() ^ p.getZ(), s.seed)));
            if (b != null) {
                level.setBlock(p, b.defaultBlockState(), Block.UPDATE_CLIENTS);
                placed++;
            }
            // Foundation columns reach down until they hit ground.
            if (y == 0) placed += footing(level, s.x + dx, s.y, s.z + dz);
        }
        return false;
    }

    /** Descends from a foundation block until it lands on solid ground (or gives up). */
    private static int footing(ServerLevel level, int x, int baseY, int z) {
        Block skirt = byId("spore:biomass_block");
        if (skirt == null) return 0;
        int placed = 0;
        // Stops at the first block that is neither air nor replaceable, at an unloaded chunk, or
        // after 24 blocks; the count goes to the caller's budget.
        for (int d = 1; d <= TOWER_SKIRT_MAX; d++) {
            BlockPos fp = new BlockPos(x, baseY - d, z);
            if (!level.isLoaded(fp)) break;
            BlockState fs = level.getBlockState(fp);
            if (!fs.isAir() && !fs.canBeReplaced()) break;   // ground reached
            level.setBlock(fp, skirt.defaultBlockState(), Block.UPDATE_CLIENTS);
            placed++;
        }
        return placed;
    }

    /**
     * Arch: a sine arc of bone with flesh patches, spanning across the direction
     * toward (tx, tz) and swept as a small rounded brush. The cells at both ends
     * are filled down to ground.
     */
    private static boolean buildArch(ServerLevel level, Pending s) {
        // span is 14 to 28; rise = round(span * 0.62), e.g. span 20 gives 12 and span 28 gives 17.
        int span = ARCH_SPAN_MIN + (int) (s.seed >>> 24 & 0xFFFF) % (ARCH_SPAN_MAX - ARCH_SPAN_MIN + 1);
        int rise = (int) Math.round(span * 0.62);
        int th = span >= 22 ? 2 : 1; // thickness half-width; broad arches are 5 wide
        int steps = span * 3;         // three samples per block of span so the brush strokes overlap
        int side = 2 * th + 1;        // cube cross-section
        int perStep = side * side * side;
        // For span 20: th 1, side 3, perStep 27, steps 60, total 61 * 27 = 1647 cells; the + 1
        // includes the far end at u = 1.
        int total = (steps + 1) * perStep;

        // When (tx, tz) equals (x, z) both axis components are zero, so every sample lands over
        // the base column.
        double lx = s.tx - s.x, lz = s.tz - s.z;
        double len = Math.max(1, Math.sqrt(lx * lx + lz * lz));
        double ax = -lz / len, az = lx / len; // perpendicular — the membrane's face

        Block bone = byId("spore:calcified_biomass_block");
        Block flesh = byId("spore:biomass_block");
        if (bone == null) bone = flesh;
        if (bone == null) return true;

        int placed = 0;
        int scanned = 0;
        if (s.progress == 0) {
            if (!level.isLoaded(new BlockPos(s.x, level.getSeaLevel(), s.z))) return false;
            s.y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, s.x, s.z);
        }
        while (placed < BLOCKS_PER_STEP && scanned++ < CELLS_PER_STEP) {
            if (s.progress >= total) return true;
            int idx = s.progress;
            int step = idx / perStep;
            int rem = idx % perStep;
            // The trim limit is th² + th: with th 1 it is 2, dropping the 8 corners (sum 3); with
            // th 2 it is 6.
            int dx = rem % side - th;
            int dy = rem / side % side - th;
            int dz = rem / (side * side) - th;
            if (dx * dx + dy * dy + dz * dz > th * th + th) { s.progress++; continue; } // corner trim
            // For span 20 the rooted ends are steps 0, 1, 59 and 60; for span 14 (steps 42) only
            // steps 0 and 42.
            double u = (double) step / steps;
            // off runs from -span/2 to +span/2 across the target line, and h peaks at rise at
            // mid-span.
            double off = (u - 0.5) * span;
            double h = rise * Math.sin(Math.PI * u);
            int wx = s.x + (int) Math.round(ax * off) + dx;
            int wz = s.z + (int) Math.round(az * off) + dz;
            BlockPos p = new BlockPos(wx, s.y + (int) Math.round(h) + dy, wz);
            if (!level.isLoaded(p)) return false;   // unloaded chunk — retry next step
            s.progress++;
            BlockState cur = level.getBlockState(p);
            if (!SporeRefs.isOverwritable(level, p, cur)) {
                continue;
            }
            // some flesh membrane mixed with bone ribs
            Block b = (hashNoise(p.getX(), p.getY() ^ p.getZ(), s.seed) < 0.82 || flesh == null) ? bone : flesh;
            level.setBlock(p, b.defaultBlockState(), Block.UPDATE_CLIENTS);
            placed++;
            // anchor-adjacent columns root down to the ground so the feet never float
            if (u < 0.02 || u > 0.98) placed += fillDown(level, wx, p.getY(), wz, ARCH_FOOT_MAX, bone);
        }
        return false;
    }

    /**
     * Bile pool: a depression carved into dry ground with a noise-warped rim,
     * fringed with calcified blocks, lined with crusted bile and flesh, and
     * filled with bile at a fixed level.
     */
    private static boolean buildPool(ServerLevel level, Pending s) {
        // r is 6 to 11 and depth 3 to 6.
        int r = POOL_R_MIN + (int) (s.seed >>> 24 & 0xFF) % (POOL_R_MAX - POOL_R_MIN + 1);
        int depth = 3 + (int) (s.seed >>> 36 & 3L);
        int side = 2 * r + 3;          // one block of margin beyond the rim
        int total = side * side;
        Block bile = byId("spore:bile");
        Block crust = byId("spore:crusted_bile");
        Block bone = byId("spore:calcified_biomass_block");
        Block flesh = byId("spore:gastric_biomass_block");
        Block plain = byId("spore:biomass_block");
        if (flesh == null) flesh = plain;
        if (flesh == null) return true;
        if (plain == null) plain = flesh;
        if (bone == null) bone = flesh;

        int placed = 0;
        int scanned = 0;
        // A centre that is not dry ends the pool before any block is written, and s.y keeps the
        // centre's ground height for every later column.
        if (s.progress == 0) {
            if (!level.isLoaded(new BlockPos(s.x, level.getSeaLevel(), s.z))) return false;
            int g = dryGround(level, s.x, s.z);
            if (g == NOT_DRY) return true;   // ocean columns never start pools
            s.y = g;
        }
        while (placed < BLOCKS_PER_STEP && scanned++ < CELLS_PER_STEP) {
            if (s.progress >= total) return true;
            int idx = s.progress;
            int dx = idx % side - (r + 1);
            int dz = idx / side - (r + 1);
            double d = Math.sqrt((double) dx * dx + (double) dz * dz);
            // 2-wide noise cells warp the rim
            double edge = r * (0.86 + hashNoise(dx >> 1, dz >> 1, s.seed) * 0.28);
            if (d > edge) { s.progress++; continue; }
            int wx = s.x + dx, wz = s.z + dz;
            BlockPos probe = new BlockPos(wx, s.y, wz);
            if (!level.isLoaded(probe)) return false;   // unloaded chunk — retry next step
            s.progress++;
            double t = d / Math.max(1, edge);
            // depth 4 gives dig 4 at the centre, 3 at t = 0.5 and 0 once t passes about 0.94,
            // where the lip is laid instead.
            int dig = (int) Math.round(depth * (1.0 - t * t));   // deepest at the centre
            int ground = dryGround(level, wx, wz);
            // A wet column is skipped even inside the basin.
            if (ground == NOT_DRY) continue;
            if (dig <= 0) {
                // the rim lip: a calcified bite-piece fringes the basin
                BlockPos lip = new BlockPos(wx, ground, wz);
                BlockState cur = level.getBlockState(lip);
                if (SporeRefs.isOverwritable(level, lip, cur)) {
                    level.setBlock(lip, bone.defaultBlockState(), Block.UPDATE_CLIENTS);
                    placed++;
                }
                continue;
            }
            // ground is the first free y, so ground - 1 is the top solid block; with ground 70 and
            // dig 3 the loop clears 69, 68 and 67 and the bed lines 66.
            int floor = ground - 1 - dig;
            int poolY = s.y - depth;   // bile level is fixed by the centre's ground height
            for (int y = ground - 1; y > floor; y--) {
                BlockPos p = new BlockPos(wx, y, wz);
                BlockState cur = level.getBlockState(p);
                if (cur.isAir()) continue;
                if (!SporeRefs.isOverwritable(level, p, cur)) break;   // stop at blocks that may not be replaced
                level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                placed++;
            }
            BlockPos bed = new BlockPos(wx, floor, wz);
            BlockState bs = level.getBlockState(bed);
            if (SporeRefs.isOverwritable(level, bed, bs)) {
                double roll = hashNoise(wx, wz, s.seed);
                Block liner = (roll < 0.35 && crust != null) ? crust
                        : (roll < 0.6 ? flesh : plain);
                level.setBlock(bed, liner.defaultBlockState(), Block.UPDATE_CLIENTS);
                placed++;
            }
            // seed the bile low in the basin but only with standing room for it
            if (bile != null && floor <= poolY && ground - 1 > poolY) {
                // Each column gets at most one bile block, at poolY, and only into air.
                BlockPos surf = new BlockPos(wx, poolY, wz);
                if (level.getBlockState(surf).isAir()) {
                    level.setBlock(surf, bile.defaultBlockState(), Block.UPDATE_CLIENTS);
                    placed++;
                }
            }
        }
        return false;
    }

    /**
     * Nest: a low round mound of rooted biomass, with egg sacs or bulbs near
     * the centre and mycelium veins scattered on top.
     */
    private static boolean buildNest(ServerLevel level, Pending s) {
        // r is 4 to 7, so the square walks 81 to 225 cells.
        int r = 4 + (int) (s.seed >>> 24 & 3L);
        int side = 2 * r + 1;
        int total = side * side;
        Block mound = byId("spore:rooted_biomass");
        if (mound == null) mound = byId("spore:biomass_block");
        if (mound == null) return true;
        Block sac = byId("spore:exploding_lump");
        Block bulb = byId("spore:biomass_bulb");
        Block veins = byId("spore:mycelium_veins");

        int placed = 0;
        int scanned = 0;
        while (placed < BLOCKS_PER_STEP && scanned++ < CELLS_PER_STEP) {
            if (s.progress >= total) return true;
            int idx = s.progress;
            int dx = idx % side - r;
            int dz = idx / side - r;
            double d = Math.sqrt((double) dx * dx + (double) dz * dz);
            if (d > r) { s.progress++; continue; }   // square bounding box, round nest
            int wx = s.x + dx, wz = s.z + dz;
            // Only this chunk check uses s.y, which buildNest never sets; heights come from each
            // column's own heightmap.
            BlockPos probe = new BlockPos(wx, s.y, wz);
            if (!level.isLoaded(probe)) return false;   // unloaded chunk — retry next step
            s.progress++;
            int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, wx, wz);
            // low swell: centre stands tallest, rim sits right on the ground
            int lift = (int) Math.round((1.0 - d / r) * 2.0);
            // If nothing is stacked, top + 1 is the blocking ground cell itself, so no furniture
            // goes on that column.
            int top = ground - 1;
            for (int y = ground; y <= ground + lift; y++) {
                BlockPos p = new BlockPos(wx, y, wz);
                BlockState cur = level.getBlockState(p);
                if (!cur.isAir() && !cur.canBeReplaced()) break;   // stop at solid blocks
                level.setBlock(p, mound.defaultBlockState(), Block.UPDATE_CLIENTS);
                top = y;
                placed++;
            }
            // crown furniture: eggs cluster on the centre, mycelium covers the rest
            double roll = hashNoise(wx, wz, s.seed ^ 0x5AC5L);
            if (d < r * 0.6 && roll < 0.22) {
                Block egg = (roll < 0.12 && sac != null) ? sac : bulb;
                if (egg != null) {
                    BlockPos p = new BlockPos(wx, top + 1, wz);
                    if (level.getBlockState(p).isAir()) {
                        level.setBlock(p, egg.defaultBlockState(), Block.UPDATE_CLIENTS);
                        placed++;
                    }
                }
            } else if (veins != null && roll > 0.72) {
                BlockPos p = new BlockPos(wx, top + 1, wz);
                if (level.getBlockState(p).isAir()) {
                    BlockState vs = veins.defaultBlockState();
                    if (vs.hasProperty(BlockStateProperties.UP)) vs = vs.setValue(BlockStateProperties.UP, true);
                    level.setBlock(p, vs, Block.UPDATE_CLIENTS);
                    placed++;
                }
            }
        }
        return false;
    }

    /**
     * Roots one column of a spire/tentacle foot: returns the number of blocks
     * placed, 0 when the cell is outside the footprint, -1 when the column's
     * top is in an unloaded chunk (retry later).
     */
    private static int footStep(ServerLevel level, Pending s, int i, int footR, int gy, int max) {
        // i indexes a (2 footR + 1)² square with dx fastest; cells outside the disc return 0
        // without touching the world.
        int span = 2 * footR + 1;
        int dx = i % span - footR;
        int dz = i / span - footR;
        double dist = Math.sqrt((double) dx * dx + (double) dz * dz);
        if (dist > footR) return 0;
        int x = s.x + dx, z = s.z + dz;
        double core = footR - 1;
        // outer rim columns start lower than the core
        int top = gy - 1 - (int) Math.max(0, Math.round(dist - core));
        BlockPos first = new BlockPos(x, top, z);
        if (!level.isLoaded(first)) return -1;   // unloaded chunk — retry next step
        int placed = 0;
        for (int y = top; y > top - max; y--) {
            BlockPos p = new BlockPos(x, y, z);
            if (!level.isLoaded(p)) break;
            BlockState bs = level.getBlockState(p);
            if (!bs.isAir() && !bs.canBeReplaced()) break;   // ground reached
            // Mixing y into the first key gives each block down the column its own material
            // sample.
            Block skirt = pickSpireBlock(hashNoise(x * 3 + y, z * 3, s.seed), false);
            if (skirt == null) skirt = byId("spore:biomass_block");
            if (skirt == null) break;
            level.setBlock(p, skirt.defaultBlockState(), Block.UPDATE_CLIENTS);
            placed++;
        }
        return placed;
    }

    /** Roots one column straight down from {@code fromY} until it lands on ground. */
    private static int fillDown(ServerLevel level, int x, int fromY, int z, int max, Block with) {
        int placed = 0;
        // Starts one below fromY, writes at most max blocks and returns the count for the caller's
        // budget.
        for (int d = 1; d <= max; d++) {
            BlockPos fp = new BlockPos(x, fromY - d, z);
            if (!level.isLoaded(fp)) break;       // never scribble on an unloaded chunk
            BlockState fs = level.getBlockState(fp);
            if (!fs.isAir() && !fs.canBeReplaced()) break;
            level.setBlock(fp, with.defaultBlockState(), Block.UPDATE_CLIENTS);
            placed++;
        }
        return placed;
    }

    /**
     * Heals ONE layer of an already-standing core tower: air cells get their
     * part's material back, everything else is left alone. Places at most
     * {@code budget} blocks.
     */
    public static void repairTowerLayer(ServerLevel level, BlockPos base, long seed, int dy, int budget) {
        int height = CoreTower.height(seed);
        // Same 0..height layer range as buildCoreTower; any other dy does nothing.
        if (dy < 0 || dy > height) return;
        int r = CoreTower.boundingRadius();
        int placed = 0;
        for (int dx = -r; dx <= r && placed < budget; dx++) {
            for (int dz = -r; dz <= r && placed < budget; dz++) {
                CoreTower.Part part = CoreTower.partAt(dx, dy, dz, height, seed);
                // Openings stay open, unloaded cells are skipped rather than deferred, and a
                // budget of 0 or less places nothing.
                if (part == CoreTower.Part.NONE || part == CoreTower.Part.OPENING) continue;
                BlockPos p = new BlockPos(base.getX() + dx, base.getY() + dy, base.getZ() + dz);
                if (!level.isLoaded(p)) continue;
                BlockState cur = level.getBlockState(p);
                if (!cur.isAir()) continue;   // only air is refilled
                Block b = byId(CoreTower.blockFor(part, hashNoise(p.getX(), p.getY() ^ p.getZ(), seed)));
                if (b != null) {
                    level.setBlock(p, b.defaultBlockState(), Block.UPDATE_CLIENTS);
                    placed++;
                }
            }
        }
    }

    private static Block byId(String s) {
        ResourceLocation id = ResourceLocation.tryParse(s);
        // tryParse returns null for a malformed id.
        if (id == null) return null;
        Block b = BuiltInRegistries.BLOCK.get(id);
        // The block registry answers an unknown id with air, so air counts as not registered and
        // callers see null.
        return (b == null || b == Blocks.AIR) ? null : b;
    }
}
