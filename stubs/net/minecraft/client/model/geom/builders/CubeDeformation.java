// Stand-in for Minecraft's CubeDeformation (host API, not the real code).
package net.minecraft.client.model.geom.builders;

/** Grows a box by this much (1/16 block) on every side. */
public record CubeDeformation(float grow) {
    public static final CubeDeformation NONE = new CubeDeformation(0.0F);
}
