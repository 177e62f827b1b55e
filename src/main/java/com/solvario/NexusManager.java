package com.solvario;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Spawn / remove / discover Nexuses, and keep the floating boss bar.
 * A spawn force-loads the nexus's chunk so it keeps ticking with no
 * player nearby.
 */
public final class NexusManager {

    private NexusManager() {}

    // Session-only phase bar; cleared on server stop.
    private static ServerBossEvent bossBar;

    // ----- spawn / remove / discover -----

    public static NexusEntity summon(ServerLevel level, int x, int z) {
        // Returns null and spawns nothing unless SporeRefs.sporeInstalled() holds and the level is
        // the overworld, so callers must handle null.
        if (!SporeRefs.sporeInstalled()) return null;
        if (level.dimension() != Level.OVERWORLD) return null;
        NexusSavedData d = NexusSavedData.get(level);

        level.getChunk(x >> 4, z >> 4); // loaded first: a chunk that is not loaded reads as the world floor
        int y = SporeRefs.groundY(level, x, z);
        NexusEntity nx = new NexusEntity(Registration.NEXUS.get(), level);
        // The +0.5 centres the nexus on its block column, e.g. x = 10 puts it at 10.5.
        nx.moveTo(x + 0.5, y, z + 0.5, 0, 0);
        nx.setState(NexusState.ACTIVE);
        nx.setPoints(0);

        // Nothing is tracked, pinned or counted yet, so a rejected entity leaves no id or forced
        // chunk behind.
        if (!level.addFreshEntity(nx)) return null; // abort before tracking

        d.nexusIds.add(nx.getUUID());
        // An arithmetic shift floors toward negative infinity, so x = 37 is chunk 2 and x = -1 is
        // chunk -1.
        level.setChunkForced(x >> 4, z >> 4, true);
        // The key is recorded so that removeAll can later release every chunk it pinned.
        d.forcedChunks.add(ChunkPos.asLong(x >> 4, z >> 4));
        d.totalEverSpawned++;
        d.setDirty();

        nx.playSpawnSound();

        // server-wide announcement
        level.getServer().getPlayerList().broadcastSystemMessage(
                Component.translatable("message.solvario.awakens")
                        .withStyle(ChatFormatting.RED), false);
        return nx;
    }

    /** Removes every nexus, its troops and its forced chunks. */
    public static int removeAll(ServerLevel level) {
        NexusSavedData d = NexusSavedData.get(level);
        int n = 0;
        // Only nexuses that findAll resolves are discarded and counted, so n can be lower than the
        // number of tracked ids.
        for (NexusEntity nx : findAll(level)) {
            nx.discard();
            n++;
        }
        // Troops are discarded along with their nexuses; removeNearest does not do this.
        cleanupMinions(level);
        // release pinned chunks we know about
        for (long ck : d.forcedChunks) {
            ChunkPos cp = new ChunkPos(ck);
            level.setChunkForced(cp.x, cp.z, false);
        }
        d.forcedChunks.clear();
        d.nexusIds.clear();
        hideBossBar();
        d.setDirty();
        return n;
    }

    /** Removes the nearest nexus, by squared XZ distance. */
    public static int removeNearest(ServerLevel level, double x, double z) {
        // Ties keep the first nexus found, because the comparison is strict. The method returns
        // the number removed, 0 or 1.
        NexusEntity nearest = null;
        double bd = Double.MAX_VALUE;
        for (NexusEntity nx : findAll(level)) {
            double dx = nx.getX() - x, dz = nx.getZ() - z;
            double dd = dx * dx + dz * dz;
            if (dd < bd) { bd = dd; nearest = nx; }
        }
        if (nearest == null) return 0;
        NexusSavedData d = NexusSavedData.get(level);
        d.nexusIds.remove(nearest.getUUID());
        ChunkPos cp = new ChunkPos(nearest.blockPosition());
        d.forcedChunks.remove(cp.toLong());
        level.setChunkForced(cp.x, cp.z, false);
        nearest.discard();
        // With no Nexus left, nothing updates the bar again.
        if (findAll(level).isEmpty()) hideBossBar();
        d.setDirty();
        return 1;
    }

    /**
     * Despawn the nexus's troops everywhere (they are saved entities, so they
     * would otherwise outlive the nexus): every entity tagged
     * {@code solvario_defender} or {@code solvario_hunter}.
     */
    private static void cleanupMinions(ServerLevel level) {
        // Matches are collected first and discarded afterwards, so the level's entity collection
        // is not changed while it is being iterated.
        List<Entity> doomed = new ArrayList<>();
        for (Entity e : level.getAllEntities()) {
            if (e.getTags().contains("solvario_defender")
                    || e.getTags().contains("solvario_hunter")) {
                doomed.add(e);
            }
        }
        for (Entity e : doomed) e.discard();
    }

