// Stand-in for Minecraft's LiquidBlock (host API, not the real code).
package net.minecraft.world.level.block;

/** Water or lava: a fluid state, replaceable, no collision. */
public class LiquidBlock extends Block {
    public LiquidBlock(Properties p) {
        super(p.noCollision().replaceable());
    }
}
