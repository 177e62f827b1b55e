package com.solvario;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * The blight's placeable blocks, resolved from the spore-blight **block tags**.
 *
 * <p>The integration point is the tag convention rather than hard-coded ids: any block that
 * joins {@code spore:ground_foliage} (or {@code wall_foliage} / {@code roof_foliage}) is
 * something the terraforming can place, and this mod picks it up with no code change.
 */
public final class SporePalettes {

    private SporePalettes() {}

    /** Tag ids, earliest-defined precedence. */
    public static final String[] GROUND_FOLIAGE = {"spore:ground_foliage", "spore:foliage", "spore:ground_decoration"};
    public static final String[] WALL_FOLIAGE = {"spore:wall_foliage", "spore:wall_decoration"};
    public static final String[] ROOF_FOLIAGE = {"spore:roof_foliage", "spore:ceiling_foliage"};
    /** Underwater blocks - kept apart from the land palette. */
    public static final String[] UNDERWATER = {"spore:underwater_blocks", "spore:underwater_foliage"};
    /** Solid ground palette. */
    public static final String[] FUNGAL_BLOCKS = {"spore:fungal_blocks"};

    /**
     * Cache keyed by first candidate. An entry is valid only while its CACHED_AT value equals
     * generation, so invalidate() only has to clear and bump.
     */
    private static final Map<String, List<Block>> CACHE = new HashMap<>();
    private static int generation = 0;
    private static final Map<String, Integer> CACHED_AT = new HashMap<>();

    /** Drop all tag caches so the next lookup resolves the tags again. */
    public static synchronized void invalidate() {
        CACHE.clear();
        CACHED_AT.clear();
        generation++;
    }

    /**
     * @return the blocks in the first present tag among {@code candidates} (earliest wins), or
     *     {@code null} when none resolve to anything.
     */
    public static synchronized List<Block> tagged(String... candidates) {
        // Entries are keyed by the first candidate alone, so two arrays sharing a first element
        // share one cached result. An empty array uses the key "" and resolves to null.
        String key = candidates.length == 0 ? "" : candidates[0];
        Integer at = CACHED_AT.get(key);
        // A null result is cached too, so a missing tag is not looked up again until invalidate()
        // bumps generation.
        if (at == null || at != generation) {
            List<Block> found = resolve(candidates);
            CACHE.put(key, found);
            CACHED_AT.put(key, generation);
            return found;
        }
        return CACHE.get(key);
    }

    private static List<Block> resolve(String[] candidates) {
        for (String name : candidates) {
            ResourceLocation id = ResourceLocation.tryParse(name);
            if (id == null) continue;

            // `getTagOrEmpty` tolerates a missing tag.
            Registry<Block> blocks = BuiltInRegistries.BLOCK;
            TagKey<Block> tag = TagKey.create(blocks.key(), id);

            // An empty list falls through to the next candidate.
            List<Block> members = new ArrayList<>();
            for (Holder<Block> holder : blocks.getTagOrEmpty(tag)) {
                Block b = holder.value();
                // Air members are dropped, so a tag holding only air counts as empty and the next
                // candidate is tried.
                if (b != Blocks.AIR) members.add(b);
            }
            if (!members.isEmpty()) {
                SolvaRio.LOGGER.info("[Solvario] palette {} -> {} ({} blocks)",
                        candidates[0], name, members.size());
                return members;
            }
        }
        return null;
    }

    /**
     * Pick a deterministic block string, tag members first and the fallback otherwise. The roll
     * comes from the caller.
     */
    public static String pick(String[] candidates, String[] fallback, double roll) {
        List<Block> tag = tagged(candidates);
        if (tag != null) {
            // roll is expected in [0, 1]. The min clamps roll == 1.0 onto the last entry: with 4
            // members, roll 0.5 gives index 2 and roll 1.0 gives index 3 rather than 4.
            Block b = tag.get(Math.min(tag.size() - 1, (int) (roll * tag.size())));
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(b);
            if (id != null) return id.toString();
        }
        // The fallback is used when no tag resolves, and also when the chosen block has no
        // registry key. Null when there is no fallback either.
        if (fallback == null || fallback.length == 0) return null;
        return fallback[Math.min(fallback.length - 1, (int) (roll * fallback.length))];
    }

