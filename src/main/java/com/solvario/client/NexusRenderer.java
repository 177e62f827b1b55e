/*
 * Draws the entity with its model and a single texture, scaling the pose 4× in every axis before
 * the model is drawn and passing MobRenderer a shadow radius of 6.
 */
package com.solvario.client;

import com.solvario.NexusEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class NexusRenderer extends MobRenderer<NexusEntity, NexusModel<NexusEntity>> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("solvario", "textures/entity/nexus.png");

    /** Uniform scale applied to the whole model (core and legs) when rendering. */
    public static final float MODEL_SCALE = 4.0F;

    public NexusRenderer(EntityRendererProvider.Context ctx) {
        // Bakes the part tree registered under NexusModel.LAYER. The 6.0 is the shadow radius.
        super(ctx, new NexusModel<>(ctx.bakeLayer(NexusModel.LAYER)), 6.0F);
    }

    /**
     * The pose is scaled uniformly, so one model unit is drawn as four.
     */
    @Override
    protected void scale(NexusEntity entity, PoseStack pose, float partialTick) {
        // The whole model (core + legs) scales together.
        pose.scale(MODEL_SCALE, MODEL_SCALE, MODEL_SCALE);
    }

    @Override
    public ResourceLocation getTextureLocation(NexusEntity entity) {
        // Every entity gets the same texture, whatever its phase or state.
        return TEXTURE;
    }
}
