// Stand-in for Minecraft's MutableComponent (host API, not the real code).
package net.minecraft.network.chat;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.minecraft.ChatFormatting;
import standin.Resources;

/** A literal text or a translation key with arguments, plus a style. */
public class MutableComponent implements Component {
    /**
     * Accepts %d as well as %s; Minecraft's translatable text supports only %s, %n$s and %%.
     */
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");

    private final String text;
    private final String key;
    private final Object[] args;
    private ChatFormatting style;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        // Replaces any earlier format, unlike Minecraft, where each withStyle call adds its format
        // to the style.
        style = format;
        return this;
    }

    @Override
    public String getString() {
        if (key == null) return text;
        String pattern = Lang.TABLE.get(key);
        if (pattern == null) return key;
        StringBuilder out = new StringBuilder();
        Matcher m = ARG.matcher(pattern);
        int last = 0, next = 0;
        while (m.find()) {
            out.append(pattern, last, m.start());
            last = m.end();
            if (m.group(2).equals("%")) {
                out.append('%');
                continue;
            }
            int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            // An index past the arguments is dropped silently here; Minecraft treats it as a
            // format error.
            if (i >= 0 && i < args.length)
                out.append(args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]));
        }
        return out.append(pattern.substring(last)).toString();
    }

    @Override
    public String toString() { return getString(); }

    /** Every assets/<ns>/lang/en_us.json on the class path, read once on first use. */
    private static final class Lang {
        static final Map<String, String> TABLE = load();

        private static Map<String, String> load() {
            Map<String, String> table = new HashMap<>();
            for (URL url : Resources.find("assets/[^/]+/lang/en_us\\.json").values()) {
                try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(r).getAsJsonObject().entrySet())
                        if (e.getValue().isJsonPrimitive()) table.put(e.getKey(), e.getValue().getAsString());
                } catch (IOException ex) {
                    throw new UncheckedIOException("Cannot read " + url, ex);
                }
            }
            return table;
        }
    }
}
