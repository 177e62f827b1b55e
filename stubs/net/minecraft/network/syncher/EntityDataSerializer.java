// Stand-in for Minecraft's EntityDataSerializer (host API, not the real code).
package net.minecraft.network.syncher;

/** The kind of value a synced entity field holds. */
public interface EntityDataSerializer<T> {
}
