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
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Builds the biomass ring step by step under a per-step block-write budget and cell cap, keeping
 * its resume point in State.
 */
public final class BiomassBuilder {
    // {@link #buildRingStep} return codes.
    /** Work was done or is still pending in this ring. */
    public static final int RING_IN_PROGRESS = 0;
    /** Ring exhausted with ground resolved: the ring is complete. */
    public static final int RING_COMPLETE = 1;
    /** Ring exhausted but no ground was resolved. */
    public static final int RING_NOT_READY = 2;

    /** Max surface growths placed per step. */
    private static final int GROWTHS_PER_STEP = 6;
    /** Max virus-flora spores grown per step. */
    private static final int FLORA_PER_STEP = 6;
    /**
     * Cap on cells examined per step. It is checked only before a column starts, so one column can
     * push the count past it.
     */
    private static final int CELLS_PER_STEP = 4096;
    /** Max blocks scanned downward when backfilling a column. */
    private static final int BACKFILL_LIMIT = 160;

    private BiomassBuilder() {
    }

    /**
     * Resumable per-ring build state, serialisable to NBT.
     */
    public static final class State {
        public int ring = 0;
        public int cooldown = 0;
        public int sweeps = 0;
        public int cursor = 0;
        /** Work was queued in this ring. */
        public boolean dirty = false;
        /** The last sweep found nothing to fix or build. */
        public boolean lastClean = false;
        /** Position of the first block queued in the last working step. */
        public int lastWorkX, lastWorkY, lastWorkZ;
        /** Ring of that position, or -1. */
        public int lastWorkRing = -1;

        public CompoundTag write() {
            CompoundTag t = new CompoundTag();
            t.putInt("ring", ring);
            t.putInt("cd", cooldown);
            t.putInt("sweeps", sweeps);
            t.putInt("cursor", cursor);
            t.putBoolean("dirty", dirty);
            t.putBoolean("clean", lastClean);
            t.putInt("lwx", lastWorkX);
            t.putInt("lwy", lastWorkY);
            t.putInt("lwz", lastWorkZ);
            t.putInt("lwr", lastWorkRing);
            return t;
        }

        public void read(CompoundTag t) {
            ring = t.getInt("ring");
            cooldown = t.getInt("cd");
            sweeps = t.getInt("sweeps");
            cursor = t.getInt("cursor");
            dirty = t.getBoolean("dirty");
            lastClean = t.getBoolean("clean");
            lastWorkX = t.getInt("lwx");
            lastWorkY = t.getInt("lwy");
            lastWorkZ = t.getInt("lwz");
            // Tags without "lwr" read as -1 (no last work). Other missing keys read as 0 or false.
            lastWorkRing = t.contains("lwr") ? t.getInt("lwr") : -1;
        }
    }

    /**
     * What the biomass ring grows: plain biomass weighted by repetition, with
     * the other biomass variants mixed in.
     */
    private static final String[] PALETTE = {
            "spore:biomass_block",
            "spore:biomass_block",
            "spore:biomass_block",
            "spore:biomass_block",
            "spore:calcified_biomass_block",
            "spore:sicken_biomass_block",
            "spore:gastric_biomass_block",
            "spore:rooted_biomass",
            "spore:fungal_shell",
    };

    /** Copy of the biomass palette ids. */
    public static String[] paletteIds() {
        // Returns a copy so callers cannot change the weighting of the shared palette.
        return PALETTE.clone();
    }

    private static final Set<ResourceLocation> BIOMASS_IDS = new HashSet<>();
    /** Everything we may place: our palette, band ground blocks and membrane. */
    private static final Set<ResourceLocation> PLACEABLE;

    /** Cell cost charged for a column skipped over standing bile. */
    private static final int POOL_PROBE = 12;

