// Stand-in for Minecraft's LevelReader (host API, not the real code).
package net.minecraft.world.level;

public interface LevelReader extends BlockGetter {
}
