package com.solvario;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Grows the visible front: advances a per-sector radial "front" toward the power-derived
 * target, and plants a child mound at the frontier as it advances -- so directional growth
 * emerges from each sector lagging until a child is placed further out. Also culls children
 * that stray too far beyond the front or live too long.
 */
public final class SpreadController {

    private SpreadController() {}

    public static void tick(ServerLevel level, NexusSavedData data) {
        int sectors = Config.SECTORS.get();
        // Sizes the sector arrays before they are indexed below.
        data.ensureSectors(sectors);

        double targetRadius = data.power * Config.RADIUS_PER_POWER.get();
        long now = level.getGameTime();

        // Power regressing shrinks the front rather than leaving it stranded outside the target.
        for (int i = 0; i < sectors; i++) {
            if (data.sectorFront[i] > targetRadius) {
                data.sectorFront[i] = targetRadius;
            }
        }

        // --- Cull stale / out-of-range children ---
        double cullDist = targetRadius + Config.CULL_BUFFER.get();
        long lifetime = Config.CHILD_LIFETIME_TICKS.get();
        Iterator<Map.Entry<UUID, Long>> it = data.childMounds.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> entry = it.next();
            Entity e = level.getEntity(entry.getKey());
            // A missing entity may only be unloaded: it stays tracked, and counted against the
            // cap, until its lifetime is up. A dead one is only dropped from tracking, since there
            // is nothing to discard.
            if (e == null) {
                if (now - entry.getValue() > lifetime) it.remove();
                continue;
            }
            if (!e.isAlive()) {
                it.remove();
                continue;
            }
            double dx = e.getX() - (data.anchorX + 0.5);
            double dz = e.getZ() - (data.anchorZ + 0.5);
            double dist = Math.sqrt(dx * dx + dz * dz);
            boolean tooFar = dist > cullDist;
            boolean tooOld = (now - entry.getValue()) > lifetime;
            if (tooFar || tooOld) {
                e.discard();
                it.remove();
            }
        }

        // --- Grow the front: capped child count, power-scaled seed budget ---
        int cap = Math.min(Config.MAX_CHILD_MOUNDS.get(),
                (int) (data.power / Config.CHILD_DIVISOR.get()) + 1);
        int budget = 1 + (int) (data.power / Config.POWER_PER_EXTRA_SEED.get());

        // Stops early once the child cap is reached. With power 10 and divisor 4, the cap is
        // min(max, 3).
        for (int b = 0; b < budget && data.childMounds.size() < cap; b++) {
            int sector = pickLaggingSector(data, sectors, targetRadius);
            if (sector < 0) {
                break;
            }

            // Clamped so the front never passes the target.
            double newR = Math.min(data.sectorFront[sector] + Config.FRONT_STEP.get(), targetRadius);
            // The sector index plus a random fraction keeps the angle inside that sector's wedge;
            // with 8 sectors, sector 2 and a draw of 0.5, the angle is 2.5/8 of a turn, about 1.96
            // rad.
            double angle = ((sector + level.getRandom().nextDouble()) / sectors) * (Math.PI * 2.0);
            double x = data.anchorX + 0.5 + newR * Math.cos(angle);
            double z = data.anchorZ + 0.5 + newR * Math.sin(angle);

            int ix = (int) Math.floor(x);
            int iz = (int) Math.floor(z);
            int iy = SporeRefs.surfaceY(level, ix, iz);
            Entity child = SporeRefs.spawnMound(level, ix + 0.5, iy, iz + 0.5,
                    Config.CHILD_AGE.get(), "solvario_child");
            if (child != null) {
                data.childMounds.put(child.getUUID(), now);
                // The front advances only when a mound actually spawned, so a failed spawn leaves
                // the sector lagging and it is picked again.
                data.sectorFront[sector] = newR;
            }
        }
    }

    /** The most-lagging sector that is still below the target radius, or -1 if all are caught up. */
    private static int pickLaggingSector(NexusSavedData data, int sectors, double targetRadius) {
        int best = -1;
        double bestVal = Double.MAX_VALUE;
        for (int i = 0; i < sectors; i++) {
            // Caught-up sectors are skipped. On a tie the lowest index wins, because the
            // comparison is strict.
            if (data.sectorFront[i] >= targetRadius) {
                continue;
            }
            if (data.sectorFront[i] < bestVal) {
                bestVal = data.sectorFront[i];
                best = i;
            }
        }
        return best;
    }
}
