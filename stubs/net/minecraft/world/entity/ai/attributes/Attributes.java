// Stand-in for Minecraft's Attributes (host API, not the real code).
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = of("generic.max_health");
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = of("generic.knockback_resistance");
    public static final Holder<Attribute> MOVEMENT_SPEED = of("generic.movement_speed");
    public static final Holder<Attribute> FOLLOW_RANGE = of("generic.follow_range");

    private Attributes() {}

    private static Holder<Attribute> of(String id) {
        // Direct holders of unregistered attributes, unlike Minecraft, which registers each one in
        // BuiltInRegistries.ATTRIBUTE and returns its reference holder.
        return Holder.direct(new Attribute(id));
    }
}
