// Stand-in for Mojang's blaze3d VertexConsumer (host API, not the real code).
package com.mojang.blaze3d.vertex;

/** Receives vertices; every four in a row make one quad. */
@FunctionalInterface
public interface VertexConsumer {
    void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                   float normalX, float normalY, float normalZ);
}
