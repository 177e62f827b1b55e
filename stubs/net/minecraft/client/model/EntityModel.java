// Stand-in for Minecraft's EntityModel (host API, not the real code).
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> extends Model {
    /** Poses the parts for one frame; entity may be null. */
    public abstract void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                                   float yRot, float xRot);
}
