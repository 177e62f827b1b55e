package com.solvario;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;

/** Mod-bus events — registered manually from the constructor (see SolvaRio). */
public final class ModBusEvents {
    private ModBusEvents() {}

    @SubscribeEvent
    public static void onAttributes(EntityAttributeCreationEvent e) {
        // A living entity type with no attribute set registered here cannot be spawned.
        e.put(Registration.NEXUS.get(), NexusEntity.createAttributes().build());
    }
}
