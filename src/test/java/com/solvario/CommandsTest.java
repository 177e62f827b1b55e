/*
 * Runs the solvario commands on a started server and checks both their chat replies and the world
 * they leave. The tests cover summoning onto the ground with its chunk forced, removing the
 * nearest Nexus, a bare remove and remove all with troops and chunks, reset and list, status and
 * phase, the boss bar toggle, and power set and add with their phase messages. Every server starts
 * with seed 12345 and one-tick cycles. Helpers find a Nexus by its block x, count entities tagged
 * as defenders, and read NexusManager's private boss bar by reflection. The last test registers
 * the commands on a fresh dispatcher to check the permission level.
 */
package com.solvario;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.BossEvent.BossBarColor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandinServer;

class CommandsTest {
    /**
     * The reply a command gives when the overworld holds no Nexus.
     */
    static final String NONE = "There is no Nexus in the overworld";

    static StandinServer start(Path dir, String cfg) {
        // The cycleTicks line comes first, so every server tick runs a cycle. Sections in cfg
        // follow it.
        return LifeRig.start(dir, 12345, "[general]\ncycleTicks = 1\n" + cfg);
    }

    static List<NexusEntity> all(StandinServer s) { return NexusManager.findAll(s.server().overworld()); }

    static NexusEntity at(StandinServer s, int x) {
        // Matches the floored x because the entity stands at a block centre, so 40 becomes 40.5.
        // Throws if no Nexus matches.
        return all(s).stream().filter(n -> (int) Math.floor(n.getX()) == x).findFirst().orElseThrow();
    }

    /**
     * Counts every overworld entity carrying the solvario_defender tag.
     */
    static long troops(ServerLevel ow) {
        long n = 0;
        for (Entity e : ow.getAllEntities()) if (e.getTags().contains("solvario_defender")) n++;
        return n;
    }

    @Test // Job 5
    void job5_summonOnGroundForcedAndAnnounced(@TempDir Path dir) throws Exception {
        StandinServer s = start(dir, "");
        ServerLevel ow = s.server().overworld();
        // Passing ~ for y leaves the height to the command, so the expected y in the reply is read
        // back from the entity.
        List<String> out = s.run("solvario summon 40 ~ 30");
        NexusEntity nx = at(s, 40);
        int y = (int) nx.getY();
        assertEquals(List.of("A Nexus has awakened. The infection begins to spread...",
                "A Nexus has been summoned at 40, " + y + ", 30"), out);
        // The z of 30 is placed at its block centre, 30.5.
        assertEquals(30.5, nx.getZ());
        BlockPos feet = nx.blockPosition();
        assertTrue(ow.getBlockState(feet.below()).blocksMotion() && !ow.getBlockState(feet).blocksMotion(), "stands on the ground");
        // Block 40,30 lies in chunk 2,1, since 40 >> 4 = 2 and 30 >> 4 = 1.
        assertTrue(ow.getForcedChunks().contains(ChunkPos.asLong(2, 1)), "its chunk is force-loaded");
        assertEquals(1, NexusSavedData.get(ow).totalEverSpawned);
        // without a position: where the source stands (the console at the world spawn)
        BlockPos sp = ow.getSharedSpawnPos();
        // Index 1 is the summon report. The check assumes the awakening line again comes first.
        assertTrue(s.run("solvario summon").get(1).startsWith("A Nexus has been summoned at " + sp.getX() + ", "));
        assertEquals(2, all(s).size());
        // in a chunk nobody has loaded yet
        s.run("solvario summon 300 ~ -200");
        feet = at(s, 300).blockPosition();
        assertTrue(ow.getBlockState(feet.below()).blocksMotion() && !ow.getBlockState(feet).blocksMotion(), "stands on the ground there");
        s.stop();
    }

