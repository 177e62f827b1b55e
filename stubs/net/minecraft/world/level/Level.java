// Stand-in for Minecraft's Level (host API, not the real code).
package net.minecraft.world.level;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * A dimension's blocks: build height -64..320, sea level 63, chunks generated from the seed on first
 * access (or read back from the save) that then stay loaded.
 */
public abstract class Level implements LevelReader {
    private static final ResourceKey<Registry<Level>> DIMENSION =
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension"));
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    private static final Holder<Biome> PLAINS = Holder.direct(new Biome(0.8F));
    private static final Holder<Biome> SNOWY_PLAINS = Holder.direct(new Biome(0.0F));

    private final ResourceKey<Level> dimension;
    private final ChunkGenerator generator;
    // Keyed by key(cx, cz): a packed ChunkPos hashes badly (x ^ z) and would crowd the maps' buckets.
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    /** Saved chunks not loaded yet. */
    private final Map<Long, CompoundTag> storedChunks = new HashMap<>();
    private long lastKey;
    private LevelChunk lastChunk;
    private final RandomSource random = RandomSource.create();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, long seed) {
        this.dimension = dimension;
        this.generator = new ChunkGenerator(seed);
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public RandomSource getRandom() { return random; }

    public long getGameTime() { return gameTime; }

    public int getMinBuildHeight() { return -64; }

    public int getMaxBuildHeight() { return 320; }

    public int getSeaLevel() { return 63; }

    protected ChunkGenerator generator() { return generator; }

    protected Collection<LevelChunk> loadedChunks() { return chunks.values(); }

    protected Collection<CompoundTag> storedChunks() { return storedChunks.values(); }

    /** Keeps a saved chunk (as written by LevelChunk.save) to be read when the chunk is first loaded. */
    protected void storeChunk(CompoundTag tag) {
        storedChunks.put(key(tag.getInt("x"), tag.getInt("z")), tag);
    }

    private static long key(int cx, int cz) {
        return ChunkPos.asLong(cx, cz) * 0x9E3779B97F4A7C15L;
    }

    public boolean hasChunk(int cx, int cz) {
        long key = key(cx, cz);
        return lastChunk != null && key == lastKey || chunks.containsKey(key);
    }

    public boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** Inside the build height and in a loaded chunk; never loads. */
    public boolean isLoaded(BlockPos pos) {
        return pos.getY() >= getMinBuildHeight() && pos.getY() < getMaxBuildHeight() && hasChunkAt(pos);
    }

    /** The chunk, loaded (or generated) if it was not. */
    public LevelChunk getChunk(int cx, int cz) {
        long key = key(cx, cz);
        if (lastChunk != null && key == lastKey) return lastChunk;
        LevelChunk c = chunks.get(key);
        if (c == null) {
            c = generator.makeChunk(this, new ChunkPos(cx, cz), storedChunks.remove(key));
            chunks.put(key, c);
        }
        lastKey = key;
        lastChunk = c;
        return c;
    }

    /** Loads the chunk if needed; air outside the build height. */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight()) return Blocks.AIR.defaultBlockState();
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    /** Sets the block (no neighbour updates); true if it changed. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight()) return false;
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state) != null;
    }

    /** One above the highest block the heightmap counts; the build floor when none or the chunk is not loaded. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        if (!hasChunk(x >> 4, z >> 4)) return getMinBuildHeight();
        return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15) + 1;
    }

    /** No block (other than air) above the position. */
    public boolean canSeeSky(BlockPos pos) {
        return pos.getY() >= getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ());
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return generator.isCold(pos.getX(), pos.getZ()) ? SNOWY_PLAINS : PLAINS;
    }

    /** Plays a sound to the players nearby (except the given one, may be null). */
    public abstract void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch);
}
