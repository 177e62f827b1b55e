/*
 * Builds the /solvario Brigadier command tree and implements each subcommand as a static handler
 * that reports back through sendSuccess or sendFailure. Every handler except debugTags resolves
 * the overworld through ow, whatever dimension the source is in. Most then locate a Nexus through
 * NexusManager (the nearest to the source or to a target position, every Nexus, or the primary
 * one) and call into NexusEntity or NexusSavedData. Saved-data changes are always followed by
 * setDirty so they persist. Each handler returns a Brigadier result: 0 when nothing was found or
 * the action was refused, otherwise 1, a count or a phase number.
 */
package com.solvario;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** /solvario command tree. Everything here operates on the overworld. Permission level 2. */
public final class NexusCommands {

    /**
     * Private constructor so the class is used only through its static register method.
     */
    private NexusCommands() {}

    /**
     * Every branch is attached to root before the single dispatcher.register call at the end, so a
     * new subcommand must be added above that call or it is never registered.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The permission check sits only on the root literal, so every child, including the whole
        // debug subtree, inherits the level-2 requirement without repeating it.
        LiteralArgumentBuilder<CommandSourceStack> root =
                Commands.literal("solvario").requires(s -> s.hasPermission(2));

        // With no position, the source position is floored to a block by BlockPos.containing;
        // either way only X and Z reach NexusManager.summon, so a typed Y has no effect.
        root.then(Commands.literal("summon")
                .executes(ctx -> summon(ctx.getSource(), BlockPos.containing(ctx.getSource().getPosition())))
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .executes(ctx -> summon(ctx.getSource(), BlockPosArgument.getBlockPos(ctx, "pos")))));

        // A bare "remove" and "remove nearest" run the same handler; only "all" differs.
        root.then(Commands.literal("remove")
                .executes(ctx -> removeNearest(ctx.getSource()))
                .then(Commands.literal("nearest").executes(ctx -> removeNearest(ctx.getSource())))
                .then(Commands.literal("all").executes(ctx -> removeAll(ctx.getSource()))));

        root.then(Commands.literal("reset").executes(ctx -> reset(ctx.getSource())));
        root.then(Commands.literal("list").executes(ctx -> list(ctx.getSource())));
        root.then(Commands.literal("status").executes(ctx -> status(ctx.getSource())));

        root.then(Commands.literal("bossbar")
                .then(Commands.literal("on").executes(ctx -> bossbar(ctx.getSource(), true)))
                .then(Commands.literal("off").executes(ctx -> bossbar(ctx.getSource(), false))));

        // "set" takes a bound of 0, so a set value cannot be negative, while "add" is unbounded,
        // so a negative amount subtracts from the current points before commandSetPoints applies
        // the total.
        root.then(Commands.literal("power")
                .then(Commands.literal("set").then(Commands.argument("v", DoubleArgumentType.doubleArg(0))
                        .executes(ctx -> power(ctx.getSource(), DoubleArgumentType.getDouble(ctx, "v"), false))))
                .then(Commands.literal("add").then(Commands.argument("v", DoubleArgumentType.doubleArg())
                        .executes(ctx -> power(ctx.getSource(), DoubleArgumentType.getDouble(ctx, "v"), true)))));

        root.then(Commands.literal("phase").executes(ctx -> phaseInfo(ctx.getSource())));

        root.then(debug());

        dispatcher.register(root);
    }

    /** Debug subcommands; gated by the root's permission level 2. */
    private static LiteralArgumentBuilder<CommandSourceStack> debug() {
        LiteralArgumentBuilder<CommandSourceStack> d = Commands.literal("debug");
        d.then(Commands.literal("messages")
                .then(Commands.literal("on").executes(c -> debugMsg(c.getSource(), true)))
                .then(Commands.literal("off").executes(c -> debugMsg(c.getSource(), false))));
        d.then(Commands.literal("boost")
                .then(Commands.literal("on").executes(c -> boost(c.getSource(), true)))
                .then(Commands.literal("off").executes(c -> boost(c.getSource(), false))));
        d.then(Commands.literal("tags").executes(ctx -> debugTags(ctx.getSource())));
        // /solvario debug find <band> - where the nearest band of this Nexus's ground sits
        LiteralArgumentBuilder<CommandSourceStack> find = Commands.literal("find");
        // One literal per Band constant, lowercased with Locale.ROOT so the command words do not
        // change with the server's default locale; each lambda captures its own loop variable.
        for (InfectionBands.Band want : InfectionBands.Band.values()) {
            find.then(Commands.literal(want.name().toLowerCase(Locale.ROOT))
                    .executes(c -> find(c.getSource(), want)));
        }
        d.then(find);
        d.then(Commands.literal("regrow").executes(ctx -> regrow(ctx.getSource())));
        d.then(Commands.literal("worldspawn").executes(ctx -> moveWorldSpawn(ctx.getSource())));
        // /solvario debug spawn siege|hunt|wave [player] | defenders | proto
        LiteralArgumentBuilder<CommandSourceStack> spawn = Commands.literal("spawn");
        // siege, hunt and wave accept an optional player; defenders and proto are bare. With no
        // player given, trigger falls back to the executing player.
        for (String what : new String[] {"siege", "hunt", "wave"}) {
            spawn.then(Commands.literal(what)
                    .executes(c -> trigger(c.getSource(), what, null))
                    .then(Commands.argument("player", EntityArgument.player())
                            .executes(c -> trigger(c.getSource(), what, EntityArgument.getPlayer(c, "player")))));
        }
        for (String what : new String[] {"defenders", "proto"}) {
            spawn.then(Commands.literal(what).executes(c -> trigger(c.getSource(), what, null)));
        }
        d.then(spawn);
        // /solvario debug build <type> [pos]
        LiteralArgumentBuilder<CommandSourceStack> build = Commands.literal("build");
        // The type code is copied into a local so each lambda captures its own value. STRUCTURES
        // is declared further down, but it is already filled here because debug() runs only from
        // register, after class initialization.
        for (var e : STRUCTURES.entrySet()) {
            int type = e.getValue();
            build.then(Commands.literal(e.getKey())
                    .executes(c -> build(c.getSource(), type, BlockPos.containing(c.getSource().getPosition())))
                    .then(Commands.argument("pos", BlockPosArgument.blockPos())
                            .executes(c -> build(c.getSource(), type, BlockPosArgument.getBlockPos(c, "pos")))));
        }
        d.then(build);
        return d;
    }

