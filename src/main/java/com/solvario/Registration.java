package com.solvario;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class Registration {

    /**
     * The namespace here and the id passed to build() both spell solvario; keep them in step.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "solvario");

    /** Fixed 6x8 hitbox, immune to fire. */
    public static final DeferredHolder<EntityType<?>, EntityType<NexusEntity>> NEXUS =
            ENTITY_TYPES.register("nexus", () -> EntityType.Builder
                    .of(NexusEntity::new, MobCategory.MONSTER)
                    .sized(6.0F, 8.0F)
                    .fireImmune()
                    .clientTrackingRange(32)
                    .build("solvario:nexus"));

    private Registration() {}

    /**
     * This must be called with the mod event bus before registration runs, or NEXUS never
     * resolves.
     */
    public static void register(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
    }
}