    static {
        // Ids that fail to parse are dropped silently and never count as biomass.
        for (String s : PALETTE) {
            ResourceLocation id = ResourceLocation.tryParse(s);
            if (id != null) BIOMASS_IDS.add(id);
        }
        PLACEABLE = new HashSet<>();
        PLACEABLE.addAll(BIOMASS_IDS);
        for (String s : InfectionBands.groundBlockIds()) {
            ResourceLocation id = ResourceLocation.tryParse(s);
            if (id != null) PLACEABLE.add(id);
        }
        // Membrane blocks count as placeable too.
        ResourceLocation membrane = ResourceLocation.tryParse("spore:membrane_block");
        if (membrane != null) PLACEABLE.add(membrane);
    }

    /**
     * Runs one bounded, resumable pass over a ring: reclaims infected crust,
     * carves and fills columns toward the planned height, then places pools,
     * flora and surface growth within the step budget.
     *
     * @return one of {@link #RING_IN_PROGRESS}, {@link #RING_COMPLETE},
     *         {@link #RING_NOT_READY}
     */
    public static int buildRingStep(ServerLevel level, BlockPos center, int ring, int outerRadius,
            double radius, long seed, int phase, boolean terraform, int maxMound,
            RandomSource rng, State state, GroundMap map, boolean mapComplete, int keepClear) {
        List<BlockPos> todo = new ArrayList<>();
        List<InfectionBands.Band> todoBand = new ArrayList<>();
        List<Integer> todoTop = new ArrayList<>();
        List<BlockPos> pools = new ArrayList<>();
        List<BlockPos> carve = new ArrayList<>();
        List<BlockPos> growth = new ArrayList<>();
        List<BlockPos> flora = new ArrayList<>();
        List<InfectionBands.Band> floraBand = new ArrayList<>();
        List<InfectionBands.Band> growthBand = new ArrayList<>();
        int known = 0;
        int inBioCells = 0; // eligible in-ring columns actually examined
        int cells = 0;
        // Budget in block writes per step, shared by carves and placements.
        int budget = Config.TERRAFORM_BLOCKS_PER_STEP.get();
        int idx = -1;
        int cursorAtEntry = state.cursor;
        int resume = -1;   // first in-ring slot walked past the cell cap, or -1
        // The annulus holds columns with ring² <= dx²+dz² < (ring+1)². For ring 3 that is 9..15:
        // (3,1)=10 and (3,2)=13 are in, while (2,2)=8 and (4,0)=16 are out.
        int lo = ring;
        int hi = ring + 1;
        double outer2 = (double) outerRadius * outerRadius;
        // Plans scale up over the first four phases.
        double phaseFactor = Math.min(1.0, (phase + 1) / 4.0);
        boolean consume = Config.CONSUME_BUILDS.get();
        int cx = center.getX();
        int cz = center.getZ();
        // Columns within keepClear of the centre are not terraformed.
        int clear2 = keepClear * keepClear;

        scan:
        for (int dx = -hi; dx <= hi; dx++) {
            for (int dz = -hi; dz <= hi; dz++) {
                int hd2 = dx * dx + dz * dz;
                if (hd2 < lo * lo || hd2 >= hi * hi) continue;
                // Stable raster slot for EVERY annulus column - even ones that
                // `continue` below - so the cursor is a true resume point.
                idx++;
                // The slot number is taken before this filter, so slots do not depend on
                // outerRadius or the cursor.
                if (hd2 > outer2 || idx < state.cursor) continue;

                // The budget counts queued placements plus carves. It is shared with the apply
                // phase below.
                if (cells > CELLS_PER_STEP || todo.size() + carve.size() >= budget) {
                    // Replay this slot next step; everything before is known done.
                    resume = idx;
                    break scan;
                }

                int x = cx + dx, z = cz + dz;
                inBioCells++;
                int groundY = map.get(x, z);
                if (groundY == GroundMap.NONE) {
                    // Unknown ground: scan the column unless the map is complete.
                    if (mapComplete) continue;
                    groundY = backfill(level, x, z);
                    // A backfill is charged a flat 40 cells, whatever it actually scanned.
                    cells += 40;
                    if (groundY == Integer.MIN_VALUE) continue;
                    map.set(x, z, groundY);
                }
                known++;

                InfectionBands.Band band = InfectionBands.at(x, z, cx, cz, radius, seed);
                TerraformPlan.ColumnPlan plan = TerraformPlan.planFor(groundY, band, x, z, cx, cz, radius, seed, phaseFactor, maxMound, center.getY());

                // Queue size before this column. Surface growth later uses it to require that the
                // column queued nothing.
                int owed = todo.size();
                // Reclaim the plan's crust: full infected blocks that are not
                // this band's ground are queued for replacement.
                for (int y = plan.crustTop(); y >= plan.crustBottom(); y--) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (!level.isLoaded(p)) continue;
                    cells++;
                    BlockState bs = level.getBlockState(p);
                    ResourceLocation id = BuiltInRegistries.BLOCK.getKey(bs.getBlock());
                    if (id == null) continue;
                    // Ground of this band, frozen blocks, bile and core features (the organite that
                    // pickBlock puts on organ nodes) are left as they are.
                    if (InfectionBands.isGroundOf(band, id.toString())) continue;
                    if (SporeRefs.isFrozen(id) || isBile(id) || InfectionBands.isCoreFeature(id.toString())) continue;
                    if (isInfectedTerrain(id) && bs.isCollisionShapeFullBlock(level, p)) {
                        todo.add(p);
                        todoBand.add(band);
                        todoTop.add(plan.targetY());
                    }
                }

                if (terraform && hd2 > clear2) {
                    // Carve our own blocks out of the column unless our body
                    // already stands just above its base.
                    if (plan.carves() && !standsHere(level, x, plan.baseY() + 1, z)) {
                        for (int y = plan.carveFrom(); y >= plan.carveTo(); y--) {
                            BlockPos p = new BlockPos(x, y, z);
                            if (!level.isLoaded(p)) continue;
                            cells++;
                            BlockState bs = level.getBlockState(p);
                            if (bs.isAir()) continue;
                            ResourceLocation cid = BuiltInRegistries.BLOCK.getKey(bs.getBlock());
                            // Never bile, frozen blocks or decoration.
                            if (cid != null && !isBile(cid)
                                    && (BIOMASS_IDS.contains(cid) || isInfectedTerrain(cid))
                                    && !SporeRefs.isFrozen(cid)
                                    && !InfectionBands.isDecor(cid.toString())) carve.add(p);
                        }
                    }

                    // Fill upward toward the levelled height, unless the top
                    // is open over standing bile.
                    if (openAt(level, x, plan.crustTop(), z)
                            && standingBile(level, x, plan.crustTop(), z)) {
                        // This skips the fill, pool, flora and growth steps for the column. Crust
                        // and carve work already queued stays.
                        cells += POOL_PROBE;
                        continue;
                    }
                    boolean blocked = false;
                    // Filling stops at the first blocking cell. Cells below it may already be
                    // queued.
                    for (int y = plan.fillFrom(); y <= plan.targetY() && !blocked; y++) {
                        BlockPos p = new BlockPos(x, y, z);
                        if (!level.isLoaded(p)) break;
                        cells++;
                        BlockState bs = level.getBlockState(p);
                        boolean full = bs.isCollisionShapeFullBlock(level, p);
                        ResourceLocation fid = BuiltInRegistries.BLOCK.getKey(bs.getBlock());
                        // Tested before the placeable check, so any liquid block stops the fill,
                        // including this mod's own liquids.
                        if (bs.getBlock() instanceof LiquidBlock) {
                            // Liquid blocks the column.
                            blocked = true;
                            continue;
                        }
                        // Placeable and infected blocks never set blocked. They are only queued
                        // when outside PLACEABLE and without collision.
                        if (fid != null && (PLACEABLE.contains(fid) || isInfectedTerrain(fid))) {
                            // Our own blocks never block the column; only
                            // non-solid, collisionless infected terrain outside
                            // the placeable set is refilled.
                            if (!SporeRefs.isFrozen(fid) && !full
                                    && !PLACEABLE.contains(fid)
                                    && bs.getCollisionShape(level, p).isEmpty()) {
                                todo.add(p);
                                todoBand.add(band);
                                todoTop.add(plan.targetY());
                            }
                            continue;
                        }
                        if (bs.isAir() || bs.canBeReplaced()) {
                            todo.add(p);
                            todoBand.add(band);
                            todoTop.add(plan.targetY());
                        } else if (!consume || !SporeRefs.isConsumable(level, p, bs)) {
                            // A solid block that cannot be consumed blocks the column.
                            blocked = true;
                        } else {
                            // Consumable block: replaced, the column stays buildable.
                            todo.add(p);
                            todoBand.add(band);
                            todoTop.add(plan.targetY());
                        }
                    }

                    // Wet valley basins at or above sea level become bile pools.
                    if (plan.valley() && !blocked
                            && plan.targetY() >= level.getSeaLevel() - 1
                            && InfectionBands.featureShare(x, z, seed, InfectionBands.Feature.WET) >= 0.5
                            && plan.targetY() <= plan.baseY()
                            && plan.targetY() <= center.getY()
                            && isBasin(map, x, z, cx, cz, radius, seed, phaseFactor, maxMound,
                                    center.getY(), plan.targetY())) {
                        BlockPos surface = new BlockPos(x, plan.targetY(), z);
                        if (level.isLoaded(surface)) pools.add(surface);
                    }

                    // Flora and surface growth only on unblocked columns that
                    // are neither valleys nor carved.
                    if (!blocked && !plan.valley() && !plan.carves()) {
                        if (VirusFlora.grows(x, z, seed, band)) {
                            BlockPos foot = new BlockPos(x, plan.targetY(), z);
                            if (level.isLoaded(foot)) {
                                cells++;
                                flora.add(foot);
                                floraBand.add(band);
                            }
                        } else if (todo.size() == owed
                                    && InfectionBands.hasSurfaceGrowth(x, z, seed)) {
                            // Above-ground growth stands on untouched ground:
                            // nothing queued for this column.
                            BlockPos top = new BlockPos(x, plan.targetY() + 1, z);
                            if (level.isLoaded(top) && level.getBlockState(top).isAir()) {
                                cells++;
                                growth.add(top);
                                growthBand.add(band);
                            }
                        }
                    }
                }
            }
        }

