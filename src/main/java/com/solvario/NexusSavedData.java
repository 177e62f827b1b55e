package com.solvario;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Overworld-level persistence: the nexuses that exist in this world, which
 * chunks we pin for them, boss-bar preference, and world metadata.
 */
public final class NexusSavedData extends SavedData {

    /**
     * This is the storage key of the saved file; renaming it orphans existing saves.
     */
    public static final String NAME = "solvario_state";

    /** Every Nexus entity we have spawned and not yet destroyed. */
    public final Set<UUID> nexusIds = new HashSet<>();
    /** Chunks force-loaded for nexuses. */
    public final Set<Long> forcedChunks = new HashSet<>();

    public boolean bossBarOn = false;
    public boolean bossBarInit = false;
    /** One-shot flag: the auto-spawn (world creation + delay) has run. */
    public boolean autoSpawnDone = false;
    /** Chat debug messages toggle. Off by default. */
    public boolean debugMessages = false;
    /** overworld gameTime of the first tick we observed (auto-spawn delay). */
    public long worldLoadTick = -1L;
    public int totalEverSpawned = 0;
    /** overworld gameTime of the last nexus death (-1 = none pending). */
    public long lastDeathTick = -1L;
    public int lastDeathX = 0, lastDeathZ = 0;
    /** Respawns granted so far (capped by the respawn config). */
    public int respawnCount = 0;
    /** Extra delay before the next respawn, rolled after each respawn so it
     * never shifts under a saved timer. */
    public long respawnJitter = 0L;

    public static Factory<NexusSavedData> factory() {
        return new Factory<>(NexusSavedData::new, NexusSavedData::load, null);
    }

    /**
     * The instance is always stored on the overworld, whatever level is passed, so there is one
     * per server.
     */
    public static NexusSavedData get(ServerLevel anyLevel) {
        return anyLevel.getServer().overworld().getDataStorage()
                .computeIfAbsent(factory(), NAME);
    }

    public static NexusSavedData load(CompoundTag tag, HolderLookup.Provider provider) {
        NexusSavedData d = new NexusSavedData();
        ListTag ids = tag.getList("nexusIds", Tag.TAG_INT_ARRAY);
        for (int i = 0; i < ids.size(); i++) {
            int[] a = ids.getIntArray(i);
            // Entries that are not exactly four ints are skipped.
            if (a.length == 4) d.nexusIds.add(toUUID(a));
        }
        ListTag fc = tag.getList("fc", Tag.TAG_LONG);
        // If the stored list holds another tag type, getList returns an empty list and no chunks
        // load.
        for (int i = 0; i < fc.size(); i++) d.forcedChunks.add(((LongTag) fc.get(i)).getAsLong());
        d.bossBarOn = tag.getBoolean("bossBarOn");
        d.bossBarInit = tag.getBoolean("bossBarInit");
        d.autoSpawnDone = tag.getBoolean("autoSpawnDone");
        d.debugMessages = tag.getBoolean("debugMessages");
        // An absent key loads as -1 ("not yet observed") rather than getLong's default of 0.
        // lastDeath below is handled the same way.
        d.worldLoadTick = tag.contains("worldLoadTick") ? tag.getLong("worldLoadTick") : -1L;
        d.totalEverSpawned = tag.getInt("totalEver");
        d.lastDeathTick = tag.contains("lastDeath") ? tag.getLong("lastDeath") : -1L;
        d.lastDeathX = tag.getInt("lastDeathX");
        d.lastDeathZ = tag.getInt("lastDeathZ");
        d.respawnCount = tag.getInt("respawns");
        d.respawnJitter = tag.getLong("respawnJitter");
        return d;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag ids = new ListTag();
        // The keys written here must match the ones load reads.
        for (UUID u : nexusIds) ids.add(new IntArrayTag(fromUUID(u)));
        tag.put("nexusIds", ids);
        ListTag fc = new ListTag();
        for (Long l : forcedChunks) fc.add(LongTag.valueOf(l));
        tag.put("fc", fc);
        tag.putBoolean("bossBarOn", bossBarOn);
        tag.putBoolean("bossBarInit", bossBarInit);
        tag.putBoolean("autoSpawnDone", autoSpawnDone);
        tag.putBoolean("debugMessages", debugMessages);
        tag.putLong("worldLoadTick", worldLoadTick);
        tag.putInt("totalEver", totalEverSpawned);
        tag.putLong("lastDeath", lastDeathTick);
        tag.putInt("lastDeathX", lastDeathX);
        tag.putInt("lastDeathZ", lastDeathZ);
        tag.putInt("respawns", respawnCount);
        tag.putLong("respawnJitter", respawnJitter);
        return tag;
    }

    private static UUID toUUID(int[] a) {
        // The mask stops sign extension: without it, a[1] = -1 would set all 32 high bits of the
        // half.
        return new UUID(((long) a[0] << 32) | (a[1] & 0xFFFFFFFFL),
                ((long) a[2] << 32) | (a[3] & 0xFFFFFFFFL));
    }

    private static int[] fromUUID(UUID u) {
        long m = u.getMostSignificantBits(), l = u.getLeastSignificantBits();
        // The high word comes first, so toUUID rebuilds the same UUID.
        return new int[]{(int) (m >>> 32), (int) m, (int) (l >>> 32), (int) l};
    }
}
