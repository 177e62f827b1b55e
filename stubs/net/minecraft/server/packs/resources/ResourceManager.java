// Stand-in for Minecraft's ResourceManager (host API, not the real code).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import standin.Resources;

/** Server data: the {@code data/} files on the class path, then each folder pack in {@code <world>/datapacks}. */
public final class ResourceManager {
    private final Path datapacks;

    public ResourceManager(Path worldDir) {
        this.datapacks = worldDir.resolve("datapacks");
    }

    /**
     * Every {@code data/<ns>/<directory>/**<suffix>} file, keyed by that path and sorted by it. A
     * datapack file replaces the class path one with the same path; packs apply in name order.
     */
    public Map<String, URL> listResources(String directory, String suffix) {
        Pattern p = Pattern.compile("data/[^/]+/" + Pattern.quote(directory) + "/.+" + Pattern.quote(suffix));
        Map<String, URL> found = new TreeMap<>(Resources.find(p.pattern()));
        if (!Files.isDirectory(datapacks)) return found;
        try (Stream<Path> packs = Files.list(datapacks).filter(Files::isDirectory).sorted()) {
            for (Path pack : (Iterable<Path>) packs::iterator) {
                Path data = pack.resolve("data");
                if (!Files.isDirectory(data)) continue;
                try (Stream<Path> files = Files.walk(data)) {
                    for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                        String rel = "data/" + data.relativize(f).toString().replace('\\', '/');
                        if (p.matcher(rel).matches()) found.put(rel, toUrl(f));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return found;
    }

    private static URL toUrl(Path f) {
        try {
            return f.toUri().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
