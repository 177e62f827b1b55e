// Stand-in for Minecraft's DefaultAttributes (host API, not the real code).
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

/** The attribute set of each living entity type, filled by EntityAttributeCreationEvent. */
public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new ConcurrentHashMap<>();

    private DefaultAttributes() {}

    public static void put(EntityType<?> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    /** The type's set, or a plain living default (max health 20) when none was put. */
    public static AttributeSupplier getSupplier(EntityType<?> type) {
        AttributeSupplier s = SUPPLIERS.get(type);
        return s != null ? s : Fallback.VALUE;
    }

    private static final class Fallback {
        static final AttributeSupplier VALUE = Mob.createMobAttributes().build();
    }
}
