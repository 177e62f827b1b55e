// Stand-in for Minecraft's DimensionDataStorage (host API, not the real code).
package net.minecraft.world.level.storage;

import java.io.UncheckedIOException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** A level's saved data, one gzip NBT file per name under its data folder. */
public class DimensionDataStorage {
    private final Path dir;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dir) {
        this.dir = dir;
    }

    /** The named data: already in use, read from data/<name>.dat, or made fresh. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData known = cache.get(name);
        if (known != null) return (T) known;
        Path file = dir.resolve(name + ".dat");
        T data;
        if (Files.exists(file)) {
            CompoundTag root;
            try {
                root = NbtIo.readCompressed(file);
            } catch (Exception e) {
                // An unreadable file throws here; the real storage logs the error and makes fresh
                // data instead.
                throw new IllegalStateException("Cannot read " + file, e);
            }
            // Null goes in for the registries and no data fixing is applied, whereas the real
            // storage hands over the level's registry lookup.
            data = factory.deserializer().apply(root.getCompound("data"), null);
        } else {
            data = factory.constructor().get();
        }
        cache.put(name, data);
        return data;
    }

    /** Writes every dirty entry. */
    public void save() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            if (!e.getValue().isDirty()) continue;
            CompoundTag root = new CompoundTag();
            root.put("data", e.getValue().save(new CompoundTag(), null));
            try {
                Files.createDirectories(dir);
                NbtIo.writeCompressed(root, dir.resolve(e.getKey() + ".dat"));
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
            e.getValue().setDirty(false);
        }
    }
}
