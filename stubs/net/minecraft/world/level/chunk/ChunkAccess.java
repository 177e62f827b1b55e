// Stand-in for Minecraft's ChunkAccess (host API, not the real code).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess {
    public abstract ChunkPos getPos();

    /** The y of the highest block the heightmap counts in the column at local x, z (0..15); min y - 1 if none. */
    public abstract int getHeight(Heightmap.Types type, int x, int z);
}
