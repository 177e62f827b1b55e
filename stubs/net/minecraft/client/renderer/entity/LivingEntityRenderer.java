// Stand-in for Minecraft's LivingEntityRenderer (host API, not the real code).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> {
    /** Overlay value for "no hurt flash" (u 0, v 10 packed). */
    private static final int NO_OVERLAY = 10 << 16;
    protected final M model;

    /** shadowRadius is accepted for the host's shape; the stand-in draws no shadows. */
    protected LivingEntityRenderer(EntityRendererProvider.Context ctx, M model, float shadowRadius) {
        super(ctx);
        this.model = model;
    }

    @Override
    public void render(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.pushPose();
        // Face the body yaw, then turn model space (y down, feet at y 24/16) into world space.
        pose.rotateY((float) Math.toRadians(180.0F - yaw));
        pose.scale(-1.0F, -1.0F, 1.0F);
        scale(entity, pose, partialTick);
        pose.translate(0.0F, -1.501F, 0.0F);
        model.setupAnim(entity, 0.0F, 0.0F, entity.tickCount + partialTick, yaw, 0.0F);
        model.renderToBuffer(pose, buffers.getBuffer(getTextureLocation(entity)), light, NO_OVERLAY, -1);
        pose.popPose();
    }

    /** Extra transform before the model is drawn; none by default. */
    protected void scale(T entity, PoseStack pose, float partialTick) {}
}
