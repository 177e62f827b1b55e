package com.solvario;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Data-driven block conversions for the spore's infection sweep: when a sweep cell's surface
 * block matches a rule, it is replaced with the target block instead of the random blight
 * palette.
 *
 * <p>A rule is either an exact block id or a block tag (prefix it with {@code #}). Exact ids take
 * precedence over tags, and tags are tested in file order.
 *
 * <pre>data/&lt;ns&gt;/spore_block_conversion/moss.json</pre>
 * <pre>{@code
 * {
 *   "solvario:crawling_moss": "solvario:soft_eljen_moss",
 *   "#solvario:ground_foliage": "solvario:soft_fungus"
 * }
 * }</pre>
 */
public final class SporeConversions extends SimpleJsonResourceReloadListener {

    private static final Gson GSON = new Gson();

    /** The data directory these conversions are listed under. */
    public static final String DIRECTORY = "spore_block_conversion";

    private record TagRule(TagKey<Block> tag, ResourceLocation target) {}

    /**
     * Each reload swaps in a new immutable map and list whole. Being volatile, sweep threads see
     * either the old rule set or the new one, never a half-built one. Both start empty, so
     * target() answers null before the first reload.
     */
    private static volatile Map<ResourceLocation, ResourceLocation> idRules = Map.of();
    private static volatile List<TagRule> tagRules = List.of();

    public SporeConversions() {
        super(GSON, DIRECTORY);
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager,
                         ProfilerFiller profiler) {
        Map<ResourceLocation, ResourceLocation> ids = new HashMap<>();
        List<TagRule> tags = new ArrayList<>();

        files.forEach((file, json) -> {
            // A file whose root is not a JSON object is skipped without a warning.
            if (!json.isJsonObject()) return;
            // Gson keeps a file's entries in file order, which is the order target() tests tag
            // rules in.
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                // Arrays, objects and JSON null values are skipped silently. Only an unparseable
                // target string is logged.
                if (!e.getValue().isJsonPrimitive()) continue;
                ResourceLocation to = ResourceLocation.tryParse(e.getValue().getAsString());
                if (to == null) {
                    SolvaRio.LOGGER.warn("[Solvario] {}: bad conversion target '{}'", file,
                            e.getValue());
                    continue;
                }
                String key = e.getKey();
                // An unparseable tag or block key is dropped without a log line.
                if (key.startsWith("#")) {
                    ResourceLocation tagId = ResourceLocation.tryParse(key.substring(1));
                    if (tagId != null) tags.add(new TagRule(TagKey.create(Registries.BLOCK, tagId), to));
                } else {
                    ResourceLocation from = ResourceLocation.tryParse(key);
                    // A block id that appears again in a file visited later replaces the earlier
                    // target.
                    if (from != null) ids.put(from, to);
                }
            }
        });

        idRules = Map.copyOf(ids);
        tagRules = List.copyOf(tags);
        // Logs only when something loaded, so an empty reload stays quiet.
        if (!ids.isEmpty() || !tags.isEmpty()) {
            SolvaRio.LOGGER.info("[Solvario] {}: {} id rules, {} tag rules", DIRECTORY,
                    ids.size(), tags.size());
        }
    }

    /** The block to place here instead of the palette pick, or {@code null} when no rule applies. */
    public static ResourceLocation target(
            BlockState st,
            ResourceLocation id) {
        // The exact-id map is read before any tag, so an id rule wins even when the state is also
        // in a matching tag. The id is taken as given and is not checked against st.
        var t = idRules.get(id);
        if (t != null) return t;
        for (var r : tagRules) {
            if (st.is(r.tag())) return r.target();
        }
        return null;
    }

}
