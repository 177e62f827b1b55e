// Stand-in for Minecraft's SoundEvents (host API, not the real code).
package net.minecraft.sounds;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** Registers the vanilla sound ids the project plays. */
public final class SoundEvents {
    static {
        for (String id : new String[]{
                "block.sculk_catalyst.hit", "entity.warden.sonic_boom", "entity.warden.death",
                "block.glass.break", "entity.warden.heartbeat", "entity.warden.roar",
                "block.sculk_sensor.clicking", "block.amethyst_block.chime", "entity.warden.emerge"}) {
            ResourceLocation loc = ResourceLocation.withDefaultNamespace(id);
            BuiltInRegistries.SOUND_EVENT.register(loc, new SoundEvent(loc));
        }
    }

    private SoundEvents() {}

    /** Forces the registration above (it runs once, in the static init). */
    public static void bootstrap() {}
}
