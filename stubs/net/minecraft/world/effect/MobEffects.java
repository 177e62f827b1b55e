// Stand-in for Minecraft's MobEffects (host API, not the real code).
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The vanilla effects the mod names, registered in BuiltInRegistries.MOB_EFFECT. */
public final class MobEffects {
    public static final Holder<MobEffect> WITHER = register("wither");
    public static final Holder<MobEffect> WEAKNESS = register("weakness");
    public static final Holder<MobEffect> DIG_SLOWDOWN = register("mining_fatigue");
    public static final Holder<MobEffect> HUNGER = register("hunger");
    public static final Holder<MobEffect> DARKNESS = register("darkness");
    public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance");
    public static final Holder<MobEffect> MOVEMENT_SPEED = register("speed");

    private MobEffects() {}

    /** Forces the registration above. */
    public static void bootstrap() {
    }

    private static Holder<MobEffect> register(String path) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(path);
        // Effects here are plain MobEffects without category or colour, unlike Minecraft's.
        BuiltInRegistries.MOB_EFFECT.register(id, new MobEffect());
        return BuiltInRegistries.MOB_EFFECT.getHolder(id).orElseThrow();
    }
}
