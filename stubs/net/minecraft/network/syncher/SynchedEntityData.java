// Stand-in for Minecraft's SynchedEntityData (host API, not the real code).
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.world.entity.Entity;

/** An entity's synced fields; each must be defined before it is read or written. */
public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final Map<EntityDataAccessor<?>, Object> items;

    private SynchedEntityData(Map<EntityDataAccessor<?>, Object> items) {
        this.items = items;
    }

    /**
     * Ignores the owner and numbers keys from one global counter; Minecraft counts ids per entity
     * class, continuing from its superclass.
     */
    public static <T> EntityDataAccessor<T> defineId(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        return new EntityDataAccessor<>(NEXT_ID.getAndIncrement(), serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        if (!items.containsKey(key)) throw new IllegalArgumentException("Undefined data item " + key.id());
        return (T) items.get(key);
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        if (!items.containsKey(key)) throw new IllegalArgumentException("Undefined data item " + key.id());
        items.put(key, value);
    }

    public static class Builder {
        private final Map<EntityDataAccessor<?>, Object> items = new HashMap<>();

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (items.containsKey(key)) throw new IllegalArgumentException("Duplicate data item " + key.id());
            items.put(key, value);
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(items);
        }
    }
}
