/*
 * Helpers shared by the server tests. They write a settings file before starting a server, find
 * the first tracked Nexus, and rewrite a live Nexus through its save and load. They also list
 * living entities by tag, read block ids and the top ground block, search the server's printed
 * lines, and read private fields by reflection, including the chunk source's ticket map.
 */
package com.solvario;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.StreamSupport;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import standin.server.StandinServer;

/** Starts the stand-in server with a few settings changed, and reads what the Nexus left behind. */
final class LifeRig {
    private LifeRig() {}

    /**
     * Uses seed 1.
     */
    static StandinServer start(Path dir, String toml) { return start(dir, 1L, toml); }

    /** Starts a server with Spore in {@code dir}, with these settings written first (null: none). */
    static StandinServer start(Path dir, long seed, String toml) {
        try {
            Files.createDirectories(dir.resolve("config"));
            // The file is written before the server starts so that the values are read when the
            // config loads.
            if (toml != null) Files.writeString(dir.resolve("config/solvario-common.toml"), toml);
        } catch (IOException e) {
            // Wrapped as unchecked so that callers need not declare IOException.
            throw new UncheckedIOException(e);
        }
        return StandinServer.start(dir, seed, "Steve", true);
    }

    static ServerLevel ow(StandinServer s) { return s.server().overworld(); }

    /**
     * Takes the first Nexus found; List.get(0) throws if there is none.
     */
    static NexusEntity nexus(StandinServer s) { return NexusManager.findAll(ow(s)).get(0); }

    /** Rewrites saved fields of a live Nexus through its own save and load. */
    static void patch(NexusEntity nx, Consumer<CompoundTag> edit) {
        CompoundTag t = new CompoundTag();
        // Saves into a fresh tag, lets the caller edit it, and loads it back. Keys the edit leaves
        // alone are loaded again with their saved values.
        nx.addAdditionalSaveData(t);
        edit.accept(t);
        nx.readAdditionalSaveData(t);
    }

    static CompoundTag saved(NexusEntity nx) {
        CompoundTag t = new CompoundTag();
        nx.addAdditionalSaveData(t);
        return t;
    }

    static List<Entity> tagged(StandinServer s, String tag) {
        // Dead entities are filtered out even if they are still in the level's entity list.
        return StreamSupport.stream(ow(s).getAllEntities().spliterator(), false)
                .filter(e -> e.isAlive() && e.getTags().contains(tag)).toList();
    }

    static String id(ServerLevel l, BlockPos p) {
        return BuiltInRegistries.BLOCK.getKey(l.getBlockState(p).getBlock()).toString();
    }

    /** The top block of the ground (fluids ignored). */
    static String ground(ServerLevel l, int x, int z) {
        // The OCEAN_FLOOR heightmap skips water, and the -1 moves from the first free height down
        // to the block itself.
        return id(l, new BlockPos(x, l.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z) - 1, z));
    }

    /**
     * Player-attack damage credited to the given entity.
     */
    static DamageSource by(Entity who) { return new DamageSource(DamageTypes.PLAYER_ATTACK, who); }

    static boolean printedAny(StandinServer s, String text) {
        return s.server().printed().stream().anyMatch(l -> l.contains(text));
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        try {
            // For a Class, a static field of that class is read; otherwise an instance field of
            // the object's own runtime class. getDeclaredField does not search superclasses.
            Field f = (o instanceof Class<?> c ? c : o.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            // The receiver is null for a static field.
            return (T) f.get(o instanceof Class<?> ? null : o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean hasTicket(ServerLevel l, String type) {
        // The private ticket map of the chunk source is keyed by lists whose first element names
        // the ticket type.
        Map<List<Object>, Long> tickets = field(l.getChunkSource(), "tickets");
        return tickets.keySet().stream().anyMatch(k -> k.get(0).toString().equals(type));
    }
}
