package com.solvario.client;

import com.solvario.Registration;
import com.solvario.SolvaRio;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Client-only mod-bus events: the Nexus renderer and the model layer it bakes. */
@EventBusSubscriber(modid = SolvaRio.MODID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientModEvents {
    private ClientModEvents() {}

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerEntityRenderer(Registration.NEXUS.get(), NexusRenderer::new);
    }

    @SubscribeEvent
    public static void onRegisterLayers(EntityRenderersEvent.RegisterLayerDefinitions e) {
        // NexusRenderer bakes its model from this layer.
        e.registerLayerDefinition(NexusModel.LAYER, NexusModel::createBodyLayer);
    }
}
