// Stand-in for Minecraft's BlockEntity (host API, not the real code).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final BlockPos pos;
    private final BlockState initialState;
    private Level level;

    public BlockEntity(BlockPos pos, BlockState state) {
        this.pos = pos.immutable();
        this.initialState = state;
    }

    public BlockPos getBlockPos() { return pos; }
    public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }

    /** The state at this position in the level once placed, the creation state before. */
    public BlockState getBlockState() { return level != null ? level.getBlockState(pos) : initialState; }
}
