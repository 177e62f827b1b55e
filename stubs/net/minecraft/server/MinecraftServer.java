// Stand-in for Minecraft's MinecraftServer (host API, not the real code).
package net.minecraft.server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The server: its levels (the overworld in the world folder, others under dimensions/ns/path), the
 * players, the advancements, the tick loop, saving, and the lines it prints.
 */
public class MinecraftServer {
    private final Path worldDir;
    private final long seed;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final List<String> printed = new ArrayList<>();
    private int tickCount;

    /** Loads the world the folder holds (a saved seed wins over the given one) or makes a new one. */
    public MinecraftServer(Path worldDir, long seed) {
        this.worldDir = worldDir;
        long s = seed;
        Path levelDat = worldDir.resolve("level.dat");
        if (Files.exists(levelDat)) {
            try {
                CompoundTag data = NbtIo.readCompressed(levelDat);
                if (data.contains("Seed")) s = data.getLong("Seed");
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read " + levelDat, e);
            }
        }
        this.seed = s;
        createLevel(Level.OVERWORLD);
    }

    /** The level of that dimension, made (or loaded from its folder) if new. */
    public ServerLevel createLevel(ResourceKey<Level> dimension) {
        ServerLevel level = levels.get(dimension);
        if (level == null) {
            Path dir = dimension == Level.OVERWORLD ? worldDir : worldDir.resolve("dimensions")
                    .resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
            level = new ServerLevel(this, dimension, dir, seed);
            levels.put(dimension, level);
        }
        return level;
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }

    public Iterable<ServerLevel> getAllLevels() { return Collections.unmodifiableCollection(levels.values()); }

    public PlayerList getPlayerList() { return playerList; }

    public ServerAdvancementManager getAdvancements() { return advancements; }

    public int getTickCount() { return tickCount; }

    /** One server tick: Pre event, every level ticks, the count goes up, Post event. */
    public void tickServer() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : new ArrayList<>(levels.values())) level.tick();
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Writes every level and the players' advancements to the world folder. */
    public void saveAll() {
        for (ServerLevel level : levels.values()) level.save();
        for (ServerPlayer player : playerList.getPlayers()) player.getAdvancements().save();
    }

    Path worldDir() { return worldDir; }

    /** Prints a line to standard output and keeps it. */
    public void print(String line) {
        System.out.println(line);
        printed.add(line);
    }

    /** Every line printed so far (live). */
    public List<String> printed() { return printed; }
}
