/*
 * Drives a whole Nexus life on a running server through the LifeRig helpers. Each test starts a
 * server from a TOML config string, runs solvario commands and advances ticks, then reads the
 * Nexus entity, the overworld blocks and the printed messages. The first test checks that phase
 * points stall until the zone reaches the phase radius, that phase hooks print, and that the
 * attack pause has a holding band. The second runs BiomassBuilder and VirusFlora directly before
 * letting a boosted Nexus terraform. The third checks forced chunks, band ground, flora, the dome
 * and the core tower with its repair.
 */
package com.solvario;

import static com.solvario.LifeRig.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandinServer;

class NexusLifeTest {
    /**
     * Config prefix used by all three tests. Autospawn is off, so the only Nexus is the one the
     * test summons, and each test appends its own sections after this prefix.
     */
    static final String BASE = "[autospawn]\nenabled = false\n";

    @Test // Job 21
    void pointsClimbOnlyAsTheZoneCatchesUpAndPhaseHooksAndAttackPauseFollow(@TempDir Path dir) {
        // With cycleTicks = 1 a cycle runs every tick. At 20 ticks a second, 200 points per second
        // is 10 points a cycle, which is one full phase of pointsPerPhase = 10. finalPhaseBuffer =
        // 10 makes phase IV run from 30 to 40.
        StandinServer s = start(dir, BASE + "[general]\ncycleTicks = 1\n[phases]\npointsPerPhase = 10\n"
                + "finalPhaseBuffer = 10\ngainPerSecond = [200.0, 200.0, 200.0, 0.0]\n"
                + "[growth]\nphaseRadii = [12.0, 14.0, 16.0, 18.0]\ninfectionPerCycle = 64\n");
        s.run("solvario summon");
        s.run("solvario debug messages on");
        NexusEntity nx = nexus(s);
        s.tick(3);
        // one cycle would fill the phase, but the zone has not reached phase I's radius yet
        assertEquals(0, nx.getPhase());
        assertEquals(9.999, nx.getPoints(), 1e-3);
        // Even with half a block added, the covered radius must still be short of phase I's 12
        // blocks.
        assertTrue(nx.coveredRadius() + 0.5 < 12, "zone " + nx.coveredRadius());
        int held = 0;
        // Ticks one at a time, up to 2000, until phase 0 ends. held counts how many ticks the
        // ceiling kept the points back.
        while (nx.getPhase() == 0 && held < 2000) { s.tick(1); held++; }
        assertEquals(1, nx.getPhase(), "never left phase I");
        // Fails only when the zone was still under 12 blocks and fewer than 20 ticks had passed,
        // that is, when the phase changed before the zone caught up.
        assertTrue(nx.coveredRadius() + 0.5 >= 12 || held >= 20, "phase II opened before the zone caught up");
        // Phase index 3 is the fourth phase, shown as IV in messages. The 3000-tick cap bounds the
        // wait.
        for (int i = 0; i < 3000 && nx.getPhase() < 3; i++) s.tick(1);
        assertEquals(3, nx.getPhase());
        assertTrue(printedAny(s, "The Nexus has grown to phase II"));
        assertTrue(printedAny(s, "phase IV - sieges will follow"));
        // The advancement message names Steve, the player the server starts with.
        assertTrue(printedAny(s, "Steve has made the advancement [Long Awaited]"));

        // attack pause in phase IV (30..40): pause below 15 %, resume above 35 %, hold in between
        boolean[] expect = {true, true, false, false, true};
        // In the 30..40 band these values are 10 %, 30 % and 50 % of the phase. So 31 pauses, 33
        // keeps the pause, 35 resumes, the second 33 stays resumed and 31 pauses again.
        double[] set = {31, 33, 35, 33, 31};
        for (int i = 0; i < set.length; i++) {
            s.run("solvario power set " + set[i]);
            // One tick lets the Nexus look at the new power before the pause flag is read.
            s.tick(1);
            assertEquals(expect[i], nx.attacksPaused(), "at " + set[i]);
        }
        // phase-down hooks: a running siege ends below phase IV, the drop is announced
        s.run("solvario power set 39");
        // 39 lies in phase IV. The reply lines of the debug command are searched for its
        // confirmation.
        assertTrue(s.run("solvario debug spawn siege").stream().anyMatch(x -> x.contains("triggered siege")));
        assertTrue(nx.siegeWavesLeft() > 0);
        // 25 lies in phase III (20..30). The assertion follows with no tick, so the drop must
        // clear the siege waves at once.
        s.run("solvario power set 25");
        assertEquals(0, nx.siegeWavesLeft());
        assertTrue(printedAny(s, "fallen back a phase"));
        // 1 point puts the Nexus back in phase I, which has a message of its own.
        s.run("solvario power set 1");
        assertTrue(printedAny(s, "driven back to phase I"));
        s.stop();
    }

