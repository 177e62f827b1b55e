/*
 * Drives Nexus troop behaviour end to end on a standin server. Each test starts a server with a
 * config built from BASE plus its own sections, summons a Nexus, sets its power and advances
 * ticks. Nexus state is steered by patching its saved tags, and outcomes are read back from tagged
 * entities, printed debug messages, player effects and the Nexus points. The assertions depend on
 * tick counts lining up with the configured intervals, so changing a test's ticks or config can
 * move an event out of the window being checked.
 */
package com.solvario;

import static com.solvario.LifeRig.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandinServer;

class TroopsTest {
    /**
     * Shared config: autospawn is off, a cycle runs every tick, a phase takes 10 points, and the
     * gain is 0.0. Power therefore stays where the set command puts it, apart from losses.
     */
    static final String BASE = "[autospawn]\nenabled = false\n[general]\ncycleTicks = 1\n"
            + "[phases]\npointsPerPhase = 10\nfinalPhaseBuffer = 10\ngainPerSecond = [0.0]\n"
            + "[growth]\nphaseRadii = [12.0, 14.0, 16.0, 18.0]\n";

    @Test // Job 25: garrison, aura, waves, scent and the active defense around a nearby player
    void garrisonAuraWaveScentAndActiveDefense(@TempDir Path dir) {
        StandinServer s = start(dir, BASE + "[defenders]\nspawnIntervalTicks = 20\nmaxDefenders = 4\n"
                + "[waves]\nintervalTicks = 200\nsize = 2\n[evolution]\nintervalTicks = 200\n");
        s.run("solvario summon");
        s.run("solvario debug messages on");
        s.run("solvario power set 15");
        ServerPlayer p = s.player();
        // With a defender every 20 ticks and at most 4, 100 ticks must yield between 1 and 4
        // garrison troops. The 200-tick wave interval has not yet passed at this point.
        s.tick(100);
        int garrison = tagged(s, "solvario_defender").size();
        assertTrue(garrison >= 1 && garrison <= 4, "garrison " + garrison);
        assertTrue(p.hasEffect(MobEffects.WITHER) && p.hasEffect(MobEffects.DARKNESS), "aura");
        assertFalse(printedAny(s, "A wave of Infected"));
        // At 220 ticks in, the 200-tick wave interval has passed, so a wave is expected.
        s.tick(120);
        assertTrue(printedAny(s, "A wave of Infected"));
        assertTrue(printedAny(s, "wave squad: spawned=3"), "wave of size 2 + phase");
        assertTrue(tagged(s, "solvario_defender").stream().anyMatch(e -> e instanceof Mob m && m.getTarget() == p));
        assertFalse(tagged(s, "solvario_scent").isEmpty(), "scent");
        assertTrue(tagged(s, "solvario_scent").stream().noneMatch(e -> e.distanceToSqr(p) < 1e-6));
        s.tick(600); // the active defense marks the player with a scent at their feet
        assertTrue(tagged(s, "solvario_scent").stream().anyMatch(e -> e.distanceToSqr(p) < 1e-6));
        s.stop();
    }

