// Stand-in for Minecraft's MultiBufferSource (host API, not the real code).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.resources.ResourceLocation;

/** Hands out the vertex buffer for a texture (the stand-in keys buffers by texture, not render type). */
@FunctionalInterface
public interface MultiBufferSource {
    VertexConsumer getBuffer(ResourceLocation texture);
}
