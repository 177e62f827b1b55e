// Stand-in for Minecraft's MobCategory (host API, not the real code).
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER, MISC
}
