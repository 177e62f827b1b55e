// Stand-in for the Spore mod: its Infected, organoids and other mobs as one plain mob class.
package standin.spore;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class SporeMob extends Mob {
    public SporeMob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }
}
