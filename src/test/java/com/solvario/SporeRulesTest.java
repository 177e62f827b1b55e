/*
 * Checks the rules that SporeRefs and SporeConversions apply to mobs, ids, blocks, ground height
 * and data-driven block conversions, using one standin server that serves the whole class. Each
 * test registers or places what it needs and then compares the helper results with expected
 * values, so the expectations also state each rule. The conversion test ends by applying an empty
 * map, which leaves its conversion table empty.
 */
package com.solvario;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandinServer;
import standin.spore.SporeMob;

/** Rules behind jobs 4, 5, 22 and 28: the Spore seam and the data-driven conversions. */
class SporeRulesTest {
    /**
     * Static fields, so the one directory and server from start serve all three tests, and stop
     * shuts the server down after the last one.
     */
    @TempDir static Path dir;
    static StandinServer s;
    static ServerLevel ow;

    @BeforeAll
    static void start() {
        s = StandinServer.start(dir, 11L, "Steve", true);
        ow = s.server().overworld();
    }

    @AfterAll
    static void stop() { s.stop(); }

    private static ResourceLocation rl(String id) { return ResourceLocation.parse(id); }

    /**
     * Takes the registry block for the id and returns its default state. The states are passed
     * straight to the helpers and are not placed, except in groundYSkipsWhatIsNotGround.
     */
    private static BlockState st(String id) { return BuiltInRegistries.BLOCK.get(rl(id)).defaultBlockState(); }

    /**
     * Registers a fresh entity type built on SporeMob. All three test types share that class, so
     * the namespace and tag of the id, not the mob class, decide the spore-mob check.
     */
    private static EntityType<SporeMob> reg(String id) {
        return BuiltInRegistries.ENTITY_TYPE.register(rl(id), EntityType.Builder.of(SporeMob::new, MobCategory.MONSTER).build(id));
    }

    @Test // Jobs 22, 28
    void sporeMobsProtectedFrozenBileConsumable() {
        // The three ids split the rule. A spore namespace counts without any tag. The solvario
        // namespace counts only once it is bound to FUNGUS_ENTITIES, and the same namespace left
        // unbound does not count.
        EntityType<SporeMob> untagged = reg("spore:untagged_test"), foreign = reg("solvario:tagged_test"), plain = reg("solvario:plain_test");
        BuiltInRegistries.ENTITY_TYPE.bindTag(SporeRefs.FUNGUS_ENTITIES, foreign);
        assertTrue(SporeRefs.isSporeMob(untagged.create(ow)));
        assertTrue(SporeRefs.isSporeMob(foreign.create(ow)));
        assertTrue(SporeRefs.isSporeMob(BuiltInRegistries.ENTITY_TYPE.get(rl("spore:brute")).create(ow)));
        assertFalse(SporeRefs.isSporeMob(plain.create(ow)));
        assertFalse(SporeRefs.isSporeMob(s.player()));
        assertFalse(SporeRefs.isSporeMob(null));

        // The cases accept spore paths that begin with frozen or freeze. They reject
        // minecraft:frozen_ice and spore:biomass_frozen_, where frozen comes after another word.
        assertTrue(SporeRefs.isFrozen(rl("spore:frozen_biomass")));
        assertTrue(SporeRefs.isFrozen(rl("spore:freeze_lump")));
        assertFalse(SporeRefs.isFrozen(rl("minecraft:frozen_ice")));
        assertFalse(SporeRefs.isFrozen(rl("spore:biomass_frozen_")));
        assertFalse(SporeRefs.isFrozen(null));
        // The cases accept spore paths that end in bile, crusted_bile included, and reject
        // bile_lump and the minecraft namespace.
        assertTrue(SporeRefs.isBile(rl("spore:bile")));
        assertTrue(SporeRefs.isBile(rl("spore:crusted_bile")));
        assertFalse(SporeRefs.isBile(rl("spore:bile_lump")));
        assertFalse(SporeRefs.isBile(rl("minecraft:bile")));
        assertFalse(SporeRefs.isBile(null));

        // Registers a spore block whose path begins with frozen_, so the table below also checks
        // that the frozen rule protects blocks.
        BuiltInRegistries.BLOCK.register(rl("spore:frozen_test"), new Block(Block.Properties.of()));
        BlockPos p = new BlockPos(0, 200, 0);
        String[] ids = {"minecraft:air", "minecraft:stone", "minecraft:bedrock", "spore:cdu", "spore:biomass_block", "spore:frozen_test"};
        // These are parallel arrays indexed like ids. In every row, overwritable is the opposite
        // of protected. Only air and stone are consumable, so biomass_block may be replaced but
        // not consumed.
        boolean[] prot = {false, false, true, true, false, true};
        boolean[] over = {true, true, false, false, true, false};
        boolean[] cons = {true, true, false, false, false, false};
        for (int i = 0; i < ids.length; i++) {
            BlockState b = st(ids[i]);
            // The id is the assertion message, so it names the row that failed.
            assertEquals(prot[i], SporeRefs.isProtected(ow, p, b), ids[i]);
            assertEquals(over[i], SporeRefs.isOverwritable(ow, p, b), ids[i]);
            assertEquals(cons[i], SporeRefs.isConsumable(ow, p, b), ids[i]);
        }
    }

