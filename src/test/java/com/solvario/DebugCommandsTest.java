/*
 * Runs the solvario debug subcommands on a seed-12345 server whose world spawn is asserted to be
 * 0,0, so a Nexus summoned at 0,0 stands where the console is. The tests cover refusal without a
 * Nexus, chat messages, boost, spore block tags, finding infection bands, regrowth, moving the
 * world spawn, and triggering waves, hunts, sieges and Protos with their phase gates and settings
 * switches. The last test builds each structure type. It also calls StructureBuilder.buildStep
 * directly on hand-made Pending records to check that a spire waits for its chunk and that a
 * tendril leaves CDUs as they were.
 */
package com.solvario;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandinServer;

class DebugCommandsTest {
    static final String NONE = "There is no Nexus in the overworld";

    static StandinServer start(Path dir, String cfg) {
        StandinServer s = LifeRig.start(dir, 12345, "[general]\ncycleTicks = 1\n" + cfg);
        BlockPos sp = s.server().overworld().getSharedSpawnPos();
        // x² + z² is zero only when both x and z are zero.
        assertEquals(0, sp.getX() * sp.getX() + sp.getZ() * sp.getZ(), "seed 12345 spawns at 0,0");
        return s;
    }

    static NexusEntity summon(StandinServer s) {
        s.run("solvario summon 0 ~ 0");
        // Returns the first Nexus found. Each caller summons just one.
        return NexusManager.findAll(s.server().overworld()).get(0);
    }

    /**
     * Remembers the printed list's size before ticking and returns a copy of only the lines added
     * during the n ticks.
     */
    static List<String> ticked(StandinServer s, int n) {
        List<String> p = s.server().printed();
        int from = p.size();
        s.tick(n);
        return List.copyOf(p.subList(from, p.size()));
    }

    static long tagged(ServerLevel ow, String tag) {
        long n = 0;
        for (Entity e : ow.getAllEntities()) if (e.getTags().contains(tag)) n++;
        return n;
    }

    @Test // Jobs 13-20: every debug command refuses without a Nexus
    void debugCommandsNeedANexus(@TempDir Path dir) throws Exception {
        StandinServer s = start(dir, "");
        // Each of these commands must answer with the no-Nexus line.
        for (String c : new String[] {"boost on", "find core", "regrow", "worldspawn", "spawn wave", "spawn defenders", "build cyst"})
            assertEquals(List.of(NONE), s.run("solvario debug " + c), c);
        // The messages toggle works without a Nexus because it only flips a flag in saved data.
        assertEquals(List.of("Nexus chat messages are now on"), s.run("solvario debug messages on"));
        assertTrue(NexusSavedData.get(s.server().overworld()).debugMessages);
        s.stop();
    }

    @Test // Job 13
    void job13_messagesOnOff(@TempDir Path dir) throws Exception {
        StandinServer s = start(dir, "");
        summon(s);
        s.run("solvario debug messages on");
        // With messages on, the phase-up line comes before the power report. After messages are
        // turned off, only the report remains.
        assertEquals(List.of("The Nexus has grown to phase II", "Nexus power is now 150/500 (II 50/100)"), s.run("solvario power set 150"));
        assertEquals(List.of("Nexus chat messages are now off"), s.run("solvario debug messages off"));
        assertFalse(NexusSavedData.get(s.server().overworld()).debugMessages);
        assertEquals(List.of("Nexus power is now 250/500 (III 50/100)"), s.run("solvario power set 250"));
        s.stop();
    }

    @Test // Job 14
    void job14_boostFastForwardsAndReports(@TempDir Path dir) throws Exception {
        StandinServer s = start(dir, "");
        summon(s);
        s.run("solvario debug messages on");
        assertEquals(List.of("[Solvario] boost on - timers shortened, nothing else changed",
                "Boost on - the Nexus builds at speed until you turn it off or an hour passes."), s.run("solvario debug boost on"));
        // Sixty one-tick cycles while boosted must print at least one fast-forward report in the
        // given format.
        List<String> out = ticked(s, 60);
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[Solvario\\] fast-forward: zone \\d+% \\(\\d+/\\d+ blocks\\), terraform .+, structures \\d+/\\d+, shell building")), out.toString());
        assertEquals(List.of("[Solvario] boost off", "Boost off."), s.run("solvario debug boost off"));
        out = ticked(s, 60);
        // Once boost is off, another sixty ticks must print no report.
        assertTrue(out.stream().noneMatch(l -> l.contains("fast-forward")), out.toString());
        s.stop();
    }