    /** /solvario debug tags - what the running spore mod actually registered vs the fallback lists. */
    private static int debugTags(CommandSourceStack src) {
        // When the spore mod reports no tags, the command fails with 0 and prints no palette
        // lines.
        List<String> tags = SporePalettes.sporeTags();
        if (tags.isEmpty()) {
            src.sendFailure(Component.translatable("commands.solvario.tags.none"));
            return 0;
        }
        src.sendSuccess(() -> Component.translatable("commands.solvario.tags.header", tags.size()), false);
        for (String t : tags) src.sendSuccess(() -> Component.literal("  " + t), false);
        // For each palette, its first entry serves as the label, followed by the tagged block
        // count, or "fallback list" when tagged returns null.
        for (String[] p : new String[][] {
                SporePalettes.GROUND_FOLIAGE, SporePalettes.WALL_FOLIAGE, SporePalettes.ROOF_FOLIAGE,
                SporePalettes.UNDERWATER, SporePalettes.FUNGAL_BLOCKS }) {
            List<Block> got = SporePalettes.tagged(p);
            src.sendSuccess(() -> Component.literal("  " + p[0] + " -> "
                    + (got == null ? "fallback list" : got.size() + " blocks")), false);
        }
        // Success returns the number of registered tags, not the number of palettes checked.
        return tags.size();
    }

    /** /solvario debug regrow - reset growth on every Nexus. */
    private static int regrow(CommandSourceStack src) {
        ServerLevel sl = ow(src);
        List<NexusEntity> all = NexusManager.findAll(sl);
        if (all.isEmpty()) { src.sendFailure(Component.translatable("commands.solvario.list.none")); return 0; }
        // Applies to every Nexus in the overworld, not just the nearest; the count is broadcast to
        // other operators because the second argument is true.
        for (NexusEntity nx : all) nx.debugRegrow();
        int n = all.size();
        src.sendSuccess(() -> Component.literal("[Solvario] growth reset on " + n + " Nexus(es)"), true);
        return n;
    }

