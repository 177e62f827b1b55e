package com.solvario;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The nexus spreads by walking the surface under it. This class owns that walk.
 *
 * Each nexus writes only into its own {@link State}.
 */
public final class NexusGrowth {

    /**
     * The mutable half of a nexus: what is still to walk and the memory of
     * ground that has already been seen.
     */
    public static final class State {
        private final ArrayDeque<Long> frontier = new ArrayDeque<>();
        /** Ground already seen, one bit each. */
        private final VisitedBits visited = new VisitedBits();
        private int idleCycles = 0;
        private boolean seeded = false;
        /** Foreign blocks waiting to be decayed at the edge. */
        private final ArrayDeque<Long> creep = new ArrayDeque<>();
        /** Ground height of every column reached, per nexus. Measured once, read after that. */
        private final GroundMap groundMap = new GroundMap();
        /** Saved flag for whether the ground map is complete. */
        private boolean mapComplete = true;
        private int reseedWait = 0;
        /** Distance from the heart that converted ground has reached. */
        private double covered = 0.0;

        public int idleCycles() { return idleCycles; }
        /** Edge pointers waiting to be walked. */
        public int frontierSize()  { return frontier.size(); }
        /** Positions remembered as seen. */
        public int visitedSize()   { return visited.size(); }
        /** Where the converted ground has reached. */
        public double covered()   { return covered; }
        public GroundMap groundMap()        { return groundMap; }
        public boolean mapComplete()        { return mapComplete; }
        /** Mark ground as seen; false if it already was. */
        boolean mark(int x, int y, int z)  { return visited.mark(x, y, z); }
        /**
         * Give up on the seen-set so an uncovered front is walked again.
         */
        void forgetVisited() {
            visited.clear();
        }
        /**
         * Chunks the front is currently waiting on, so they can be held loaded.
         */
        public Set<Long> frontChunks(int maxChunks) {
            // Keeps queue order, so chunks near the head of the frontier come first; duplicates
            // collapse.
            LinkedHashSet<Long> out = new LinkedHashSet<>();
            int scanned = 0;
            for (Long key : frontier) {
                // Stops at maxChunks distinct chunks or after FRONT_SCAN queue entries, whichever
                // comes first.
                if (out.size() >= maxChunks || ++scanned > FRONT_SCAN) break;
                BlockPos p = BlockPos.of(key);
                // The arithmetic shift floors negative coordinates, so x = -1 falls in chunk -1.
                out.add(ChunkPos.asLong(p.getX() >> 4, p.getZ() >> 4));
            }
            return out;
        }
        /**
         * Raise, never lower.
         */
        public void coverAtLeast(double reached) {
            if (reached > covered) {
                covered = reached;
            }
        }

        /**
         * Resets seeded, idle time and coverage, but keeps the ground map and the reseed cooldown.
         */
        public void clear() {
            frontier.clear();
            visited.clear();
            creep.clear();
            idleCycles = 0;
            seeded = false;
            covered = 0.0;
        }

        /**
         * Empty the queues but keep what was measured.
         */
        public void park() {
            // Keeps seeded, coverage and idle time. With the frontier empty, the next tick reseeds
            // the heart ring if coverage is short of the radius.
            frontier.clear();
            visited.clear();
            creep.clear();
        }

        /**
         * Queue a foreign block to be decayed later; the queue is capped at
         * {@link #CREEP_MAX}.
         */
        void creepAdd(long key) {
            // When full, new entries are refused and the older ones kept.
            if (creep.size() < CREEP_MAX) creep.addLast(key);
        }

        /** Foreign blocks still waiting to be decayed at the dissolving edge. */
        public int creepSize() {
            return creep.size();
        }

        /**
         * A snapshot small enough to sit in the save. The frontier, the seen-set
         * and the ground map are serialized too; the creep queue is not.
         */
        public CompoundTag write() {
            CompoundTag t = new CompoundTag();
            t.putBoolean("seeded", seeded);
            t.putInt("idle", idleCycles);
            t.putDouble("covered", covered);
            long[] f = new long[frontier.size()];
            int i = 0;
            for (Long v : frontier) f[i++] = v;
            t.put("frontier", new LongArrayTag(f));
            t.put("vkeys", new LongArrayTag(visited.keys()));
            t.put("vbits", new LongArrayTag(visited.words()));
            t.put("gkeys", new LongArrayTag(groundMap.keys()));
            t.put("gvals", new LongArrayTag(groundMap.words()));
            t.putBoolean("gmap", mapComplete);
            t.putInt("reseed", reseedWait);
            return t;
        }

        public void read(CompoundTag t) {
            // clear() keeps the ground map, so it is emptied separately before loading.
            clear();
            groundMap.clear();
            // A missing key reads as false.
            mapComplete = t.getBoolean("gmap");
            reseedWait = t.getInt("reseed");
            groundMap.load(t.getLongArray("gkeys"), t.getLongArray("gvals"));
            seeded = t.getBoolean("seeded");
            idleCycles = t.getInt("idle");
            covered = t.getDouble("covered");
            // The frontier comes back in its saved order; the creep queue starts empty.
            for (long v : t.getLongArray("frontier")) frontier.addLast(v);
            long[] keys = t.getLongArray("vkeys");
            // An empty new-format seen-set also reaches the fallback, which then finds no old key
            // and loads nothing.
            if (keys.length > 0) {
                visited.load(keys, t.getLongArray("vbits"));
            } else if (t.contains("visited")) {
                // Older saves stored the seen-set as packed positions.
                for (long v : t.getLongArray("visited")) {
                    BlockPos p = BlockPos.of(v);
                    visited.mark(p.getX(), p.getY(), p.getZ());
                }
            }
        }
    }

    /**
     * The world as seen from one nexus.
     */
    record Zone(int cx, int cz, double radius, double bandRadius, long seed,
                Map<Long, Integer> ground, GroundMap map) {

        InfectionBands.Band bandAt(int x, int z) {
            return InfectionBands.at(x, z, cx, cz, bandRadius, seed);
        }

        boolean contains(int x, int z) {
            double dx = x - cx;
            double dz = z - cz;
            // Inclusive, so a column exactly on the radius is inside.
            return dx * dx + dz * dz <= radius * radius;
        }

        static Zone of(NexusEntity nx, double radius, State state) {
            int cx = nx.blockPosition().getX();
            int cz = nx.blockPosition().getZ();
            // The bands are laid out for the phase's target radius, capped at the largest phase
            // radius, as soon as it exceeds the current radius. Bands therefore do not shift as
            // the front grows into them.
            double band = Math.max(radius,
                    Math.min(maxRadius(), phaseTargetRadius(nx.getPhase())));
            // Each zone gets a fresh ground cache, so column heights are cached for one pass only.
            // The ground map belongs to the state and outlives the pass.
            return new Zone(cx, cz, radius, band, InfectionBands.seedFor(cx, cz),
                    new HashMap<>(), state.groundMap);
        }
    }

    /** Idle cycles of the walk after which maintenance runs. */
    public static final int IDLE_GATE_CYCLES = 20;

    /** Columns re-checked per maintenance pass. */
    public static final int MAINTENANCE_SAMPLES = 32;

    /** Most blocks of one column a maintenance pass looks at. */
    public static final int MAINTENANCE_REACH = 48;

    /** Blocks digested per column per pass. */
    public static final int MAINTENANCE_BITES = 1;

    /** Blocks of foreign ground eaten per cycle at the dissolving edge. */
    public static final int CREEP_PER_CYCLE = 6;

    /** Bound on the creep queue; further entries are refused. */
    public static final int CREEP_MAX = 4096;

