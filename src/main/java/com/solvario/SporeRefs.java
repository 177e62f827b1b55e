package com.solvario;

import java.lang.reflect.Method;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The seam to Spore's public surface, kept optional.
 *
 * <p>Nothing here compiles against Spore's classes. Blocks are referenced by id, and the one
 * block-entity call is reached by reflection.
 */
public final class SporeRefs {

    public static final String NS = "spore";

    public static final ResourceLocation CDU_ID = ResourceLocation.fromNamespaceAndPath(NS, "cdu");

    /**
     * Spore's `spore:fungus_entities` entity-type tag. Entities in it count as spore mobs even
     * outside the `spore` namespace.
     */
    public static final TagKey<EntityType<?>> FUNGUS_ENTITIES =
            TagKey.create(Registries.ENTITY_TYPE,
                    ResourceLocation.fromNamespaceAndPath(NS, "fungus_entities"));

    private SporeRefs() {}

    /** Whether Spore is present at all, judged by the CDU block being registered. */
    public static boolean sporeInstalled() {
        return BuiltInRegistries.BLOCK.containsKey(CDU_ID);
    }

    /**
     * Whether an entity is part of the blight, by Spore's own `spore:fungus_entities` tag and
     * falling back to the namespace.
     */
    public static boolean isSporeMob(Entity e) {
        if (e == null) return false;
        if (e.getType().is(FUNGUS_ENTITIES)) return true;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
        // The namespace fallback covers spore entities that are not in the tag.
        return id != null && NS.equals(id.getNamespace());
    }

    /** Spore's CDU block, looked up in the registry on each call. */
    public static Block cduBlock() {
        return BuiltInRegistries.BLOCK.get(CDU_ID);
    }

    /** Cached reflective handle to the block entity's `isRunning()`. */
    private static volatile Method CDU_IS_RUNNING;
    /**
     * Both fields are volatile and the flag is written after the Method. A thread that sees the
     * flag true therefore also sees the lookup result, including null for a missing method.
     */
    private static volatile boolean CDU_IS_RUNNING_RESOLVED;

    /** `isRunning()` lives on Spore's block entity, not the block. Reflective because Spore is optional. */
    private static boolean cduIsRunning(BlockEntity be) {
        if (!CDU_IS_RUNNING_RESOLVED) {
            synchronized (SporeRefs.class) {
                if (!CDU_IS_RUNNING_RESOLVED) {
                    try {
                        // Resolved once, from the class of the first block entity passed in, and
                        // reused for every later block entity. getMethod finds public methods
                        // only.
                        CDU_IS_RUNNING = be.getClass().getMethod("isRunning");
                    } catch (NoSuchMethodException ignored) {
                        CDU_IS_RUNNING = null;
                    }
                    CDU_IS_RUNNING_RESOLVED = true;
                }
            }
        }
        if (CDU_IS_RUNNING == null) return false;
        try {
            Object r = CDU_IS_RUNNING.invoke(be);
            // A non-Boolean result or any failed call reads as not running, including a call on a
            // block entity of another class.
            return r instanceof Boolean b && b;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Whether this CDU is active.
     *
     * <p>A state with {@code LIT} set to true counts as inactive; otherwise the block entity's
     * {@code isRunning()} decides.
     */
    public static boolean isCduActive(BlockEntity be) {
        BlockState st = be.getBlockState();
        if (st.hasProperty(BlockStateProperties.LIT)) {
            // A lit CDU counts as inactive without asking the block entity.
            if (Boolean.TRUE.equals(st.getValue(BlockStateProperties.LIT))) return false;
        }
        return cduIsRunning(be);
    }

    /**
     * Count Spore's active CDUs in a cube, stopping at {@code cap}.
     *
     * <p>Only already-loaded chunks are scanned.
     */
    public static int countActiveCdus(ServerLevel level, BlockPos center, int radius, int cap) {
        // Without Spore the id is absent, so this returns 0 before the block lookup.
        if (!BuiltInRegistries.BLOCK.containsKey(CDU_ID)) return 0;
        Block cdu = cduBlock();
        int cxC = center.getX(), cyC = center.getY(), czC = center.getZ();
        // Iterate the covered chunks' block entities instead of every block position.
        int minCx = (cxC - radius) >> 4, maxCx = (cxC + radius) >> 4;
        int minCz = (czC - radius) >> 4, maxCz = (czC + radius) >> 4;
        int found = 0;
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                // hasChunk keeps the scan to loaded chunks, so counting never loads or generates
                // one.
                if (!level.hasChunk(cx, cz)) continue;
                for (BlockEntity be
                        : level.getChunk(cx, cz).getBlockEntities().values()) {
                    BlockPos bp = be.getBlockPos();
                    // This is a cube test that includes Y: each axis may be off by at most radius.
                    if (Math.abs(bp.getX() - cxC) > radius
                            || Math.abs(bp.getY() - cyC) > radius
                            || Math.abs(bp.getZ() - czC) > radius) continue;
                    BlockState st = be.getBlockState();
                    if (!st.is(cdu)) continue;
                    // found only grows for an active CDU. With a cap of 0 or less, the first
                    // active one still returns 1.
                    if (isCduActive(be) && ++found >= cap) return found;
                }
            }
        }
        return found;
    }

