/*
 * Tests the pure arithmetic of PhaseProgress, HuntPressure and SiegeWaves with no server. Each
 * assertion puts fixed numbers in and compares the result, with eq for doubles.
 */
package com.solvario;

import static org.junit.jupiter.api.Assertions.*;

import com.solvario.SiegeWaves.Pool;
import com.solvario.SiegeWaves.Term;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Rules behind jobs 21 and 25: phase accounting, hunt pressure, siege wave specs. */
class PhaseRulesTest {
    /**
     * The 1e-9 tolerance only absorbs rounding, so 999.999 and 1000 stay distinct.
     */
    private static void eq(double e, double a) { assertEquals(e, a, 1e-9); }

    @Test // Job 21
    void phaseBandsClampAndGuardZeroSizes() {
        // phaseStart is phase × size with the phase clamped to 0..3, so 7 gives 3 × 1000 and -2
        // gives 0.
        eq(3000, PhaseProgress.phaseStart(7, 1000));
        eq(0, PhaseProgress.phaseStart(-2, 1000));
        // phaseCapacity uses the buffer (250) for the last phase and the size (100) for the
        // others. Phase 9 clamps to the last.
        eq(250, PhaseProgress.phaseCapacity(9, 100, 250));
        eq(100, PhaseProgress.phaseCapacity(2, 100, 250));
        // totalMax is three full phases plus the buffer: 3 × 1000 + 500.
        eq(3500, PhaseProgress.totalMax(1000, 500));
        // phaseOf floors points / size and clamps the result to 0..3. A size of 0 gives phase 0.
        eq(0, PhaseProgress.phaseOf(999.999, 1000));
        eq(1, PhaseProgress.phaseOf(1000, 1000));
        eq(0, PhaseProgress.phaseOf(-5, 1000));
        eq(3, PhaseProgress.phaseOf(1e9, 1000));
        eq(0, PhaseProgress.phaseOf(5000, 0));
        // progressInPhase is points minus the phase start (3700 − 3000 = 700), never below 0.
        eq(700, PhaseProgress.progressInPhase(3700, 1000));
        eq(0, PhaseProgress.progressInPhase(-5, 1000));
        // phaseFraction is progress / capacity capped at 1: (3250 − 3000) / 500 = 0.5. 3900 gives
        // 900 / 500, which caps to 1. A capacity or size of 0 reads as full.
        eq(0.5, PhaseProgress.phaseFraction(3250, 1000, 500));
        eq(1, PhaseProgress.phaseFraction(3900, 1000, 500));
        eq(1, PhaseProgress.phaseFraction(3000, 1000, 0));
        eq(1, PhaseProgress.phaseFraction(50, 0, 200));
    }