    @Test // Job 6
    void job6_removeNearestBareAndAllWithTroopsAndChunks(@TempDir Path dir) throws Exception {
        StandinServer s = start(dir, "");
        ServerLevel ow = s.server().overworld();
        s.run("solvario summon 40 ~ 0");
        s.run("solvario summon 3 ~ 0");
        s.tick(1);
        // The console sits at the world spawn, so the Nexus at x 3 is nearer than the one at x 40.
        assertEquals(List.of("Removed 1 Nexus(es)"), s.run("solvario remove nearest"));
        assertEquals(40, (int) Math.floor(all(s).get(0).getX()), "the nearest one went");
        // x 3 and z 0 are in chunk 0,0.
        assertFalse(ow.getForcedChunks().contains(ChunkPos.asLong(0, 0)), "its chunk is released");
        s.tick(1);
        // After a tick, the Nexus at x 40 (chunk 2) forces its 5 by 5 square of chunks 0 to 4
        // again. That square includes chunk 0,0, giving 25 in all.
        assertEquals(25, ow.getForcedChunks().size(), "the other's square, which shares that chunk, is forced again");
        // A bare remove takes the one Nexus left. The next call finds none, and no chunk stays
        // forced.
        assertEquals(List.of("Removed 1 Nexus(es)"), s.run("solvario remove"));
        assertEquals(List.of("There is no Nexus to remove"), s.run("solvario remove"));
        assertTrue(ow.getForcedChunks().isEmpty());
        // all: every Nexus, their troops and their chunks
        s.run("solvario summon");
        s.run("solvario summon 40 ~ 0");
        s.run("solvario debug spawn wave");
        s.run("solvario debug spawn defenders");
        assertTrue(troops(ow) > 0);
        // The entity total with troops present. Removal must lower it while the player, at least,
        // remains.
        int entities = count(ow);
        assertEquals(List.of("Removed 2 Nexus(es)"), s.run("solvario remove all"));
        assertEquals(0, troops(ow));
        assertTrue(all(s).isEmpty() && ow.getForcedChunks().isEmpty() && NexusSavedData.get(ow).nexusIds.isEmpty());
        assertTrue(s.player().isAlive() && count(ow) >= 1 && count(ow) < entities);
        assertEquals(List.of("There is no Nexus to remove"), s.run("solvario remove all"));
        s.stop();
    }

    /**
     * Counts every entity in the overworld.
     */
    static int count(ServerLevel ow) { int n = 0; for (Entity e : ow.getAllEntities()) n++; return n; }

