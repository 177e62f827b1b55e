// Stand-in for Minecraft's Mth (host API, not the real code).
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static float sin(float a) { return (float) Math.sin(a); }
    public static float cos(float a) { return (float) Math.cos(a); }
}