    @Test // Job 21
    void radiusGainCeilingLossFloorAndMigration() {
        double[] radii = {16, 32, 64, 128};
        // The radius grows with the square root of the phase fraction, starting from the previous
        // phase's radius. 1250 is 0.25 into phase 1, so 16 + 16 × √0.25 = 24. Phase 0 starts from
        // 0, so 500 gives 16 × √0.5.
        eq(24, PhaseProgress.radiusFor(1250, radii, 1000, 500));
        eq(16 * Math.sqrt(0.5), PhaseProgress.radiusFor(500, radii, 1000, 500));
        // Phases past the end of the array use its last radius, and an empty array gives 0.
        eq(10, PhaseProgress.radiusFor(2500, new double[]{10}, 1000, 500));
        eq(0, PhaseProgress.radiusFor(2500, new double[0], 1000, 500));
        // maxRadius takes the largest entry, not the last.
        eq(9, PhaseProgress.maxRadius(new double[]{3, 9, 4}));

        // Below the last phase the ceiling is 0.001 under the next phase start unless both flags
        // are true, in which case it is totalMax. In the last phase it is always totalMax, 3000 +
        // buffer, even when the buffer is negative: 3000 − 500 = 2500.
        eq(999.999, PhaseProgress.gainCeiling(500, 1000, 500, false, false));
        eq(999.999, PhaseProgress.gainCeiling(500, 1000, 500, true, false));
        eq(999.999, PhaseProgress.gainCeiling(500, 1000, 500, false, true));
        eq(3500, PhaseProgress.gainCeiling(500, 1000, 500, true, true));
        eq(3500, PhaseProgress.gainCeiling(3100, 1000, 500, false, false));
        eq(2500, PhaseProgress.gainCeiling(2200, 1000, -500, false, false));

        // With the flag set, points cannot fall below the current phase's start, which is 2000 for
        // 2500 points. Without the flag the floor is 0.
        eq(2000, PhaseProgress.lossFloor(2500, 1000, true));
        eq(0, PhaseProgress.lossFloor(2500, 1000, false));

        // migrate maps an old power value on a 0..scale range into the given phase: 1000 + 50/100
        // × 1000 = 1500. The result stays 0.001 under the next phase start, so 150 gives 1999.999.
        // A negative power or a zero scale gives the phase start, and phase 7 clamps to 3.
        eq(1500, PhaseProgress.migrate(50, 1, 100, 1000));
        eq(1999.999, PhaseProgress.migrate(150, 1, 100, 1000));
        eq(1000, PhaseProgress.migrate(-10, 1, 100, 1000));
        eq(1000, PhaseProgress.migrate(50, 1, 0, 1000));
        eq(3999.999, PhaseProgress.migrate(100, 7, 100, 1000));
        // Even a full 100 still reads back as phase 1.
        eq(1, PhaseProgress.phaseOf(PhaseProgress.migrate(100, 1, 100, 1000), 1000));
    }

    @Test // Job 25
    void huntPressureAddDrainAndHysteresis() {
        // add adds one, capped at the second argument: 3 + 1 is held at 3. A cap of 0 means no
        // cap, so 5 becomes 6.
        eq(1, HuntPressure.add(0, 3));
        eq(3, HuntPressure.add(3, 3));
        eq(6, HuntPressure.add(5, 0));

        // drain subtracts the second argument divided by the third: 5 − 2 / 0.5 = 1. A negative
        // amount removes nothing and the result never goes below 0. A remainder of 0.005 comes out
        // as 0, while 0.02 stays. A zero divisor acts as 0.001, so 0.001 / 0.001 removes 1.
        eq(1, HuntPressure.drain(5, 2, 0.5));
        eq(5, HuntPressure.drain(5, -3, 0.5));
        eq(0, HuntPressure.drain(-2, 1, 1));
        eq(0, HuntPressure.drain(1.005, 1, 1));
        eq(0.02, HuntPressure.drain(1.02, 1, 1));
        eq(4, HuntPressure.drain(5, 0.001, 0));

        // held starts once the value reaches the pause threshold (5 ≥ 5). Once held, it stays held
        // while the value is above the resume threshold, so 3 > 2 holds and 2 releases.
        assertTrue(HuntPressure.held(5, false, 5, 2));
        assertFalse(HuntPressure.held(3, false, 5, 2));
        assertTrue(HuntPressure.held(3, true, 5, 2));
        assertFalse(HuntPressure.held(2, true, 5, 2));
        // resume above pause: no holding band
        assertTrue(HuntPressure.held(4.5, false, 4, 6));
        assertFalse(HuntPressure.held(3.9, true, 4, 6));

        // secondsToFall is (from − to) × the third argument: 6 × 3 = 18. It is 0 when the value is
        // already low enough, and the third argument floors at 0.001, so 6 × 0.001 = 0.006.
        eq(18, HuntPressure.secondsToFall(10, 4, 3));
        eq(0, HuntPressure.secondsToFall(4, 10, 3));
        eq(0.006, HuntPressure.secondsToFall(10, 4, -1));
    }