    /** /solvario debug worldspawn - move the overworld shared spawn clear of the nearest Nexus. */
    private static int moveWorldSpawn(CommandSourceStack src) {
        ServerLevel sl = ow(src);
        Vec3 pos = src.getPosition();
        NexusEntity nx = NexusManager.nearest(sl, pos.x, pos.z);
        if (nx == null) { src.sendFailure(Component.translatable("commands.solvario.list.none")); return 0; }
        // The (int) casts truncate toward zero, so a Nexus at X = -3.7 is passed as -3, not -4.
        boolean moved = WorldSpawnMover.keepClearOf(sl, (int) nx.getX(), (int) nx.getZ());
        // The spawn is read after keepClearOf, so the message shows the new spawn when it moved
        // and the unchanged one otherwise; the result is 1 only on a move.
        BlockPos sp = sl.getSharedSpawnPos();
        src.sendSuccess(() -> Component.literal("[Solvario] world spawn "
                + (moved ? "moved to " : "left at ") + sp.getX() + "," + sp.getY() + "," + sp.getZ()
                + (moved ? "" : " (already outside worldSpawnClearance, or moveWorldSpawn is off)")), true);
        return moved ? 1 : 0;
    }

    /** Scan the square around the nearest Nexus, every 2 blocks, for the closest ground cell of this band. */
    private static int find(CommandSourceStack src, InfectionBands.Band want) {
        ServerLevel sl = ow(src);
        Vec3 pos = src.getPosition();
        NexusEntity nx = NexusManager.nearest(sl, pos.x, pos.z);
        if (nx == null) { src.sendFailure(Component.translatable("commands.solvario.list.none")); return 0; }
        BlockPos c = nx.blockPosition();
        // The 16-block floor still gives a Nexus with a tiny or zero infected radius a scan area
        // to search.
        double radius = Math.max(16, nx.getInfectedRadius());
        // The seed comes from the Nexus's block X/Z and is passed to every InfectionBands.at call,
        // so all samples use that Nexus's layout.
        long seed = InfectionBands.seedFor(c.getX(), c.getZ());
        int px = (int) pos.x, pz = (int) pos.z;
        // The scan square is centred on the Nexus and steps by 2 on both axes; for example, radius
        // 16.5 gives r = 17, so x and z each run over 18 values and 324 cells are sampled.
        int r = (int) Math.ceil(radius);
        long best = Long.MAX_VALUE; int bx = 0, bz = 0, found = 0;
        for (int x = c.getX() - r; x <= c.getX() + r; x += 2)
            for (int z = c.getZ() - r; z <= c.getZ() + r; z += 2)
                if (InfectionBands.at(x, z, c.getX(), c.getZ(), radius, seed) == want) {
                    found++;
                    // Distance is measured from the command source, not the Nexus, and squared in
                    // long arithmetic to avoid int overflow; the strict less-than keeps the first
                    // sample found on ties.
                    long d = (long) (x - px) * (x - px) + (long) (z - pz) * (z - pz);
                    if (d < best) { best = d; bx = x; bz = z; }
                }
        if (found == 0) {
            src.sendFailure(Component.literal("[Solvario] no " + want
                    + " anywhere in this zone (radius " + (int) radius + ")"));
            return 0;
        }
        // The reported distance is the truncated square root; for example, best = 50 gives 7
        // blocks.
        final int fx = bx, fz = bz; int dist = (int) Math.sqrt(best);
        // found counts 2-block samples, so expand to a rough block area rather than report samples.
        final int area = found * 4;
        src.sendSuccess(() -> Component.literal(
                String.format("[Solvario] nearest %s at %d, ~, %d (%d blocks away). %d blocks of it in this zone.",
                        want, fx, fz, dist, area)), false);
        return 1;
    }

    private static int boost(CommandSourceStack src, boolean on) {
        // Targets the Nexus nearest the source's X/Z, and reports success once setBoost has been
        // called on it.
        NexusEntity nx = NexusManager.nearest(ow(src), src.getPosition().x, src.getPosition().z);
        if (nx == null) { src.sendFailure(Component.translatable("commands.solvario.list.none")); return 0; }
        nx.setBoost(ow(src), on);
        src.sendSuccess(() -> Component.literal(on
                ? "Boost on - the Nexus builds at speed until you turn it off or an hour passes."
                : "Boost off."), true);
        return 1;
    }

