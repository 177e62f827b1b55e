// Stand-in for Minecraft's EntityDataAccessor (host API, not the real code).
package net.minecraft.network.syncher;

/** The key of one synced entity field. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