    @Test // Job 23: with seed 12345 an organ node lies 35 blocks out, where the terraform fills it with organite
    void terraformSettlesOverOrganNodes(@TempDir Path dir) {
        // Seed 12345 fixes the terrain the organ node depends on. Every phase radius is 40, the
        // same value the ring passes below are given.
        StandinServer s = LifeRig.start(dir, 12345, BASE + "[general]\ncycleTicks = 1\n"
                + "[growth]\nphaseRadii = [40.0, 40.0, 40.0, 40.0]\n");
        // A ring pass that changes blocks is checked again; only a pass that finds nothing completes it.
        ServerLevel l = ow(s);
        // The ring centre is x = z = 100, at the ocean-floor heightmap surface.
        BlockPos c = new BlockPos(100, l.getHeight(Heightmap.Types.OCEAN_FLOOR, 100, 100), 100);
        long seed = InfectionBands.seedFor(100, 100);
        BiomassBuilder.State ring = new BiomassBuilder.State();
        GroundMap map = new GroundMap();
        // passes is incremented in the loop test, so at most 100 passes run.
        int res = BiomassBuilder.RING_IN_PROGRESS, passes = 0;
        while (res == BiomassBuilder.RING_IN_PROGRESS && passes++ < 100) {
            // dirty is cleared before each pass, so afterwards it records only that pass's block
            // changes.
            ring.dirty = false;
            // Each call does one pass. It shares the ring state and the ground map with earlier
            // passes and returns RING_IN_PROGRESS until a pass finishes clean. The first pass must
            // have changed blocks.
            res = BiomassBuilder.buildRingStep(l, c, 10, 40, 40, seed, 3, true, 6, l.getRandom(), ring, map, false, 0);
            if (passes == 1) assertTrue(ring.dirty);
        }
        assertEquals(BiomassBuilder.RING_COMPLETE, res);
        assertFalse(ring.dirty, "completed on a pass that changed blocks");
        // Coral is the column's own flora: a second sprout on it is refused.
        BlockPos site = null;
        // Scans east along z = 130 for the first column whose seeded BILE flora kind is CORAL and
        // where a build succeeds. The heightmap height minus 1 is the top block itself.
        for (int x = 130; x < 400 && site == null; x++) {
            BlockPos at = new BlockPos(x, l.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, 130) - 1, 130);
            if (VirusFlora.kindAt(x, 130, seed, InfectionBands.Band.BILE) == VirusFlora.Kind.CORAL
                    && VirusFlora.build(l, at, seed, InfectionBands.Band.BILE)) site = at;
        }
        // A second build on the same site must fail and leave the block two above it as air.
        assertFalse(VirusFlora.build(l, site, seed, InfectionBands.Band.BILE));
        assertTrue(l.getBlockState(site.above(2)).isAir());
        s.run("solvario summon 0 ~ 0");
        s.run("solvario power set 400");
        s.run("solvario debug boost on");
        NexusEntity nx = nexus(s);
        // Ticks 20 at a time, up to 1000, until more than three terraform sweeps have run and the
        // terraform reports settled. terraformLastWork tells where it was still busy if it never
        // settles.
        for (int t = 0; t < 1000 && !(nx.terraformSweeps() > 3 && nx.terraformSettled()); t += 20) s.tick(20);
        assertTrue(nx.terraformSettled(), "still working at " + nx.terraformLastWork());
        s.stop();
    }

    @Test // Jobs 22, 23, 24, 26
    void boostedZoneConvertsBandsTerraformsBuildsDomeAndTowerAndKeepsChunks(@TempDir Path dir) {
        // nexusChunkRadius = 1 gives the 3 by 3 chunk square checked below. A gain of 0 keeps
        // points where power set puts them. The tower repair settings allow repair after one cycle
        // and up to 512 blocks.
        StandinServer s = start(dir, BASE + "[general]\ncycleTicks = 1\nnexusChunkRadius = 1\n"
                + "[phases]\npointsPerPhase = 10\ngainPerSecond = [0.0]\n"
                + "[growth]\nphaseRadii = [12.0, 16.0, 20.0, 24.0]\ncoreRadius = 6.0\n"
                + "[structures]\ntowerRepairCooldownCycles = 1\ntowerRepairBlocks = 512\n");
        ServerLevel l = ow(s);
        s.run("solvario summon");
        s.run("solvario debug messages on");
        NexusEntity nx = nexus(s);
        BlockPos c = nx.blockPosition();
        int cx = c.getX(), cz = c.getZ();
        // Before any growth, a column 5 and 3 blocks off the Nexus still has vanilla ground.
        assertTrue(ground(l, cx + 5, cz + 3).startsWith("minecraft:"));
        // 15 points is halfway through phase II (10..20).
        s.run("solvario power set 15");
        s.run("solvario debug boost on");
        // 150 boosted ticks give the zone time to spread, terraform and grow flora before the
        // checks.
        s.tick(150);

        // Job 26: the square around the Nexus is forced, the growth front holds region tickets
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++)
                assertTrue(l.getForcedChunks().contains(ChunkPos.asLong((cx >> 4) + x, (cz >> 4) + z)));
        // solvario_front is the ticket type that the growth front registers.
        assertTrue(hasTicket(l, "solvario_front"));

        // Job 22: the ground inside the zone is its band's ground; outside it is untouched
        double r = nx.getInfectedRadius();
        long seed = InfectionBands.seedFor(cx, cz);
        int ok = 0, all = 0, flora = 0;
        for (int x = -20; x <= 20; x++)
            for (int z = -20; z <= 20; z++) {
                // Only columns inside sqrt(0.8) × r, about 0.89 r, are counted, which keeps clear
                // of the zone edge. For r = 20 that means x² + z² ≤ 320.
                if (x * x + z * z > 0.8 * r * r) continue;
                all++;
                InfectionBands.Band band = InfectionBands.at(cx + x, cz + z, cx, cz, r, seed);
                if (InfectionBands.isGroundOf(band, ground(l, cx + x, cz + z))) ok++;
                BlockPos top = new BlockPos(cx + x, l.getHeight(
                        net.minecraft.world.level.levelgen.Heightmap.Types.OCEAN_FLOOR, cx + x, cz + z), cz + z);
                // Flora counts top blocks in the spore namespace that can be replaced, so plants
                // count and solid ground does not.
                if (id(l, top).startsWith("spore:") && l.getBlockState(top).canBeReplaced()) flora++;
            }
        // Up to 5 % of the columns may miss their band's ground.
        assertTrue(ok >= all * 0.95, ok + " of " + all + " columns hold their band's ground");
        // Sixteen points, 22.5 degrees apart on a circle 6 blocks beyond r, must still be vanilla
        // ground.
        for (int k = 0; k < 16; k++) {
            double a = k * Math.PI / 8;
            assertTrue(ground(l, cx + (int) ((r + 6) * Math.cos(a)), cz + (int) ((r + 6) * Math.sin(a)))
                    .startsWith("minecraft:"), "converted beyond the zone");
        }
        // Job 23: terraform sweeps settle, flora grows on the infected ground
        assertTrue(nx.terraformSweeps() > 0 && nx.terraformSettled());
        assertTrue(flora > 10, "flora " + flora);
        // Job 24: the dome rises in phase II, ten minutes after the Nexus came
        assertEquals(-1, nx.domeShell());
        // patch writes 12000 ticks into the saved nx_age, which is ten minutes at 20 ticks a
        // second.
        patch(nx, t -> t.putLong("nx_age", 12000));
        s.tick(100);
        assertTrue(printedAny(s, "begins to grow a dome"));
        assertTrue(nx.domeShell() >= 1, "dome shell " + nx.domeShell());
        // The block 11 above the Nexus must by now be a spore block.
        assertTrue(id(l, c.above(11)).startsWith("spore:"), id(l, c.above(11)));

        // Job 24: phase III queues the core tower, which stands and is repaired once boost is off
        s.run("solvario power set 25");
        int t = 0;
        // Polls the saved towerBuilt flag every 10 ticks, for at most 1000 ticks.
        while (!saved(nx).getCompound("nx_structures").getBoolean("towerBuilt") && t < 1000) { s.tick(10); t += 10; }
        assertTrue(printedAny(s, "A core tower begins to rise"));
        assertTrue(saved(nx).getCompound("nx_structures").getBoolean("towerBuilt"));
        assertTrue(id(l, c.above(40)).startsWith("spore:"), "tower spine " + id(l, c.above(40)));
        // Boost is off before the tower is cleared, so any blocks found later come from repair.
        s.run("solvario debug boost off");
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        net.minecraft.world.level.block.state.BlockState air =
                net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        // Clears a 53 by 53 area from 10 to 90 blocks above the Nexus. Flag 2 sends each change to
        // clients without neighbour updates.
        for (int x = -26; x <= 26; x++)
            for (int z = -26; z <= 26; z++)
                for (int y = 10; y <= 90; y++) l.setBlock(p.set(cx + x, c.getY() + y, cz + z), air, 2);
        s.tick(40);
        int back = 0;
        for (int x = -26; x <= 26; x++)
            for (int z = -26; z <= 26; z++)
                for (int y = 10; y <= 90; y++) if (!l.getBlockState(p.set(cx + x, c.getY() + y, cz + z)).isAir()) back++;
        // More than 100 non-air blocks after 40 ticks shows that repair ran.
        assertTrue(back > 100, "tower blocks repaired: " + back);
        s.stop();
    }
}
