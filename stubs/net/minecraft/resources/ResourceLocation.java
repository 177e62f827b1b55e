// Stand-in for Minecraft's ResourceLocation (host API, not the real code).
package net.minecraft.resources;

public final class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        ResourceLocation r = tryBuild(namespace, path);
        if (r == null) throw new IllegalArgumentException("Invalid resource location: " + namespace + ":" + path);
        return r;
    }

    public static ResourceLocation withDefaultNamespace(String path) { return fromNamespaceAndPath("minecraft", path); }

    /** "ns:path" or "path" (minecraft namespace); throws on malformed input. */
    public static ResourceLocation parse(String s) {
        ResourceLocation r = tryParse(s);
        if (r == null) throw new IllegalArgumentException("Invalid resource location: " + s);
        return r;
    }

    /** Like {@link #parse} but null for malformed input. */
    public static ResourceLocation tryParse(String s) {
        if (s == null) return null;
        int c = s.indexOf(':');
        return c < 0 ? tryBuild("minecraft", s) : tryBuild(c == 0 ? "minecraft" : s.substring(0, c), s.substring(c + 1));
    }

    private static ResourceLocation tryBuild(String ns, String path) {
        // Rejects an empty path, which Minecraft accepts, so "minecraft:" parses there but gives
        // null here.
        if (ns == null || path == null || ns.isEmpty() || path.isEmpty()) return null;
        if (!valid(ns, false) || !valid(path, true)) return null;
        return new ResourceLocation(ns, path);
    }

    private static boolean valid(String s, boolean slash) {
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            boolean ok = (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || ch == '_' || ch == '-'
                    || ch == '.' || (slash && ch == '/');
            if (!ok) return false;
        }
        return true;
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }

    @Override
    public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    @Override
    public String toString() { return namespace + ":" + path; }

    /**
     * Compares the whole "ns:path" text, unlike Minecraft, which compares paths first and
     * namespaces only on a tie, so "a:z" sorts before "b:a" here but after it there.
     */
    @Override
    public int compareTo(ResourceLocation o) { return toString().compareTo(o.toString()); }
}
