// Stand-in for NeoForge's ModConfigSpec (host API, not the real code).
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;
import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import org.slf4j.Logger;

/** A TOML config: keys grouped in sections, each with a comment, a default and a validity rule. */
public final class ModConfigSpec {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = List.copyOf(values);
        this.sectionComments = Map.copyOf(sectionComments);
    }

    /**
     * Reads the file into the values. A missing file is written with the defaults; a missing,
     * unreadable, mistyped or invalid value takes its default and the file is rewritten corrected.
     */
    public void load(Path file) {
        // The real spec has no public load taking a path; in the game, FML opens, checks and
        // rewrites the config file.
        CommentedConfig read = null;
        boolean rewrite = !Files.exists(file);
        if (!rewrite) {
            try (Reader r = Files.newBufferedReader(file)) {
                read = new TomlParser().parse(r);
            } catch (Exception e) {
                LOGGER.warn("Config file {} could not be read ({}), writing its defaults", file, e.getMessage());
                rewrite = true;
            }
        }
        for (ConfigValue<?> v : values) {
            Object raw = null;
            try {
                if (read != null) raw = read.get(v.path);
            } catch (ClassCastException e) {
                // a value where a section should be
            }
            if (!v.load(raw)) {
                rewrite = true;
                if (raw != null)
                    LOGGER.warn("Incorrect value {} for {} in {}, using the default {}", raw, String.join(".", v.path), file, v.def);
            }
        }
        if (rewrite) write(file);
    }

    private void write(Path file) {
        CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> v : values) {
            out.set(v.path, v.value);
            out.setComment(v.path, v.comment + v.note());
        }
        sectionComments.forEach(out::setComment);
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            new TomlWriter().write(out, file, WritingMode.REPLACE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static final class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String comment = "";

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            // The name is taken whole as one section, while the real builder splits a dotted name
            // such as "a.b" into nested sections.
            path.add(name);
            if (!comment.isEmpty()) sectionComments.put(List.copyOf(path), take());
            return this;
        }

        public Builder pop() {
            if (path.isEmpty()) throw new IllegalStateException("pop() without push()");
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(new BooleanValue(at(key), take(), defaultValue));
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            return add(new IntValue(at(key), take(), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String key, double defaultValue, double min, double max) {
            return add(new DoubleValue(at(key), take(), defaultValue, min, max));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String key, List<? extends T> defaultValue, Predicate<Object> elementValid) {
            return add(new ListValue<T>(at(key), take(), defaultValue, elementValid));
        }

        public ModConfigSpec build() {
            if (!path.isEmpty()) throw new IllegalStateException("Unclosed section " + path);
            return new ModConfigSpec(values, sectionComments);
        }

        private List<String> at(String key) {
            List<String> p = new ArrayList<>(path);
            // Dots in the key are not split into sections here, unlike the real builder.
            p.add(key);
            if (values.stream().anyMatch(v -> v.path.equals(p))) throw new IllegalArgumentException("Duplicate key " + p);
            return List.copyOf(p);
        }

        private String take() {
            String c = comment;
            comment = "";
            return c;
        }

        private <V extends ConfigValue<?>> V add(V v) {
            values.add(v);
            return v;
        }
    }

    public abstract static class ConfigValue<T> {
        private final List<String> path;
        private final String comment;
        private final T def;
        private volatile T value;

        ConfigValue(List<String> path, String comment, T def) {
            this.path = path;
            this.comment = comment;
            this.def = def;
        }

        public T get() {
            T v = value;
            if (v == null) throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            return v;
        }

        /** The raw file value as T, or null when it is of the wrong type or not valid. */
        abstract T convert(Object raw);

        String note() {
            return (comment.isEmpty() ? "" : "\n") + "Default: " + def;
        }

        private boolean load(Object raw) {
            T v = raw == null ? null : convert(raw);
            value = v != null ? v : def;
            return v != null;
        }
    }

    public static final class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, String comment, boolean def) {
            super(path, comment, def);
        }

        @Override
        Boolean convert(Object raw) {
            return raw instanceof Boolean b ? b : null;
        }
    }

    public static final class IntValue extends ConfigValue<Integer> {
        private final int min, max;

        IntValue(List<String> path, String comment, int def, int min, int max) {
            super(path, comment, def);
            this.min = min;
            this.max = max;
        }

        @Override
        Integer convert(Object raw) {
            if (!(raw instanceof Integer || raw instanceof Long || raw instanceof Short || raw instanceof Byte)) return null;
            long v = ((Number) raw).longValue();
            return v >= min && v <= max ? (int) v : null;
        }

        @Override
        String note() {
            return super.note() + "\nRange: " + min + " ~ " + max;
        }
    }

    public static final class DoubleValue extends ConfigValue<Double> {
        private final double min, max;

        DoubleValue(List<String> path, String comment, double def, double min, double max) {
            super(path, comment, def);
            this.min = min;
            this.max = max;
        }

        @Override
        Double convert(Object raw) {
            if (!(raw instanceof Number n)) return null;
            double v = n.doubleValue();
            return v >= min && v <= max ? v : null;
        }

        @Override
        String note() {
            return super.note() + "\nRange: " + min + " ~ " + max;
        }
    }

    private static final class ListValue<T> extends ConfigValue<List<? extends T>> {
        private final Predicate<Object> elementValid;

        ListValue(List<String> path, String comment, List<? extends T> def, Predicate<Object> elementValid) {
            super(path, comment, List.copyOf(def));
            this.elementValid = elementValid;
        }

        @Override
        @SuppressWarnings("unchecked")
        List<? extends T> convert(Object raw) {
            return raw instanceof List<?> l && l.stream().allMatch(elementValid) ? List.copyOf((List<? extends T>) l) : null;
        }
    }
}