        // Resume next step by replaying only this slot, or - if the annulus
        // finished within budget - restart the ring fresh for the next cycle.
        state.cursor = Math.max(0, resume);

        // Read before the apply loops below drain both lists.
        boolean queued = !todo.isEmpty() || !carve.isEmpty();
        if (queued) {
            state.dirty = true;
            // Records the first queued position, preferring placements over carves.
            BlockPos at = !todo.isEmpty() ? todo.get(0) : carve.get(0);
            state.lastWorkX = at.getX();
            state.lastWorkY = at.getY();
            state.lastWorkZ = at.getZ();
            state.lastWorkRing = ring;
        }

        // Apply carves first, then placements, in random order within the budget.
        if (!carve.isEmpty()) {
            // Carves take budget first; placements only get what remains.
            int n = Math.min(budget, carve.size());
            for (int i = 0; i < n; i++) {
                level.setBlock(carve.remove(rng.nextInt(carve.size())), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
            budget -= n;
        }
        int n = Math.min(budget, todo.size());
        for (int i = 0; i < n; i++) {
            // The three parallel lists must lose the same index so band and top stay aligned with
            // the position.
            int pick = rng.nextInt(todo.size());
            BlockPos p = todo.remove(pick);
            InfectionBands.Band band = todoBand.remove(pick);
            int top = todoTop.remove(pick);
            // Air and replaceable cells always get a block, even without a pick.
            boolean hole = level.getBlockState(p).isAir() || level.getBlockState(p).canBeReplaced();
            String want = pickBlock(band, p, top, center, seed, rng);
            // A non-hole with no pick is left unchanged.
            if (want == null && hole) want = InfectionBands.body(band, rng.nextDouble());
            if (want != null) {
                Block b = byId(want);
                if (b == null) b = byId("spore:biomass_block"); // fallback
                if (b != null) {
                    level.setBlock(p, b.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
        budget -= n;

        // Turn pool surfaces into bile where they are biomass under open air.
        Block bile = byId("spore:bile");
        if (bile != null) {
            for (BlockPos p : pools) {
                // A pool surface becomes bile only if it is biomass by now (placed this step or
                // earlier) and has air above.
                if (!level.getBlockState(p.above()).isAir()) continue;
                ResourceLocation id = BuiltInRegistries.BLOCK.getKey(
                        level.getBlockState(p).getBlock());
                if (id != null && BIOMASS_IDS.contains(id)) {
                    level.setBlock(p, bile.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }

        // Grow a bounded number of flora per step.
        if (!flora.isEmpty()) {
            // Picks at random without replacement. Leftovers are dropped and found again on a
            // later scan.
            int f = Math.min(FLORA_PER_STEP, flora.size());
            for (int i = 0; i < f; i++) {
                int pick = rng.nextInt(flora.size());
                VirusFlora.build(level, flora.remove(pick), seed, floraBand.remove(pick));
            }
        }

        // Place a bounded number of surface growths per step.
        if (!growth.isEmpty()) {
            int g = Math.min(GROWTHS_PER_STEP, growth.size());
            for (int i = 0; i < g; i++) {
                int pick = rng.nextInt(growth.size());
                BlockPos p = growth.remove(pick);
                InfectionBands.Band band = growthBand.remove(pick);
                NexusGrowth.placeDeco(level, p, NexusGrowth.surfaceGrowth(band,
                        InfectionBands.surfaceGrowthRoll(p.getX(), p.getZ(), seed)), null);
            }
        }

        // Only a pass that queued no carves or placements can finish the ring.
        if (!queued) {
            // Nothing queued. If the raster paused on the budget, report
            // IN_PROGRESS so the cursor resumes here.
            if (resume >= 0) return RING_IN_PROGRESS;
            // No eligible columns, or any resolved ground, completes the ring.
            if (inBioCells == 0) return RING_COMPLETE;
            // If columns were examined but none had resolvable ground, the ring is not ready.
            return known > 0 ? RING_COMPLETE : RING_NOT_READY;
        }
        // There was build work this cycle: rescan from the same slot next step.
        state.cursor = cursorAtEntry;
        return RING_IN_PROGRESS;
    }

    /**
     * Whether one of our solid blocks stands at the given cell; an unloaded
     * cell counts as standing.
     */
    private static boolean standsHere(ServerLevel level, int x, int y, int z) {
        BlockPos p = new BlockPos(x, y, z);
        // An unloaded cell counts as standing, so carving is skipped there rather than risked.
        if (!level.isLoaded(p)) return true;
        BlockState bs = level.getBlockState(p);
        if (bs.isAir() || !bs.isCollisionShapeFullBlock(level, p)) return false;
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(bs.getBlock());
        if (id == null || isBile(id)) return false;
        return BIOMASS_IDS.contains(id) || isInfectedTerrain(id);
    }

    /**
     * A basin: no known neighbour plans lower than {@code targetY}, and at
     * least one plans higher.
     */
    private static boolean isBasin(GroundMap map, int x, int z, int cx, int cz,
            double radius, long seed, double phaseFactor, int maxMound, int nexusY, int targetY) {
        // Only the four orthogonal neighbours are checked. If all four are unknown, this returns
        // false.
        boolean dips = false;
        for (int i = 0; i < 4; i++) {
            int nx = x + (i == 0 ? 1 : i == 1 ? -1 : 0);
            int nz = z + (i == 2 ? 1 : i == 3 ? -1 : 0);
            int gy = map.get(nx, nz);
            if (gy == GroundMap.NONE) continue; // unknown ground
            TerraformPlan.ColumnPlan np = TerraformPlan.planFor(gy,
                    InfectionBands.at(nx, nz, cx, cz, radius, seed), nx, nz, cx, cz,
                    radius, seed, phaseFactor, maxMound, nexusY);
            // Any lower neighbour means water would drain, so the column is not a basin.
            if (np.targetY() < targetY) return false;
            if (np.targetY() > targetY) dips = true;
        }
        return dips;
    }

    /** Whether the cell is loaded and air. */
    private static boolean openAt(ServerLevel level, int x, int y, int z) {
        BlockPos p = new BlockPos(x, y, z);
        return level.isLoaded(p) && level.getBlockState(p).isAir();
    }

    /**
     * Whether bile lies within 12 blocks at or below {@code fromY}; an
     * unloaded cell ends the search with false.
     */
    private static boolean standingBile(ServerLevel level, int x, int fromY, int z) {
        // Checks fromY down to fromY - 11, which is 12 cells.
        for (int y = fromY; y > fromY - POOL_PROBE; y--) {
            BlockPos p = new BlockPos(x, y, z);
            if (!level.isLoaded(p)) return false;
            if (isBile(BuiltInRegistries.BLOCK.getKey(level.getBlockState(p).getBlock()))) return true;
        }
        return false;
    }

    private static boolean isBile(ResourceLocation id) {
        return SporeRefs.isBile(id);
    }

    /**
     * Scans down from the ocean-floor top for the first block that is not
     * ours and returns its Y raised by up to {@code INFECT_DEPTH}; returns the
     * lowest cell scanned if none is found within {@link #BACKFILL_LIMIT}, or
     * {@link Integer#MIN_VALUE} if an unloaded cell is reached.
     */
    private static int backfill(ServerLevel level, int x, int z) {
        int depth = Config.INFECT_DEPTH.get();
        // The ocean-floor heightmap gives the Y above the top non-fluid solid block. Minus one
        // lands on that block, so columns under water start at their floor.
        int top = level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z) - 1;
        int lowest = top; // lowest cell scanned; only used if none found
        // n counts every scanned cell, air included. The scan never reaches the minimum build
        // height itself.
        for (int y = top, n = 0; n < BACKFILL_LIMIT && y > level.getMinBuildHeight(); n++, y--) {
            BlockPos p = new BlockPos(x, y, z);
            if (!level.isLoaded(p)) return Integer.MIN_VALUE;
            lowest = y;
            BlockState bs = level.getBlockState(p);
            if (bs.isAir()) continue;
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(bs.getBlock());
            if (id == null) continue;
            // Spore blocks, including bile, and mycelium are stepped through as existing cover.
            if (BIOMASS_IDS.contains(id) || isInfectedTerrain(id)) continue; // ours: keep descending to the real ground
            // First real ground: rest up to one infection depth above it.
            return y + Math.min(n, depth);
        }
        // No real ground within the limit: the lowest scanned cell is used, so the column still
        // gets a value.
        return lowest;
    }

    private static String pickBlock(InfectionBands.Band band, BlockPos p, int top, BlockPos center,
            long seed, RandomSource rng) {
        // Organ nodes take an organ block.
        if (InfectionBands.has(band, InfectionBands.Feature.ORGANS)
                && InfectionBands.isOrganNode(p.getX(), p.getZ(), seed)) {
            // Organ nodes apply at every height of the column, ignoring top.
            return InfectionBands.organBlock(rng.nextDouble());
        }
        // Cells below top get body blocks. Top and anything above it get the band's ground block.
        if (p.getY() < top) return InfectionBands.body(band, rng.nextDouble());
        // The top cell gets the band's ground block.
        return InfectionBands.groundFor(band, rng.nextDouble());
    }

    /** Spore blocks and mycelium count as infected terrain. */
    private static boolean isInfectedTerrain(ResourceLocation id) {
        // The whole spore namespace counts, bile included. Callers that must spare bile check
        // isBile separately.
        if ("spore".equals(id.getNamespace())) return true;
        return "minecraft".equals(id.getNamespace()) && "mycelium".equals(id.getPath());
    }

    private static Block byId(String s) {
        ResourceLocation id = ResourceLocation.tryParse(s);
        if (id == null) return null;
        Block b = BuiltInRegistries.BLOCK.get(id);
        // The block registry returns air for unknown ids, so air is treated as not found and is
        // never placed from here.
        return (b == null || b == Blocks.AIR) ? null : b;
    }
}
