// Stand-in for Minecraft's DamageType (host API, not the real code).
package net.minecraft.world.damagesource;

/** A kind of damage; only ever named through its ResourceKey in DamageTypes. */
public final class DamageType {
    private DamageType() {}
}
