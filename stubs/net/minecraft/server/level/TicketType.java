// Stand-in for Minecraft's TicketType (host API, not the real code).
package net.minecraft.server.level;

import java.util.Comparator;

/** A kind of chunk ticket; a lifespan of 0 or less never expires. */
public class TicketType<T> {
    private final String name;
    private final long timeout;

    private TicketType(String name, long timeout) {
        this.name = name;
        this.timeout = timeout;
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator, int lifespan) {
        return new TicketType<>(name, lifespan);
    }

    public long timeout() { return timeout; }

    @Override
    public String toString() { return name; }
}
