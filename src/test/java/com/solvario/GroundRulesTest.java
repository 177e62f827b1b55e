/*
 * Tests the static rules behind the infection bands, terraform column plans, core tower parts, and
 * the packed column and block sets. No server is started; every result is worked out from seeds
 * and coordinates, so each assert can be traced by hand. Several tests write the mutable statics
 * InfectionBands.PATCH_WEIGHT and MASS_CHANCE. The fields below are captured once at class load,
 * and the after-each hook puts them back, so the tests can run in any order without leaking
 * weights into each other.
 */
package com.solvario;

import static org.junit.jupiter.api.Assertions.*;

import com.solvario.CoreTower.Part;
import com.solvario.InfectionBands.Band;
import com.solvario.InfectionBands.Feature;
import java.util.Arrays;
import java.util.EnumSet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Rules behind jobs 22-24: bands, terraform columns, the core tower, ground map and seen-set. */
class GroundRulesTest {
    /**
     * Captured before any test can write the field, and cloned so that in-place edits to the live
     * array cannot reach this copy.
     */
    private static final double[] WEIGHTS = InfectionBands.PATCH_WEIGHT.clone();
    private static final double MASS = InfectionBands.MASS_CHANCE;

    @AfterEach
    void restore() {
        // Cloned again on each restore, so that a test mutating the restored array's elements
        // leaves the saved copy intact for the next test.
        InfectionBands.PATCH_WEIGHT = WEIGHTS.clone();
        InfectionBands.MASS_CHANCE = MASS;
    }

    @Test // Job 22
    void bandLayoutRingsAndPatches() {
        // seedFor must be a pure function of both ints and depend on their order: (1,2) and (2,1)
        // must give different seeds.
        long seed = InfectionBands.seedFor(3, -7);
        assertEquals(seed, InfectionBands.seedFor(3, -7));
        assertNotEquals(InfectionBands.seedFor(1, 2), InfectionBands.seedFor(2, 1));
        // With a radius of 0.5, even a point about 1273 blocks from the centre is reported as
        // CORE.
        assertEquals(Band.CORE, InfectionBands.at(900, 900, 0, 0, 0.5, seed));
        EnumSet<Band> seen = EnumSet.noneOf(Band.class);
        int wobble = 0;
        // A step of 3 over a 441-block square reaches the core, the living ring and the outer
        // patches.
        for (int x = -220; x <= 220; x += 3) {
            for (int z = -220; z <= 220; z += 3) {
                double d = Math.sqrt(x * x + z * z);
                Band b = InfectionBands.at(x, z, 0, 0, 200, seed);
                assertEquals(b, InfectionBands.at(x, z, 0, 0, 200, seed));
                seen.add(b);
                // Away from the wobble zone of ±18% around each border, the band is fixed. Within
                // 21.32 (26 × 0.82) it must be CORE, and from 30.68 to 57.4 it must be LIVING.
                // From 82.6 outward it must be whatever dithered gives for that column.
                if (d < 26 * 0.82) assertEquals(Band.CORE, b, x + "," + z);
                else if (d >= 26 * 1.18 && d < 70 * 0.82) assertEquals(Band.LIVING, b, x + "," + z);
                else if (d >= 70 * 1.18) assertEquals(InfectionBands.dithered(x, z, seed), b);
                // both borders wobble around their radius
                if (d >= 26 && d < 26 * 1.18 && b == Band.CORE || d >= 70 && d < 70 * 1.18 && b == Band.LIVING) wobble |= 1;
                // Wobble bits: 1 means some point just outside a border still takes the inner
                // band, 2 means some point just inside 26 is not CORE, and 4 means some point just
                // inside 70 is not LIVING.
                if (d >= 26 * 0.82 && d < 26 && b != Band.CORE) wobble |= 2;
                if (d >= 70 * 0.82 && d < 70 && b != Band.LIVING) wobble |= 4;
                // radius 60: the living ring lies inside the core, so there is none
                assertNotEquals(Band.LIVING, InfectionBands.at(x, z, 0, 0, 60, seed));
            }
        }
        // 7 is 1 | 2 | 4, so both borders must push outward and pull inward somewhere; a plain
        // circle fails.
        assertEquals(7, wobble);
        // Only these four bands are required; FLESH, BILE and MASS may or may not turn up on this
        // grid.
        assertTrue(seen.containsAll(EnumSet.of(Band.CORE, Band.LIVING, Band.THICKET, Band.EDGE)), seen.toString());
        // another seed lays the patches out differently
        int diff = 0;
        // Samples on a 16-block grid over an 800-block square; one differing sample is enough to
        // pass.
        long other = InfectionBands.seedFor(40, 40);
        for (int x = 0; x < 800; x += 16)
            for (int z = 0; z < 800; z += 16) if (InfectionBands.patchAt(x, z, seed) != InfectionBands.patchAt(x, z, other)) diff++;
        assertTrue(diff > 0);

        // a weight lead of 1 always wins; no MASS at zero chance
        InfectionBands.PATCH_WEIGHT = new double[]{-1, 1, -1, -1};
        InfectionBands.MASS_CHANCE = 0;
        // The lead weight sits at index 1, and every point along the line z = 3x gives EDGE, so
        // index 1 belongs to EDGE.
        for (int x = -300; x < 300; x += 7) assertEquals(Band.EDGE, InfectionBands.patchAt(x, x * 3, seed));
        // Under these weights the MOUNDS share is exactly zero.
        assertEquals(0, InfectionBands.featureShare(5, 5, seed, Feature.MOUNDS));
        InfectionBands.PATCH_WEIGHT = new double[]{1, -1, -1, -1};
        // Moving the lead to index 0 gives FISSURES the full share (1.0) and WET none.
        assertEquals(1.0, InfectionBands.featureShare(5, 5, seed, Feature.FISSURES));
        assertEquals(0.0, InfectionBands.featureShare(5, 5, seed, Feature.WET));
        // Only one MASS hit among the 240 samples along z = 13 is required, not MASS at every
        // point.
        InfectionBands.MASS_CHANCE = 1;
        int mass = 0;
        for (int x = -600; x < 600; x += 5) if (InfectionBands.patchAt(x, 13, seed) == Band.MASS) mass++;
        assertTrue(mass > 0);
    }