    @Test // Jobs 5, 20
    void groundYSkipsWhatIsNotGround() {
        int x = 1000, z = 1000;
        // Reading a block of the column first loads its chunk, so the heightmap below is taken
        // from generated terrain.
        ow.getBlockState(new BlockPos(x, 0, z));
        // WORLD_SURFACE gives the y just above the topmost non-air block, so the stone lands on
        // that free row and the other six blocks stack above it.
        int h = ow.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
        String[] column = {"minecraft:stone", "minecraft:oak_log", "minecraft:oak_leaves", "minecraft:water",
                "minecraft:tall_grass", "minecraft:snow", "spore:growth_mycelium"};
        for (int i = 0; i < column.length; i++) ow.setBlock(new BlockPos(x, h + i, z), st(column[i]), 3);
        // Worked case: with h = 64, the stone sits at 64 and the log at 65. The expected 65 means
        // the log, leaves, water, tall grass, snow and mycelium are all skipped, and groundY
        // reports the row above the stone.
        assertEquals(h + 1, SporeRefs.groundY(ow, x, z));

        // nothing to stand on above the floor rows: the surface height comes back
        int wx = 1003;
        // Column 1003 holds stone at -63, water from -62 up to 119, and air from 120 to 159.
        for (int y = -63; y < 160; y++) ow.setBlock(new BlockPos(wx, y, z), y == -63 ? st("minecraft:stone")
                : y < 120 ? st("minecraft:water") : Blocks.AIR.defaultBlockState(), 3);
        assertEquals(120, SporeRefs.groundY(ow, wx, z));
        // A second stone at -62 is accepted, so groundY gives -61, the row above it, while stone
        // at -63 alone was not enough.
        ow.setBlock(new BlockPos(wx, -62, z), st("minecraft:stone"), 3);
        assertEquals(-61, SporeRefs.groundY(ow, wx, z));
    }

    @Test // Jobs 4, 22
    void conversionRules() {
        // LinkedHashMap keeps insertion order, so b:three is applied after a:one. The expected
        // stone target is the one from b:three, so a later file overrides an earlier entry for the
        // same key.
        Map<ResourceLocation, JsonElement> files = new LinkedHashMap<>();
        // a:one mixes valid entries with bad ones: an invalid target, array, null and object
        // values, a malformed tag and a malformed key. The expectations show the bad entries are
        // dropped while the rest of the file still applies.
        files.put(rl("a:one"), JsonParser.parseString("""
                {"minecraft:stone": "spore:infested_stone", "#spore:foliage": "spore:rotten_grass",
                 "#spore:ground_foliage": "spore:fungal_clamp", "minecraft:oak_log": "spore:organite",
                 "#minecraft:logs": "spore:rotten_log", "minecraft:dirt": "Bad Target!",
                 "minecraft:sand": ["spore:x"], "minecraft:gravel": null, "#Bad Tag": "spore:x",
                 "BAD KEY": "spore:y", "minecraft:clay": {"to": "spore:x"}}"""));
        // A file whose root is an array adds nothing, which is why grass_block expects null.
        files.put(rl("a:two"), JsonParser.parseString("[\"minecraft:grass_block\"]"));
        files.put(rl("b:three"), JsonParser.parseString("{\"minecraft:stone\": \"spore:biomass_block\"}"));
        // The test passes null for the last two arguments.
        new SporeConversions().apply(files, null, null);
        // Tag keys are checked through their members. spruce_log goes through #minecraft:logs, and
        // growths_small and growth_mycelium go through the spore tags. oak_log, which is also in
        // #minecraft:logs, keeps its own direct entry.
        String[][] expect = {{"minecraft:stone", "spore:biomass_block"}, {"minecraft:oak_log", "spore:organite"},
                {"minecraft:spruce_log", "spore:rotten_log"}, {"spore:growths_small", "spore:rotten_grass"},
                {"spore:growth_mycelium", "spore:fungal_clamp"}, {"minecraft:dirt", null}, {"minecraft:sand", null},
                {"minecraft:gravel", null}, {"minecraft:clay", null}, {"minecraft:grass_block", null}};
        for (String[] e : expect)
            assertEquals(e[1] == null ? null : rl(e[1]), SporeConversions.target(st(e[0]), rl(e[0])), e[0]);
        // the id is taken as given
        assertEquals(rl("spore:organite"), SporeConversions.target(st("minecraft:dirt"), rl("minecraft:oak_log")));
        // An empty map replaces the whole table rather than merging with it, so the earlier stone
        // rule is gone.
        new SporeConversions().apply(Map.of(), null, null);
        assertNull(SporeConversions.target(st("minecraft:stone"), rl("minecraft:stone")));
    }
}