    /**
     * Minimum cycles between fresh walks of the same territory.
     */
    public static final int RESEED_COOLDOWN = 60;

    /** Most front chunks reported at once. */
    public static final int FRONT_CHUNKS = 12;

    /**
     * Queue entries scanned when collecting front chunks.
     */
    private static final int FRONT_SCAN = 512;

    /**
     * Inside this fraction of the radius water always turns to bile.
     */
    private static final double BIO_CORE_FRACTION = 0.25;

    /** Chance, per converted ground block, of growing something on it. */
    private static final double DECORATION_CHANCE = 0.30;

    /**
     * Share of rises that are spikes.
     */
    private static final double SPIKE_CHANCE = 0.12;

    /** Chance a ceiling growth is placed under an overhang. */
    private static final double CEILING_KEEP = 0.40;

    public static double bioCoreRadius(double radius) { return BIO_CORE_FRACTION * radius; }

    /**
     * Chance that a log sprouts a dead branch when it is infected.
     */
    private static final double BRANCH_CHANCE = 0.22;

    private NexusGrowth() {}

    private static final ResourceLocation WATER_ID = rl("minecraft:water");
    private static final ResourceLocation LAVA_ID  = rl("minecraft:lava");
    private static final ResourceLocation AIR_ID   = rl("minecraft:air");
    private static final ResourceLocation MYCELIUM_ID = rl("minecraft:mycelium");

    private static final ResourceLocation ROTTEN_LOG = rl("spore:rotten_log");
    private static final Direction[] DIRS =
            {Direction.DOWN, Direction.NORTH,
                    Direction.SOUTH, Direction.EAST,
                    Direction.WEST, Direction.UP};
    private static final Direction[] HORIZ =
            {Direction.NORTH, Direction.SOUTH,
                    Direction.EAST, Direction.WEST};

    /** Marker for a column whose ground has not been measured yet. */
    private static final int NO_GROUND = Integer.MIN_VALUE;

    /** How far from a leaf its trunk is searched for. */
    private static final int TRUNK_REACH = 4;

    /**
     * Radius of each phase, scaled and never shrinking from one phase to the
     * next. Missing entries repeat the previous radius.
     */
    public static double[] phaseRadii() {
        List<? extends Number> cfg = Config.PHASE_RADII.get();
        double scale = Config.RADIUS_SCALE.get();
        // An empty list still yields one radius.
        double[] out = new double[Math.max(1, cfg.size())];
        double prev = 1.0;
        for (int i = 0; i < out.length; i++) {
            double v = i < cfg.size() && cfg.get(i) != null ? cfg.get(i).doubleValue() : prev;
            // Each radius is at least the previous one and never below 1.0. Entries 8, 16, 12 with
            // scale 2 give 16, 32, 32.
            out[i] = Math.max(prev, v * scale);
            prev = out[i];
        }
        return out;
    }

    public static double effectiveRadius(NexusEntity nx) {
        return PhaseProgress.radiusFor(nx.getPoints(), phaseRadii(), Config.POINTS_PER_PHASE.get(),
                Config.FINAL_PHASE_BUFFER.get());
    }

    public static double phaseTargetRadius(int phase) {
        double[] r = phaseRadii();
        // Phases below zero use the first radius; phases past the list use the last.
        return r[Math.max(0, Math.min(phase, r.length - 1))];
    }

    public static double maxRadius() {
        return PhaseProgress.maxRadius(phaseRadii());
    }

    /**
     * One pass eats at most the configured budget of blocks; a step budget
     * bounds the cost of finding them.
     */
    public static int tick(ServerLevel level, NexusEntity nx, State s) {
        double radius = effectiveRadius(nx);
        double maxR = maxRadius();
        // Too small to grow: no seeding happens, and idle time is not counted.
        if (radius < 1.0) { s.idleCycles = 0; return 0; }

        int cx = nx.blockPosition().getX(), cz = nx.blockPosition().getZ();
        // The heart ring sits one block below the nexus entity.
        int cy = nx.blockPosition().getY() - 1;
        BlockPos center = new BlockPos(cx, cy, cz);
        // Growth never goes past the largest phase radius.
        double clampedR = Math.min(radius, maxR);

        // The cooldown counts down every tick. The reseed check below allows half a block of
        // slack, so rounding alone never restarts a finished front: with clampedR 32, covered 31.6
        // counts as done and 31.4 does not.
        if (s.reseedWait > 0) s.reseedWait--;
        // A front that has stopped growing before it covered its territory is
        // seeded again.
        if (!s.seeded
                || (s.frontier.isEmpty() && s.covered + 0.5 < clampedR)) {
            // The seen-set is only dropped once the cooldown has run out. Until then seed() finds
            // the heart ring already marked and queues nothing, so a stalled front costs a cheap
            // check per tick instead of a full rewalk.
            if (s.seeded && s.reseedWait <= 0) {
                s.forgetVisited();
                s.reseedWait = RESEED_COOLDOWN;
                SolvaRio.LOGGER.debug(
                        "[Solvario] front stalled at {} of {}, walking out again",
                        (int) s.covered, (int) clampedR);
            }
            seed(level, center, s);
            s.seeded = true;
        }

        int budget     = Config.INFECTION_PER_CYCLE.get();
        int depth      = Config.INFECT_DEPTH.get();
        boolean bileFromWater = Config.BILE_FROM_WATER.get();
        double effR2   = clampedR * clampedR;
        double bioCore2 = bioCoreRadius(clampedR) * bioCoreRadius(clampedR);
        RandomSource rng = level.getRandom();
        Zone zone = Zone.of(nx, clampedR, s);
        Map<Long, Integer> groundCache = zone.ground();

        // Two budgets, because they answer different things. Eaten blocks bound
        // the growth rate; steps bound the cost of finding them.
        int stepBudget = budget * 4;
        int processed = 0;
        int steps = 0;
        // Entries requeued since the last loaded one within the radius was read.
        int requeued = 0;
        // Caps how many out-of-radius or unloaded entries may be rotated to the back before a
        // readable one turns up. One full turn of the queue plus one means nothing readable is
        // left this tick, so the loop stops rather than spending the step budget on the same
        // entries. Rotated entries are never dropped.
        int requeueLimit = s.frontier.size() + 1;
        // Where the eaten ground reaches in this tick.
        double maxD2 = s.covered * s.covered;  // state never recedes
        // Steps run to four per block of budget. With a budget of 50, a tick reads at most 200
        // frontier entries even if it eats fewer blocks.
        while (processed < budget && steps < stepBudget && !s.frontier.isEmpty()) {
            steps++;
            long key = s.frontier.pollFirst();
            BlockPos pos = BlockPos.of(key);

            double ddx = pos.getX() - cx, ddz = pos.getZ() - cz;
            double d2 = ddx * ddx + ddz * ddz;
            if (d2 > effR2) {
                // Beyond the radius: send it to the back of the line.
                s.frontier.addLast(key);
                if (++requeued <= requeueLimit) continue;
                break;
            }

            // Not loaded yet: put it back and carry on.
            if (!level.isLoaded(pos)) {
                s.frontier.addLast(key);
                if (++requeued <= requeueLimit) continue;
                break;
            }
            requeued = 0;
            BlockState bs = level.getBlockState(pos);
            // Air is neither eaten nor walked through. Open space is crossed only by
            // surface-following steps and by the neighbours of logs.
            if (bs.isAir()) {
                continue;
            }
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(bs.getBlock());
            if (id == null) continue;

            // Snow is left alone, but the walk goes on through it.
            if (SNOW_IDS.contains(id)) {
                enqueueNeighbors(level, pos, s, depth, groundCache);
                continue;
            }
            // Already ours: only walk on.
            if ("spore".equals(id.getNamespace()) || MYCELIUM_ID.equals(id)) {
                // Ground already converted still extends the coverage. A restarted walk over old
                // territory therefore satisfies the reseed check quickly.
                if (d2 > maxD2) maxD2 = d2;
                enqueueNeighbors(level, pos, s, depth, groundCache);
                continue;
            }

            if (DESTROY_IDS.contains(id)) {
                // Removed vines, lichen and carpets count toward neither the budget nor the
                // coverage.
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                enqueueNeighbors(level, pos, s, depth, groundCache);
                continue;
            }

            // Unbreakable blocks are a wall: neither eaten nor walked through.
            if (bs.getDestroySpeed(level, pos) < 0.0f) {
                continue;
            }

            boolean isWater = WATER_ID.equals(id);
            boolean isLava  = LAVA_ID.equals(id);

            if (isWater || isLava) {
                // Lava always becomes bile. Water becomes bile only when the config allows it or
                // when it lies inside the bio core: with clampedR 40 the core radius is 10, so
                // water within 10 blocks horizontally always turns.
                if (isLava || bileFromWater || d2 < bioCore2) {
                    place(level, pos, "spore:bile");
                    nx.addInfected(1);
                    processed++;
                    if (d2 > maxD2) maxD2 = d2;
                }
                // propagate either way
                enqueueNeighbors(level, pos, s, depth, groundCache);
                continue;
            }

            // Read before convertOne, because after conversion the position no longer holds a log.
            boolean wasLog = bs.is(BlockTags.LOGS);
            int conv = convertOne(level, pos, bs, id, rng, zone);
            if (conv != 0) {
                nx.addInfected(1);
                processed++;
                if (d2 > maxD2) maxD2 = d2;
                // Only converted ground gets growths on it.
                if (conv == 1 && rng.nextDouble() < DECORATION_CHANCE
                        * InfectionBands.decorDensity(pos.getX(), pos.getZ(), zone.seed()))
                    decorate(level, pos, rng, center, bioCore2, zone);
            }
            // Logs spread in all directions so the walk can climb trees.
            if (wasLog) {
                enqueueLogNeighbors(level, pos, s, depth, groundCache);
            } else {
                enqueueNeighbors(level, pos, s, depth, groundCache);
            }
        }

        // Assigned directly, but maxD2 started from covered squared, so this never lowers it.
        s.covered = Math.sqrt(maxD2);

        // Idle only counts once the radius has reached the current phase's target.
        if (processed > 0) {
            // Any eaten block resets idle time. Idle time only rises when nothing was eaten and
            // the radius is within half a block of the phase target.
            s.idleCycles = 0;
        } else if (clampedR >= phaseTargetRadius(nx.getPhase()) - 0.5) {
            // Saturates instead of wrapping to a negative count.
            if (s.idleCycles < Integer.MAX_VALUE) s.idleCycles++;
        } else {
            s.idleCycles = 0;
        }
        return processed;
    }