    @Test // Job 22
    void bandPalettesAndTreeRules() {
        // isGroundOf rejects a growth block for EDGE and plain stone for CORE.
        assertFalse(InfectionBands.isGroundOf(Band.EDGE, "spore:growths_big"));
        assertFalse(InfectionBands.isGroundOf(Band.CORE, "minecraft:stone"));
        // Each row is band, noise value, expected block (null for none). BILE gives biomass at
        // 0.15 but nothing at 0.3, and EDGE gives nothing at 0. CORE gives sicken biomass at 1 and
        // plain biomass at -0.5.
        String[][] ground = {{"BILE", "0.15", "spore:biomass_block"}, {"BILE", "0.3", null}, {"EDGE", "0", null},
                {"CORE", "1", "spore:sicken_biomass_block"}, {"CORE", "-0.5", "spore:biomass_block"}};
        for (String[] g : ground) assertEquals(g[2], InfectionBands.groundFor(Band.valueOf(g[0]), Double.parseDouble(g[1])));
        // ground also takes the block already there: infested stone under THICKET becomes rooted
        // mycelium at noise 0.2 and stays as it is (null) at 0.5.
        assertEquals("spore:rooted_mycelium", InfectionBands.ground(Band.THICKET, "spore:infested_stone", 0.2));
        assertNull(InfectionBands.ground(Band.THICKET, "spore:infested_stone", 0.5));
        assertEquals("minecraft:mycelium", InfectionBands.ground(Band.THICKET, "x:old_mycelium", 0.0));
        // matches: plain biomass does not count as THICKET ground, while calcified biomass counts
        // as FLESH ground.
        assertFalse(InfectionBands.matches(Band.THICKET, "spore:biomass_block"));
        assertTrue(InfectionBands.matches(Band.FLESH, "spore:calcified_biomass_block"));
        long seed = 42;
        for (int x = -40; x < 40; x += 3) {
            // At every sampled point FLESH trees have a canopy and BILE trees never do.
            assertTrue(InfectionBands.hasCanopy(Band.FLESH, x, x, seed) && !InfectionBands.hasCanopy(Band.BILE, x, x, seed));
            assertEquals(InfectionBands.TreeRole.CONSUMED, InfectionBands.treeRole(Band.MASS, x, 0, seed));
            // breakHeight stays within 2..6.
            int h = InfectionBands.breakHeight(x, 3, seed);
            assertTrue(h >= 2 && h <= 6);
            // x & ~7 clears the low three bits, for example -37 becomes -40, and the second
            // argument drops from 3 to 0. The height must not change, so within an 8-block run it
            // depends on neither of these.
            assertEquals(h, InfectionBands.breakHeight(x & ~7, 0, seed));
        }
        int living = 0; // LIVING trees wear a canopy by a regional roll
        // Takes 100 samples 40 blocks apart along the anti-diagonal; some must have a canopy and
        // some must not.
        for (int x = 0; x < 4000; x += 40) if (InfectionBands.hasCanopy(Band.LIVING, x, -x, seed)) living++;
        assertTrue(living > 0 && living < 100, "living canopies: " + living);
        // organ nodes: 13-block discs centred at offset 11 of a 22-block cell
        int nodes = 0;
        for (int x = -88; x < 88; x++) {
            for (int z = -88; z < 88; z++) {
                if (!InfectionBands.isOrganNode(x, z, seed)) continue;
                nodes++;
                // floorMod keeps negative coordinates in 0..21, so x = -1 gives 21 - 11 = 10 and
                // the offset is measured from the centre of its own cell.
                int ox = Math.floorMod(x, 22) - 11, oz = Math.floorMod(z, 22) - 11;
                // Every node lies within distance 2 of its cell centre. Thirteen points meet ox² +
                // oz² ≤ 4: the centre, four at distance 1, four diagonals and four at distance 2.
                assertTrue(ox * ox + oz * oz <= 4, x + "," + z);
            }
        }
        // 176 / 22 gives 8 × 8 whole cells. A count that is a multiple of 13 means each cell holds
        // either its full disc or nothing.
        assertTrue(nodes > 0 && nodes % 13 == 0, "nodes " + nodes);
    }