    @Test // Job 15
    void job15_tags(@TempDir Path dir) throws Exception {
        StandinServer s = start(dir, "");
        List<String> out = s.run("solvario debug tags");
        // The first line is the count header. Three exact lines are checked among the sixteen.
        assertEquals("Spore block tags found: 10", out.get(0));
        assertEquals(16, out.size());
        assertTrue(out.contains("  #spore:wall_foliage (4)") && out.contains("  spore:ground_foliage -> 13 blocks")
                && out.contains("  spore:fungal_blocks -> 10 blocks"), out.toString());
        s.stop();
    }

    @Test // Job 16
    void job16_findBand(@TempDir Path dir) throws Exception {
        StandinServer s = start(dir, "");
        NexusEntity nx = summon(s);
        assertTrue(s.run("solvario debug find core").get(0).matches("\\[Solvario\\] nearest CORE at 0, ~, 0 \\(0 blocks away\\)\\. \\d+ blocks of it in this zone\\."));
        assertEquals(List.of("[Solvario] no LIVING anywhere in this zone (radius 16)"), s.run("solvario debug find living"));
        s.run("solvario power set 250");
        double r = nx.getInfectedRadius();
        // 250 points grows the radius past 16, which gives LIVING and EDGE blocks to find.
        assertTrue(r > 16);
        for (InfectionBands.Band b : new InfectionBands.Band[] {InfectionBands.Band.LIVING, InfectionBands.Band.EDGE}) {
            String line = s.run("solvario debug find " + b.name().toLowerCase()).get(0);
            Matcher m = Pattern.compile("\\[Solvario\\] nearest " + b + " at (-?\\d+), ~, (-?\\d+) \\((\\d+) blocks away\\)\\. (\\d+) blocks of it in this zone\\.").matcher(line);
            assertTrue(m.matches(), line);
            int x = Integer.parseInt(m.group(1)), z = Integer.parseInt(m.group(2));
            // The reported column must fall in that band according to InfectionBands.at, centred
            // on 0,0 with that spot's seed. Its distance is the truncated Euclidean distance; for
            // example, 3,4 gives 5.
            assertEquals(b, InfectionBands.at(x, z, 0, 0, r, InfectionBands.seedFor(0, 0)));
            assertEquals((int) Math.sqrt((double) x * x + (double) z * z), Integer.parseInt(m.group(3)));
        }
        s.stop();
    }

    @Test // Jobs 17, 18
    void job17_18_regrowAndWorldSpawn(@TempDir Path dir) throws Exception {
        StandinServer s = start(dir, "");
        ServerLevel ow = s.server().overworld();
        NexusEntity nx = summon(s);
        s.run("solvario power set 50");
        s.tick(2);
        // After two cycles at 50 points, the growth has visited cells and covered some radius.
        assertTrue(nx.visitedCells() > 0 && nx.coveredRadius() > 0);
        assertEquals(List.of("[Solvario] growth reset on 1 Nexus(es)"), s.run("solvario debug regrow"));
        assertEquals(0, nx.visitedCells());
        assertEquals(0.0, nx.coveredRadius());
        s.tick(1);
        // After a regrow, one tick starts the growth again from zero.
        assertTrue(nx.visitedCells() > 0, "grows again from scratch");
        List<String> out = s.run("solvario debug worldspawn");
        BlockPos sp = ow.getSharedSpawnPos();
        assertEquals(List.of("[Solvario] world spawn moved to " + sp.getX() + "," + sp.getY() + "," + sp.getZ()), out);
        double d = Math.hypot(sp.getX() - nx.getX(), sp.getZ() - nx.getZ());
        // The new spawn lies 400 to 800 blocks from the Nexus, on solid ground with no fluid in
        // the spawn block.
        assertTrue(d > 400 && d < 800, "moved clear of worldSpawnClearance: " + d);
        assertTrue(ow.getBlockState(sp.below()).blocksMotion() && ow.getBlockState(sp).getFluidState().isEmpty());
        // A second call leaves the spawn where it now is.
        assertEquals(List.of("[Solvario] world spawn left at " + sp.getX() + "," + sp.getY() + "," + sp.getZ()
                + " (already outside worldSpawnClearance, or moveWorldSpawn is off)"), s.run("solvario debug worldspawn"));
        s.stop();
    }