    @Test // Job 25
    void siegeSpecParsing() {
        assertEquals(List.of(), SiegeWaves.parse(null));
        // Each comma-separated term is an optional count followed by a pool name or a namespaced
        // id. Counts default to 1 and cap at 64. Pool names ignore case, and explicit ids keep
        // their case. Terms with a count below 1, a non-numeric count, no name, or an unknown bare
        // word are dropped.
        assertEquals(List.of(
                new Term(Pool.EXPLICIT, "minecraft:zombie", 2), new Term(Pool.TIER3, null, 1),
                new Term(Pool.TIER1, null, 64), new Term(Pool.EXPLICIT, "Spore:Brute", 3),
                new Term(Pool.CALAMITY, null, 5), new Term(Pool.EXPERIMENT, null, 1),
                new Term(Pool.ORGANOID, null, 2), new Term(Pool.TIER2, null, 1)),
                SiegeWaves.parse("2 minecraft:zombie, tier3 , 100 TIER1, 0 tier2, -1 tier2, tier1 tier2,"
                        + " bogus, , 3, x tier2, 3 Spore:Brute, 5  Calamity, experiment, 2 organoid, tier2"));
        assertEquals(List.of(new Term(Pool.TIER2, null, 4), new Term(Pool.TIER3, null, 1)),
                SiegeWaves.parse(SiegeWaves.FALLBACK));
        // size sums the term counts: 4 + 5 = 9.
        assertEquals(9, SiegeWaves.size(SiegeWaves.parse("4 tier2, 5 x:y")));
    }

    @Test // Job 25
    void siegeWavesPastTheEndAndPartyScaling() {
        List<String> lines = List.of("1 tier1", "3 tier1, 2 tier3");
        // Indexes inside the list return that line parsed as it is.
        assertEquals(List.of(new Term(Pool.TIER1, null, 1)), SiegeWaves.waveAt(lines, 0));
        assertEquals(SiegeWaves.parse(lines.get(1)), SiegeWaves.waveAt(lines, 1));
        // Past the end, the last line repeats and one term grows by one for each wave beyond it.
        // Index 3 is two past the last line, so tier3 goes from 2 to 4 while tier1 stays at 3.
        assertEquals(List.of(new Term(Pool.TIER1, null, 3), new Term(Pool.TIER3, null, 4)), SiegeWaves.waveAt(lines, 3));
        assertEquals(List.of(), SiegeWaves.waveAt(null, 0));
        assertEquals(List.of(), SiegeWaves.waveAt(List.of(), 2));
        assertEquals(List.of(), SiegeWaves.waveAt(List.of("bogus"), 4));
        // experiment and organoid share a rank: the first one grows
        assertEquals(List.of(new Term(Pool.EXPERIMENT, null, 3), new Term(Pool.ORGANOID, null, 2)),
                SiegeWaves.waveAt(List.of("1 experiment, 2 organoid"), 2));
        // The explicit id outranks tier2, so a:b grows from 1 to 2 while tier2 keeps its 9.
        assertEquals(List.of(new Term(Pool.TIER2, null, 9), new Term(Pool.EXPLICIT, "a:b", 2)),
                SiegeWaves.waveAt(List.of("9 tier2, 1 a:b"), 1));
        // calamity outranks tier3.
        assertEquals(List.of(new Term(Pool.TIER3, null, 1), new Term(Pool.CALAMITY, null, 2)),
                SiegeWaves.waveAt(List.of("1 tier3, 1 calamity"), 1));
        // 60 + 10 = 70, which is held at the cap of 64.
        assertEquals(List.of(new Term(Pool.TIER3, null, 64)), SiegeWaves.waveAt(List.of("60 tier3"), 10));

        // scaled multiplies by 1 + factor × (players − 1): 10 × (1 + 0.5 × 2) = 20, and 3 × 1.5 =
        // 4.5 comes out as 5. One player or a factor of 0 leaves the base unchanged. 100 × 10 is
        // held at 256, yet a lone base of 300 comes back unchanged.
        eq(20, SiegeWaves.scaled(10, 3, 0.5));
        eq(5, SiegeWaves.scaled(3, 2, 0.5));
        eq(10, SiegeWaves.scaled(10, 1, 5));
        eq(10, SiegeWaves.scaled(10, 4, 0));
        eq(256, SiegeWaves.scaled(100, 10, 1));
        eq(300, SiegeWaves.scaled(300, 1, 1));
    }
}