    /**
     * Re-check ground already walked: sample random columns inside the radius
     * and digest what regrew there.
     */
    public static int tickMaintenance(ServerLevel level, NexusEntity nx, State state, int samples, double radius) {
        if (samples <= 0) return 0;
        double maxR = Math.min(radius, maxRadius());
        if (maxR < 1.0) return 0;
        int cx = nx.blockPosition().getX(), cz = nx.blockPosition().getZ();
        RandomSource rng = level.getRandom();
        // The band layout follows the nexus's own radius, while sampling uses the passed radius
        // capped at the largest phase radius.
        Zone zone = Zone.of(nx, Math.max(1.0, effectiveRadius(nx)), state);
        int repaired = 0;
        double bioCore2 = bioCoreRadius(maxR) * bioCoreRadius(maxR);
        boolean bileFromWater = Config.BILE_FROM_WATER.get();
        for (int i = 0; i < samples; i++) {
            // Uniform point in the disc.
            double a = rng.nextDouble() * Math.PI * 2.0;
            // The square root spreads samples evenly over the area; without it, half the samples
            // would land within half the radius. A roll of 0.25 lands at half of maxR.
            double d = maxR * Math.sqrt(rng.nextDouble());
            int x = cx + (int) Math.round(Math.cos(a) * d);
            int z = cz + (int) Math.round(Math.sin(a) * d);
            BlockPos col = new BlockPos(x, nx.blockPosition().getY(), z);
            if (!level.isLoaded(col)) continue;
            // The heightmap gives the first free cell above the column, so one less is its top
            // block.
            int topY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
            repaired += digestColumn(level, nx, x, topY, z, rng, zone, bioCore2, bileFromWater, cx, cz, state);
        }
        return repaired;
    }

    /**
     * Mature the surface of one column, then digest up to
     * {@link #MAINTENANCE_BITES} foreign blocks from its floor upward.
     */
    private static int digestColumn(ServerLevel level, NexusEntity nx, int x, int topY, int z,
                                   RandomSource rng, Zone zone, double bioCore2, boolean bileFromWater,
                                   int cx, int cz, State state) {
        int depth = Config.INFECT_DEPTH.get();
        int from = floorOf(level, x, z, zone, depth);
        if (from == NO_GROUND) return 0;
        // At least one cell and at most MAINTENANCE_REACH. With topY 70 and a floor of 60, the
        // column spans 11 cells.
        int cells = Math.min(MAINTENANCE_REACH, Math.max(1, topY - from + 1));
        int eaten = 0;

        // The surface is matured even when nothing below it is foreign.
        matureSurface(level, x, topY, z, rng, zone);

        // Scans upward from the floor, so the deepest foreign block in reach is digested first.
        for (int dy = 0; dy < cells; dy++) {
            if (eaten >= MAINTENANCE_BITES) break;
            BlockPos pos = new BlockPos(x, from + dy, z);
            // An unloaded cell ends the column; the rest is left for a later sample.
            if (!level.isLoaded(pos)) return eaten;
            BlockState bs = level.getBlockState(pos);
            if (bs.isAir()) continue;
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(bs.getBlock());
            if (id == null) continue;
            if (SporeRefs.isProtected(level, pos, bs)) continue;
            if ("spore".equals(id.getNamespace()) || MYCELIUM_ID.equals(id)) continue;

            boolean isWater = WATER_ID.equals(id);
            boolean isLava  = LAVA_ID.equals(id);
            if (isWater || isLava) {
                double dx = x - cx, dz = z - cz;
                if (isLava || bileFromWater || (dx * dx + dz * dz) < bioCore2) {
                    place(level, pos, "spore:bile");
                    nx.addInfected(1);
                    eaten++;
                }
                continue;
            }

            if (convertOne(level, pos, bs, id, rng, zone) != 0) {
                nx.addInfected(1);
                eaten++;
                // Only blocks converted here seed the creep; bile made from water or lava does
                // not.
                seedCreep(level, pos, state, zone);
            }
        }
        return eaten;
    }

    /**
     * Queue the foreign neighbours of a just-converted block, within the zone and
     * within reach, so the decay creeps outward.
     */
    private static void seedCreep(ServerLevel level, BlockPos pos, State state, Zone zone) {
        int depth = Config.INFECT_DEPTH.get();
        for (Direction d : DIRS) {
            BlockPos n = pos.relative(d);
            if (!level.isLoaded(n)) continue;
            if (!zone.contains(n.getX(), n.getZ())) continue;
            if (!inReach(level, n, zone, depth)) continue;
            BlockState bs = level.getBlockState(n);
            if (isForeign(level, n, bs)) state.creepAdd(n.asLong());
        }
    }

