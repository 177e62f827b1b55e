/*
 * End-to-end loading tests, each starting a server in its own temp directory. They check the
 * start-up log line and registered entity attributes, the settings file being written, corrected
 * and refilled, and unknown-id warnings. They also cover datapack conversion rules used by the
 * infection sweep and palette caches dropped on a tag reload. Standard error is teed into one
 * buffer for the whole class, so tests can search what the mod printed.
 */
package com.solvario;

import static org.junit.jupiter.api.Assertions.*;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandinServer;

class LoadingTest {
    static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    static PrintStream err;

    @BeforeAll static void captureLog() {
        err = System.err;
        // Each byte goes to both the buffer and the real stream, so output is still visible while
        // it is captured; the PrintStream flushes automatically.
        System.setErr(new PrintStream(new OutputStream() {
            @Override public synchronized void write(int b) { LOG.write(b); err.write(b); }
            @Override public synchronized void write(byte[] b, int o, int n) { LOG.write(b, o, n); err.write(b, o, n); }
        }, true));
    }

    /**
     * Puts the real standard error back once all tests in the class are done.
     */
    @AfterAll static void restoreLog() { System.setErr(err); }

    /**
     * ByteArrayOutputStream locks on itself when writing, so holding that lock yields a consistent
     * snapshot.
     */
    static String log() { synchronized (LOG) { return LOG.toString(); } }

    /**
     * Uses seed 12345.
     */
    static StandinServer start(Path dir, String cfg) { return LifeRig.start(dir, 12345, cfg); }

    static NexusEntity nexus(StandinServer s) { return NexusManager.findAll(s.server().overworld()).get(0); }

    @Test // Job 1
    void job1_loadRegistersTypeAttributesConfigAndLogsVersion(@TempDir Path dir) throws Exception {
        StandinServer s = start(dir, null);
        assertTrue(log().contains("[Spore: Solvario 1.0.0] initialised"), "initialised line with metadata version");
        assertEquals(ResourceLocation.fromNamespaceAndPath("solvario", "nexus"),
                BuiltInRegistries.ENTITY_TYPE.getKey(Registration.NEXUS.get()));
        assertTrue(Files.exists(dir.resolve("config/solvario-common.toml")), "COMMON config registered and loaded");
        s.run("solvario summon");
        NexusEntity nx = nexus(s);
        assertSame(Registration.NEXUS.get(), nx.getType());
        assertEquals(1.0, nx.getAttribute(Attributes.KNOCKBACK_RESISTANCE).getBaseValue());
        assertEquals(32.0, nx.getAttribute(Attributes.FOLLOW_RANGE).getBaseValue());
        assertEquals(600.0, nx.getMaxHealth(), 1e-6);
        s.stop();
    }

    @Test // Job 2
    void job2_settingsFileWrittenEditedAndFallback(@TempDir Path dir) throws Exception {
        StandinServer s = start(dir, null);
        s.stop();
        Path file = dir.resolve("config/solvario-common.toml");
        String text = Files.readString(file);
        // Counts the public static ConfigValue fields of Config; each must appear as exactly one
        // leaf key in the file.
        long keys = Arrays.stream(Config.class.getFields())
                .filter(f -> Modifier.isStatic(f.getModifiers()) && ModConfigSpec.ConfigValue.class.isAssignableFrom(f.getType())).count();
        assertEquals(keys, leaves(new TomlParser().parse(text)), "every key of Config is written");
        assertTrue(text.contains("cycleTicks = 20") && text.contains("bossBarByDefault = false")
                && text.contains("#Ticks between Nexus update cycles.") && text.contains("[autospawn]")
                && text.contains("respawnEnabled = false"), text);
        // edit: an in-range value is used at the next start, an out-of-range one falls back, the rest is filled
        Files.writeString(file, "[phases]\npointsPerPhase = 50\n[general]\ncycleTicks = 999\n"
                + "[defenders]\ntier1Pool = [\"nocolon\"]\n");
        s = start(dir, null);
        // 50 is in range and is used. The out-of-range cycleTicks falls back to 20, and the pool
        // without a colon falls back to its default.
        assertEquals(50, Config.POINTS_PER_PHASE.get());
        assertEquals(20, Config.CYCLE_TICKS.get());
        assertTrue(Config.TIER1_POOL.get().contains("spore:inf_human"));
        s.run("solvario summon");
        // With 50 points per phase, 60 points is 10 into the second phase.
        assertTrue(s.run("solvario power set 60").contains("Nexus power is now 60/350 (II 10/50)"));
        text = Files.readString(file);
        // The file is rewritten with the corrected values, dropping the invalid pool entry while
        // keeping every key.
        assertTrue(text.contains("cycleTicks = 20") && text.contains("pointsPerPhase = 50") && !text.contains("nocolon"), text);
        assertEquals(keys, leaves(new TomlParser().parse(text)));
        s.stop();
    }

