// Stand-in for Minecraft's ServerAdvancementManager (host API, not the real code).
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import standin.Resources;

/** The advancements of every data/<ns>/advancement/<path>.json on the class path. */
public class ServerAdvancementManager {
    private static final Pattern FILE = Pattern.compile("data/([^/]+)/advancement/(.+)\\.json");
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();

    public ServerAdvancementManager() {
        for (Map.Entry<String, URL> e : Resources.find(FILE.pattern()).entrySet()) {
            Matcher m = FILE.matcher(e.getKey());
            if (!m.matches()) continue;
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(m.group(1), m.group(2));
            try (Reader r = new InputStreamReader(e.getValue().openStream(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                Component title = null;
                if (json.has("display") && json.getAsJsonObject("display").has("title")) {
                    title = text(json.getAsJsonObject("display").get("title"));
                }
                Set<String> criteria = json.has("criteria")
                        ? new LinkedHashSet<>(json.getAsJsonObject("criteria").keySet()) : Set.of();
                advancements.put(id, new AdvancementHolder(id, title, criteria));
            } catch (Exception ex) {
                LogUtils.getLogger().error("Couldn't load advancement {}: {}", id, ex.toString());
            }
        }
    }

    /** A text component in JSON: {"translate": key}, {"text": text} or a plain string. */
    private static Component text(JsonElement j) {
        if (!j.isJsonObject()) return Component.literal(j.getAsString());
        JsonObject o = j.getAsJsonObject();
        return o.has("translate") ? Component.translatable(o.get("translate").getAsString())
                : Component.literal(o.has("text") ? o.get("text").getAsString() : "");
    }

    /** The advancement, or null if none was loaded with that id. */
    public AdvancementHolder get(ResourceLocation id) {
        return advancements.get(id);
    }
}
