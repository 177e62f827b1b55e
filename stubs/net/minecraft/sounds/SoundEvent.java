// Stand-in for Minecraft's SoundEvent (host API, not the real code).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;

    public SoundEvent(ResourceLocation location) { this.location = location; }

    public ResourceLocation getLocation() { return location; }

    @Override
    public String toString() { return "SoundEvent{" + location + "}"; }
}
