// Stand-in for Minecraft's VoxelShape (host API, not the real code).
package net.minecraft.world.phys.shapes;

/** Only the three kinds the project tells apart: nothing, a full cube, and a partial cube. */
public final class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(true);
    public static final VoxelShape BLOCK = new VoxelShape(false);
    public static final VoxelShape PARTIAL = new VoxelShape(false);

    private final boolean empty;

    private VoxelShape(boolean empty) { this.empty = empty; }

    public boolean isEmpty() { return empty; }
}