    /**
     * Block ids that belong on ceilings or walls only: members of the roof and wall tags that are
     * not also ground foliage. Falls back to a fixed list when the roof or ground tags resolve to
     * nothing.
     */
    public static synchronized Set<String> ceilingOnly() {
        // Same generation scheme as tagged(). CEILING_ONLY_AT starts at -1, so the first call
        // always builds the set.
        if (CEILING_ONLY != null && CEILING_ONLY_AT == generation) return CEILING_ONLY;
        Set<String> out = new HashSet<>();

        List<Block> roof = tagged(ROOF_FOLIAGE);
        List<Block> wall = tagged(WALL_FOLIAGE);
        List<Block> ground = tagged(GROUND_FOLIAGE);
        // The filtered path needs both the roof and ground tags. A missing wall tag alone only
        // leaves out the wall members.
        if (roof != null && ground != null) {
            Set<String> ok = new HashSet<>();
            for (Block b : ground) ok.add(String.valueOf(BuiltInRegistries.BLOCK.getKey(b)));
            for (Block b : roof) add(out, ok, b);
            if (wall != null) for (Block b : wall) add(out, ok, b);
        } else {
            // Fallback for when the tags are not reachable. A missing or empty tag returns null
            // here rather than an empty list.
            Collections.addAll(out,
                    "spore:acidic_sack", "spore:fungal_roots", "spore:glowshroom", "spore:hand",
                    "spore:lungs", "spore:vocals", "spore:wall_growths", "spore:wall_growths_big",
                    "spore:wall_growths_fleshy");
        }
        CEILING_ONLY = out;
        CEILING_ONLY_AT = generation;
        return out;
    }

    private static void add(Set<String> out, Set<String> ok, Block b) {
        // ground_foliage blocks outrank an overlapping roof tag; everything else belongs in the
        // ceiling-only set so the sweep cannot hand it out as surface ground.
        String id = String.valueOf(BuiltInRegistries.BLOCK.getKey(b));
        if (!ok.contains(id)) out.add(id);
    }

    private static Set<String> CEILING_ONLY = null;
    private static int CEILING_ONLY_AT = -1;

    /**
     * Pick a ground block from a palette, skipping any ceiling-only or wall flora in it.
     * Deterministic: starts at the rolled index and takes the first that is not ceiling-only.
     */
    public static String pickGround(String[] palette, double roll) {
        if (palette == null || palette.length == 0) return null;
        Set<String> banned = ceilingOnly();
        // A palette of 3 with roll 0.9 starts at index 2, then the scan wraps to 0 and 1. Null
        // when every entry is ceiling-only.
        int start = Math.min(palette.length - 1, (int) (roll * palette.length));
        for (int i = 0; i < palette.length; i++) {
            String id = palette[(start + i) % palette.length];
            if (!banned.contains(id)) return id;
        }
        return null;
    }

    /**
     * Warn about palette ids that are not solid ground. A ground block has to occlude.
     */
    public static void warnNotSolid(String what, String[] ids) {
        for (String id : ids) {
            ResourceLocation rl = ResourceLocation.tryParse(id);
            if (rl == null) continue;
            Block b = BuiltInRegistries.BLOCK.get(rl);
            // Unknown ids come back as air from the block registry, so they are skipped here and
            // reported by warnUnknown instead.
            if (b == null || b == Blocks.AIR) continue;
            if (!b.defaultBlockState().canOcclude()) {
                SolvaRio.LOGGER.warn(
                        "[Solvario] {}: {} is not a solid block and cannot be ground - the terraforming will replace it every sweep",
                        what, id);
            }
        }
    }

    /**
     * Warn about config block ids that do not resolve. Only meaningful once the registries are
     * bound.
     */
    public static void warnUnknown(String what, String[] ids) {
        List<String> missing = new ArrayList<>();
        for (String s : ids) {
            ResourceLocation id = ResourceLocation.tryParse(s);
            if (id == null) { missing.add(s); continue; }
            // containsKey is used because get would hand back the registry default for an unknown
            // id.
            if (!BuiltInRegistries.BLOCK.containsKey(id)) missing.add(s);
        }
        if (!missing.isEmpty()) {
            SolvaRio.LOGGER.warn("[Solvario] {}: {} unknown block id(s), they will be skipped: {}",
                    what, missing.size(), String.join(", ", missing));
        }
    }

    /** Warn about config entity ids that are not registered. */
    public static void warnUnknownEntities(String what, List<? extends String> ids) {
        List<String> missing = new ArrayList<>();
        for (String s : ids) {
            ResourceLocation id = ResourceLocation.tryParse(s);
            if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) missing.add(s);
        }
        if (!missing.isEmpty()) {
            SolvaRio.LOGGER.warn("[Solvario] {}: {} unknown entity id(s), they will be skipped: {}",
                    what, missing.size(), String.join(", ", missing));
        }
    }

    /**
     * Enumerate the block tags in the {@code spore} namespace, with their sizes, sorted.
     */
    public static List<String> sporeTags() {
        List<String> out = new ArrayList<>();
        BuiltInRegistries.BLOCK.getTagNames().forEach(tag -> {
            if (!"spore".equals(tag.location().getNamespace())) return;
            int n = 0;
            // Counts every member, air included, unlike resolve().
            for (Holder<Block> ignored : BuiltInRegistries.BLOCK.getTagOrEmpty(tag)) n++;
            out.add("#" + tag.location() + " (" + n + ")");
        });
        // Sorted by the whole "#id (n)" string, which orders by tag id.
        out.sort(String::compareTo);
        return out;
    }
}
