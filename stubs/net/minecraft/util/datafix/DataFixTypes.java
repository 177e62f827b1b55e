// Stand-in for Minecraft's DataFixTypes (host API, not the real code).
package net.minecraft.util.datafix;

/** Save-format upgrade kinds; the project never upgrades old formats, so none are needed. */
public enum DataFixTypes {
}
