// Stand-in for NeoForge's EntityRenderersEvent (host API, not the real code).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.Event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/** Client registration of entity renderers and model layers; posted on the mod bus. */
public abstract class EntityRenderersEvent extends Event {
    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
        private final Map<ModelLayerLocation, Supplier<LayerDefinition>> layers = new LinkedHashMap<>();

        public void registerLayerDefinition(ModelLayerLocation layer, Supplier<LayerDefinition> supplier) {
            if (layers.putIfAbsent(layer, supplier) != null) {
                throw new IllegalArgumentException("Layer " + layer + " is already registered");
            }
        }

        /**
         * The real event offers no read-back of the registered layers.
         */
        public Map<ModelLayerLocation, Supplier<LayerDefinition>> layers() {
            return Collections.unmodifiableMap(layers);
        }
    }

    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRendererProvider<?>> providers = new LinkedHashMap<>();

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type,
                                                             EntityRendererProvider<T> provider) {
            providers.put(type, provider);
        }

        /** The provider registered for the type, or null. */
        @SuppressWarnings("unchecked")
        public <T extends Entity> EntityRendererProvider<T> provider(EntityType<T> type) {
            // The real event has no lookup like this for the renderers registered on it.
            return (EntityRendererProvider<T>) providers.get(type);
        }
    }
}
