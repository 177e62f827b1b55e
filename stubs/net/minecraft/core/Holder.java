// Stand-in for Minecraft's Holder (host API, not the real code).
package net.minecraft.core;

public interface Holder<T> {
    T value();

    /** A holder for a value that is not (or need not be) a registry entry. */
    static <T> Holder<T> direct(T value) { return () -> value; }

    /** The holder of a registry entry: one instance per entry. */
    final class Reference<T> implements Holder<T> {
        private final T value;

        Reference(T value) { this.value = value; }

        @Override
        public T value() { return value; }

        @Override
        public String toString() { return "Reference{" + value + "}"; }
    }
}
