// Stand-in for Minecraft's DamageTypeTags (host API, not the real code).
package net.minecraft.tags;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    /** Holds minecraft:in_fire and minecraft:lava (see DamageSource.is). */
    public static final TagKey<DamageType> IS_FIRE = TagKey.create(
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("damage_type")),
            ResourceLocation.withDefaultNamespace("is_fire"));

    private DamageTypeTags() {}
}
