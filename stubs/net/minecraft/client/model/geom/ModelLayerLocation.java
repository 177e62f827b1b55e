// Stand-in for Minecraft's ModelLayerLocation (host API, not the real code).
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/** Key of a model layer, e.g. solvario:nexus#main. */
public record ModelLayerLocation(ResourceLocation model, String layer) {
    @Override
    public String toString() {
        return model + "#" + layer;
    }
}
