// Stand-in for Minecraft's DamageSource (host API, not the real code).
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

/** What hurt an entity: the damage type and the responsible entity (may be null). */
public class DamageSource {
    private final ResourceKey<DamageType> type;
    private final Entity causingEntity;

    public DamageSource(ResourceKey<DamageType> type, Entity causingEntity) {
        this.type = type;
        this.causingEntity = causingEntity;
    }

    public Entity getEntity() { return causingEntity; }

    public boolean is(ResourceKey<DamageType> key) { return type == key; }

    /** Tag membership; minecraft:is_fire holds in_fire and lava. */
    public boolean is(TagKey<DamageType> tag) {
        return tag.equals(DamageTypeTags.IS_FIRE) && (type == DamageTypes.IN_FIRE || type == DamageTypes.LAVA);
    }
}