    @Test // Job 19
    void job19_spawnTriggersAndPhaseGates(@TempDir Path dir) throws Exception {
        StandinServer s = start(dir, "");
        ServerLevel ow = s.server().overworld();
        NexusEntity nx = summon(s);
        s.tick(1);
        // At phase I, hunts, sieges and Protos refuse with their phase gate, while waves and
        // defenders still run.
        assertEquals(List.of("[Solvario] hunt: hunts start at phase II"), s.run("solvario debug spawn hunt"));
        assertEquals(List.of("[Solvario] siege: sieges start at phase IV"), s.run("solvario debug spawn siege Steve"));
        assertEquals(List.of("[Solvario] proto: Protos start at phase IV"), s.run("solvario debug spawn proto"));
        assertEquals(List.of("No player was found"), s.run("solvario debug spawn wave Nobody"));
        assertEquals(List.of("[Solvario] triggered wave on Steve from the Nexus at 0,0"), s.run("solvario debug spawn wave Steve"));
        // The wave adds one defender, and the defenders trigger adds another, giving two.
        assertEquals(1, tagged(ow, "solvario_defender"), "waves.size + phase");
        assertEquals(List.of("[Solvario] triggered defenders from the Nexus at 0,0"), s.run("solvario debug spawn defenders"));
        assertEquals(2, tagged(ow, "solvario_defender"));
        // 100 points reaches phase II, which opens hunts. 300 below reaches phase IV for sieges
        // and Protos.
        s.run("solvario power set 100");
        assertEquals(List.of("[Solvario] triggered hunt from the Nexus at 0,0"), s.run("solvario debug spawn hunt"));
        assertTrue(nx.hunterCount() > 0, "the hunters find loaded ground around the player");
        s.run("solvario power set 300");
        s.run("solvario debug messages on");
        List<String> out = s.run("solvario debug spawn siege");
        assertEquals("The Nexus lays siege: waves of Infected are coming for the players in reach", out.get(0));
        assertEquals("[Solvario] triggered siege from the Nexus at 0,0", out.get(out.size() - 1));
        assertTrue(nx.siegeWavesLeft() > 0);
        assertEquals(List.of("A Proto has emerged in the infected zone", "[Solvario] triggered proto from the Nexus at 0,0"),
                s.run("solvario debug spawn proto"));
        assertEquals(1, tagged(ow, "solvario_proto"));
        // The Proto must stand on a block that blocks motion.
        assertTrue(ow.getBlockState(LifeRig.tagged(s, "solvario_proto").get(0).blockPosition().below()).blocksMotion(), "the Proto stands on the ground");
        // Once the state is set to DEFEATED, defenders refuse even with the Nexus present.
        nx.setState(NexusState.DEFEATED);
        assertEquals(List.of("[Solvario] defenders: the Nexus is defeated"), s.run("solvario debug spawn defenders"));
        s.stop();
    }

    @Test // Jobs 19, 20: subsystems switched off in the settings
    void job19_20_disabledBySettings(@TempDir Path dir) throws Exception {
        // Every subsystem is switched off, so each trigger and the build report the setting by
        // name, even at phase IV.
        StandinServer s = start(dir, "[waves]\nenabled = false\n[hunt]\nenabled = false\n[siege]\nenabled = false\n"
                + "[proto]\nenabled = false\n[structures]\nenabled = false\n");
        summon(s);
        s.run("solvario power set 300");
        assertEquals(List.of("[Solvario] wave: waves.enabled is false"), s.run("solvario debug spawn wave"));
        assertEquals(List.of("[Solvario] hunt: hunt.enabled is false"), s.run("solvario debug spawn hunt"));
        assertEquals(List.of("[Solvario] siege: siege.enabled is false"), s.run("solvario debug spawn siege"));
        assertEquals(List.of("[Solvario] proto: proto.enabled is false"), s.run("solvario debug spawn proto"));
        assertEquals(List.of("[Solvario] structures.enabled is false"), s.run("solvario debug build spire"));
        // No defender appears because the wave was refused.
        assertEquals(0, tagged(s.server().overworld(), "solvario_defender"));
        s.stop();
    }

