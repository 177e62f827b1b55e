// Stand-in for NeoForge's DeferredRegister (host API, not the real code).
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private record Entry<T>(DeferredHolder<T, ?> holder, Supplier<? extends T> supplier) {}

    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final List<Entry<T>> entries = new ArrayList<>();
    private boolean registered;

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        if (registered) throw new IllegalStateException("Cannot add " + name + " to " + namespace + " after registration");
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, name);
        if (entries.stream().anyMatch(e -> e.holder().getId().equals(id)))
            throw new IllegalArgumentException("Duplicate registration " + id);
        DeferredHolder<T, I> holder = new DeferredHolder<>(id);
        entries.add(new Entry<>(holder, supplier));
        return holder;
    }

    /** Hooks this register onto the mod bus: its entries are registered when RegisterEvent fires. */
    public void register(IEventBus modBus) {
        modBus.addListener(RegisterEvent.class, e -> registerAll());
    }

    @SuppressWarnings("unchecked")
    private void registerAll() {
        // NeoForge registers only on the RegisterEvent for this register's own registry; this stub
        // registers every entry at the first RegisterEvent, whatever registry that event is for.
        if (registered) return;
        registered = true;
        Registry<T> registry = (Registry<T>) BuiltInRegistries.byKey(registryKey);
        if (registry == null) throw new IllegalStateException("Unknown registry " + registryKey);
        for (Entry<T> e : entries) e.holder().bind(registry.register(e.holder().getId(), e.supplier().get()));
    }
}