    /**
     * Only ids that resolve to a loaded, living NexusEntity are returned, and unresolved ids stay
     * in nexusIds. When nothing is tracked, the returned list is immutable.
     */
    public static List<NexusEntity> findAll(ServerLevel level) {
        NexusSavedData d = NexusSavedData.get(level);
        if (d.nexusIds.isEmpty()) return List.of();
        List<NexusEntity> out = new ArrayList<>(d.nexusIds.size());
        for (UUID id : d.nexusIds) {
            if (level.getEntity(id) instanceof NexusEntity nx && nx.isAlive()) {
                out.add(nx);
            }
        }
        return out;
    }

    /** Strongest nexus (most points). */
    public static NexusEntity primaryNexus(ServerLevel level) {
        NexusEntity best = null;
        for (NexusEntity nx : findAll(level)) {
            // Ties keep the first nexus found. The result is null when no nexus is found.
            if (best == null || nx.getPoints() > best.getPoints()) best = nx;
        }
        return best;
    }

    /** The nexus nearest the point, by squared XZ distance. */
    public static NexusEntity nearest(ServerLevel level, double x, double z) {
        NexusEntity best = null;
        double bd = Double.MAX_VALUE;
        for (NexusEntity nx : findAll(level)) {
            double dx = nx.getX() - x, dz = nx.getZ() - z;
            double dd = dx * dx + dz * dz;
            if (dd < bd) { bd = dd; best = nx; }
        }
        return best;
    }

    // ----- overworld respawn ("the infection returns") -----

    /** Records a nexus death: starts the respawn timer. */
    public static void onNexusDied(ServerLevel level, int x, int z) {
        NexusSavedData d = NexusSavedData.get(level);
        // The overworld clock is always used, whatever level is passed, because that is the clock
        // tickRespawn compares against.
        d.lastDeathTick = level.getServer().overworld().getGameTime();
        d.lastDeathX = x;
        d.lastDeathZ = z;
        d.setDirty();
    }

    /**
     * Once per second: due respawns, and the first-boot auto-spawn.
     * Everything is overworld-gated and governed by {@link Config}.
     */
    public static void onServerTick(MinecraftServer server) {
        // This runs every 20 server ticks, which is once per second at the normal tick rate.
        if (server.getTickCount() % 20 != 0) return;
        // Respawns are checked even when auto-spawn is disabled.
        tickRespawn(server);
        if (!Config.AUTOSPAWN_ENABLED.get()) return;

        ServerLevel ow = server.overworld();
        NexusSavedData d = NexusSavedData.get(ow);
        if (d.autoSpawnDone) return;
        // The first observation only stamps the time. Because the stamp is saved, a restart does
        // not restart the delay.
        if (d.worldLoadTick < 0) {
            d.worldLoadTick = ow.getGameTime();
            d.setDirty();
            return;
        }
        if (ow.getGameTime() - d.worldLoadTick <
                Config.AUTOSPAWN_DELAY_TICKS.get()) return;
        // If a nexus already exists, for example one spawned by a command, auto-spawn is marked
        // done without spawning.
        if (!findAll(ow).isEmpty()) { d.autoSpawnDone = true; d.setDirty(); return; }

        BlockPos sp = ow.getSharedSpawnPos();
        if (summon(ow, sp.getX(), sp.getZ()) != null) {
            // keep the world spawn point off the nexus
            WorldSpawnMover.keepClearOf(ow, sp.getX(), sp.getZ());
        }
        // This is set even when summon returned null, so a failed auto-spawn is never retried.
        d.autoSpawnDone = true;
        d.setDirty(); // exactly once, ever
    }

    private static void tickRespawn(MinecraftServer server) {
        if (!Config.RESPAWN_ENABLED.get()) return;
        ServerLevel ow = server.overworld();
        NexusSavedData d = NexusSavedData.get(ow);
        // A value of -1 means no death is pending.
        if (d.lastDeathTick < 0) return;
        int max = Config.RESPAWN_MAX.get();
        // A max of 0 or less means respawns are unlimited.
        if (max > 0 && d.respawnCount >= max) return;
        if (!findAll(ow).isEmpty()) return; // already have one

        // Example: a death at tick 1000, a delay of 6000 and a jitter of 300 make the respawn due
        // at tick 7300.
        long due = d.lastDeathTick + Config.RESPAWN_DELAY_TICKS.get() + d.respawnJitter;
        if (ow.getGameTime() < due) return;

        int x, z;
        if (Config.RESPAWN_AT_DEATH_SITE.get()) {
            x = d.lastDeathX; z = d.lastDeathZ;
        } else {
            BlockPos sp = ow.getSharedSpawnPos();
            x = sp.getX(); z = sp.getZ();
        }
        // need is a radius in blocks, compared squared to avoid a square root: need 64 gives 4096.
        // The cast keeps need * need from overflowing int.
        int need = Config.RESPAWN_REQUIRES_PLAYER.get();
        if (need > 0) {
            boolean near = false;
            for (ServerPlayer p : ow.players()) {
                double dx = p.getX() - x, dz = p.getZ() - z;
                if (dx * dx + dz * dz <= (double) need * need) { near = true; break; }
            }
            if (!near) return; // wait for a player to come close
        }
        if (summon(ow, x, z) == null) return;
        WorldSpawnMover.keepClearOf(ow, x, z);
        d.respawnCount++;
        // Clearing the death stops further respawns until the next death. The jitter is rolled
        // now, so the next timer's length is fixed before that timer starts.
        d.lastDeathTick = -1;
        d.respawnJitter = rollJitter(ow);
        d.setDirty();
        SolvaRio.LOGGER.info("[Solvario] infection returned at {},{} (respawn {})",
                x, z, d.respawnCount);
    }

