package com.solvario;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Siege waves, read from simple spec lines: each wave is a comma list of
 * {@code [count] pool} terms. Count defaults to 1.
 *
 * <p>Pools: {@code tier1}, {@code tier2}, {@code tier3}, {@code experiment},
 * {@code organoid}, {@code calamity}; any other name containing {@code ':'}
 * is kept as an explicit id.
 */
public final class SiegeWaves {

    private SiegeWaves() {}

    /** Max count of one wave term. */
    public static final int MAX_PER_TERM = 64;
    public static final String FALLBACK = "4 tier2, 1 tier3";

    public enum Pool { TIER1, TIER2, TIER3, EXPERIMENT, ORGANOID, CALAMITY, EXPLICIT }

    /** One term of a wave: {@code count} of {@code pool} ({@code id} only for EXPLICIT). */
    public record Term(Pool pool, String id, int count) {}

    /**
     * Parse one wave's spec. Tokens: {@code [count] name}, comma separated.
     * An unknown name is kept as an EXPLICIT id if it contains {@code ':'},
     * otherwise dropped.
     */
    public static List<Term> parse(String line) {
        List<Term> out = new ArrayList<>();
        if (line == null) return out;
        for (String raw : line.split(",")) {
            String term = raw.trim();
            if (term.isEmpty()) continue;
            int count = 1;
            String what = term;
            // Only the first space splits count from name: "2 minecraft:zombie" is two zombies,
            // and "tier3" alone counts 1.
            int sp = term.indexOf(' ');
            if (sp > 0) {
                try {
                    count = Integer.parseInt(term.substring(0, sp).trim());
                    what = term.substring(sp + 1).trim();
                } catch (NumberFormatException ignored) {
                    // leading token wasn't a count -> the whole term is a name
                }
            }
            // Terms with a zero or negative count are dropped.
            if (count <= 0 || what.isEmpty()) continue;
            // Example: a count of 100 becomes 64.
            count = Math.min(count, MAX_PER_TERM);
            Pool pool = poolOf(what);
            // Pool names are case-insensitive, but explicit ids keep their original case. A name
            // like "tier1 tier2" has no ':' and is dropped.
            if (pool == Pool.EXPLICIT && what.indexOf(':') < 0) continue; // nonsense
            out.add(pool == Pool.EXPLICIT ? new Term(Pool.EXPLICIT, what, count)
                    : new Term(pool, null, count));
        }
        return out;
    }

    private static Pool poolOf(String what) {
        return switch (what.toLowerCase(Locale.ROOT)) {
            case "tier1" -> Pool.TIER1;
            case "tier2" -> Pool.TIER2;
            case "tier3" -> Pool.TIER3;
            case "experiment" -> Pool.EXPERIMENT;
            case "organoid" -> Pool.ORGANOID;
            case "calamity" -> Pool.CALAMITY;
            default -> Pool.EXPLICIT;
        };
    }

    /**
     * The roster for wave {@code index} (0-based). Waves past the last entry
     * repeat the last one, with its heaviest term grown by one per wave past
     * the end (capped at {@link #MAX_PER_TERM}).
     */
    public static List<Term> waveAt(List<? extends String> lines, int index) {
        if (lines == null || lines.isEmpty()) return List.of();
        int last = lines.size() - 1;
        if (index <= last) return parse(lines.get(index));
        // past the end: repeat the last wave, +1 heaviest kind per extra wave
        List<Term> terms = parse(lines.get(last));
        int extra = index - last;
        int heaviest = -1;
        for (int i = 0; i < terms.size(); i++) {
            // The comparison is strict, so the first term of the top rank wins; EXPERIMENT and
            // ORGANOID share a rank.
            if (heaviest < 0 || rank(terms.get(i).pool()) > rank(terms.get(heaviest).pool())) {
                heaviest = i;
            }
        }
        if (heaviest >= 0) {
            Term t = terms.get(heaviest);
            // Example: if the last wave is "3 tier1, 2 tier3", two waves past the end it has 4
            // tier3.
            terms.set(heaviest, new Term(t.pool(), t.id(), Math.min(MAX_PER_TERM, t.count() + extra)));
        }
        return terms;
    }

    private static int rank(Pool p) {
        return switch (p) {
            case CALAMITY -> 5; case TIER3 -> 4; case EXPLICIT -> 3; case EXPERIMENT -> 2;
            case ORGANOID -> 2; case TIER2 -> 1; default -> 0;
        };
    }

    /**
     * Scale a count for a party: multiplied by
     * {@code 1 + perPlayer*(players-1)} and rounded, capped at 256. A lone
     * player, or a non-positive {@code perPlayer}, keeps the count unchanged.
     */
    public static int scaled(int count, int players, double perPlayer) {
        if (players <= 1 || perPlayer <= 0) return count;
        double f = 1.0 + perPlayer * (players - 1);
        // Example: count 10 with 3 players and perPlayer 0.5 gives a factor of 2 and a count of
        // 20.
        return Math.min(256, (int) Math.round(count * f));
    }

    /** Total host count a parsed wave will attempt. */
    public static int size(List<Term> terms) {
        int n = 0;
        // These are the parsed counts, before party scaling.
        for (Term t : terms) n += t.count();
        return n;
    }
}