    /** Structure type codes by command word. */
    private static final LinkedHashMap<String, Integer> STRUCTURES = new LinkedHashMap<>();
    static {
        STRUCTURES.put("tendril",    StructureBuilder.TYPE_TENDRIL);
        STRUCTURES.put("cyst",       StructureBuilder.TYPE_CYST);
        STRUCTURES.put("nest",       StructureBuilder.TYPE_NEST);
        STRUCTURES.put("tower",      StructureBuilder.TYPE_CORE_TOWER);
        STRUCTURES.put("tentacle",   StructureBuilder.TYPE_TENTACLE);
        STRUCTURES.put("arch",       StructureBuilder.TYPE_ARCH);
        STRUCTURES.put("pool",       StructureBuilder.TYPE_POOL);
        STRUCTURES.put("spire",      StructureBuilder.TYPE_SPIRE);
    }

    /** /solvario debug build <type> [pos] */
    private static int build(CommandSourceStack src, int type, BlockPos at) {
        ServerLevel sl = ow(src);
        // The Nexus is chosen by nearness to the build position rather than to the source, so a
        // distant pos can pick a different Nexus.
        NexusEntity nx = NexusManager.nearest(sl, at.getX(), at.getZ());
        if (nx == null) { src.sendFailure(Component.translatable("commands.solvario.list.none")); return 0; }
        if (!Config.STRUCTURES_ENABLED.get()) {
            src.sendFailure(Component.literal("[Solvario] structures.enabled is false")); return 0;
        }
        // The checks run in order: no Nexus, then structures disabled in config, then a false from
        // debugBuild, which this handler reports as the concurrent-build limit.
        if (!nx.debugBuild(sl, type, at)) {
            src.sendFailure(Component.literal("[Solvario] too many builds already running (structures.maxConcurrentBuilds)"));
            return 0;
        }
        src.sendSuccess(() -> Component.literal("[Solvario] building at "
                + at.getX() + "," + at.getY() + "," + at.getZ()), true);
        return 1;
    }

    private static int trigger(CommandSourceStack src, String what, ServerPlayer who) {
        ServerLevel sl = ow(src);
        Vec3 pos = src.getPosition();
        NexusEntity nx = NexusManager.nearest(sl, pos.x, pos.z);
        if (nx == null) { src.sendFailure(Component.translatable("commands.solvario.list.none")); return 0; }
        // From the console, or when the source entity is not a player, who stays null;
        // debugTrigger receives null and the success message names no player.
        if (who == null && src.getEntity() instanceof ServerPlayer sp) who = sp;
        // debugTrigger returns null on success or a reason text, which is shown prefixed with the
        // trigger word.
        String blocked = nx.debugTrigger(sl, what, who);
        if (blocked != null) {
            src.sendFailure(Component.literal("[Solvario] " + what + ": " + blocked));
            return 0;
        }
        String name = who == null ? null : who.getGameProfile().getName();
        src.sendSuccess(() -> Component.literal("[Solvario] triggered " + what + (name == null ? "" : " on " + name)
                + " from the Nexus at " + (int) nx.getX() + "," + (int) nx.getZ()), true);
        return 1;
    }

    /**
     * Always the overworld, so commands run from another dimension still act on overworld Nexuses.
     */
    private static ServerLevel ow(CommandSourceStack s) { return s.getServer().overworld(); }

    private static int summon(CommandSourceStack src, BlockPos pos) {
        // Summoning is refused outright when the spore mod is absent; no Nexus lookup happens.
        if (!SporeRefs.sporeInstalled()) {
            src.sendFailure(Component.translatable("commands.solvario.nospore"));
            return 0;
        }
        // A null result from NexusManager.summon is reported as a failure with 0.
        NexusEntity nx = NexusManager.summon(ow(src), pos.getX(), pos.getZ());
        if (nx != null) {
            src.sendSuccess(() -> Component.translatable("commands.solvario.summon.success",
                    (int) nx.getX(), (int) nx.getY(), (int) nx.getZ()), true);
            return 1;
        }
        src.sendFailure(Component.translatable("commands.solvario.summon.fail"));
        return 0;
    }

    private static int removeNearest(CommandSourceStack src) {
        Vec3 pos = src.getPosition();
        int n = NexusManager.removeNearest(ow(src), pos.x, pos.z);
        // A count of 0 is still sent as a success message with the "none" key, but the command
        // result is 0.
        src.sendSuccess(() -> Component.translatable(n == 0 ? "commands.solvario.remove.none"
                : "commands.solvario.remove.success", n), true);
        return n;
    }

