/*
 * Connects game-bus server events to the mod's managers. Each server tick drives NexusManager, and
 * qualifying overworld deaths of infected mobs or the mod's own troops give it kill credit. Tag
 * reloads clear cached palettes, and commands and a data reload listener are registered. At server
 * start it reports whether Spore and its marker effect and scent entity are present, then checks
 * configured block palettes and entity pools against the live registries and logs warnings.
 */
package com.solvario;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Game-bus events, auto-subscribed. */
@EventBusSubscriber(modid = SolvaRio.MODID)
public final class ModEvents {
    private ModEvents() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        // Runs once per server tick, after that tick's work, and hands NexusManager the whole
        // server rather than a single level.
        NexusManager.onServerTick(e.getServer());
    }

    /**
     * An infected mob (or one of this mod's own troops) died in the overworld. Only kills by a
     * player or by freezing count; freezing by the environment in cold biomes does not.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        Entity dead = event.getEntity();
        // Client-side deaths stop here; the pattern binding supplies the ServerLevel needed for
        // the biome lookup and the manager call.
        if (!(dead.level() instanceof ServerLevel level)) return;
        if (level.dimension() != Level.OVERWORLD) return;
        // The mod's troops are recognised only by the entity tags "solvario_defender" and
        // "solvario_hunter".
        boolean ourTroop = dead.getTags().contains("solvario_defender") || dead.getTags().contains("solvario_hunter");
        // Anything that is neither our troop nor a Spore mob is ignored.
        if (!ourTroop && !SporeRefs.isSporeMob(dead)) return;
        DamageSource src = event.getSource();
        boolean byPlayer = src.getEntity() instanceof Player;
        // A freeze kill with no player behind it is dropped below when the biome's base
        // temperature is under 0.15; at 0.10 it is ignored, and at 0.20 it still counts.
        boolean byFreeze = src.is(DamageTypes.FREEZE);
        // Environmental freezing in cold biomes doesn't count.
        if (byFreeze && !byPlayer
                && level.getBiome(dead.blockPosition()).value().getBaseTemperature() < 0.15f) return;
        // Any other death without a player as the source, such as a fall or a mob kill, gives no
        // credit, while a player kill counts in any biome.
        if (!byPlayer && !byFreeze) return;
        // The ourTroop flag tells the manager whether the dead entity was one of the mod's troops
        // or a Spore mob.
        NexusManager.onInfectedKilled(level, dead.blockPosition(), ourTroop);
    }

    /** A data reload changes tags — invalidate cached palettes. */
    @SubscribeEvent
    public static void onTagsUpdated(TagsUpdatedEvent event) {
        SporePalettes.invalidate();
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        NexusCommands.register(event.getDispatcher());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent e) {
        NexusManager.onServerStopping();
    }


    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent e) {
        // Registering SporeConversions here makes it reload together with datapack data.
        e.addListener(new SporeConversions());
    }


    /** Once the server has started, log integration availability and check config palettes. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent e) {
        boolean spore = SporeRefs.sporeInstalled();
        boolean marker = BuiltInRegistries.MOB_EFFECT
                .getHolder(ResourceLocation.fromNamespaceAndPath("spore", "marker")).isPresent();
        boolean scent = BuiltInRegistries.ENTITY_TYPE
                .containsKey(ResourceLocation.fromNamespaceAndPath("spore", "scent"));
        // Pool sizes are read now and printed in the roster log line after the id checks.
        int t1 = Config.TIER1_POOL.get().size(), t2 = Config.TIER2_POOL.get().size(), t3 = Config.TIER3_POOL.get().size(),
                xp = Config.EXPERIMENT_POOL.get().size(), org = Config.ORGANOID_POOL.get().size();
        SolvaRio.LOGGER.info("[Solvario] integration: spore={} marker={} scent={}", spore ? "yes" : "NO", marker ? "yes" : "NO", scent ? "yes" : "NO");
        // Validate band and palette block ids and the entity pools against the live registries.
        InfectionBands.loadBounds();
        SporePalettes.warnUnknown("band palettes", InfectionBands.allBlockIds());
        SporePalettes.warnNotSolid("ground palette", InfectionBands.solidGroundIds());
        SporePalettes.warnNotSolid("biomass palette", BiomassBuilder.paletteIds());
        SporePalettes.warnUnknown("biomass palette", BiomassBuilder.paletteIds());
        for (String[] pal : NexusGrowth.decorPalettes()) SporePalettes.warnUnknown("decor palette", pal);
        SporePalettes.warnUnknownEntities("tier1Pool", Config.TIER1_POOL.get());
        SporePalettes.warnUnknownEntities("tier2Pool", Config.TIER2_POOL.get());
        SporePalettes.warnUnknownEntities("tier3Pool", Config.TIER3_POOL.get());
        SporePalettes.warnUnknownEntities("experimentPool", Config.EXPERIMENT_POOL.get());
        SporePalettes.warnUnknownEntities("organoidPool", Config.ORGANOID_POOL.get());
        SporePalettes.warnUnknownEntities("calamityPool", Config.CALAMITY_POOL.get());
        SolvaRio.LOGGER.info("[Solvario] rosters: tier1={} tier2={} tier3={} experiments={} organoids={}", t1, t2, t3, xp, org);
        // This warns only when Spore is installed but its marker effect or scent entity is missing
        // from the registries.
        if (spore && (!marker || !scent))
            SolvaRio.LOGGER.warn("[Solvario] some Spore components missing - Marker/Scent features will no-op");
    }
}