    @Test // Job 25: hunts and hunt pressure, phase-IV sieges, protos and the proto anchor
    void huntsHeldByPressureSiegesAndProtoAnchor(@TempDir Path dir) {
        // pressurePauseAt 1.0 with resumeAt 0.0 and a very long recovery time means that once
        // pressure reaches 1, hunts stay held for the rest of the test. Spawn distances of 16 to
        // 24 keep hunters inside the 7x7 chunks loaded below.
        StandinServer s = start(dir, BASE + "[hunt]\nsize = 3\nspawnDistanceMin = 16\nspawnDistanceMax = 24\npressurePauseAt = 1.0\npressureResumeAt = 0.0\n"
                + "pressureRecoverySeconds = 100000.0\n[siege]\nintervalMinTicks = 1200\nintervalMaxTicks = 1200\n"
                + "waveCount = 3\nwaveGapTicks = 40\nwaves = [\"2 tier2\"]\n");
        ServerLevel l = ow(s);
        s.run("solvario summon");
        s.run("solvario debug messages on");
        s.run("solvario power set 15");
        NexusEntity nx = nexus(s);
        ServerPlayer p = s.player();
        p.moveTo(nx.getX() + 40, nx.getY(), nx.getZ(), 0, 0); // outside the zone: hunted, not waved
        // Shifting the block x and z right by 4 gives the player's chunk coordinates.
        for (int x = -3; x <= 3; x++) // the chunks a player keeps loaded around them
            for (int z = -3; z <= 3; z++) l.getChunk((p.blockPosition().getX() >> 4) + x, (p.blockPosition().getZ() >> 4) + z);
        s.tick(5);
        huntNow(nx, p);
        s.tick(2);
        List<Entity> hunters = tagged(s, "solvario_hunter");
        assertFalse(hunters.isEmpty());
        // The Nexus's own hunter count must match the tagged entities.
        assertEquals(hunters.size(), nx.hunterCount());
        assertTrue(hasMarker(p), "hunted player is marked");
        assertEquals(p.getUUID(), ((Mob) hunters.get(0)).getPersistentData().getUUID("inf_target"));
        for (Entity h : hunters) ((LivingEntity) h).hurt(by(p), 1000f);
        // Worked case: with two hunters killed, 15 − 2 × 1.5 = 12 points remain.
        assertEquals(15 - hunters.size() * 1.5, nx.getPoints(), 1e-3); // each fallen troop costs its Nexus
        s.tick(1);
        // The kills pushed pressure to the pause level, so the hunt made due next is not started.
        assertTrue(nx.huntsHeld(), "pressure " + nx.huntPressure());
        huntNow(nx, p);
        s.tick(3);
        assertTrue(tagged(s, "solvario_hunter").isEmpty(), "no hunt while held");

        // phase IV: a campaign starts once the siege interval has passed, its waves carry fire resistance
        s.run("solvario power set 35");
        // Backdating the last siege lets the 1200-tick interval count as passed on the next tick.
        patch(nx, t -> t.putLong("nx_lastSiege", -100000L));
        s.tick(1);
        assertTrue(printedAny(s, "The Nexus lays siege"));
        // Of the 3 configured waves, the first spawns at once and leaves 2. After 45 ticks, which
        // is past the 40-tick gap, one more has gone out.
        assertEquals(2, nx.siegeWavesLeft());
        List<Entity> siege = tagged(s, "solvario_hunter");
        assertFalse(siege.isEmpty());
        assertTrue(siege.stream().allMatch(e -> ((LivingEntity) e).hasEffect(MobEffects.FIRE_RESISTANCE)));
        s.tick(45);
        assertEquals(1, nx.siegeWavesLeft());

        // a Proto emerges when due; while it lives, losses cannot push the Nexus out of phase IV
        patch(nx, t -> t.putLong("nx_protoAt", 1L));
        s.tick(1);
        List<Entity> protos = tagged(s, "solvario_proto");
        assertEquals(1, protos.size());
        assertTrue(printedAny(s, "A Proto has emerged"));
        s.tick(101); // the anchor is re-checked every 100 ticks
        // Worked case: 35 points minus 100 stops at 30, the start of phase IV at 10 points per
        // phase, because the live Proto anchors the Nexus.
        nx.losePoints(l, 100);
        assertEquals(30, nx.getPoints(), 1e-3);
        assertTrue(nx.isAnchored());
        protos.get(0).discard();
        // Once the Proto is discarded, the next 100-tick check clears the anchor, so the same loss
        // now reaches 0.
        s.tick(101);
        nx.losePoints(l, 100);
        assertEquals(0, nx.getPoints(), 1e-3);
        assertTrue(printedAny(s, "driven back to phase I"));
        s.stop();
    }

    @Test // Job 28
    void infectedKilledByPlayerCostsPoints(@TempDir Path dir) {
        // killRadiusMargin is very large, so the kill counts near the Nexus, and each kill costs
        // pointsPerKill, which is 2.0.
        StandinServer s = start(dir, BASE + "[power]\npointsPerKill = 2.0\nkillRadiusMargin = 10000\n");
        ServerLevel l = ow(s);
        s.run("solvario summon");
        s.run("solvario power set 15");
        NexusEntity nx = nexus(s);
        ResourceLocation brute = ResourceLocation.fromNamespaceAndPath("spore", "brute");
        Entity a = SporeRefs.spawnById(l, brute, nx.getX() + 3, nx.getY(), nx.getZ(), null);
        ((LivingEntity) a).hurt(by(s.player()), 1000f);
        assertFalse(a.isAlive());
        // 15 − 2.0 = 13.
        assertEquals(13, nx.getPoints(), 1e-3);
        s.stop();
    }

    /**
     * Looks up the spore:marker effect. orElseThrow fails the test if that effect is not
     * registered.
     */
    static boolean hasMarker(ServerPlayer p) {
        return p.hasEffect(net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT
                .getHolder(ResourceLocation.fromNamespaceAndPath("spore", "marker")).orElseThrow());
    }

    /**
     * Replaces the Nexus's nx_nextHunt list with one entry for the player, due at tick 0, so a
     * hunt on them is due at once.
     */
    static void huntNow(NexusEntity nx, ServerPlayer p) {
        patch(nx, t -> {
            CompoundTag h = new CompoundTag();
            h.putUUID("id", p.getUUID());
            h.putLong("at", 0L);
            ListTag list = new ListTag();
            list.add(h);
            t.put("nx_nextHunt", list);
        });
    }
}
