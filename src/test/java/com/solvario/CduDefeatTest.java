/*
 * Drives one Nexus from sealed to defeated on a started server. The config turns off autospawn,
 * runs a cycle every tick, sets health to 50 and point gain to zero, and opens the Nexus once two
 * CDUs stand within 10 blocks. The test first checks that player and fire damage leave a sealed
 * Nexus unharmed while still granting advancements. It then places unlit CDUs and watches the
 * state switch between ACTIVE and VULNERABLE, with the boss bar colour and chat lines following
 * each switch. Once vulnerable, the Nexus takes damage, dies, spills spore blocks, loses its
 * tagged troops and records its death in saved data. Stopping the server hides the static boss bar
 * and clears it.
 */
package com.solvario;

import static com.solvario.LifeRig.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandinServer;

class CduDefeatTest {

    /**
     * Resolves the solvario advancement with the given path on the player's server and reports
     * whether that player's progress on it is complete.
     */
    static boolean done(ServerPlayer p, String adv) {
        var h = p.server.getAdvancements().get(ResourceLocation.fromNamespaceAndPath("solvario", adv));
        return p.getAdvancements().getOrStartProgress(h).isDone();
    }

    /**
     * Counts spore-namespace blocks in an 11 by 11 square around c, from its level up two blocks,
     * which is 11*11*3 = 363 positions. The count measures the biomass spilled on death.
     */
    static int spore(ServerLevel l, BlockPos c) {
        int n = 0;
        for (int x = -5; x <= 5; x++)
            for (int z = -5; z <= 5; z++)
                for (int y = 0; y <= 2; y++) if (id(l, c.offset(x, y, z)).startsWith("spore:")) n++;
        return n;
    }

    @Test // Jobs 27, 30, 32
    void cdusOpenTheNexusItResealsThenItDiesAndStoppingDropsTheBar(@TempDir Path dir) {
        // With a gain of 0.0 the points never grow, so only the CDUs change the state below. With
        // cduNeeded 2, a single CDU is not enough.
        StandinServer s = start(dir, "[autospawn]\nenabled = false\n[general]\ncycleTicks = 1\nnexusHealth = 50.0\n"
                + "bossBarByDefault = true\n[phases]\ngainPerSecond = [0.0]\n[cdu]\ncduNeeded = 2\ncduRadius = 10\n");
        ServerLevel l = ow(s);
        ServerPlayer p = s.player();
        s.run("solvario summon");
        assertNotNull(NexusManager.summon(l, 300, 300));
        // removeNearest returns how many it removed. The result of 1 shows that only the Nexus
        // summoned at 300,300 went and the commanded one stayed.
        assertEquals(1, NexusManager.removeNearest(l, 300, 300)); // a second Nexus came and went
        s.run("solvario debug messages on");
        NexusEntity nx = nexus(s);
        BlockPos c = nx.blockPosition();
        // Two ticks at one-tick cycles let the manager run, grant the awakening advancements and
        // add the player to the bar.
        s.tick(2);
        assertTrue(done(p, "awakening") && done(p, "third_wheel"));
        // The bar is a private static of NexusManager, so it is read through the reflective field
        // helper. The same object is checked again after the server stops.
        ServerBossEvent bar = field(NexusManager.class, "bossBar");
        assertTrue(bar.isVisible() && bar.getPlayers().contains(p));
        assertEquals(BossEvent.BossBarColor.WHITE, bar.getColor());

        // sealed: hits do nothing but earn advancements
        assertFalse(nx.hurt(by(p), 10f));
        assertFalse(nx.hurt(new DamageSource(DamageTypes.IN_FIRE, null), 10f));
        assertEquals(50f, nx.getHealth());
        assertTrue(done(p, "is_this_working") && done(p, "fried_mushrooms"));

        // Only unlit CDUs count. Relighting one below drops the count from two to one, which
        // reseals the Nexus.
        BlockState cdu = SporeRefs.cduBlock().defaultBlockState().setValue(BlockStateProperties.LIT, false);
        BlockPos a = c.offset(4, 0, 0), b = c.offset(-4, 1, 3);
        l.setBlock(a, cdu, 3);
        s.tick(1);
        assertEquals(NexusState.ACTIVE, nx.getState(), "one CDU is not enough");
        l.setBlock(b, cdu, 3);
        s.tick(1);
        assertEquals(NexusState.VULNERABLE, nx.getState());
        assertEquals(BossEvent.BossBarColor.BLUE, bar.getColor());
        assertTrue(printedAny(s, "cracked the Nexus's shell"));
        l.setBlock(b, cdu.setValue(BlockStateProperties.LIT, true), 3); // a lit CDU stops running
        s.tick(1);
        assertEquals(NexusState.ACTIVE, nx.getState());
        assertTrue(printedAny(s, "sealed itself again"));
        l.setBlock(b, cdu, 3);
        s.tick(1);
        assertEquals(NexusState.VULNERABLE, nx.getState());

        Entity guard = SporeRefs.spawnById(l, ResourceLocation.fromNamespaceAndPath("spore", "brute"),
                c.getX() + 20, c.getY(), c.getZ(), "solvario_defender");
        Entity hunter = SporeRefs.spawnById(l, ResourceLocation.fromNamespaceAndPath("spore", "brute"),
                c.getX() - 60, c.getY(), c.getZ(), "solvario_hunter");
        // Spore blocks before the kill, so the spill check compares against what the zone already
        // held.
        int before = spore(l, c);
        assertTrue(nx.hurt(by(p), 20f));
        // A 20-point hit on 50 health leaves 30. The next hit of 100 exceeds what remains and
        // kills the Nexus.
        assertEquals(30f, nx.getHealth(), 1e-3);
        assertFalse(done(p, "annihilation"));
        nx.hurt(by(p), 100f);
        assertFalse(nx.isAlive());
        assertEquals(NexusState.DEFEATED, nx.getState());
        assertTrue(printedAny(s, "The Nexus has been destroyed!"));
        assertTrue(spore(l, c) > before + 20, "biomass spilled: " + before + " -> " + spore(l, c));
        assertFalse(guard.isAlive() || hunter.isAlive(), "troops removed");
        assertTrue(done(p, "annihilation") && done(p, "trace_gone"));
        NexusSavedData d = NexusSavedData.get(l);
        assertTrue(d.nexusIds.isEmpty());
        assertEquals(l.getGameTime(), d.lastDeathTick);
        assertEquals(c.getX(), d.lastDeathX);

        // Stopping empties the bar's players, hides it and nulls the static field.
        s.stop();
        assertTrue(bar.getPlayers().isEmpty() && !bar.isVisible());
        assertNull(field(NexusManager.class, "bossBar"));
    }
}