    /** Whether a position is in reach of the digestion: not below its own column's floor. */
    private static boolean inReach(ServerLevel level, BlockPos pos, Zone zone, int depth) {
        int floor = floorOf(level, pos.getX(), pos.getZ(), zone, depth);
        // Unlike enqueueNeighbors, an unmeasurable floor counts as out of reach here, so the creep
        // never digests into a column that cannot be measured.
        return floor != NO_GROUND && pos.getY() >= floor;
    }

    /** Foreign: not air, not ours, not water or lava, and not protected. */
    private static boolean isForeign(ServerLevel level, BlockPos pos, BlockState bs) {
        if (bs.isAir()) return false;
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(bs.getBlock());
        if (id == null) return false;
        if ("spore".equals(id.getNamespace()) || MYCELIUM_ID.equals(id)) return false;
        if (WATER_ID.equals(id) || LAVA_ID.equals(id)) return false;  // melted by digest
        return !SporeRefs.isProtected(level, pos, bs);
    }

    /**
     * Digest a few foreign blocks from the creep queue, and seed their neighbours.
     * Bounded per tick so the dissolving edge never stalls the walk.
     */
    public static int tickCreep(ServerLevel level, NexusEntity nx, State state, double radius) {
        if (state.creep.isEmpty()) return 0;
        Zone zone = Zone.of(nx, Math.max(1.0, radius), state);
        RandomSource rng = level.getRandom();
        int depth = Config.INFECT_DEPTH.get();
        int eaten = 0;
        // Every polled entry counts against CREEP_PER_CYCLE, including skipped ones. Skipped
        // entries are dropped, not requeued.
        for (int i = 0; i < CREEP_PER_CYCLE && !state.creep.isEmpty(); i++) {
            BlockPos pos = BlockPos.of(state.creep.pollFirst());
            // Entries whose chunk is unloaded or that now lie below their column's floor are
            // dropped.
            if (!level.isLoaded(pos) || !inReach(level, pos, zone, depth)) continue;
            BlockState bs = level.getBlockState(pos);
            if (!isForeign(level, pos, bs)) continue;
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(bs.getBlock());
            if (id == null) continue;
            if (convertOne(level, pos, bs, id, rng, zone) != 0) {
                nx.addInfected(1);
                eaten++;
                // Each success queues the block's foreign neighbours, which is how the decay
                // spreads. Growth of the queue stops at CREEP_MAX.
                seedCreep(level, pos, state, zone);
            }
        }
        return eaten;
    }

    /**
     * Find the top full block of a column and, if it is ours but not yet the
     * band's ground, replace it with the band's ground.
     */
    private static void matureSurface(ServerLevel level, int x, int topY, int z, RandomSource rng, Zone zone) {
        BlockPos pos = null;
        BlockState bs = null;
        // Looks at most three blocks down from the heightmap top for the first full-collision
        // block, passing over thin growths standing on it.
        for (int dy = 0; dy < 3; dy++) {
            BlockPos p = new BlockPos(x, topY - dy, z);
            if (!level.isLoaded(p)) return;
            BlockState st = level.getBlockState(p);
            if (!st.isAir() && st.isCollisionShapeFullBlock(level, p)) {
                pos = p; bs = st; break;
            }
        }
        if (pos == null) return;

        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(bs.getBlock());
        if (id == null || SporeRefs.isFrozen(id)) return;
        if (SporeRefs.isBile(id)) return;
        if (InfectionBands.isCoreFeature(id.toString())) return;
        // Only our own ground reaches this point: frozen, bile, core features and foreign blocks
        // have already returned.
        if (!("spore".equals(id.getNamespace()) || MYCELIUM_ID.equals(id))) return;
        // Decor is left alone.
        if (InfectionBands.isDecor(id.toString())) return;

        InfectionBands.Band band = zone.bandAt(x, z);
        if (InfectionBands.matches(band, id.toString())) return;  // already the band's ground

        String want = InfectionBands.groundFor(band, rng.nextDouble());
        if (want != null) place(level, pos, want);
    }

    /* ---- ground finding ------------------------------------------------ */
    /**
     * Ground height: the first cell above the solid surface, skipping air,
     * leaves, logs, replaceable blocks and rotten logs. Cached per pass and
     * recorded in the ground map.
     */
    private static int groundRef(ServerLevel level, int x, int z, Zone zone) {
        return groundRef(level, x, z, zone.ground(), zone.map());
    }

    private static int groundRef(ServerLevel level, int x, int z, Map<Long, Integer> cache,
                                 GroundMap map) {
        // Packs x into the high 32 bits and z into the low 32. Masking z stops a negative z from
        // sign-extending over x: x = 1, z = -1 gives 0x00000001FFFFFFFF.
        long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
        Integer hit = cache.get(key);
        if (hit != null) return hit;
        // A column in a chunk that is not loaded has no answer, and nothing is
        // remembered for it.
        if (!level.hasChunkAt(new BlockPos(x, level.getSeaLevel(), z))) {
            // An unloaded column is answered with NO_GROUND and is not cached, so it is measured
            // once its chunk loads.
            return NO_GROUND;
        }
        // OCEAN_FLOOR passes over fluids, so under water the ground is the seabed.
        int y = level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int floor = level.getMinBuildHeight() + 1;
        int guard = 0;
        // Steps down through at most 64 cells of air, foliage, trunks and replaceable blocks, so
        // canopies and tall grass are not taken for ground. It never goes lower than one above the
        // minimum build height.
        while (guard < 64 && y > floor) {
            m.set(x, y - 1, z);
            BlockState st = level.getBlockState(m);
            if (st.isAir() || st.is(BlockTags.LEAVES) || st.is(BlockTags.LOGS)
                    || st.is(BlockTags.REPLACEABLE)
                    || ROTTEN_LOG.equals(BuiltInRegistries.BLOCK.getKey(st.getBlock()))) {
                y--; guard++;
            } else break;
        }
        // The cache, and every caller, gets the first empty cell above the surface. convertGround
        // measures log height from this value.
        cache.put(key, y);
        // The surface block, not the first empty cell above it.
        if (map != null) map.set(x, z, y - 1);
        return y;
    }

    /**
     * Lowest y worth eating: recorded ground minus the depth. Shares
     * {@link #groundRef} so every caller sees the same surface under any one
     * nexus.
     */
    private static int floorOf(ServerLevel level, int x, int z, Map<Long, Integer> cache,
                               GroundMap map, int depth) {
        if (map != null) {
            int recorded = map.get(x, z);
            if (recorded != GroundMap.NONE) return recorded - depth;
        }
        int g = groundRef(level, x, z, cache, map);
        // The cache path holds the first empty cell, one above the recorded surface, hence the
        // extra minus one. Both branches give surface minus depth: a surface block at 63 with
        // depth 4 gives a floor of 59.
        return g == NO_GROUND ? NO_GROUND : g - 1 - depth;
    }

    private static int floorOf(ServerLevel level, int x, int z, Zone zone, int depth) {
        return floorOf(level, x, z, zone.ground(), zone.map(), depth);
    }

