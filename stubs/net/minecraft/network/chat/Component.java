// Stand-in for Minecraft's chat Component (host API, not the real code).
package net.minecraft.network.chat;

public interface Component {
    /** The plain text, translation keys resolved. */
    String getString();

    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }

    static MutableComponent translatable(String key) { return new MutableComponent(null, key, new Object[0]); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }
}
