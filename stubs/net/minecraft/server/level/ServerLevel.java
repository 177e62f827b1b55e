// Stand-in for Minecraft's ServerLevel (host API, not the real code).
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;

/**
 * A level run by the server: its entities and players, forced chunks and tickets, world spawn, saved
 * data, and its folder (level.dat, chunks.dat, entities.dat, data/).
 */
public class ServerLevel extends Level {
    private static final int SPAWN_CHUNK_RADIUS = 2;
    /** The default view distance: each player keeps the chunks this many chunks around it loaded. */
    private static final int VIEW_DISTANCE = 10;
    private final MinecraftServer server;
    private final Path dir;
    private final long seed;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<Long> forcedChunks = new LinkedHashSet<>();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage;
    private BlockPos spawn;
    private float spawnAngle;

    /** Reads what the folder holds (or starts fresh) and loads the spawn chunks and forced chunks. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dir, long seed) {
        super(dimension, seed);
        this.server = server;
        this.dir = dir;
        this.seed = seed;
        this.dataStorage = new DimensionDataStorage(dir.resolve("data"));
        CompoundTag data = read("level.dat");
        if (data != null) {
            gameTime = data.getLong("Time");
            spawn = new BlockPos(data.getInt("SpawnX"), data.getInt("SpawnY"), data.getInt("SpawnZ"));
            spawnAngle = data.getFloat("SpawnAngle");
            for (long k : data.getLongArray("Forced")) forcedChunks.add(k);
        } else {
            spawn = findSpawn();
        }
        CompoundTag chunks = read("chunks.dat");
        if (chunks != null) {
            for (Tag t : chunks.getList("Chunks", Tag.TAG_COMPOUND)) storeChunk((CompoundTag) t);
        }
        loadSquare(spawn.getX() >> 4, spawn.getZ() >> 4, SPAWN_CHUNK_RADIUS);
        for (long k : forcedChunks) getChunk(new ChunkPos(k).x, new ChunkPos(k).z);
        CompoundTag saved = read("entities.dat");
        if (saved != null) {
            for (Tag t : saved.getList("Entities", Tag.TAG_COMPOUND)) {
                Entity e = EntityType.loadEntityRecursive((CompoundTag) t, this, x -> x);
                if (e == null) continue;
                getChunk(e.blockPosition().getX() >> 4, e.blockPosition().getZ() >> 4);
                entities.putIfAbsent(e.getUUID(), e);
            }
        }
    }

    /** Land nearest the origin (searched outward in rings), clear of tree trunks. */
    private BlockPos findSpawn() {
        for (int d = 0; d < 4096; d += 16) {
            int steps = Math.max(1, d / 4);
            for (int i = 0; i < steps; i++) {
                double a = 2 * Math.PI * i / steps;
                int x = (int) Math.round(d * Math.cos(a)), z = (int) Math.round(d * Math.sin(a));
                int h = generator().surfaceHeight(x, z);
                if (h > getSeaLevel() && !generator().hasTree(x, z)) return new BlockPos(x, h + 1, z);
            }
        }
        return new BlockPos(0, generator().surfaceHeight(0, 0) + 1, 0);
    }

