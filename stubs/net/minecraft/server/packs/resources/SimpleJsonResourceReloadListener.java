// Stand-in for Minecraft's SimpleJsonResourceReloadListener (host API, not the real code).
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.mojang.logging.LogUtils;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;
import org.slf4j.Logger;

/** Reads every {@code data/<ns>/<directory>/**.json} as JSON, keyed {@code ns:<path under directory>}. */
public abstract class SimpleJsonResourceReloadListener implements PreparableReloadListener {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Gson gson;
    private final String directory;

    protected SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    @Override
    public final void reload(ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> files = new LinkedHashMap<>();
        for (Map.Entry<String, URL> e : manager.listResources(directory, ".json").entrySet()) {
            String path = e.getKey();
            int nsEnd = path.indexOf('/', "data/".length());
            String ns = path.substring("data/".length(), nsEnd);
            String id = path.substring(nsEnd + directory.length() + 2, path.length() - ".json".length());
            try (Reader r = new InputStreamReader(e.getValue().openStream(), StandardCharsets.UTF_8)) {
                JsonElement json = gson.fromJson(r, JsonElement.class);
                if (json == null) throw new IllegalArgumentException("empty file");
                files.put(ResourceLocation.fromNamespaceAndPath(ns, id), json);
            } catch (Exception ex) {
                LOGGER.error("Couldn't parse data file {} from {}: {}", path, e.getValue(), ex.toString());
            }
        }
        apply(files, manager, profiler);
    }

    protected abstract void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler);
}
