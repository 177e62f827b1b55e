// Stand-in for Minecraft's Heightmap (host API, not the real code).
package net.minecraft.world.level.levelgen;

public class Heightmap {
    /** Which blocks a heightmap counts; the height is one above the highest such block. */
    public enum Types {
        /** Any block but air. */
        WORLD_SURFACE,
        /** Blocks that block motion; fluids are skipped, so under water this is the seabed. */
        OCEAN_FLOOR,
        /** Blocks that block motion or hold a fluid, leaves skipped (a canopy is not ground). */
        MOTION_BLOCKING_NO_LEAVES
    }
}