    /**
     * Seed the heart: the 3x3 ring at the given centre.
     */
    private static void seed(ServerLevel level, BlockPos center, State s) {
        // Ring cells already seen are not queued again.
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                // The seed ring goes through the visited set with everything else.
                if (s.mark(center.getX() + dx, center.getY(), center.getZ() + dz))
                    s.frontier.addLast(BlockPos.asLong(center.getX() + dx,
                            center.getY(), center.getZ() + dz));
            }
    }

    /** Spread from a block just handled to its six faces.
     *
     * At the surface, horizontal steps follow the ground of the neighbouring
     * column up or down. Nothing below a column's floor is queued.
     */
    private static void enqueueNeighbors(ServerLevel level, BlockPos pos, State s,
                                         int depth, Map<Long, Integer> cache) {
        GroundMap map = s.groundMap;
        BlockPos above = pos.above();
        // Only loaded air directly above counts as surface. An unloaded block above counts as
        // underground, so horizontal steps keep the current height.
        boolean atSurface = level.isLoaded(above) && level.getBlockState(above).isAir();
        int posY = pos.getY();
        for (Direction dir : DIRS) {
            int nx = pos.getX() + dir.getStepX();
            int ny = posY + dir.getStepY();
            int nz = pos.getZ() + dir.getStepZ();
            // Surface horizontals follow the ground instead of staying at the
            // old height.
            if (atSurface && dir.getAxis().isHorizontal()) {
                // A horizontal neighbour at the surface is moved to the surface block of its own
                // column, so the walk climbs and descends slopes instead of tunnelling at a fixed
                // height. Ground measured at the world's bottom keeps the old height.
                int g = groundRef(level, nx, nz, cache, map);
                if (g != NO_GROUND && g - 1 > level.getMinBuildHeight()) {
                    ny = g - 1;
                }
            }
            int floor = floorOf(level, nx, nz, cache, map, depth);
            // An unmeasurable floor does not block queueing, so the walk keeps pointers into
            // chunks that are not loaded yet. tick() rotates those entries until the chunks load.
            if (floor == NO_GROUND || ny >= floor) {
                // Marking before queueing means a position enters the frontier at most once until
                // the seen-set is forgotten. Positions turned away by the floor check are not
                // marked and can be offered again later.
                if (s.mark(nx, ny, nz)) s.frontier.addLast(BlockPos.asLong(nx, ny, nz));
            }
        }
    }

    /** Spread from a log that was just infected to all 26 neighbours, so the
     * walk can follow a trunk over open air.
     */
    private static void enqueueLogNeighbors(ServerLevel level, BlockPos pos, State s,
                                            int depth, Map<Long, Integer> cache) {
        GroundMap map = s.groundMap;
        for (int dy = -1; dy <= 1; dy++)
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    int nx = pos.getX() + dx, ny = pos.getY() + dy, nz = pos.getZ() + dz;
                    int floor = floorOf(level, nx, nz, cache, map, depth);
                    if (floor == NO_GROUND || ny >= floor) {
                        if (s.mark(nx, ny, nz)) s.frontier.addLast(BlockPos.asLong(nx, ny, nz));
                    }
                }
    }

    /** Convert one block. Order matters:
     *
     * <ol>
     *   <li>Custom conversions from {@link SporeConversions}.</li>
     *   <li>Leaves: the band's canopy while a trunk is near, otherwise removed.</li>
     *   <li>Destroy tags: wool and carpets simply disappear.</li>
     *   <li>Scrap tags: wooden doors, trapdoors, fences, pressure plates,
     *       buttons, fence gates → spore:rotten_scraps.</li>
     *   <li>Flora: rotten counterparts; kelp as a whole column.</li>
     *   <li>Ground, and any flora standing on it.</li>
     * </ol>
     *
     * Returns 0 when nothing was placed, 1 for converted ground, 2 otherwise.
     */
    private static int convertOne(ServerLevel level, BlockPos pos, BlockState st,
                                  ResourceLocation id, RandomSource rng, Zone zone) {
        // Custom conversions run first and override every rule below. An air target clears the
        // block and counts as a non-ground conversion.
        ResourceLocation custom = SporeConversions.target(st, id);
        if (custom != null) {
            if (AIR_ID.equals(custom)) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                return 2;
            }
            // Custom targets count as ground (1), so they can receive growths.
            return placeAs(level, pos, custom, st, false) ? 1 : 0;
        }

        // Must run before the DESTROY loop, which also lists leaves; otherwise every leaf would
        // vanish instead of taking its band's canopy.
        if (st.is(BlockTags.LEAVES)) {
            BlockPos trunk = trunkFor(level, pos);
            String canopy = trunk == null ? null
                    : InfectionBands.canopy(zone.bandAt(trunk.getX(), trunk.getZ()),
                    trunk.getX(), trunk.getZ(), pos.getX(), pos.getY(), pos.getZ(),
                    zone.seed());
            if (canopy == null) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                return 2;
            }
            return place(level, pos, canopy) ? 2 : 0;
        }

        for (TagKey<Block> t : DESTROY) {
            if (st.is(t)) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                return 2;
            }
        }

        for (TagKey<Block> t : SCRAP) {
            if (st.is(t)) {
                place(level, pos, "spore:rotten_scraps");
                return 2;
            }
        }

        if (isFlora(st, id)) {
            if (isKelp(st)) {
                // A kelp can be tens of blocks tall; rotting one block leaves the
                // rest standing, so the column is converted as a unit.
                convertKelpColumn(level, pos);
            } else {
                place(level, pos, rottenFor(st, id));
            }
            return 2;
        }

        // Flora standing on converted ground rots with it.
        BlockPos up = pos.above();
        // Read before the ground is converted, so the flora check sees what stood there
        // beforehand.
        BlockState aboveSt = level.isLoaded(up) ? level.getBlockState(up) : null;
        ResourceLocation aboveId = aboveSt == null ? null
                : BuiltInRegistries.BLOCK.getKey(aboveSt.getBlock());
        boolean done = convertGround(level, pos, st, id, rng, zone);
        // Flora above only rots when the ground under it actually converted.
        if (done && aboveSt != null && isFlora(aboveSt, aboveId)) {
            if (isKelp(aboveSt)) convertKelpColumn(level, up);
            else place(level, up, rottenFor(aboveSt, aboveId));
        }
        return done ? 1 : 0;
    }

    /**
     * The nearest trunk a leaf answers to, if there still is one.
     */
    private static BlockPos trunkFor(ServerLevel level, BlockPos leaf) {
        BlockPos best = null;
        int bestD = Integer.MAX_VALUE;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dx = -TRUNK_REACH; dx <= TRUNK_REACH; dx++)
            for (int dz = -TRUNK_REACH; dz <= TRUNK_REACH; dz++) {
                int d2 = dx * dx + dz * dz;
                // Columns outside the radius-4 disc, or not closer than the best hit so far, are
                // skipped. dx 2, dz 3 gives 13 and is searched; dx 3, dz 3 gives 18 and is not. On
                // equal distance, the first column found wins.
                if (d2 > TRUNK_REACH * TRUNK_REACH || d2 >= bestD) continue;
                // Searches from one above the leaf down to four below it.
                for (int dy = 1; dy >= -TRUNK_REACH; dy--) {
                    m.set(leaf.getX() + dx, leaf.getY() + dy, leaf.getZ() + dz);
                    if (!level.isLoaded(m)) continue;
                    if (isTrunk(level.getBlockState(m))) {
                        best = m.immutable();
                        bestD = d2;
                        break;   // first hit from the top of this column
                    }
                }
            }
        return best;
    }

    private static boolean isTrunk(BlockState st) {
        if (st.is(BlockTags.LOGS)) return true;
        return ROTTEN_LOG.equals(BuiltInRegistries.BLOCK.getKey(st.getBlock()));
    }

    /** Kelp and its plant half, matched by path in any namespace. */
    private static boolean isKelp(BlockState st) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(st.getBlock());
        if (id == null) return false;
        String p = id.getPath();
        return p.equals("kelp") || p.equals("kelp_plant");
    }

    /**
     * Convert a kelp column from {@code base} upward into fungal stem; the
     * topmost block gets the tip. Bounded to 320 blocks.
     */
    private static void convertKelpColumn(ServerLevel level, BlockPos base) {
        Block stem = byId("spore:underwater_fungal_stem");
        Block tip = byId("spore:underwater_fungal_stem_top");
        if (stem == null) return;

        BlockPos.MutableBlockPos c = base.mutable();
        for (int guard = 0; guard < 320 && level.isLoaded(c) && isKelp(level.getBlockState(c)); guard++) {
            // A block is the top when the block above is not kelp or not loaded. If the tip id
            // does not resolve, the stem block is used there too.
            boolean top = !level.isLoaded(c.above()) || !isKelp(level.getBlockState(c.above()));
            Block put = top && tip != null ? tip : stem;
            level.setBlock(c.immutable(), put.defaultBlockState(), Block.UPDATE_CLIENTS);
            c.move(Direction.UP);
        }
    }

    /**
     * Turn one ground block into the band's own ground.
     */
    private static boolean convertGround(ServerLevel level, BlockPos pos, BlockState st,
                                         ResourceLocation id, RandomSource rng, Zone zone) {
        // Living biomass islands (1 in 8 cells of 16 blocks, radius 3-6)
        // override everything else.
        if (inBiomassIsland(pos.getX(), pos.getZ())) {
            Block bio = byId("spore:biomass_block");
            if (bio != null) { level.setBlock(pos, bio.defaultBlockState(), Block.UPDATE_CLIENTS); return true; }
        }

        // Trees dissolve the way their band decides: consumed, broken off, or
        // rotted in place.
        if (st.is(BlockTags.LOGS)) {
            InfectionBands.Band band = zone.bandAt(pos.getX(), pos.getZ());
            InfectionBands.TreeRole role = InfectionBands.treeRole(band, pos.getX(),
                    pos.getZ(), zone.seed());
            // Height above ground, not world height.
            int ground = groundRef(level, pos.getX(), pos.getZ(), zone);
            // Height is measured above the first empty cell over the ground. With the surface
            // block at 63, ground is 64: a log at 64 is at height 0 and one at 70 is at height 6.
            int above = ground == NO_GROUND ? 0 : pos.getY() - ground;
            if (role == InfectionBands.TreeRole.CONSUMED) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                return true;
            }
            if (role == InfectionBands.TreeRole.BROKEN
                    && above > InfectionBands.breakHeight(pos.getX(), pos.getZ(),
                    zone.seed())) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                // One low broken log in five is left lying on the ground.
                if (above < 6 && rng.nextDouble() < 0.2) {
                    // The fallen log goes into the first empty cell above the surface, and only if
                    // that cell is still air.
                    BlockPos fallen = new BlockPos(pos.getX(), ground, pos.getZ());
                    if (level.isLoaded(fallen) && level.getBlockState(fallen).isAir())
                        place(level, fallen, "spore:rotten_log");
                }
                return true;
            }
            // Rotten logs keep the old log's properties, such as its axis.
            if (!placeAs(level, pos, ROTTEN_LOG, st, true)) return false;
            // A buttressed trunk gets rooted biomass on every free side of its lowest two logs.
            if (role == InfectionBands.TreeRole.BUTTRESSED && above <= 1) {
                for (Direction d : HORIZ) {
                    BlockPos side = pos.relative(d);
                    if (level.isLoaded(side) && level.getBlockState(side).isAir())
                        place(level, side, "spore:rooted_biomass");
                }
            }
            // A branch grows on one random side, only if that side is air, facing the direction it
            // was placed in.
            if (rng.nextDouble() < BRANCH_CHANCE) {
                Direction d = HORIZ[rng.nextInt(HORIZ.length)];
                BlockPos side = pos.relative(d);
                if (level.isLoaded(side) && level.getBlockState(side).isAir()) {
                    placeDeco(level, side, "spore:rotten_branch", d);
                }
            }
            return true;
        }

        ResourceLocation target = ID_CONV.get(id);
        // The band's own ground first, then the plain conversion.
        String banded = InfectionBands.ground(zone.bandAt(pos.getX(), pos.getZ()),
                target == null ? null : target.toString(), rng.nextDouble());
        // A band's ground wins over the plain target. Null falls through to ID_CONV, then to the
        // wood tags.
        if (banded != null) {
            return place(level, pos, banded);
        }
        if (target != null) {
            return placeAs(level, pos, target, st, false);
        }

        for (TagConv tc : WOOD_TAG) {
            if (st.is(tc.tag())) {
                // Stairs and slabs keep their shape properties; planks do not.
                return placeAs(level, pos, tc.target(), st, tc.keep());
            }
        }

        // Fallback so the wave keeps advancing.
        Block fb = byId("spore:infested_dirt");
        // Any other breakable block becomes infested dirt, so the front never stalls on an
        // unlisted block.
        if (fb != null) {
            level.setBlock(pos, fb.defaultBlockState(), Block.UPDATE_CLIENTS);
            return true;
        }
        return false;
    }

    /* ---- surface decoration -------------------------------------------- */

    /** Flora identified by exact id, converted regardless of tags. */
    private static final Set<ResourceLocation> FLORA_IDS = new HashSet<>();

    /**
     * Snow, left in place while the walk passes through it.
     */
    private static final Set<ResourceLocation> SNOW_IDS = new HashSet<>();

    /**
     * Vines, lichen, hanging roots and moss carpets, removed outright.
     */
    private static final Set<ResourceLocation> DESTROY_IDS = new HashSet<>();

    /**
     * Fallback palettes for surface, ceiling, wall and underwater growths.
     */
    private static final String[] SURFACE_DECOR = {
            "spore:growths_small", "spore:growths_small", "spore:growths_small",
            "spore:growths_big",   "spore:growths_big",   "spore:growths_big",
            "spore:mycelium_veins", "spore:mycelium_veins",
            "spore:growth_mycelium", "spore:fungal_clamp",
            "spore:biomass_bulb",
            "spore:blomfung",      "spore:blomfung",      "spore:blomfung",
            "spore:bloomfung2",    "spore:bloomfung2",    "spore:bloomfung2",
            "spore:fang_lump",     "spore:bile_lump",
            "spore:fungal_stem_sapling",
            "spore:biomass_bulb",  "spore:exploding_lump"
    };

    private static final String[] CEILING_DECOR = {
            "spore:fungal_roots", "spore:fungal_roots",
            "spore:fungal_roots", "spore:fungal_roots",
            "spore:fungal_roots", "spore:fungal_roots",
            "spore:blomfung",      "spore:blomfung",
            "spore:bloomfung2",    "spore:bloomfung2",
            "spore:lungs",         "spore:lungs",
            "spore:acidic_sack",   "spore:acidic_sack",
            "spore:hand"
    };
    private static final String[] WALL_DECOR = {
            "spore:wall_growths",     "spore:wall_growths",
            "spore:wall_growths",     "spore:wall_growths_big",
            "spore:wall_growths_big", "spore:wall_growths_fleshy",
            "spore:wall_growths_fleshy", "spore:vocals"
    };
    private static final String[] WATER_DECOR = {
            "spore:growths_small", "spore:growths_small",
            "spore:growths_big",
            "spore:poisoning_lump",
            "spore:drowned_lump"
    };

    private record TagConv(TagKey<Block> tag, ResourceLocation target, boolean keep) {}

    /** Every vanilla id the wave converts by exact id. The conversion target is
     * parsed once here. */
    private static final Map<ResourceLocation, ResourceLocation> ID_CONV = new HashMap<>();
    private static void addConv(String from, String to) {
        ID_CONV.put(rl(from), rl(to));
    }
    static {
        addConv("minecraft:grass_block",        "minecraft:mycelium");
        addConv("minecraft:mycelium",           "minecraft:mycelium");
        addConv("minecraft:dirt",               "spore:infested_dirt");
        addConv("minecraft:coarse_dirt",        "spore:infested_dirt");
        addConv("minecraft:podzol",             "spore:infested_dirt");
        addConv("minecraft:rooted_dirt",        "spore:infested_dirt");
        addConv("minecraft:dirt_path",          "spore:infested_dirt");
        addConv("minecraft:farmland",           "spore:infested_dirt");
        addConv("minecraft:mud",                "spore:infested_dirt");
        addConv("minecraft:moss_block",         "spore:rooted_mycelium");
        addConv("minecraft:stone",              "spore:infested_stone");
        addConv("minecraft:granite",            "spore:infested_stone");
        addConv("minecraft:diorite",            "spore:infested_stone");
        addConv("minecraft:andesite",           "spore:infested_stone");
        addConv("minecraft:tuff",               "spore:infested_stone");
        addConv("minecraft:calcite",            "spore:infested_stone");
        addConv("minecraft:dripstone_block",    "spore:infested_stone");
        addConv("minecraft:deepslate",          "spore:infested_deepslate");
        addConv("minecraft:sand",               "spore:infested_sand");
        addConv("minecraft:gravel",             "spore:infested_gravel");
        addConv("minecraft:netherrack",         "spore:infested_netherrack");
        addConv("minecraft:end_stone",          "spore:infested_end_stone");
        addConv("minecraft:soul_sand",          "spore:infested_soul_sand");
        addConv("minecraft:soul_soil",          "spore:infested_soul_sand");
        addConv("minecraft:sculk",              "spore:rooted_mycelium");
        addConv("minecraft:red_sand",           "spore:infested_red_sand");

        addConv("minecraft:bricks",             "spore:infested_bricks");
        addConv("minecraft:clay",               "spore:infested_clay");
        addConv("minecraft:cobblestone",        "spore:infested_cobblestone");
        addConv("minecraft:cobbled_deepslate",  "spore:infested_cobbled_deepslate");
        addConv("minecraft:stone_bricks",       "spore:infested_stone_bricks");

        // Ice becomes crusted bile.
        addConv("minecraft:ice",                "spore:crusted_bile");
        addConv("minecraft:packed_ice",         "spore:crusted_bile");
        addConv("minecraft:blue_ice",           "spore:crusted_bile");
        addConv("minecraft:frosted_ice",        "spore:crusted_bile");
    }

    /** Wood-tagged blocks convert by tag so any planks/stairs/slab variant is
     * caught by the tag, not by an exact id. */
    private static final TagConv[] WOOD_TAG = {
            new TagConv(BlockTags.WOODEN_STAIRS,   rl("spore:rotten_stair"),  true),
            new TagConv(BlockTags.PLANKS,          rl("spore:rotten_planks"), false),
            new TagConv(BlockTags.WOODEN_SLABS,    rl("spore:rotten_slab"),   true),
    };

    /** Block tags whose contents simply disappear into
     * {@code minecraft:air}. */
    private static final TagKey<Block>[] DESTROY = new TagKey[]{
            BlockTags.LEAVES, BlockTags.WOOL,
            BlockTags.WOOL_CARPETS
    };

    /** Block tags whose contents all become spore:rotten_scraps. */
    private static final TagKey<Block>[] SCRAP = new TagKey[]{
            BlockTags.WOODEN_DOORS, BlockTags.WOODEN_TRAPDOORS,
            BlockTags.WOODEN_FENCES,
            BlockTags.WOODEN_PRESSURE_PLATES, BlockTags.WOODEN_BUTTONS,
            BlockTags.FENCE_GATES
    };

    /** Flora tags. */
    private static final TagKey<Block>[] FLORA_TAGS = new TagKey[]{
            BlockTags.SMALL_FLOWERS, BlockTags.TALL_FLOWERS,
            BlockTags.SAPLINGS,       BlockTags.CROPS
    };

    static {
        for (String s : new String[]{
                "short_grass", "tall_grass", "fern", "large_fern",
                "dead_bush", "sugar_cane", "sweet_berry_bush",
                "lily_pad", "seagrass", "tall_seagrass",
                "pink_petals", "bush", "firefly_bush",
                // Kelp is converted as a whole column.
                "kelp", "kelp_plant"}) {
            FLORA_IDS.add(rl("minecraft:" + s));
        }
        for (String s : new String[]{"snow", "snow_block", "powder_snow"}) {
            SNOW_IDS.add(rl("minecraft:" + s));
        }
        for (String s : new String[]{
                "vine", "glow_lichen", "hanging_roots",
                "weeping_vines", "weeping_vines_plant",
                "twisting_vines", "twisting_vines_plant",
                "cave_vines", "cave_vines_plant",
                "moss_carpet", "pale_moss_carpet"}) {
            DESTROY_IDS.add(rl("minecraft:" + s));
        }
    }

    private static boolean isFlora(BlockState st, ResourceLocation id) {
        if (id != null && FLORA_IDS.contains(id)) return true;
        for (TagKey<Block> t : FLORA_TAGS) if (st.is(t)) return true;
        return false;
    }

    /** Map a flora block onto its rotten counterpart by name lookup. */
    private static String rottenFor(BlockState st, ResourceLocation id) {
        String p = id == null ? "" : id.getPath();
        if (p.equals("kelp") || p.equals("kelp_plant"))
            return "spore:underwater_fungal_stem";
        if (p.equals("seagrass") || p.equals("tall_seagrass"))
            return "spore:growths_small";
        if (p.equals("short_grass") || p.equals("tall_grass"))
            return "spore:rotten_grass";
        if (p.equals("fern") || p.equals("large_fern"))
            return "spore:rotten_fern";
        if (st.is(BlockTags.CROPS)) return "spore:rotten_crops";
        return "spore:rotten_bush";
    }

    /**
     * Grow something on a freshly converted block: on top when water or air is
     * above it, otherwise hanging under it, otherwise on a free side.
     */
    private static void decorate(ServerLevel level, BlockPos pos, RandomSource rng,
                                 BlockPos center, double bioCore2, Zone zone) {
        BlockPos top = pos.above();
        if (level.isLoaded(top)) {
            BlockState ts = level.getBlockState(top);
            // Water above: bile inside the bio core, otherwise a spike or an underwater growth.
            if (ts.getBlock() == Blocks.WATER) {
                int dx = top.getX() - center.getX(), dz = top.getZ() - center.getZ();
                double d2 = (double) dx * dx + (double) dz * dz;
                if (d2 < bioCore2) { place(level, top, "spore:bile"); return; }
                if (rng.nextDouble() < SPIKE_CHANCE) {
                    buildSpike(level, top, "spore:underwater_fungal_stem", "spore:underwater_fungal_stem_top", true);
                } else {
                    placeDeco(level, top, SporePalettes.pick(SporePalettes.UNDERWATER, WATER_DECOR, rng.nextDouble()), null);
                }
                return;
            }
            if (ts.isAir()) {
                if (rng.nextDouble() < SPIKE_CHANCE) {
                    buildSpike(level, top, "spore:fungal_stem", "spore:fungal_stem_top", false);
                } else {
                    String[] palette = InfectionBands.decor(zone.bandAt(pos.getX(), pos.getZ()));
                    String id = palette != null
                            ? SporePalettes.pickGround(palette, rng.nextDouble())
                            : SporePalettes.pick(SporePalettes.GROUND_FOLIAGE, SURFACE_DECOR, rng.nextDouble());
                    placeDeco(level, top, id, null);
                }
                return;
            }
        }

        BlockPos bot = pos.below();
        if (level.isLoaded(bot) && level.getBlockState(bot).isAir()) {
            // Only CEILING_KEEP of free overhangs get a growth. The rest get nothing, not even a
            // wall growth.
            if (rng.nextDouble() > CEILING_KEEP) return;
            placeDeco(level, bot, SporePalettes.pick(SporePalettes.ROOF_FOLIAGE, CEILING_DECOR, rng.nextDouble()), Direction.DOWN);
            return;
        }

        // Sides are tried in HORIZ order, and the first free one gets the growth.
        for (Direction d : HORIZ) {
            BlockPos side = pos.relative(d);
            if (level.isLoaded(side) && level.getBlockState(side).isAir()) {
                placeDeco(level, side, SporePalettes.pick(SporePalettes.WALL_FOLIAGE, WALL_DECOR, rng.nextDouble()), d);
                return;
            }
        }
    }

    private static void buildSpike(ServerLevel level, BlockPos at, String stemId, String tipId, boolean underwater) {
        Block stem = byId(stemId);
        Block tip = byId(tipId);
        if (stem == null) return;
        // The stem is always placed; the tip only when the cell above fits it.
        level.setBlock(at, stem.defaultBlockState(), Block.UPDATE_CLIENTS);
        BlockPos above = at.above();
        if (tip != null && level.isLoaded(above)) {
            BlockState ab = level.getBlockState(above);
            // Must fit in: water for underwater, air for surface spikes.
            boolean ok = underwater ? ab.getBlock() == Blocks.WATER : ab.isAir();
            if (ok) level.setBlock(above, tip.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Makes the same choice as the air branch of decorate().
     */
    public static String surfaceGrowth(InfectionBands.Band band, double roll) {
        String[] palette = InfectionBands.decor(band);
        return palette != null
                ? SporePalettes.pickGround(palette, roll)
                : SporePalettes.pick(SporePalettes.GROUND_FOLIAGE, SURFACE_DECOR, roll);
    }

    static void placeDeco(ServerLevel level, BlockPos at, String blockId, Direction facing) {
        Block deco = byId(blockId);
        if (deco == null) return;
        BlockState ds = deco.defaultBlockState();
        if (facing != null) {
            if (facing.getAxis().isHorizontal() && ds.hasProperty(BlockStateProperties.HORIZONTAL_FACING))
                ds = ds.setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
            // Hanging is set through a boolean property named "hanging", so any block declaring
            // one hangs under the ceiling.
            if (facing == Direction.DOWN) {
                var prop = ds.getBlock().getStateDefinition().getProperty("hanging");
                if (prop instanceof BooleanProperty bp)
                    ds = ds.setValue(bp, Boolean.TRUE);
            }
        }
        // Placing into water waterlogs blocks that support it.
        if (ds.hasProperty(BlockStateProperties.WATERLOGGED) && level.getBlockState(at).getBlock() == Blocks.WATER)
            ds = ds.setValue(BlockStateProperties.WATERLOGGED, Boolean.TRUE);
        // A growth that cannot stand at the spot is not placed at all.
        if (ds.canSurvive(level, at)) level.setBlock(at, ds, Block.UPDATE_CLIENTS);
    }

    private static boolean place(ServerLevel level, BlockPos pos, String blockId) {
        Block b = byId(blockId);
        if (b == null) {
            // An id that does not resolve clears the cell and still reports success.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            return true;
        }
        level.setBlock(pos, b.defaultBlockState(), Block.UPDATE_CLIENTS);
        return true;
    }

    private static Block byId(String s) {
        ResourceLocation id = ResourceLocation.tryParse(s);
        if (id == null) return null;
        Block b = BuiltInRegistries.BLOCK.get(id);
        // The block registry hands back air for unknown ids, so air is treated as not found.
        return (b == null || b == Blocks.AIR) ? null : b;
    }

    /** Preserves shared block-state properties across conversion when the new
     * block declares the same property name (e.g. replacing a vanilla stair
     * with a mod-defined equivalent that also has {@code facing}/{@code half}).
     * Properties that don't match are dropped.
     */
    private static boolean placeAs(ServerLevel level, BlockPos pos,
                                   ResourceLocation targetId, BlockState old, boolean copyProps) {
        Block tb = BuiltInRegistries.BLOCK.get(targetId);
        // Air here likewise means the target id is unknown; nothing is placed and the conversion
        // fails.
        if (tb == null || tb == Blocks.AIR) return false;
        BlockState ns = tb.defaultBlockState();
        if (copyProps) {
            for (Property<?> p : old.getProperties()) {
                var np = ns.getBlock().getStateDefinition().getProperty(p.getName());
                if (np != null) {
                    try {
                        // A mismatch skips just that property; the others still copy.
                        ns = copyValue(ns, old, np, p);
                    } catch (Exception ignored) { /* skip mismatch */ }
                }
            }
        }
        level.setBlock(pos, ns, Block.UPDATE_CLIENTS);
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState copyValue(
            BlockState target,
            BlockState src,
            Property np,
            Property sp) {
        Comparable v = src.getValue(sp);
        // Only values the new property accepts are copied, since setValue would reject any other.
        if (np.getPossibleValues().contains(v))
            return target.setValue(np, v);
        return target;
    }

    /* ---- living-biomass islands --------------------------------------- */

    private static long hash2(int a, int b) {
        // The same cell always hashes the same, so islands stay put across ticks and restarts.
        long h = (((long) a) * 0x9E3779B97F4A7C15L) ^ (((long) b) * 0xC2B2AE3D27D4EB4FL);
        h ^= h >>> 29;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 32;
        return h;
    }

    /**
     * Islands depend on position alone, so they land in the same place whichever nexus or pass
     * reaches them.
     */
    private static boolean inBiomassIsland(int x, int z) {
        int cell = 16;
        int bx = Math.floorDiv(x, cell);
        int bz = Math.floorDiv(z, cell);
        // Neighbouring cells are checked too, because an island of radius up to 6 centred near a
        // cell edge reaches into the next cell.
        for (int ox = -1; ox <= 1; ox++)
            for (int oz = -1; oz <= 1; oz++) {
                int cgx = bx + ox, cgz = bz + oz;
                long h = hash2(cgx, cgz);
                if ((h & 0x7L) != 0L) continue;   // survives with p=1/8
                // The unsigned shift keeps the value non-negative, so the remainder is an offset
                // of 0 to 15 within the cell.
                int ix = cgx * cell + (int) ((h >>> 8)  % cell);
                int iz = cgz * cell + (int) ((h >>> 24) % cell);
                // Radius 3 to 6.
                int pr = 3 + (int) ((h >>> 40) % 4);
                int dx = x - ix, dz = z - iz;
                if (dx * dx + dz * dz <= pr * pr) return true;
            }
        return false;
    }


    private static ResourceLocation rl(String s) {
        return ResourceLocation.parse(s);
    }

    public static String[][] decorPalettes() {
        return new String[][]{SURFACE_DECOR, CEILING_DECOR, WALL_DECOR, WATER_DECOR};
    }
}
