// Stand-in for Minecraft's EntityRenderer (host API, not the real code).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected EntityRenderer(EntityRendererProvider.Context ctx) {}

    /** Draws one frame of the entity; pose is the camera-relative transform at the entity's position. */
    public abstract void render(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
                                int light);

    public abstract ResourceLocation getTextureLocation(T entity);
}
