package com.solvario;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Keeps the world spawn away from the Nexus.
 *
 * When enabled by config and the spawn lies within the configured clearance of the
 * Nexus, the spawn is moved to standable ground further out, trying a few spread-out
 * directions.
 */
public final class WorldSpawnMover {
    private WorldSpawnMover() {}

    /** Extra directions to try when the first lands on water or on no solid floor. */
    private static final int TRIES = 6;
    /** Golden-angle steps between retries, so consecutive tries head off different ways. */
    private static final double SPREAD = 2.39996;   // radians

    /**
     * Move the world spawn out of the Nexus's reach, if the config allows and it is
     * too close.
     *
     * @return true if the spawn was moved
     */
    public static boolean keepClearOf(ServerLevel level, int nx, int nz) {
        if (!Config.MOVE_WORLD_SPAWN.get()) {
            return false;
        }

        BlockPos spawn = level.getSharedSpawnPos();
        int clear = Config.WORLD_SPAWN_CLEARANCE.get();
        double dx = spawn.getX() - nx;
        double dz = spawn.getZ() - nz;
        // Squared distances avoid a root, and the double cast keeps clear * clear from overflowing
        // int. A spawn exactly at the clearance stays put: with clear 100, offsets 60 and 80 give
        // 10000, which is not less.
        if (dx * dx + dz * dz >= (double) clear * clear) {
            return false;
        }

        // At least 16 past the clearance, so the new spawn lands outside it with a margin.
        int dist = Math.max(Config.WORLD_SPAWN_DISTANCE.get(), clear + 16);
        // Otherwise the first try heads straight out from the Nexus through the old spawn.
        double base = (dx == 0 && dz == 0)
                // The spawn sits on the Nexus: any direction will do, so pick one at random.
                ? level.getRandom().nextDouble() * Math.PI * 2
                : Math.atan2(dz, dx);

        for (int i = 0; i < TRIES; i++) {
            // Six tries in all. Golden-angle steps put them at 0, 137.5, 275, 52.5, 190 and 327.5
            // degrees from the first.
            double ang = base + i * SPREAD;
            int x = nx + (int) Math.round(Math.cos(ang) * dist);
            int z = nz + (int) Math.round(Math.sin(ang) * dist);
            BlockPos p = standable(level, x, z);
            if (p == null) continue;

            // Angle 0 sets the spawn facing.
            level.setDefaultSpawnPos(p, 0.0f);
            SolvaRio.LOGGER.info("[Solvario] world spawn moved to {},{},{} - {} blocks from the Nexus at {},{}",
                    p.getX(), p.getY(), p.getZ(), dist, nx, nz);
            return true;
        }

        SolvaRio.LOGGER.warn("[Solvario] found nowhere to move the world spawn to; leaving it at {},{}",
                spawn.getX(), spawn.getZ());
        return false;
    }

    /**
     * A spawn point or null. The surface position one above the heightmap is accepted
     * only if:
     *  1. it lies inside the build height with a block of margin;
     *  2. the ground under it is dry and has full-cube collision;
     *  3. the feet are not in a fluid.
     */
    private static BlockPos standable(ServerLevel level, int x, int z) {
        // This may load or generate the chunk at the candidate column.
        ChunkAccess c = level.getChunk(x >> 4, z >> 4);
        // Leaves do not count toward this heightmap, so a tree canopy is not taken as ground.
        int y = c.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) + 1;
        // One block of margin at each end keeps both the floor cell and the feet cell inside the
        // world.
        if (y <= level.getMinBuildHeight() + 1 || y >= level.getMaxBuildHeight() - 1) return null;

        BlockPos foot = new BlockPos(x, y, z);
        BlockPos under = foot.below();
        BlockState below = level.getBlockState(under);
        if (!below.getFluidState().isEmpty()) return null;                                  // water/lava
        if (!below.isCollisionShapeFullBlock(level, under)) return null;                    // not a floor
        if (!level.getBlockState(foot).getFluidState().isEmpty()) return null;              // submerged

        return foot;
    }
}
