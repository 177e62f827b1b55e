/*
 * Checks saving and loading of NexusSavedData and of Nexus NBT on one server shared by the whole
 * class. The server is started in @BeforeAll on the static @TempDir and stopped in @AfterAll. The
 * first test round-trips every saved-data field, then loads empty and malformed tags, and checks
 * that all levels share one instance. The second gives each nx_ key a distinct value, loads it
 * into a fresh entity and compares the save, then loads damaged and old-format tags to see how
 * points, phase, state and growth sets are rebuilt.
 */
package com.solvario;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.*;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandinServer;

/** Rules behind job 31: saved data and Nexus NBT, old saves included. */
class SaveRulesTest {
    @TempDir static Path dir;
    static StandinServer s;
    static ServerLevel ow;

    @BeforeAll
    static void start() {
        s = StandinServer.start(dir, 5L, "Steve", true);
        ow = s.server().overworld();
    }

    @AfterAll
    static void stop() { s.stop(); }

    @Test // Job 31
    void savedDataRoundTripDefaultsAndBadEntries() {
        NexusSavedData d = new NexusSavedData();
        // UUIDs with negative and extreme halves show that both longs survive the save.
        UUID a = new UUID(-1L, Long.MIN_VALUE + 5), b = new UUID(0x12345678_9abcdef0L, -2L);
        d.nexusIds.add(a);
        d.nexusIds.add(b);
        d.forcedChunks.add(ChunkPos.asLong(-3, 7));
        d.bossBarOn = d.bossBarInit = d.autoSpawnDone = d.debugMessages = true;
        d.worldLoadTick = 0;
        d.totalEverSpawned = 4;
        d.lastDeathTick = 77;
        d.lastDeathX = -12;
        d.lastDeathZ = 34;
        d.respawnCount = 2;
        d.respawnJitter = 99;
        CompoundTag tag = d.save(new CompoundTag(), null);
        NexusSavedData r = NexusSavedData.load(tag, null);
        assertEquals(d.nexusIds, r.nexusIds);
        assertEquals(d.forcedChunks, r.forcedChunks);
        assertTrue(r.bossBarOn && r.bossBarInit && r.autoSpawnDone && r.debugMessages);
        assertEquals(List.of(0L, 4L, 77L, -12L, 34L, 2L, 99L), List.of(r.worldLoadTick, (long) r.totalEverSpawned,
                r.lastDeathTick, (long) r.lastDeathX, (long) r.lastDeathZ, (long) r.respawnCount, r.respawnJitter));
        // Saving the loaded copy must give back exactly the first tag, so no field is lost or
        // added.
        assertEquals(tag, r.save(new CompoundTag(), null));

        NexusSavedData empty = NexusSavedData.load(new CompoundTag(), null);
        // Missing keys load as -1 for the tick fields and as empty or false elsewhere.
        assertEquals(-1L, empty.worldLoadTick);
        assertEquals(-1L, empty.lastDeathTick);
        assertTrue(empty.nexusIds.isEmpty() && !empty.bossBarOn);

        // Only four-int arrays are read as UUIDs. The three- and five-int entries are skipped,
        // which leaves UUID(0, 9) from {0, 0, 0, 9}.
        ListTag ids = new ListTag();
        ids.add(new IntArrayTag(new int[]{1, 2, 3}));
        ids.add(new IntArrayTag(new int[]{0, 0, 0, 9}));
        ids.add(new IntArrayTag(new int[]{1, 2, 3, 4, 5}));
        // A forced-chunk list made of plain ints is not read, so forcedChunks comes out empty.
        ListTag fc = new ListTag();
        fc.add(IntTag.valueOf(5));
        tag.put("nexusIds", ids);
        tag.put("fc", fc);
        NexusSavedData bad = NexusSavedData.load(tag, null);
        assertEquals(java.util.Set.of(new UUID(0, 9)), bad.nexusIds);
        assertTrue(bad.forcedChunks.isEmpty());

        // one instance per server, kept on the overworld
        ServerLevel other = s.server().createLevel(ResourceKey.create(ResourceKey.createRegistryKey(
                ResourceLocation.withDefaultNamespace("dimension")), ResourceLocation.fromNamespaceAndPath("solvario", "save_test")));
        assertSame(NexusSavedData.get(ow), NexusSavedData.get(other));
    }

