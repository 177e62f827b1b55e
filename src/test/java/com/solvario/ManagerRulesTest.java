/*
 * Tests the Nexus manager on one server shared by all tests. Autospawn is switched off so that
 * only Nexuses summoned here exist, and a nether level is added to check the overworld-only rules.
 * The tests cover summoning, forced chunks, the ids kept in saved data, and nearest and primary
 * picks with ties. They also cover which kills take points from which Nexus. Each test first calls
 * removeAll, because the order of tests is not fixed.
 */
package com.solvario;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandinServer;
import standin.spore.SporeMob;

/** Rules behind jobs 5-6 and 28: overworld-only Nexuses, nearest/primary picks, kills that cost points. */
class ManagerRulesTest {
    /**
     * Static so that the one directory serves the whole class.
     */
    @TempDir static Path dir;
    static StandinServer s;
    static ServerLevel ow, other;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // Written before start so that no Nexus appears on its own.
        Files.writeString(dir.resolve("config/solvario-common.toml"), "[autospawn]\nenabled = false\n");
        s = StandinServer.start(dir, 21L, "Steve", true);
        ow = s.server().overworld();
        other = s.server().createLevel(ResourceKey.create(ResourceKey.createRegistryKey(
                ResourceLocation.withDefaultNamespace("dimension")), ResourceLocation.withDefaultNamespace("the_nether")));
    }

    @AfterAll
    static void stop() { s.stop(); }

    @Test // Jobs 5, 6
    void overworldOnlyAndNearestPrimaryTies() {
        NexusManager.removeAll(ow);
        NexusSavedData d = NexusSavedData.get(ow);
        int spawned = d.totalEverSpawned;
        // Summoning outside the overworld returns null and leaves the saved ids, forced chunks and
        // spawn count unchanged.
        assertNull(NexusManager.summon(other, 0, 0));
        assertTrue(d.nexusIds.isEmpty() && d.forcedChunks.isEmpty() && other.getForcedChunks().isEmpty());
        assertEquals(spawned, d.totalEverSpawned);
        assertNull(NexusManager.primaryNexus(ow));
        assertNull(NexusManager.nearest(ow, 0, 0));

        // Block (-1,37) centres the Nexus at (-0.5, 37.5) in chunk (-1,2); 99 >> 4 = 6 puts b in
        // chunk (6,2).
        NexusEntity a = NexusManager.summon(ow, -1, 37), b = NexusManager.summon(ow, 99, 37);
        assertEquals(-0.5, a.getX());
        assertEquals(37.5, a.getZ());
        assertTrue(ow.getForcedChunks().contains(ChunkPos.asLong(-1, 2)));
        assertTrue(d.forcedChunks.contains(ChunkPos.asLong(-1, 2)) && d.forcedChunks.contains(ChunkPos.asLong(6, 2)));
        NexusEntity first = NexusManager.findAll(ow).get(0);
        // 49.5 is exactly halfway between -0.5 and 99.5, so the tie goes to the first Nexus found.
        assertSame(first, NexusManager.nearest(ow, 49.5, 37.5));
        // At x = 50, b is 49.5 away and a is 50.5 away, so b wins whatever the z.
        assertSame(b, NexusManager.nearest(ow, 50, -900));
        a.setPoints(30);
        b.setPoints(30);
        // Equal points give the first found; one extra point makes the other primary.
        assertSame(first, NexusManager.primaryNexus(ow));
        (first == a ? b : a).setPoints(31);
        assertSame(first == a ? b : a, NexusManager.primaryNexus(ow));

        // ties remove the first found, with its forced chunk
        NexusEntity second = first == a ? b : a;
        // The tie again picks the first found; it is removed, its id dropped and its chunk
        // unforced, while the other's chunk stays forced.
        assertEquals(1, NexusManager.removeNearest(ow, 49.5, 37.5));
        assertTrue(first.isRemoved());
        assertFalse(d.nexusIds.contains(first.getUUID()));
        assertFalse(ow.getForcedChunks().contains(new ChunkPos(first.blockPosition()).toLong()));
        assertTrue(ow.getForcedChunks().contains(new ChunkPos(second.blockPosition()).toLong()));

        // a tracked id that no longer resolves is not found but stays tracked
        NexusEntity c = NexusManager.summon(ow, 500, 500);
        // Discarded outside the manager, so its id stays tracked while findAll skips it.
        c.discard();
        assertEquals(java.util.List.of(second), NexusManager.findAll(ow));
        assertTrue(d.nexusIds.contains(c.getUUID()));
        // removeAll counts only the Nexus it could resolve but still clears every tracked id and
        // chunk.
        assertEquals(1, NexusManager.removeAll(ow));
        assertTrue(d.nexusIds.isEmpty() && d.forcedChunks.isEmpty());
        // a, b and c each added one to the spawn count.
        assertEquals(spawned + 3, d.totalEverSpawned);
        assertEquals(0, NexusManager.removeNearest(ow, 0, 0));
    }

    /**
     * Scans rows z = r at 64-block steps out to 8000 for a column whose base temperature is below
     * 0.15 (cold) or not. A non-null awayFrom also requires it to lie more than 600 blocks from
     * that point. Throws if no column qualifies.
     */
    private static int[] find(boolean cold, int[] awayFrom) {
        for (int r = 0; r < 8000; r += 64)
            for (int x = -r; x <= r; x += 64) {
                BlockPos p = new BlockPos(x, 64, r);
                if (ow.getBiome(p).value().getBaseTemperature() < 0.15f == cold
                        && (awayFrom == null || Math.hypot(x - awayFrom[0], r - awayFrom[1]) > 600)) return new int[]{x, r};
            }
        throw new AssertionError("no " + (cold ? "cold" : "warm") + " column");
    }

    /**
     * Spawns at y 100 with an optional tag and deals 1000 damage, which must kill the entity.
     */
    private static void kill(ServerLevel level, EntityType<?> type, double x, double z, String tag, DamageSource src) {
        LivingEntity e = (LivingEntity) type.create(level);
        e.setPos(x, 100, z);
        if (tag != null) e.addTag(tag);
        level.addFreshEntity(e);
        assertTrue(e.hurt(src, 1000));
        assertFalse(e.isAlive());
    }

    @Test // Job 28
    void killsThatCountAgainstNexuses() {
        NexusManager.removeAll(ow);
        // The warm column is found at least 600 from the cold one, so every kill has one clear
        // nearest Nexus.
        int[] c = find(true, null), w = find(false, c);
        NexusEntity warm = NexusManager.summon(ow, w[0], w[1]), cold = NexusManager.summon(ow, c[0], c[1]);
        EntityType<?> spore = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("spore", "brute"));
        // A type built on the SporeMob class but registered outside the spore namespace; killing
        // one costs nothing unless it is tagged.
        EntityType<SporeMob> plain = BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath("solvario", "plain_test"),
                EntityType.Builder.of(SporeMob::new, MobCategory.MONSTER).build("solvario:plain_test"));
        Entity player = s.player();
        DamageSource byPlayer = new DamageSource(DamageTypes.PLAYER_ATTACK, player);
        DamageSource freeze = new DamageSource(DamageTypes.FREEZE, null);
        DamageSource playerFreeze = new DamageSource(DamageTypes.FREEZE, player);
        DamageSource generic = new DamageSource(DamageTypes.GENERIC, null);
        float per = Config.POINTS_PER_KILL.get().floatValue();
        warm.setPoints(50);
        cold.setPoints(50);
        double wx = warm.getX() + 2, wz = warm.getZ() + 2, cx = cold.getX() + 2, cz = cold.getZ() + 2;
        double dist = Math.hypot(w[0] - c[0], w[1] - c[1]);
        // A point 300 blocks from the warm Nexus, directly away from the cold one. Warm is still
        // nearest, but untagged kills there cost nothing.
        double fx = warm.getX() + 300 * (w[0] - c[0]) / dist, fz = warm.getZ() + 300 * (w[1] - c[1]) / dist;

        kill(ow, spore, wx, wz, null, byPlayer);
        // A player's kill of a spore mob next to the warm Nexus costs one kill's worth of points.
        assertEquals(50 - per, warm.getPoints(), 1e-4);
        kill(ow, spore, wx, wz, null, generic);
        kill(ow, plain, wx, wz, null, byPlayer);
        // A Nexus in the other level, tracked in the overworld's data, loses nothing to a kill in
        // its own level.
        NexusEntity away = new NexusEntity(Registration.NEXUS.get(), other);
        away.moveTo(wx, 100, wz, 0, 0);
        away.setPoints(50);
        other.addFreshEntity(away);
        NexusSavedData.get(ow).nexusIds.add(away.getUUID());
        kill(other, spore, wx, wz, null, byPlayer);
        assertEquals(50, away.getPoints(), 1e-4);
        kill(ow, spore, fx, fz, null, byPlayer);
        assertEquals(50 - per, warm.getPoints(), 1e-4);
        // Near the warm Nexus, freezing with no attacker counts as a kill.
        kill(ow, spore, wx, wz, null, freeze);
        assertEquals(50 - 2 * per, warm.getPoints(), 1e-4);
        assertEquals(50, cold.getPoints(), 1e-4);

        // Near the cold Nexus, freezing counts only when a player caused it.
        kill(ow, spore, cx, cz, null, freeze);
        assertEquals(50, cold.getPoints(), 1e-4);
        kill(ow, spore, cx, cz, null, playerFreeze);
        assertEquals(50 - per, cold.getPoints(), 1e-4);

        // a fallen troop costs its nearest Nexus wherever it fell
        kill(ow, plain, fx, fz, "solvario_hunter", byPlayer);
        assertEquals(50 - 3 * per, warm.getPoints(), 1e-4);
        assertEquals(1, warm.huntPressure(), 1e-9);
        // A defender dying to generic damage costs nothing.
        kill(ow, plain, fx, fz, "solvario_defender", generic);
        assertEquals(50 - 3 * per, warm.getPoints(), 1e-4);

        // A DEFEATED Nexus loses no more points to any kill, tagged or not.
        warm.setState(NexusState.DEFEATED);
        kill(ow, spore, wx, wz, null, byPlayer);
        kill(ow, plain, wx, wz, "solvario_defender", byPlayer);
        assertEquals(50 - 3 * per, warm.getPoints(), 1e-4);
        assertEquals(50 - per, cold.getPoints(), 1e-4);
    }
}