    @Test // Jobs 7, 8
    void job7_8_resetAndList(@TempDir Path dir) throws Exception {
        StandinServer s = start(dir, "");
        ServerLevel ow = s.server().overworld();
        assertEquals(List.of(NONE), s.run("solvario list"));
        s.run("solvario summon 0 ~ 0");
        s.run("solvario summon 40 ~ 0");
        // 120 points reads as phase 2 with 20 of 100 in the list line below, so each phase spans
        // 100 points here.
        at(s, 40).setPoints(120);
        List<String> out = s.run("solvario list");
        assertEquals(3, out.size());
        assertEquals("Nexuses in the overworld: 2", out.get(0));
        int y0 = (int) at(s, 0).getY(), y40 = (int) at(s, 40).getY();
        // Ids can be 1 or 2 in either order, so each line is matched by its position and not by
        // its index.
        assertTrue(out.stream().anyMatch(l -> l.matches("#[12] at 0, " + y0 + ", 0 - phase 1, 0/100 points")), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.matches("#[12] at 40, " + y40 + ", 0 - phase 2, 20/100 points")), out.toString());
        NexusSavedData d = NexusSavedData.get(ow);
        // Each history field is moved off its reset value so that the reset can be seen to act.
        d.autoSpawnDone = true; d.lastDeathTick = 7; d.respawnCount = 2; d.respawnJitter = 9;
        assertEquals(List.of("Every Nexus was removed and the world's Nexus history was reset"), s.run("solvario reset"));
        assertTrue(all(s).isEmpty() && ow.getForcedChunks().isEmpty());
        assertFalse(d.autoSpawnDone);
        assertEquals(0, d.totalEverSpawned);
        assertEquals(-1, d.lastDeathTick);
        assertEquals(0, d.respawnCount + d.respawnJitter);
        assertEquals(List.of(NONE), s.run("solvario list"));
        s.stop();
    }

    @Test // Jobs 9, 10
    void job9_10_statusAndPhase(@TempDir Path dir) throws Exception {
        StandinServer s = start(dir, "");
        ServerLevel ow = s.server().overworld();
        assertEquals(List.of(NONE), s.run("solvario status"));
        assertEquals(List.of(NONE), s.run("solvario phase"));
        s.run("solvario summon 0 ~ 0");
        s.run("solvario summon 40 ~ 0");
        NexusEntity a = at(s, 0);
        // 250 points is phase III, 50 of 100 into it, out of a 500 total, as the status line
        // shows.
        a.setPoints(250);
        int y = (int) a.getY();
        // One brute tagged as a defender near Nexus a, which the status line reports as
        // defenders=1.
        SporeRefs.spawnById(ow, ResourceLocation.parse("spore:brute"), 4.5, y, 0.5, "solvario_defender");
        s.tick(1);
        List<String> st = s.run("solvario status");
        // Eight lines for two Nexuses. The lines for a are found by their position because the
        // order is not fixed.
        assertEquals(8, st.size(), st.toString());
        int i = st.indexOf(st.stream().filter(l -> l.contains(" at (0," + y + ",0)")).findFirst().orElseThrow());
        assertTrue(st.get(i).matches("Nexus #[12] at \\(0," + y + ",0\\): phase=III state=ACTIVE points=50/100 \\(total 250/500\\) age=1t"), st.get(i));
        // The second line must report exactly one defender, zero CDUs and zero hunters.
        assertTrue(st.get(i + 1).matches("  infected=\\d+ frontier=\\d+ defenders=1 cdus=0 hunters=0"), st.get(i + 1));
        assertTrue(st.get(i + 2).startsWith("  radius=") && st.get(i + 3).startsWith("  dome=shell=") && st.get(i + 3).contains("siege=idle"));
        // phase: the Nexus nearest the source (the console at the world spawn, 0,0 for this seed)
        assertEquals(List.of("Nearest Nexus at (0," + y + ",0): phase 3/4 (III)"), s.run("solvario phase"));
        s.stop();
    }

    static ServerBossEvent bar() throws Exception {
        // bossBar is private and static, so it is read with setAccessible and a null receiver.
        Field f = NexusManager.class.getDeclaredField("bossBar");
        f.setAccessible(true);
        return (ServerBossEvent) f.get(null);
    }

    @Test // Job 11
    void job11_bossbarOnOffAndTheBar(@TempDir Path dir) throws Exception {
        StandinServer s = start(dir, "");
        s.run("solvario summon 0 ~ 0");
        s.tick(2);
        // bossBarByDefault is off in this config, so the bar is either not made yet or hidden with
        // no players.
        assertTrue(bar() == null || !bar().isVisible() && bar().getPlayers().isEmpty(), "off by default (bossBarByDefault)");
        assertEquals(List.of("The Nexus boss bar is now shown"), s.run("solvario bossbar on"));
        s.tick(1);
        ServerBossEvent bar = bar();
        assertTrue(bar.isVisible());
        assertEquals("Nexus - Phase I", bar.getName().getString());
        assertEquals(0f, bar.getProgress(), 0.01f);
        assertEquals(BossBarColor.WHITE, bar.getColor());
        assertEquals(List.of(s.player()), List.copyOf(bar.getPlayers()));
        // 150 points is halfway through phase II, so the progress reads 0.5 and the colour is
        // YELLOW.
        s.run("solvario power set 150");
        s.tick(1);
        assertEquals("Nexus - Phase II", bar.getName().getString());
        assertEquals(0.5f, bar.getProgress(), 1e-4);
        assertEquals(BossBarColor.YELLOW, bar.getColor());
        // 400 points is past 300, which is phase IV with a PURPLE bar.
        s.run("solvario power set 400");
        s.tick(1);
        assertEquals(BossBarColor.PURPLE, bar.getColor());
        assertEquals("Nexus - Phase IV", bar.getName().getString());
        assertEquals(List.of("The Nexus boss bar is now hidden"), s.run("solvario bossbar off"));
        assertTrue(!bar.isVisible() && bar.getPlayers().isEmpty());
        s.tick(2);
        // The bar is read again after the ticks, so the check also holds if the field was
        // replaced.
        assertTrue(!bar().isVisible() && bar().getPlayers().isEmpty(), "stays off");
        s.run("solvario bossbar on");
        s.tick(1);
        s.run("solvario remove nearest");
        s.tick(2);
        // The old reference must end hidden and empty after the last Nexus is removed.
        assertTrue(!bar.isVisible() && bar.getPlayers().isEmpty(), "gone with the last Nexus");
        s.stop();
    }

    @Test // Job 12
    void job12_powerSetAddPhasesAndHooks(@TempDir Path dir) throws Exception {
        StandinServer s = start(dir, "");
        assertEquals(List.of(NONE), s.run("solvario power set 10"));
        s.run("solvario summon 0 ~ 0");
        s.run("solvario summon 40 ~ 0");
        s.run("solvario debug messages on");
        NexusEntity a = at(s, 0), b = at(s, 40);
        // b holds more points than a, so the power commands act on b as the strongest Nexus.
        b.setPoints(5);
        assertEquals(List.of("The Nexus has grown to phase II", "Nexus power is now 150/500 (II 50/100)"),
                s.run("solvario power set 150"));
        assertEquals(150f, b.getPoints(), "acts on the strongest Nexus");
        assertEquals(0f, a.getPoints());
        assertEquals(1, b.getPhase());
        // 150 + 300 = 450. Phase IV spans 300 to 500, so the reply reads IV 150/200.
        List<String> out = s.run("solvario power add 300");
        assertTrue(out.contains("The Nexus has grown to phase IV - sieges will follow"), out.toString());
        assertTrue(out.contains("Steve has made the advancement [Long Awaited]"), out.toString());
        assertEquals("Nexus power is now 450/500 (IV 150/200)", out.get(out.size() - 1));
        assertEquals(3, b.getPhase());
        // Adding 9999 stops at the 500 total with no phase message, since b is already in phase
        // IV.
        assertEquals(List.of("Nexus power is now 500/500 (IV 200/200)"), s.run("solvario power add 9999"));
        // 500 - 250 = 250 is phase III, one phase down. The further -1000 stops at 0 in phase I.
        assertEquals(List.of("The Nexus has lost ground and fallen back a phase", "Nexus power is now 250/500 (III 50/100)"),
                s.run("solvario power add -250"));
        assertEquals(List.of("The Nexus has been driven back to phase I", "Nexus power is now 0/500 (I 0/100)"),
                s.run("solvario power add -1000"));
        assertEquals(0, b.getPhase());
        // A negative value fails the argument's lower bound of 0.0 before the command runs, so
        // both Nexuses stay at 0 points.
        out = s.run("solvario power set -1");
        assertEquals(1, out.size());
        assertTrue(out.get(0).startsWith("Double must not be less than 0.0, found -1.0"), out.get(0));
        assertEquals(0f, a.getPoints() + b.getPoints());
        s.stop();
    }

    @Test // Jobs 5-20: the root's permission level 2 covers every subcommand
    void permissionLevel2Required(@TempDir Path dir) throws Exception {
        StandinServer s = start(dir, "");
        CommandDispatcher<CommandSourceStack> d = new CommandDispatcher<>();
        NexusCommands.register(d);
        ServerLevel ow = s.server().overworld();
        for (String c : new String[] {"solvario list", "solvario summon", "solvario debug tags"}) {
            // A source at permission level 1 with no entity. Each command must throw when the
            // dispatcher rejects it.
            CommandSourceStack low = new CommandSourceStack(s.server(), ow, new Vec3(0, 64, 0), null, 1, "p");
            assertThrows(CommandSyntaxException.class, () -> d.execute(c, low), c);
        }
        assertTrue(all(s).isEmpty());
        // At level 2 the same dispatcher runs summon and returns 1.
        assertEquals(1, d.execute("solvario summon 0 ~ 0", new CommandSourceStack(s.server(), ow, new Vec3(0, 64, 0), null, 2, "op")));
        assertEquals(1, all(s).size());
        s.stop();
    }
}
