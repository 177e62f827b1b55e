// Stand-in for Minecraft's Biome (host API, not the real code).
package net.minecraft.world.level.biome;

/** A biome; only its base temperature matters here (below 0.15 is cold: snow, ice). */
public class Biome {
    private final float baseTemperature;

    public Biome(float baseTemperature) {
        this.baseTemperature = baseTemperature;
    }

    public float getBaseTemperature() { return baseTemperature; }
}