    @Test // Job 31
    void nexusNbtRoundTripAndOldSaves() {
        NexusEntity a = Registration.NEXUS.get().create(ow);
        // A fresh entity's save supplies every nx_ key with its default value.
        CompoundTag tag = a.saveWithoutId(new CompoundTag());
        // Two ground columns and two marked cells, written under nx_growth, exercise the nested
        // growth data.
        NexusGrowth.State g = new NexusGrowth.State();
        g.groundMap().set(-5, 9, 71);
        g.groundMap().set(40, -40, 60);
        g.mark(1, 70, 1);
        g.mark(-20, 65, 3);
        g.coverAtLeast(900);
        tag.put("nx_growth", g.write());
        int i = 0;
        // List.copyOf takes the keys first because the loop writes into the same tag. Each
        // top-level nx_ int, long, double and byte tag gets a value unlike its default and unlike
        // the others, so a key read into the wrong field fails the comparison below.
        for (String k : List.copyOf(tag.getAllKeys())) {
            if (!k.startsWith("nx_")) continue;
            Tag t = tag.get(k);
            i++;
            if (t instanceof IntTag) tag.putInt(k, i);
            else if (t instanceof LongTag) tag.putLong(k, 100 + i);
            else if (t instanceof DoubleTag) tag.putDouble(k, i + 0.5);
            else if (t instanceof ByteTag) tag.putBoolean(k, true);
        }
        // Points, phase and state then get values that fit what they mean, replacing the generic
        // ones.
        tag.putFloat("nx_points", 150.5F);
        tag.putInt("nx_phase", 1);
        tag.putInt("nx_state", NexusState.VULNERABLE.ordinal());
        ListTag hunts = new ListTag();
        CompoundTag h = new CompoundTag();
        h.putUUID("id", new UUID(3, 4));
        h.putLong("at", 555);
        hunts.add(h);
        tag.put("nx_nextHunt", hunts);
        // Four longs are two UUIDs, so two hunters. Two longs make one siege target.
        tag.put("nx_hunters", new LongArrayTag(new long[]{1, 2, 3, 4}));
        tag.put("nx_siegeTargets", new LongArrayTag(new long[]{5, 6}));
        NexusEntity b = Registration.NEXUS.get().create(ow);
        b.load(tag);
        CompoundTag again = b.saveWithoutId(new CompoundTag());
        // Every nx_ key must save back exactly as it was loaded.
        for (String k : tag.getAllKeys()) if (k.startsWith("nx_")) assertEquals(tag.get(k), again.get(k), k);
        assertEquals(150.5F, b.getPoints());
        assertEquals(1, b.getPhase());
        assertEquals(NexusState.VULNERABLE, b.getState());
        assertEquals(2, b.groundColumns());
        assertEquals(2, b.visitedCells());
        assertEquals(2, b.hunterCount());
        assertEquals(tag.getLong("nx_age"), b.getAgeTicks());

        // a trailing half UUID is skipped; an unknown state loads as ACTIVE
        tag.put("nx_hunters", new LongArrayTag(new long[]{1, 2, 3}));
        tag.putInt("nx_state", 99);
        b.load(tag);
        assertEquals(1, b.hunterCount());
        assertEquals(NexusState.ACTIVE, b.getState());

        // older saves: power out of 100 within the saved phase, no points
        int ppp = Config.POINTS_PER_PHASE.get();
        CompoundTag old = new CompoundTag();
        old.putFloat("nx_power", 50);
        old.putInt("nx_phase", 1);
        NexusEntity c = Registration.NEXUS.get().create(ow);
        c.load(old);
        assertEquals(1.5F * ppp, c.getPoints(), 1e-3);
        assertEquals(1, c.getPhase());
        assertTrue(c.coveredRadius() > 0 && c.coveredRadius() >= c.getInfectedRadius());
        old.putFloat("nx_power", 100);
        old.putInt("nx_phase", 9);
        c.load(old);
        // Phase 9 clamps to phase 3, and power 100 stops 0.001 under the top, giving 4 × ppp −
        // 0.001.
        assertEquals(4 * ppp - 0.001F, c.getPoints(), 1e-3);
        assertEquals(3, c.getPhase());
        old.putInt("nx_phase", 0);
        old.putFloat("nx_power", 40);
        c.load(old);
        // Phase 0 with power 40 gives 0.4 × ppp and a covered radius of 0.
        assertEquals(0.4F * ppp, c.getPoints(), 1e-3);
        assertEquals(0, c.coveredRadius());
        // an old seen-set of packed positions
        CompoundTag growth = new CompoundTag();
        // The old visited form is a list of packed block positions. The repeated position counts
        // once, so two distinct positions give 2 cells.
        growth.put("visited", new LongArrayTag(new long[]{BlockPos.asLong(1, 2, 3), BlockPos.asLong(-4, 5, -6), BlockPos.asLong(1, 2, 3)}));
        old.put("nx_growth", growth);
        c.load(old);
        assertEquals(2, c.visitedCells());
    }
}