    @Test // Job 23
    void terraformColumns() {
        long seed = 99;
        var p = TerraformPlan.planFor(70, Band.CORE, 0, 0, 0, 0, 200, seed, 1, 6, 80);
        // At the centre of a CORE with ground at 70, the target is lifted by 9 to 79.
        assertEquals(79, p.targetY());
        assertFalse(p.valley());
        assertFalse(p.carves());
        // The plan touches 20 cells, written as 12 + 8.
        assertEquals(12 + 8, p.cells());
        // The crust reaches down to 63, 7 below the ground height of 70.
        assertEquals(63, p.crustBottom());
        p = TerraformPlan.planFor(90, Band.CORE, 3, 3, 0, 0, 200, seed, 1, 6, 80);
        assertEquals(90, p.targetY()); // ground above the nexus is kept
        p = TerraformPlan.planFor(70, Band.CORE, 20, 0, 0, 0, 100, seed, 0, 6, 200);
        assertEquals(70, p.targetY()); // past the core edge: no allowance, flat relief
        // This column, 20 out with radius 100, is marked as a valley even though its target stays
        // at the ground height.
        assertTrue(p.valley());
        p = TerraformPlan.planFor(70, Band.CORE, 100, 0, 0, 0, 10000, seed, 1, 1000, 1000);
        assertEquals(70 + TerraformPlan.CORE_MAX_LIFT, p.targetY()); // relief included, capped
        // An EDGE column far from the centre gets no lift and touches only 3 cells.
        p = TerraformPlan.planFor(70, Band.EDGE, 500, 500, 0, 0, 200, seed, 0, 6, 80);
        assertEquals(70, p.targetY());
        assertEquals(3, p.cells());
        assertEquals(0, p.lift());

        // fissured and capped mound columns
        InfectionBands.PATCH_WEIGHT = new double[]{1, -1, -1, -1};
        int fissured = 0, valleys = 0;
        for (int x = 30; x < 230; x++) {
            var q = TerraformPlan.planFor(70, Band.LIVING, x, 17, 0, 0, 300, seed, 1, 6, 80);
            // A column carves exactly when it has a fissure and its target sits below the ground
            // at 70.
            assertEquals(q.fissure() > 0 && q.targetY() < 70, q.carves());
            // The crust top is the lower of ground and target, and filling starts 2 blocks beneath
            // it.
            assertEquals(Math.min(70, q.targetY()), q.crustTop());
            assertEquals(q.crustTop() - 2, q.fillFrom());
            // A valley needs a fissure at least 4 deep and a target no higher than the ground.
            assertEquals(q.fissure() >= 4 && q.targetY() <= 70, q.valley());
            if (q.fissure() > 0) {
                fissured++;
                // Carving runs from the ground at 70 down to one block above the target.
                assertEquals(70, q.carveFrom());
                assertEquals(q.targetY() + 1, q.carveTo());
                // Cells = the filled span fillFrom..targetY inclusive, plus the crust depth, plus
                // the carved depth. For target 66: fillFrom 64, so 3 cells, then the crust depth,
                // then 4 carved.
                assertEquals(q.targetY() - q.fillFrom() + 1 + InfectionBands.crustDepth(Band.LIVING)
                        + Math.max(0, 70 - q.targetY()), q.cells());
            }
            if (q.valley()) valleys++;
        }
        assertTrue(fissured > 0 && valleys > 0, fissured + " " + valleys);
        // With every patch weight at -1 and MASS_CHANCE 1, MASS patches are the only ones that can
        // win.
        InfectionBands.PATCH_WEIGHT = new double[]{-1, -1, -1, -1};
        InfectionBands.MASS_CHANCE = 1;
        int capped = 0;
        for (int x = -300; x < 300; x += 2) {
            var q = TerraformPlan.planFor(70, Band.MASS, x, 40, 0, 0, 300, seed, 1, 1000, 80);
            assertTrue(q.targetY() + q.fissure() - 70 <= TerraformPlan.MOUND_MAX);
            if (q.targetY() + q.fissure() - 70 == TerraformPlan.MOUND_MAX) capped++;
        }
        assertTrue(capped > 0);
    }

