// Stand-in for Minecraft's Block (host API, not the real code).
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    /** setBlock flag: send the change to clients, no neighbour updates. */
    public static final int UPDATE_CLIENTS = 2;

    private final VoxelShape shape;
    private final boolean replaceable, occludes, plant;
    private final float destroySpeed;
    private final StateDefinition<Block, BlockState> stateDefinition;

    public Block(Properties p) {
        shape = p.shape;
        replaceable = p.replaceable;
        occludes = p.shape == VoxelShape.BLOCK && !p.translucent;
        plant = p.plant;
        destroySpeed = p.destroySpeed;
        stateDefinition = new StateDefinition<>(this, p.props, BlockState::new);
    }

    public BlockState defaultBlockState() { return stateDefinition.any(); }

    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    /** The block entity a placed state carries, or null for none. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return null; }

    // Behaviour behind the BlockState queries (level and pos may be null where no spot is known).
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) { return shape; }
    public float getDestroySpeed(BlockState state, BlockGetter level, BlockPos pos) { return destroySpeed; }
    public boolean canBeReplaced(BlockState state) { return replaceable; }
    public boolean canOcclude(BlockState state) { return occludes; }

    /** A plant needs a full-cube block (or more of itself) below it, or above it while "hanging". */
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        if (!plant) return true;
        boolean hanging = stateDefinition.getProperty("hanging") instanceof BooleanProperty h && state.getValue(h);
        BlockPos support = hanging ? pos.above() : pos.below();
        BlockState s = level.getBlockState(support);
        return s.getBlock() == this || s.isCollisionShapeFullBlock(level, support);
    }

    @Override
    public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }

    public static class Properties {
        private VoxelShape shape = VoxelShape.BLOCK;
        private boolean replaceable, translucent, plant;
        private float destroySpeed = 1.5f;
        private List<Property<?>> props = List.of();

        public static Properties of() { return new Properties(); }

        /** Empty collision: not blocking motion, not occluding. */
        public Properties noCollision() { shape = VoxelShape.EMPTY; return this; }
        /** Collision, but not a full cube: slabs, stairs, fences, doors, carpets. */
        public Properties partial() { shape = VoxelShape.PARTIAL; return this; }
        /** Full collision but see-through: leaves, glass, ice. */
        public Properties translucent() { translucent = true; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties plant() { plant = true; return this; }
        /** Below zero: unbreakable. */
        public Properties strength(float destroySpeed) { this.destroySpeed = destroySpeed; return this; }
        public Properties stateProperties(Property<?>... props) { this.props = List.of(props); return this; }
    }
}
