/*
 * Runs the autospawn and save paths on full servers. The first test waits out the 100-tick delay
 * and checks that the first Nexus stands at the world spawn and that the spawn moves 100 blocks.
 * It then kills the Nexus and checks that a second one returns at the death site only after the
 * 1200-tick respawn delay. The second test builds a Nexus, records its state, and restarts the
 * server on the same directory to compare the entity, saved data and forced chunks. It then starts
 * once more with keepNexusLoaded off.
 */
package com.solvario;

import static com.solvario.LifeRig.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandinServer;

class SpawnAndPersistenceTest {

    @Test // Job 29
    void firstNexusComesAfterTheDelayAndReturnsAfterDeath(@TempDir Path dir) {
        // gainPerSecond 0 keeps points fixed, and respawnDelayExtraTicks 0 adds nothing to the
        // 1200-tick respawn delay.
        StandinServer s = start(dir, "[general]\ncycleTicks = 20\nworldSpawnDistance = 100\nworldSpawnClearance = 50\n"
                + "[phases]\ngainPerSecond = [0.0]\n[autospawn]\nenabled = true\ndelayTicks = 100\n"
                + "respawnEnabled = true\nrespawnDelayTicks = 1200\nrespawnDelayExtraTicks = 0\n");
        ServerLevel l = ow(s);
        BlockPos spawn = l.getSharedSpawnPos();
        s.tick(100);
        assertTrue(NexusManager.findAll(l).isEmpty(), "came before the delay");
        // The check at tick 100 shows the Nexus has not come yet, and 40 more ticks cover its
        // arrival.
        s.tick(40);
        NexusEntity first = nexus(s);
        assertEquals(spawn.getX(), first.blockPosition().getX());
        assertEquals(spawn.getZ(), first.blockPosition().getZ());
        BlockPos moved = l.getSharedSpawnPos();
        double d = Math.hypot(moved.getX() - spawn.getX(), moved.getZ() - spawn.getZ());
        // The world spawn should move worldSpawnDistance = 100 blocks. One block of slack allows
        // for rounding to block coordinates.
        assertTrue(d >= 99 && d <= 101, "world spawn moved " + d + " blocks");
        assertTrue(printedAny(s, "A Nexus has awakened"));

        // The state and the invulnerable flag are changed first so that the 10000 damage from the
        // player kills the Nexus.
        first.setState(NexusState.VULNERABLE);
        first.setInvulnerable(false);
        first.hurt(by(s.player()), 10000f);
        assertFalse(first.isAlive());
        // 1100 ticks is still short of the 1200-tick respawn delay, and the next 140 ticks pass
        // it.
        s.tick(1100);
        assertTrue(NexusManager.findAll(l).isEmpty(), "returned before the respawn delay");
        s.tick(140);
        NexusEntity second = nexus(s);
        assertNotEquals(first.getUUID(), second.getUUID());
        assertEquals(first.blockPosition().getX(), second.blockPosition().getX()); // at the death site
        NexusSavedData d2 = NexusSavedData.get(l);
        // respawnCount rises to 1, lastDeathTick goes back to -1 after the respawn, and both
        // Nexuses count in totalEverSpawned.
        assertEquals(1, d2.respawnCount);
        assertEquals(-1, d2.lastDeathTick);
        assertEquals(2, d2.totalEverSpawned);
        s.stop();
    }

    @Test // Job 31
    void nexusAndSavedDataSurviveStopAndStart(@TempDir Path dir) {
        String toml = "[autospawn]\nenabled = false\n[general]\ncycleTicks = 1\n[phases]\npointsPerPhase = 10\n"
                + "gainPerSecond = [0.0]\n[growth]\nphaseRadii = [12.0, 14.0, 16.0, 18.0]\n";
        StandinServer s = start(dir, toml);
        ServerLevel l = ow(s);
        s.run("solvario summon");
        s.run("solvario power set 15");
        s.run("solvario debug messages on");
        // bossbar off should come back after the restart as bossBarOn false with bossBarInit set.
        s.run("solvario bossbar off");
        s.run("solvario debug boost on");
        s.tick(60);
        NexusEntity nx = nexus(s);
        UUID id = nx.getUUID();
        float points = nx.getPoints();
        double covered = nx.coveredRadius();
        int sweeps = nx.terraformSweeps();
        long age = nx.getAgeTicks();
        // The forced chunks are copied because the saved data belongs to the server that is about
        // to stop.
        Set<Long> forced = new HashSet<>(NexusSavedData.get(l).forcedChunks);
        assertTrue(covered > 5 && sweeps > 0 && !forced.isEmpty());
        s.stop();

        // The same directory means this server loads the world the first one saved.
        StandinServer t = start(dir, toml);
        ServerLevel l2 = ow(t);
        NexusEntity back = (NexusEntity) l2.getEntity(id);
        assertNotNull(back, "the Nexus was not loaded back");
        assertEquals(NexusManager.findAll(l2), java.util.List.of(back));
        assertEquals(points, back.getPoints());
        assertEquals(1, back.getPhase());
        assertEquals(NexusState.ACTIVE, back.getState());
        assertEquals(age, back.getAgeTicks());
        assertTrue(back.coveredRadius() >= covered, "zone shrank: " + back.coveredRadius()); // load covers at least the phase radius
        assertEquals(sweeps, back.terraformSweeps());
        assertTrue(LifeRig.saved(back).getInt("nx_boost") > 0, "boost kept");
        NexusSavedData d = NexusSavedData.get(l2);
        assertEquals(Set.of(id), d.nexusIds);
        assertEquals(forced, d.forcedChunks);
        assertTrue(d.debugMessages && d.bossBarInit && !d.bossBarOn);
        assertEquals(1, d.totalEverSpawned);
        t.tick(2);
        // Two ticks run the Nexus logic again. A loaded Nexus must not be counted or announced a
        // second time.
        assertEquals(1, NexusSavedData.get(l2).totalEverSpawned, "a loaded Nexus is counted once");
        assertFalse(t.server().printed().stream().anyMatch(x -> x.contains("[Awakening]")), "awakening repeated");
        t.stop();

        // keepNexusLoaded turned off before a start: the square forced before the stop is released
        StandinServer u = start(dir, toml.replace("cycleTicks = 1\n", "cycleTicks = 1\nkeepNexusLoaded = false\n") + "[structures]\nenabled = false\n");
        // Right after the start, the chunks forced before the stop are still forced, and the first
        // tick must release all of them.
        assertFalse(ow(u).getForcedChunks().isEmpty());
        u.tick(1);
        assertEquals(Set.of(), ow(u).getForcedChunks());
        u.stop();
    }
}