    static long leaves(UnmodifiableConfig c) {
        // Nested tables are recursed into, and every other value counts as one key.
        return c.valueMap().values().stream().mapToLong(v -> v instanceof UnmodifiableConfig u ? leaves(u) : 1).sum();
    }

    @Test // Job 3
    void job3_serverStartedIntegrationLineAndWarnings(@TempDir Path dir) throws Exception {
        StandinServer s = start(dir, "[defenders]\ntier1Pool = [\"spore:inf_human\", \"spore:nope\"]\n"
                + "organoidPool = [\"solvario:ghost\"]\n");
        String log = log();
        assertTrue(log.contains("[Solvario] integration: spore=yes marker=yes scent=yes"), log);
        assertTrue(log.contains("[Solvario] tier1Pool: 1 unknown entity id(s), they will be skipped: spore:nope"), log);
        assertTrue(log.contains("[Solvario] organoidPool: 1 unknown entity id(s), they will be skipped: solvario:ghost"));
        assertTrue(log.contains("[Solvario] rosters: tier1=2 tier2=27 tier3=8 experiments=4 organoids=1"), log);
        assertFalse(log.contains("tier2Pool: "), "known ids are not reported");
        assertFalse(log.contains("unknown block id(s)") || log.contains("is not a solid block")
                || log.contains("some Spore components missing"), "the Spore stand-in has every palette block");
        s.stop();
        // the non-solid rule: an id that is not an occluding block is reported, solid and unknown ones are not
        int from = log().length();
        SporePalettes.warnNotSolid("ground palette", new String[] {"minecraft:short_grass", "minecraft:stone", "x:none"});
        String w = log().substring(from);
        assertTrue(w.contains("[Solvario] ground palette: minecraft:short_grass is not a solid block"), w);
        assertFalse(w.contains("minecraft:stone") || w.contains("x:none"), w);
    }

    @Test // Job 4
    void job4_datapackConversionsReadAndUsedBySweep(@TempDir Path dir) throws Exception {
        Path f = dir.resolve("datapacks/pack/data/test/spore_block_conversion/x.json");
        Files.createDirectories(f.getParent());
        // Two valid id rules, one tag rule, a target that is not a valid id, and a value that is
        // not a string; the log must count 2 id rules and 1 tag rule and name the bad target.
        Files.writeString(f, "{\"minecraft:grass_block\": \"minecraft:bricks\", \"minecraft:oak_log\": \"minecraft:calcite\","
                + " \"#minecraft:logs\": \"minecraft:tuff\", \"minecraft:stone\": \"Bad Target!\", \"minecraft:sand\": [1]}");
        // cycleTicks 1 makes the Nexus update every tick, so three ticks are enough for the sweep
        // to run.
        StandinServer s = start(dir, "[general]\ncycleTicks = 1\n");
        String log = log();
        assertTrue(log.contains("[Solvario] spore_block_conversion: 2 id rules, 1 tag rules"), log);
        assertTrue(log.contains("bad conversion target '\"Bad Target!\"'"), log);
        s.run("solvario summon");
        s.run("solvario power set 50");
        s.tick(3);
        ServerLevel ow = s.server().overworld();
        int bricks = 0;
        // Scans 49 × 49 columns from y 55 to 79 around the Nexus for bricks made from grass.
        for (int x = -24; x <= 24; x++) for (int z = -24; z <= 24; z++) for (int y = 55; y < 80; y++)
            if (ow.getBlockState(new BlockPos(x, y, z)).is(Blocks.BRICKS)) bricks++;
        assertTrue(bricks > 0, "the infection sweep used the datapack rule");
        s.stop();
    }

    @Test // Job 4: a tag reload drops the cached palettes
    void job4_tagsUpdatedInvalidatesPalettes(@TempDir Path dir) throws Exception {
        StandinServer s = start(dir, null);
        int before = SporePalettes.tagged(SporePalettes.WALL_FOLIAGE).size();
        var tag = net.minecraft.tags.TagKey.create(BuiltInRegistries.BLOCK.key(), ResourceLocation.fromNamespaceAndPath("spore", "wall_foliage"));
        // Binds vines into the spore wall_foliage tag; the palette must not see it until the tag
        // reload event.
        BuiltInRegistries.BLOCK.bindTag(tag, Blocks.VINE);
        assertEquals(before, SporePalettes.tagged(SporePalettes.WALL_FOLIAGE).size(), "cached until the tags reload");
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent());
        assertEquals(before + 1, SporePalettes.tagged(SporePalettes.WALL_FOLIAGE).size());
        s.stop();
    }

    static ResourceLocation id(String p) { return ResourceLocation.withDefaultNamespace(p); }
}