    @Test // Job 24
    void coreTowerParts() {
        // height depends on the bits from 17 up: a value of 100 gives 81, 27 gives 62 and 26 gives
        // 88, so it does not rise with the value.
        assertEquals(81, CoreTower.height(100L << 17));
        assertEquals(62, CoreTower.height(27L << 17));
        assertEquals(88, CoreTower.height(26L << 17));
        int h = 80;
        // Each row is x, y, z and the expected part for a tower of height 80. Nothing lies below y
        // 0 or above 80, and the crown sits on the axis at the top. A point 6 out at the top is
        // empty. (7,0,7) is empty while (7,1,7) is an opening.
        Object[][] parts = {{0, -1, 0, Part.NONE}, {0, h + 1, 0, Part.NONE}, {0, h, 0, Part.CROWN}, {6, h, 0, Part.NONE},
                {10, 0, 0, Part.OPENING}, {0, 6, -10, Part.OPENING}, {7, 0, 7, Part.NONE}, {7, 1, 7, Part.OPENING},
                {2, 0, 8, Part.SPINE}, {2, 30, 0, Part.SPINE}, {8, 25, 0, Part.OPENING}, {4, 56, 0, Part.NONE}};
        for (Object[] p : parts) assertEquals(p[3], CoreTower.partAt((int) p[0], (int) p[1], (int) p[2], h, 1), Arrays.toString(p));
        // radiusAt takes the height as a fraction: 30 / 80 = 0.375.
        double outer = CoreTower.radiusAt(30.0 / h);
        // A block one inside the outer radius is SHELL, while one beyond it on the x axis is RIB.
        assertEquals(Part.SHELL, CoreTower.partAt((int) Math.floor(outer - 1), 30, 0, h, 1));
        assertEquals(Part.RIB, CoreTower.partAt((int) Math.ceil(outer) + 1, 30, 0, h, 1));
        int r = (int) Math.ceil(outer) + 1;
        // The same distance turned 30° off the axis is empty, so ribs run only at certain angles.
        assertEquals(Part.NONE, CoreTower.partAt((int) Math.round(r * Math.cos(Math.PI / 6)), 30,
                (int) Math.round(r * Math.sin(Math.PI / 6)), h, 1));
        // The block depends on the part and a noise value; each row pairs the two with the block
        // id in the spore namespace.
        Object[][] blocks = {{Part.SHELL, 0.54, "biomass_block"}, {Part.OPENING, 0.55, "rooted_biomass"},
                {Part.NONE, 0.94, "membrane_block"}, {Part.RIB, 0.75, "mycelium_block"},
                {Part.SPINE, 0.74, "calcified_biomass_block"}, {Part.CROWN, 0.6, "fungal_shell"}};
        for (Object[] b : blocks) assertEquals("spore:" + b[2], CoreTower.blockFor((Part) b[0], (double) b[1]));
        assertEquals(25, CoreTower.boundingRadius());
    }