    /**
     * The column's height by the {@code OCEAN_FLOOR} heightmap, which ignores fluids - so under
     * water this is the top of the seabed.
     */
    public static int surfaceY(ServerLevel level, int x, int z) {
        return level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z);
    }

    /**
     * Safe to overwrite: true for air (checked first), false for anything protected, and
     * otherwise true for blocks with a non-negative destroy speed.
     *
     * The player collision check is left to the caller.
     */
    public static boolean isOverwritable(ServerLevel level, BlockPos pos, BlockState st) {
        // Air is accepted before any protection check.
        if (st.isAir()) return true;
        if (isProtected(level, pos, st)) return false;
        return st.getDestroySpeed(level, pos) >= 0f;
    }

    /**
     * Blocks nothing destructive may touch: frozen, the CDU, and unbreakables.
     *
     * <p>Note the CDU is protected by IDENTITY, not by namespace. Spore's other blocks under the
     * same namespace are not shielded here.
     */
    public static boolean isProtected(ServerLevel level, BlockPos pos, BlockState st) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(st.getBlock());
        if (isFrozen(id)) return true;
        // The CDU by exact id, not namespace - see above.
        if (id != null && CDU_ID.equals(id)) return true;
        // A negative destroy speed marks an unbreakable block such as bedrock.
        return st.getDestroySpeed(level, pos) < 0f;
    }

    /** Consumable: not protected and not a spore block. */
    public static boolean isConsumable(ServerLevel level, BlockPos pos, BlockState st) {
        if (isProtected(level, pos, st)) return false;
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(st.getBlock());
        if (id == null) return false;
        // Spore's own blocks are never consumed, and neither is a block with no registry key.
        return !NS.equals(id.getNamespace());
    }

    /** Spore freezes blocks by ID ("frozen_" / "freeze_"), not by property. */
    public static boolean isFrozen(ResourceLocation id) {
        if (id == null || !NS.equals(id.getNamespace())) return false;
        String path = id.getPath();
        // Only the spore namespace is checked, so a frozen_ path in another namespace does not
        // count.
        return path.startsWith("frozen_") || path.startsWith("freeze_");
    }

    /** Spore blocks whose path ends in "bile". */
    public static boolean isBile(ResourceLocation id) {
        return id != null && NS.equals(id.getNamespace()) && id.getPath().endsWith("bile");
    }

    /**
     * The Y a new structure or mound should sit at - one above the top of real ground.
     *
     * <p>Walks down from the {@code WORLD_SURFACE} height, skipping air, leaves, logs, fluids,
     * replaceable blocks and blocks without collision. Returns the starting height when nothing
     * qualifies.
     */
    public static int groundY(ServerLevel level, int x, int z) {
        int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
        // The loop stops above minY, so the lowest row checked is two above the build floor.
        int minY = level.getMinBuildHeight() + 1;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int y = top; y > minY; y--) {
            m.set(x, y, z);
            BlockState st = level.getBlockState(m);
            if (st.isAir()) continue;
            if (st.is(BlockTags.LEAVES)) continue;
            if (st.is(BlockTags.LOGS)) continue;
            if (!st.getFluidState().isEmpty()) continue;   // water or lava - not standable
            if (st.is(BlockTags.REPLACEABLE)) continue;  // flowers, grass, snow layers
            if (st.getCollisionShape(level, m).isEmpty()) continue;         // no collision -> not ground
            // For tall grass at 65 on a grass block at 64, the walk skips the grass and returns
            // 65.
            return y + 1; // stand ON it
        }
        // When no block qualifies, the column's surface height is returned unchanged.
        return top;
    }

    /** Spawn by id at a position, optionally tagged, with the position applied BEFORE the entity
     * enters the level. Returns null when the id does not load as an entity. */
    public static Entity spawnById(ServerLevel level, ResourceLocation id, double x, double y, double z, String tag) {
        CompoundTag nbt = new CompoundTag();
        nbt.putString("id", id.toString());
        // This runs inside loadEntityRecursive, so position and tag are set on each loaded entity,
        // passengers included, before addFreshEntity.
        Function<Entity, Entity> place = e -> {
            e.moveTo(x, y, z, e.getYRot(), e.getXRot());
            if (tag != null) e.addTag(tag);
            return e;
        };
        Entity entity = EntityType.loadEntityRecursive(nbt, level, place);
        if (entity == null) return null;
        level.addFreshEntity(entity);
        return entity;
    }

    /** Apply Spore's marker effect, if it is registered. */
    public static void applyMarker(LivingEntity target, int duration, int amplifier) {
        // Nothing is applied when the effect is not registered. The two false flags make the
        // effect non-ambient and hide its particles.
        BuiltInRegistries.MOB_EFFECT
                .getHolder(ResourceLocation.fromNamespaceAndPath(NS, "marker"))
                .ifPresent(h -> target.addEffect(new MobEffectInstance(h, duration, amplifier, false, false)));
    }
}
