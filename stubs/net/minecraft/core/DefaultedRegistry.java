// Stand-in for Minecraft's DefaultedRegistry (host API, not the real code).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DefaultedRegistry<T> extends MappedRegistry<T> {
    private final ResourceLocation defaultId;

    public DefaultedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        super(key);
        this.defaultId = defaultId;
    }

    /** The value for the id, or the default value for an unknown id. */
    @Override
    public T get(ResourceLocation id) {
        T v = super.get(id);
        return v != null ? v : super.get(defaultId);
    }
}
