// Stand-in for Minecraft's StateDefinition (host API, not the real code).
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.world.level.block.state.properties.Property;

/** Every combination of an owner's property values, one canonical state object each. */
public final class StateDefinition<O, S> {
    private final Map<String, Property<?>> properties = new LinkedHashMap<>();
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new HashMap<>();
    private final S defaultState;

    public StateDefinition(O owner, List<Property<?>> props,
                           BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        for (Property<?> p : props) {
            if (properties.putIfAbsent(p.getName(), p) != null)
                throw new IllegalArgumentException("Duplicate property " + p.getName());
        }
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> p : properties.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> c : combos) {
                for (Comparable<?> v : p.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(c);
                    m.put(p, v);
                    next.add(m);
                }
            }
            combos = next;
        }
        S first = null;
        for (Map<Property<?>, Comparable<?>> c : combos) {
            Map<Property<?>, Comparable<?>> values = Collections.unmodifiableMap(c);
            S s = factory.apply(owner, values);
            states.put(values, s);
            if (first == null) first = s;
        }
        defaultState = first;
    }

    /** The property with that name, or null. */
    public Property<?> getProperty(String name) { return properties.get(name); }

    public Collection<Property<?>> getProperties() { return Collections.unmodifiableCollection(properties.values()); }

    /** The state whose values are all the properties' first values. */
    public S any() { return defaultState; }

    /** The canonical state for these values (one per property), or null. */
    public S getState(Map<Property<?>, Comparable<?>> values) { return states.get(values); }
}
