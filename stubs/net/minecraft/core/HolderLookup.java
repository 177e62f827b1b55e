// Stand-in for Minecraft's HolderLookup (host API, not the real code).
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