    private static int removeAll(CommandSourceStack src) {
        int n = NexusManager.removeAll(ow(src));
        src.sendSuccess(() -> Component.translatable(n == 0 ? "commands.solvario.remove.none"
                : "commands.solvario.remove.success", n), true);
        return n;
    }

    private static int reset(CommandSourceStack src) {
        // Removes every Nexus first, then clears the saved spawn bookkeeping; lastDeathTick goes
        // to -1 rather than 0 while the other counters go to 0.
        NexusManager.removeAll(ow(src));
        NexusSavedData d = NexusSavedData.get(ow(src));
        d.autoSpawnDone = false;
        d.totalEverSpawned = 0;
        d.lastDeathTick = -1;
        d.respawnCount = 0;
        d.respawnJitter = 0;
        // Without setDirty the cleared fields would not be written out on the next save.
        d.setDirty();
        src.sendSuccess(() -> Component.translatable("commands.solvario.reset.success"), true);
        return 1;
    }

    private static int list(CommandSourceStack src) {
        List<NexusEntity> all = NexusManager.findAll(ow(src));
        if (all.isEmpty()) {
            src.sendSuccess(() -> Component.translatable("commands.solvario.list.none"), false);
            return 0;
        }
        src.sendSuccess(() -> Component.translatable("commands.solvario.list.header", all.size()), false);
        for (int i = 0; i < all.size(); i++) {
            NexusEntity nx = all.get(i);
            // Entries are numbered from 1, and the phase is shown as getPhase() + 1, so the
            // zero-based phase 0 appears as phase 1.
            final int idx = i + 1;
            src.sendSuccess(() -> Component.translatable("commands.solvario.list.entry", idx,
                    (int) nx.getX(), (int) nx.getY(), (int) nx.getZ(), nx.getPhase() + 1,
                    String.format("%.0f/%d", nx.phasePoints(), nx.phaseCapacity())), false);
        }
        return all.size();
    }

    private static int status(CommandSourceStack src) {
        ServerLevel sl = ow(src);
        List<NexusEntity> all = NexusManager.findAll(sl);
        if (all.isEmpty()) {
            src.sendSuccess(() -> Component.translatable("commands.solvario.list.none"), false);
            return 0;
        }
        for (int i = 0; i < all.size(); i++) {
            NexusEntity nx = all.get(i);
            // Counts active CDUs within the configured CDU radius of the Nexus block position,
            // passing Integer.MAX_VALUE as the last argument.
            int cdus = SporeRefs.countActiveCdus(sl, nx.blockPosition(), Config.CDU_RADIUS.get(), Integer.MAX_VALUE);
            // Same 16-block floor as find, so a small Nexus still gets a search box.
            double r = Math.max(nx.getInfectedRadius(), 16);
            // Defenders are living spore mobs inside a box r wide on each horizontal side and 48
            // blocks above and below the Nexus, with the Nexus itself excluded.
            long defs = sl.getEntitiesOfClass(LivingEntity.class,
                    new AABB(nx.getX() - r, nx.getY() - 48, nx.getZ() - r,
                            nx.getX() + r, nx.getY() + 48, nx.getZ() + r),
                    e -> e != nx && SporeRefs.isSporeMob(e)).size();
            // The dome shell index is shown 1-based against SHELL_COUNT, while the layer is
            // printed as returned.
            String dome = nx.isDomeBuilt() ? "built"
                    : String.format("shell=%d/%d layer=%d", nx.domeShell() + 1, DomeBuilder.SHELL_COUNT, nx.domeLayer());
            // Waves remaining take priority, so a siege in progress shows as active even when
            // attacks are paused.
            String siege = nx.siegeWavesLeft() > 0 ? "active(waves=" + nx.siegeWavesLeft() + ")"
                    : nx.attacksPaused() ? "idle(attacks paused)" : "idle";
            final int idx = i + 1;
            src.sendSuccess(() -> Component.literal(String.format(
                    "Nexus #%d at (%d,%d,%d): phase=%s state=%s points=%.0f/%d (total %.0f/%d) age=%dt",
                    idx, (int) nx.getX(), (int) nx.getY(), (int) nx.getZ(),
                    PhaseProgress.roman(nx.getPhase()), nx.getState().name(),
                    nx.phasePoints(), nx.phaseCapacity(), nx.getPoints(), nx.totalPointsMax(), nx.getAgeTicks())), false);
            src.sendSuccess(() -> Component.literal(String.format(
                    "  infected=%d frontier=%d defenders=%d cdus=%d hunters=%d",
                    nx.getInfectedCount(), nx.frontierSize(), defs, cdus, nx.hunterCount())), false);
            src.sendSuccess(() -> Component.literal(String.format(
                    "  radius=%.0f/%.0f bfs-cells=%d proto-anchor=%s",
                    nx.coveredRadius(), nx.getInfectedRadius(), nx.visitedCells(),
                    nx.isAnchored() ? "yes" : "no")), false);
            // The terraform suffix is "settled", else "working", and adds the last work position
            // when terraformLastWork is not null.
            src.sendSuccess(() -> Component.literal(String.format(
                    "  dome=%s biomass-ring=%d/%d sweep=%d%s ground-map=%d%s siege=%s phase-timer=%dt garrison=%d/%d(loaded) kill-pressure=%.1f creep=%d%s",
                    dome, nx.biomassRing(), nx.terraformEnvelope(),
                    nx.terraformSweeps(),
                    nx.terraformSettled() ? " (settled)"
                            : nx.terraformLastWork() == null ? " (working)"
                            : " (working, last at " + nx.terraformLastWork() + ")",
                    nx.groundColumns(), nx.groundMapComplete() ? "" : " (backfilling)",
                    siege, nx.phaseTimer(),
                    nx.garrison(), nx.garrisonCap(),
                    nx.huntPressure(), nx.creepQueued(),
                    nx.huntsHeld() ? " (hunts held)" : "")), false);
        }
        // Returns the number of Nexuses reported, or 0 when none exist.
        return all.size();
    }

