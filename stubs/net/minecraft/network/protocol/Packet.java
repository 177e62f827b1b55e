// Stand-in for Minecraft's Packet (host API, not the real code).
package net.minecraft.network.protocol;

/** Something sent to a client; nothing goes over a network here. */
public interface Packet<T> {
}