    @Test // Job 20
    void job20_buildEachType(@TempDir Path dir) throws Exception {
        // A step cooldown of one cycle: each cycle steps every build.
        StandinServer s = LifeRig.start(dir, 12345, "[general]\ncycleTicks = 8\n[structures]\nmaxConcurrentBuilds = 8\nstepCooldownTicks = 8\n");
        ServerLevel ow = s.server().overworld();
        summon(s);
        // Eight types paired with eight sites, spread apart so the block scans below check each
        // site on its own.
        String[] types = {"tendril", "cyst", "nest", "tower", "tentacle", "arch", "pool", "spire"};
        int[][] at = {{30, 30}, {30, -30}, {-30, 30}, {-30, -30}, {40, 0}, {-30, 0}, {0, 40}, {0, -30}};
        for (int i = 0; i < 8; i++) {
            int x = at[i][0], z = at[i][1];
            assertEquals(List.of("[Solvario] building at " + x + ",66," + z), s.run("solvario debug build " + types[i] + " " + x + " ~1 " + z));
        }
        // Eight running builds fill maxConcurrentBuilds, so a ninth is refused.
        assertEquals(List.of("[Solvario] too many builds already running (structures.maxConcurrentBuilds)"), s.run("solvario debug build cyst"));
        // 160 ticks is 20 cycles of 8 ticks, and each cycle steps every build.
        s.tick(160);
        for (int i = 0; i < 8; i++) {
            // An arch starts at one foot, up to half its widest span and its thickness from the site.
            int n = 0, r = types[i].equals("arch") ? StructureBuilder.ARCH_SPAN_MAX / 2 + 2 : 8;
            for (int x = at[i][0] - r; x <= at[i][0] + r; x++) for (int z = at[i][1] - r; z <= at[i][1] + r; z++) for (int y = 55; y < 110; y++)
                if (!BuiltInRegistries.BLOCK.getKey(ow.getBlockState(new BlockPos(x, y, z)).getBlock()).getNamespace().equals("minecraft")) n++;
            assertTrue(n > 0, types[i] + " was built");
        }

        // A spire started before its chunk is loaded waits, then stands on the ground.
        StructureBuilder.Pending spire = pending(StructureBuilder.TYPE_SPIRE, 2000, 2000, 0);
        assertFalse(StructureBuilder.buildStep(ow, spire));
        for (int cx = 124; cx <= 125; cx++) for (int cz = 124; cz <= 125; cz++) ow.getChunk(cx, cz);
        int ground = ow.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 2000, 2000);
        // Once the chunk is loaded, the step sets the spire's y to the motion-blocking height at
        // 2000,2000.
        StructureBuilder.buildStep(ow, spire);
        assertEquals(ground, spire.y);

        // A tendril's spurs, like its vein, leave a CDU alone.
        BlockState cdu = SporeRefs.cduBlock().defaultBlockState();
        List<BlockPos> cdus = new java.util.ArrayList<>();
        // A 49 by 49 layer of CDUs on the surface around 100,-100, where the tendril is built.
        for (int x = 76; x <= 124; x++) for (int z = -124; z <= -76; z++)
            cdus.add(new BlockPos(x, ow.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z));
        for (BlockPos p : cdus) ow.setBlock(p, cdu, 2);
        StructureBuilder.Pending tendril = pending(StructureBuilder.TYPE_TENDRIL, 100, -100, 12);
        // Steps until buildStep reports done, at most 20 times. The progress must then equal the
        // limit of 12.
        for (int i = 0; i < 20 && !StructureBuilder.buildStep(ow, tendril); i++) { }
        assertEquals(12, tendril.progress);
        // Every CDU must keep its exact state.
        for (BlockPos p : cdus) assertEquals(cdu, ow.getBlockState(p), p.toString());
        s.stop();
    }

    /**
     * Makes a Pending record with the given type, site and limit and a fixed seed. The other
     * fields are left as the record's own defaults.
     */
    static StructureBuilder.Pending pending(int type, int x, int z, int limit) {
        StructureBuilder.Pending p = new StructureBuilder.Pending();
        p.type = type; p.x = x; p.z = z; p.limit = limit; p.seed = 0x5eed5eedL;
        return p;
    }
}
