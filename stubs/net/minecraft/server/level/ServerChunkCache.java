// Stand-in for Minecraft's ServerChunkCache (host API, not the real code).
package net.minecraft.server.level;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.ChunkPos;

/** A level's chunk tickets: each loads the chunks within its radius and expires after its type's lifespan. */
public class ServerChunkCache {
    private final ServerLevel level;
    private final Map<List<Object>, Long> tickets = new HashMap<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        long expiry = type.timeout() > 0 ? level.getGameTime() + type.timeout() : Long.MAX_VALUE;
        tickets.put(Arrays.asList(type, pos, radius, value), expiry);
        level.loadSquare(pos.x, pos.z, radius);
    }

    /** Drops the tickets whose time is up. */
    void tick() {
        long now = level.getGameTime();
        tickets.values().removeIf(expiry -> expiry <= now);
    }
}