    @Test // Jobs 22, 31
    void groundMapRecordsAndPacks() {
        GroundMap m = new GroundMap();
        // A column never set reads as NONE.
        assertEquals(GroundMap.NONE, m.get(0, 0));
        assertTrue(m.set(-1, -1, 70));
        // set returns true only on the first write to a column; the second write is refused and
        // the 70 is kept.
        assertFalse(m.set(-1, -1, 90));
        // Out-of-range heights are clamped: -40000 is stored as Short.MIN_VALUE + 1 and 40000 as
        // Short.MAX_VALUE. Even Integer.MIN_VALUE counts as set.
        assertTrue(m.set(-17, 5, -40000));
        assertTrue(m.set(15, 15, 40000));
        assertTrue(m.set(3, 3, Integer.MIN_VALUE));
        assertEquals(70, m.get(-1, -1));
        assertEquals(Short.MIN_VALUE + 1, m.get(-17, 5));
        assertEquals(Short.MAX_VALUE, m.get(15, 15));
        assertTrue(m.has(3, 3));
        assertFalse(m.has(-1, 0));
        assertEquals(4, m.size());
        // Sections are 16 × 16: (-1,-1) lies in (-1,-1), (-17,5) in (-2,0), and both (15,15) and
        // (3,3) in (0,0), which makes 3.
        assertEquals(3, m.sectionCount());
        // x fills the high 32 bits and z the low 32 bits; -1 shows as eight F digits.
        assertEquals(0x00000001FFFFFFFFL, GroundMap.sectionKey(1, -1));

        // keys and words are parallel arrays, WORDS longs per section key.
        long[] keys = m.keys(), words = m.words();
        GroundMap back = new GroundMap();
        back.load(keys, words);
        assertEquals(4, back.size());
        assertEquals(70, back.get(-1, -1));
        assertEquals(Short.MIN_VALUE + 1, back.get(-17, 5));
        assertEquals(GroundMap.NONE, back.get(0, 0));

        // Cutting the words one long short of two sections loads only the first section; the
        // partial one is dropped.
        back.load(keys, Arrays.copyOf(words, GroundMap.WORDS * 2 - 1));
        assertEquals(1, back.sectionCount());
        // keys[0] appears twice. Its words go to slot 0, slot 1 stays all zero, and keys[1]'s
        // words go to slot 2.
        long[] dup = {keys[0], keys[0], keys[1]};
        long[] dupWords = new long[GroundMap.WORDS * 3];
        System.arraycopy(words, 0, dupWords, 0, GroundMap.WORDS);
        System.arraycopy(words, GroundMap.WORDS, dupWords, 2 * GroundMap.WORDS, GroundMap.WORDS);
        back.load(dup, dupWords);
        assertEquals(2, back.sectionCount());
        GroundMap only = new GroundMap();
        only.load(new long[]{keys[0], keys[1]}, Arrays.copyOf(words, 2 * GroundMap.WORDS));
        // After the duplicate load the size matches a map loaded from the two distinct keys alone.
        assertEquals(only.size(), back.size());
        // A null key array leaves the map empty.
        back.load(null, words);
        assertEquals(0, back.size());
    }

    @Test // Jobs 22, 31
    void visitedBitsMarkAndPack() {
        VisitedBits v = new VisitedBits();
        assertTrue(v.mark(-1, -1, -1));
        // mark returns true only when the block was not marked before.
        assertFalse(v.mark(-1, -1, -1));
        assertTrue(v.mark(15, 15, 15));
        assertTrue(v.mark(5, 1, 2));
        assertTrue(v.mark(0, -64, 0));
        assertTrue(v.mark(-1, 319, 0));
        assertTrue(v.isMarked(-1, -1, -1));
        assertFalse(v.isMarked(-1, -1, 0));
        assertFalse(v.isMarked(0, -1, -1));
        assertFalse(v.isMarked(99, 99, 99));
        assertEquals(5, v.size());
        // Sections are 16³: (-1,-1,-1), (0,0,0) for both (15,15,15) and (5,1,2), (0,-4,0) and
        // (-1,19,0), which makes 4.
        assertEquals(4, v.sectionCount());
        // The key must keep the three axes apart, so swapping -1 between axes gives a different
        // key.
        assertNotEquals(VisitedBits.sectionKey(-1, 0, 0), VisitedBits.sectionKey(0, 0, -1));
        assertNotEquals(VisitedBits.sectionKey(0, -1, 0), VisitedBits.sectionKey(0, 0, -1));

        long[] keys = v.keys(), words = v.words();
        VisitedBits back = new VisitedBits();
        back.load(keys, words);
        assertEquals(5, back.size());
        for (int[] p : new int[][]{{-1, -1, -1}, {15, 15, 15}, {5, 1, 2}, {0, -64, 0}, {-1, 319, 0}})
            assertTrue(back.isMarked(p[0], p[1], p[2]));
        assertFalse(back.isMarked(4, 1, 2));
        // Three spare longs past two full sections are ignored, so only 2 sections load.
        back.load(keys, Arrays.copyOf(words, VisitedBits.WORDS * 2 + 3));
        assertEquals(2, back.sectionCount());
        // Null words leave the set empty.
        back.load(keys, null);
        assertEquals(0, back.size());
    }
}