    private static int bossbar(CommandSourceStack src, boolean on) {
        NexusSavedData d = NexusSavedData.get(ow(src));
        d.bossBarOn = on;
        // bossBarInit is set on every call, whichever way the flag goes.
        d.bossBarInit = true;
        // Only turning the bar off acts immediately, by hiding it; turning it on just stores the
        // flag.
        if (!on) NexusManager.hideBossBar();
        d.setDirty();
        src.sendSuccess(() -> Component.translatable(on ? "commands.solvario.bossbar.on"
                : "commands.solvario.bossbar.off"), true);
        return 1;
    }

    private static int power(CommandSourceStack src, double v, boolean add) {
        // Unlike most handlers, this acts on primaryNexus rather than the one nearest the source.
        NexusEntity nx = NexusManager.primaryNexus(ow(src));
        if (nx == null) {
            src.sendFailure(Component.translatable("commands.solvario.list.none"));
            return 0;
        }
        // add applies a delta to the current total; for example, 120 points with "add -30" asks
        // for 90, while "set 30" asks for 30.
        nx.commandSetPoints(add ? nx.getPoints() + v : v);
        String now = String.format("%.0f/%d (%s %.0f/%d)", nx.getPoints(), nx.totalPointsMax(),
                PhaseProgress.roman(nx.getPhase()), nx.phasePoints(), nx.phaseCapacity());
        src.sendSuccess(() -> Component.translatable("commands.solvario.power.now", now), true);
        return 1;
    }

    private static int phaseInfo(CommandSourceStack src) {
        Vec3 pos = src.getPosition();
        NexusEntity nx = NexusManager.nearest(ow(src), pos.x, pos.z);
        if (nx == null) {
            src.sendFailure(Component.translatable("commands.solvario.list.none"));
            return 0;
        }
        int ph = nx.getPhase();
        src.sendSuccess(() -> Component.literal(String.format(
                "Nearest Nexus at (%d,%d,%d): phase %d/4 (%s)",
                (int) nx.getX(), (int) nx.getY(), (int) nx.getZ(), ph + 1, PhaseProgress.roman(ph))), false);
        // The result is the 1-based phase; for example, getPhase() = 2 prints "phase 3/4" and
        // returns 3.
        return ph + 1;
    }

    private static int debugMsg(CommandSourceStack src, boolean on) {
        NexusSavedData d = NexusSavedData.get(ow(src));
        // The flag lives in overworld saved data, so it survives restarts once marked dirty.
        d.debugMessages = on;
        d.setDirty();
        src.sendSuccess(() -> Component.translatable(on ? "commands.solvario.debug.on"
                : "commands.solvario.debug.off"), true);
        return 1;
    }
}