    public MinecraftServer getServer() { return server; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    public BlockPos getSharedSpawnPos() { return spawn; }

    public void setDefaultSpawnPos(BlockPos pos, float angle) {
        this.spawn = new BlockPos(pos.getX(), pos.getY(), pos.getZ());
        this.spawnAngle = angle;
    }

    /** Adds or removes a force-load ticket (adding loads the chunk); true if that changed anything. */
    public boolean setChunkForced(int cx, int cz, boolean forced) {
        long k = ChunkPos.asLong(cx, cz);
        if (!forced) return forcedChunks.remove(k);
        getChunk(cx, cz);
        return forcedChunks.add(k);
    }

    public Set<Long> getForcedChunks() { return Collections.unmodifiableSet(forcedChunks); }

    /** False if the entity is removed, of another level, or its UUID is taken. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entity.level() != this || entities.containsKey(entity.getUUID())) return false;
        entities.put(entity.getUUID(), entity);
        if (entity instanceof ServerPlayer p) {
            players.add(p);
            loadAround(p);
        }
        return true;
    }

    /** Loads the chunks within the view distance of the player (as it joins, and each tick as it moves). */
    private void loadAround(ServerPlayer p) {
        loadSquare(p.blockPosition().getX() >> 4, p.blockPosition().getZ() >> 4, VIEW_DISTANCE);
    }

    /** Loads the square of chunks within {@code radius} chunks of chunk (cx, cz). */
    void loadSquare(int cx, int cz, int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) getChunk(cx + dx, cz + dz);
        }
    }

    public Entity getEntity(UUID id) {
        Entity e = entities.get(id);
        return e == null || e.isRemoved() ? null : e;
    }

    /** A snapshot of the entities in the level. */
    public Iterable<Entity> getAllEntities() {
        return entities.values().stream().filter(e -> !e.isRemoved()).toList();
    }

    public List<ServerPlayer> players() { return Collections.unmodifiableList(players); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e.isRemoved() || !type.isInstance(e)) continue;
            T t = type.cast(e);
            if (e.getBoundingBox().intersects(box) && filter.test(t)) out.add(t);
        }
        return out;
    }

    /** The nearest non-spectator player within range of the entity (any range if negative), or null. */
    public Player getNearestPlayer(Entity from, double range) {
        Player best = null;
        double bestD = range < 0 ? Double.MAX_VALUE : range * range;
        for (ServerPlayer p : players) {
            if (p.isRemoved() || p.isSpectator()) continue;
            double d = p.distanceToSqr(from);
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    /** Each player in range (16 blocks, more for volume above 1) gets a sound packet. */
    @Override
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
        double range = 16.0 * Math.max(1.0F, volume);
        Holder<SoundEvent> holder = BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound);
        long soundSeed = getRandom().nextLong();
        for (ServerPlayer p : players) {
            if (p != except && p.distanceToSqr(x, y, z) <= range * range) {
                p.connection.send(new ClientboundSoundPacket(holder, source, x, y, z, volume, pitch, soundSeed));
            }
        }
    }

    /** One level tick: the players' chunks follow them, the clock advances, each entity ticks once, removed ones leave, tickets age. */
    public void tick() {
        for (ServerPlayer p : players) loadAround(p);
        gameTime++;
        for (Entity e : new ArrayList<>(entities.values())) {
            if (!e.isRemoved()) e.tick();
        }
        entities.values().removeIf(Entity::isRemoved);
        players.removeIf(Entity::isRemoved);
        chunkSource.tick();
    }

    /** Writes level data, changed chunks, non-player entities that have a registry id, and dirty saved data. */
    public void save() {
        CompoundTag data = new CompoundTag();
        data.putLong("Seed", seed);
        data.putLong("Time", gameTime);
        data.putInt("SpawnX", spawn.getX());
        data.putInt("SpawnY", spawn.getY());
        data.putInt("SpawnZ", spawn.getZ());
        data.putFloat("SpawnAngle", spawnAngle);
        data.put("Forced", new LongArrayTag(forcedChunks.stream().mapToLong(Long::longValue).toArray()));
        ListTag chunkList = new ListTag();
        for (CompoundTag c : storedChunks()) chunkList.add(c);
        for (LevelChunk c : loadedChunks()) {
            if (c.isUnsaved()) chunkList.add(c.save());
        }
        CompoundTag chunks = new CompoundTag();
        chunks.put("Chunks", chunkList);
        ListTag entityList = new ListTag();
        for (Entity e : entities.values()) {
            if (e.isRemoved() || e instanceof Player) continue;
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
            if (id == null) continue;
            CompoundTag t = new CompoundTag();
            t.putString("id", id.toString());
            entityList.add(e.saveWithoutId(t));
        }
        CompoundTag saved = new CompoundTag();
        saved.put("Entities", entityList);
        write("level.dat", data);
        write("chunks.dat", chunks);
        write("entities.dat", saved);
        dataStorage.save();
    }

    private CompoundTag read(String name) {
        Path file = dir.resolve(name);
        if (!Files.exists(file)) return null;
        try {
            return NbtIo.readCompressed(file);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    private void write(String name, CompoundTag tag) {
        try {
            Files.createDirectories(dir);
            Path tmp = dir.resolve(name + ".tmp");
            NbtIo.writeCompressed(tag, tmp);
            Files.move(tmp, dir.resolve(name), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot write " + name, e);
        }
    }
}