    private static long rollJitter(ServerLevel ow) {
        int extra = Config.RESPAWN_DELAY_EXTRA.get();
        // The result is uniform over 0..extra inclusive, e.g. extra 200 gives 0 to 200.
        return extra <= 0 ? 0 : ow.getRandom().nextInt(extra + 1);
    }

    // ----- boss bar -----

    public static void updateBossBar(MinecraftServer server, NexusEntity nx) {
        if (nx == null) { hideBossBar(); return; }
        NexusSavedData d = NexusSavedData.get(server.overworld());
        // The config default is applied only once per world; after that, the saved preference wins
        // over config changes.
        if (!d.bossBarInit) {
            d.bossBarOn = Config.BOSSBAR_DEFAULT.get();
            d.bossBarInit = true;
            d.setDirty();
        }
        if (!d.bossBarOn) { hideBossBar(); return; }

        // One bar is shared by all players and shows a single nexus at a time.
        if (bossBar == null) {
            bossBar = new ServerBossEvent(
                    Component.translatable("bossbar.solvario.power"),
                    BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);
        }
        int phase = nx.getPhase();
        bossBar.setName(Component.translatable("bossbar.solvario.phase",
                PhaseProgress.roman(phase)));
        // Progress is clamped into 0..1, the range a boss bar accepts.
        bossBar.setProgress(Math.max(0f, Math.min(1f, nx.phaseFraction())));
        // The VULNERABLE state overrides the phase colour.
        bossBar.setColor(nx.getState() == NexusState.VULNERABLE
                ? BossEvent.BossBarColor.BLUE : phaseColor(phase));
        bossBar.setVisible(true);
        // stale starts as the current viewers. Each online player is either kept or added, and
        // whoever is left over is removed, so existing viewers are never re-added.
        Set<ServerPlayer> stale = new HashSet<>(bossBar.getPlayers());
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!stale.remove(p)) bossBar.addPlayer(p);
        }
        for (ServerPlayer p : stale) bossBar.removePlayer(p);
    }

    private static BossEvent.BossBarColor phaseColor(int phase) {
        return switch (phase) {
            case 0 -> BossEvent.BossBarColor.WHITE;
            case 1 -> BossEvent.BossBarColor.YELLOW;
            case 2 -> BossEvent.BossBarColor.RED;
            default -> BossEvent.BossBarColor.PURPLE; // phase IV
        };
    }

    public static void hideBossBar() {
        if (bossBar != null) {
            bossBar.removeAllPlayers();
            bossBar.setVisible(false);
        }
    }

    public static void onServerStopping() {
        hideBossBar();
        // The static bar is dropped so the next server start builds a fresh one.
        bossBar = null;
    }

    // ----- loss triggers -----

    /** Any infected death. A fallen troop costs its nearest nexus points;
     * any other infected death costs every nexus whose zone contains it. */
    public static void onInfectedKilled(ServerLevel level,
                                        BlockPos at, boolean ourTroop) {
        double points = Config.POINTS_PER_KILL.get();
        if (ourTroop) {
            // our troop fell — its nexus's tally falls with it
            NexusEntity nx = nearest(level, at.getX(), at.getZ());
            if (nx != null && nx.getState() != NexusState.DEFEATED) {
                nx.losePoints(level, points);
                nx.recordTroopLost();
            }
            return;
        }
        for (NexusEntity nx : findAll(level)) {
            if (nx.getState() == NexusState.DEFEATED) continue;
            // A single death can cost several overlapping nexuses.
            if (nx.zoneContains(at)) nx.losePoints(level, points);
        }
    }

    /** Removes points from every ACTIVE nexus. */
    public static void losePoints(ServerLevel level, double amount) {
        for (NexusEntity nx : findAll(level)) {
            // VULNERABLE and DEFEATED nexuses are skipped.
            if (nx.getState() != NexusState.ACTIVE) continue;
            nx.losePoints(level, amount);
        }
    }

}
