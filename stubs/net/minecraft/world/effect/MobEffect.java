// Stand-in for Minecraft's MobEffect (host API, not the real code).
package net.minecraft.world.effect;

/** A kind of status effect; identified by its registry id. */
public class MobEffect {
    public MobEffect() {
    }
}
