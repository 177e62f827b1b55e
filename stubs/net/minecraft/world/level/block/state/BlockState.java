// Stand-in for Minecraft's BlockState (host API, not the real code).
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block with one value per property; canonical, so states compare by identity. */
public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    /** Made only by the block's StateDefinition. */
    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() { return block; }
    public boolean is(Block b) { return block == b; }
    public boolean is(TagKey<Block> tag) { return BuiltInRegistries.BLOCK.isInTag(tag, block); }
    public boolean isAir() { return block == Blocks.AIR; }

    public FluidState getFluidState() {
        // One SOURCE state stands for water, lava and waterlogged blocks alike, unlike Minecraft,
        // where water and lava have distinct fluid states with flowing levels.
        return block instanceof LiquidBlock || Boolean.TRUE.equals(values.get(BlockStateProperties.WATERLOGGED))
                ? FluidState.SOURCE : FluidState.EMPTY;
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return block.getCollisionShape(this, level, pos); }
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos) == VoxelShape.BLOCK; }
    public boolean blocksMotion() { return !block.getCollisionShape(this, null, null).isEmpty(); }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return block.getDestroySpeed(this, level, pos); }
    public boolean canBeReplaced() { return block.canBeReplaced(this); }
    public boolean canOcclude() { return block.canOcclude(this); }
    public boolean canSurvive(LevelReader level, BlockPos pos) { return block.canSurvive(this, level, pos); }

    public boolean hasProperty(Property<?> p) { return values.containsKey(p); }
    public Collection<Property<?>> getProperties() { return values.keySet(); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + this);
        return (T) v;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V value) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + this);
        if (!p.getPossibleValues().contains(value)) throw new IllegalArgumentException("Value " + value + " not allowed for " + p);
        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(values);
        m.put(p, value);
        return block.getStateDefinition().getState(m);
    }

    @Override
    public String toString() {
        // The text starts with the registry key, unlike Minecraft, where it starts with the
        // block's own toString, such as Block{minecraft:oak_stairs}.
        StringBuilder sb = new StringBuilder(String.valueOf(BuiltInRegistries.BLOCK.getKey(block)));
        if (!values.isEmpty()) {
            sb.append('[');
            values.forEach((p, v) -> sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append(p.getName()).append('=')
                    .append(String.valueOf(v).toLowerCase(Locale.ROOT)));
            sb.append(']');
        }
        return sb.toString();
    }
}
