/*
 * Declares the mod's entire configuration as a single NeoForge ModConfigSpec, built once in a
 * static initializer and published through SPEC. Each public static field is a typed handle
 * returned by the builder for one entry, and other code reads its setting through that handle.
 * Entries are grouped into named tables by balanced push and pop calls, and each gets a default, a
 * legal range or per-element check, and text that is written beside it in the file. Every field is
 * final and is assigned only inside the static block, so the first use of the class defines every
 * entry and builds SPEC in one step.
 */
package com.solvario;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Holds only static handles: the class is final and its sole constructor is private, so nothing
 * creates or extends it and all of its state is in the static fields.
 */
public final class Config {

    /**
     * The finished spec covering every entry defined in the static block. It is assigned by the
     * last statement there, after all define calls, so an entry added to that block must go above
     * the build call to be part of it.
     */
    public static final ModConfigSpec SPEC;

    // --- general ---
    public static final ModConfigSpec.IntValue CYCLE_TICKS;
    public static final ModConfigSpec.DoubleValue NEXUS_HEALTH;
    public static final ModConfigSpec.BooleanValue BOSSBAR_DEFAULT;
    public static final ModConfigSpec.BooleanValue KEEP_LOADED;
    public static final ModConfigSpec.IntValue CHUNK_RADIUS;
    public static final ModConfigSpec.BooleanValue BIOMASS_ON_DEATH;
    public static final ModConfigSpec.BooleanValue MOVE_WORLD_SPAWN;
    public static final ModConfigSpec.IntValue WORLD_SPAWN_DISTANCE;
    public static final ModConfigSpec.IntValue WORLD_SPAWN_CLEARANCE;
    public static final ModConfigSpec.BooleanValue FORCE_LOAD_FULL_RADIUS;
    public static final ModConfigSpec.BooleanValue FRONT_CHUNK_LOADING;

    // --- phases: a Nexus gathers points and climbs the phases by itself ---
    public static final ModConfigSpec.BooleanValue AUTO_ESCALATE;
    public static final ModConfigSpec.IntValue POINTS_PER_PHASE;
    public static final ModConfigSpec.IntValue FINAL_PHASE_BUFFER;
    public static final ModConfigSpec.ConfigValue<List<? extends Number>> GAIN_PER_SECOND;
    public static final ModConfigSpec.BooleanValue ATTACK_PAUSE_ENABLED;
    public static final ModConfigSpec.DoubleValue ATTACK_PAUSE_BELOW;
    public static final ModConfigSpec.DoubleValue ATTACK_RESUME_ABOVE;
    public static final ModConfigSpec.IntValue ATTACK_PAUSE_FROM_PHASE;
    public static final ModConfigSpec.BooleanValue REQUIRE_ZONE_CAUGHT_UP;
    public static final ModConfigSpec.BooleanValue PROTO_ANCHOR;
    public static final ModConfigSpec.IntValue PROTO_ANCHOR_RANGE;

    // --- power: what players do to a Nexus ---
    public static final ModConfigSpec.DoubleValue POINTS_PER_KILL;
    public static final ModConfigSpec.IntValue KILL_RADIUS_MARGIN;

    // --- growth and shape ---
    public static final ModConfigSpec.ConfigValue<List<? extends Number>> PHASE_RADII;
    public static final ModConfigSpec.DoubleValue RADIUS_SCALE;
    public static final ModConfigSpec.DoubleValue CORE_RADIUS;
    public static final ModConfigSpec.DoubleValue ZONE_FRACTION;
    public static final ModConfigSpec.DoubleValue PATCH_THICKET;
    public static final ModConfigSpec.DoubleValue PATCH_BURNT;
    public static final ModConfigSpec.DoubleValue PATCH_BILE;
    public static final ModConfigSpec.DoubleValue PATCH_FLESH;
    public static final ModConfigSpec.DoubleValue PATCH_MASS;
    public static final ModConfigSpec.BooleanValue BILE_FROM_WATER;

    // --- defenders: infected standing in the zone ---
    public static final ModConfigSpec.IntValue DEFENDER_SPAWN_INTERVAL_TICKS;
    public static final ModConfigSpec.IntValue DEFENDER_MAX;

    // --- tiered spawn pools ---
    public static final ModConfigSpec.ConfigValue<List<? extends String>> TIER1_POOL;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> TIER2_POOL;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> TIER3_POOL;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> EXPERIMENT_POOL;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> CALAMITY_POOL;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ORGANOID_POOL;

    // --- waves (attack players in zone) ---
    public static final ModConfigSpec.BooleanValue WAVES_ENABLED;
    public static final ModConfigSpec.IntValue WAVE_INTERVAL_TICKS;
    public static final ModConfigSpec.IntValue WAVE_SIZE;
    public static final ModConfigSpec.IntValue WAVE_SPAWN_DISTANCE;

    // --- hunt (outside zone) ---
    public static final ModConfigSpec.BooleanValue HUNT_ENABLED;
    public static final ModConfigSpec.IntValue HUNT_INTERVAL_TICKS;
    public static final ModConfigSpec.IntValue HUNT_SPAWN_DISTANCE_MIN;
    public static final ModConfigSpec.IntValue HUNT_SPAWN_DISTANCE_MAX;
    public static final ModConfigSpec.IntValue HUNT_MAX_RANGE;
    public static final ModConfigSpec.IntValue HUNT_SIZE;

    // --- evolution-point cycle ---
    public static final ModConfigSpec.BooleanValue EVO_ENABLED;
    public static final ModConfigSpec.IntValue EVO_INTERVAL_TICKS;
    public static final ModConfigSpec.IntValue EVO_SCENT_COUNT;

    // --- siege (phase-IV event) ---
    public static final ModConfigSpec.BooleanValue SIEGE_ENABLED;
    public static final ModConfigSpec.IntValue SIEGE_INTERVAL_MIN;   // ticks between siege events
    public static final ModConfigSpec.IntValue SIEGE_INTERVAL_MAX;
    public static final ModConfigSpec.IntValue SIEGE_WAVE_COUNT;     // number of waves per siege
    // One composition string per wave, e.g. "8 tier1, 1 tier2".
    public static final ModConfigSpec.ConfigValue<List<? extends String>> SIEGE_WAVES;
    public static final ModConfigSpec.DoubleValue SIEGE_PER_PLAYER;
    public static final ModConfigSpec.IntValue SIEGE_MAX_PER_WAVE;
    public static final ModConfigSpec.IntValue SIEGE_GROUP_RANGE;
    public static final ModConfigSpec.IntValue SIEGE_WAVE_GAP;

    // --- hunt garrison ---
    public static final ModConfigSpec.BooleanValue HUNT_REQUIRES_GARRISON;
    // Pressure model: kills of the Nexus's own troops arrive as events and
    // fill a meter, rather than counting what is alive in the zone.
    public static final ModConfigSpec.DoubleValue HUNT_PRESSURE_PAUSE;
    public static final ModConfigSpec.DoubleValue HUNT_PRESSURE_RESUME;
    public static final ModConfigSpec.DoubleValue HUNT_PRESSURE_MAX;
    public static final ModConfigSpec.DoubleValue HUNT_PRESSURE_RECOVERY;
    public static final ModConfigSpec.IntValue HUNT_DESPAWN_GRACE;

    // --- biomass ---
    public static final ModConfigSpec.IntValue INFECTION_PER_CYCLE;
    public static final ModConfigSpec.IntValue INFECT_DEPTH;
    public static final ModConfigSpec.IntValue BIOMASS_COOLDOWN;
    public static final ModConfigSpec.IntValue TERRAFORM_BLOCKS_PER_STEP;
    public static final ModConfigSpec.BooleanValue TERRAFORM;
    public static final ModConfigSpec.IntValue TERRAFORM_HEIGHT;
    public static final ModConfigSpec.BooleanValue CONSUME_BUILDS;

    // --- proto ---
    public static final ModConfigSpec.BooleanValue PROTO_ENABLED;
    public static final ModConfigSpec.IntValue PROTO_INTERVAL_MIN;
    public static final ModConfigSpec.IntValue PROTO_INTERVAL_MAX;
    public static final ModConfigSpec.IntValue PROTO_MAX;

    // --- structures ---
    public static final ModConfigSpec.BooleanValue STRUCTURES_ENABLED;
    public static final ModConfigSpec.IntValue STRUCT_COOLDOWN;
    public static final ModConfigSpec.IntValue STRUCT_MAX_ACTIVE;
    public static final ModConfigSpec.BooleanValue STRUCT_SPIRES;
    public static final ModConfigSpec.IntValue TOWER_REPAIR_COOLDOWN;
    public static final ModConfigSpec.IntValue TOWER_REPAIR_BLOCKS;
    public static final ModConfigSpec.BooleanValue STRUCT_EXTRAS;

    // --- auto-spawn ---
    public static final ModConfigSpec.BooleanValue AUTOSPAWN_ENABLED;
    public static final ModConfigSpec.IntValue AUTOSPAWN_DELAY_TICKS;

    // --- respawn: the infection coming back after a Nexus is killed.
    // Nothing is undone either way - whatever the last Nexus spread stays.
    public static final ModConfigSpec.BooleanValue RESPAWN_ENABLED;
    public static final ModConfigSpec.IntValue RESPAWN_DELAY_TICKS;
    public static final ModConfigSpec.IntValue RESPAWN_DELAY_EXTRA;
    public static final ModConfigSpec.BooleanValue RESPAWN_AT_DEATH_SITE;
    public static final ModConfigSpec.IntValue RESPAWN_MAX;
    public static final ModConfigSpec.IntValue RESPAWN_REQUIRES_PLAYER;

    // --- CDU vulnerability: how the Nexus is actually beaten ---
    public static final ModConfigSpec.IntValue CDU_NEEDED;
    public static final ModConfigSpec.IntValue CDU_RADIUS;

    static {
        // One builder carries every table. Each push opens a nested table named by its argument
        // and the matching pop closes it, so the pairs must stay balanced or later keys land in
        // the wrong table. Keys only need to be unique within a table, which is why enabled,
        // intervalTicks and size each appear in several.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.push("general");
        // At the standard 20 ticks a second the default gives one cycle a second, and the ceiling
        // of 200 gives one every ten seconds. Settings counted in cycles, such as
        // biomassBuildCooldown and towerRepairCooldownCycles, stretch in step with this value.
        CYCLE_TICKS = b.comment("Ticks between Nexus update cycles.")
                .defineInRange("cycleTicks", 20, 1, 200);
        // A double bounded from 10 to 100000 with a default of 600. The spec only bounds the
        // number; how the pool is spent is decided by the code that reads it.
        NEXUS_HEALTH = b.comment("The Nexus's health pool. Only reachable at all once the CDU ring",
                        "below has made it vulnerable - while it is active it is invulnerable",
                        "and kept topped up, so this is the length of the final fight and",
                        "nothing else.")
                .defineInRange("nexusHealth", 600.0, 10.0, 100000.0);
        BOSSBAR_DEFAULT = b.comment("Whether new worlds start with the Nexus boss bar showing. It can be",
                        "turned on and off at any time with /solvario bossbar.")
                .define("bossBarByDefault", false);
        KEEP_LOADED = b.comment("Keep the area around a Nexus chunk-loaded so it keeps",
                        "developing even when no players are nearby.")
                .define("keepNexusLoaded", true);
        // A radius of r chunks around the centre chunk spans (2r + 1) by (2r + 1) chunks. The
        // default of 2 is 5 x 5 = 25 chunks, and the ceiling of 32 is 65 x 65 = 4225 chunks.
        CHUNK_RADIUS = b.comment("Radius in chunks the Nexus force-loads when keepNexusLoaded",
                        "is on. Higher = more remote growth, but more server load.",
                        "Note: the default 2 only force-loads ~40 blocks out, well short of the",
                        "~100-block infection radius - growth past that waits for a player to",
                        "visit. Raise this (or use forceLoadFullRadius below) for unattended spread.")
                .defineInRange("nexusChunkRadius", 2, 0, 32);
        // The count in its text works out as follows: 160 blocks / 16 blocks per chunk = 10
        // chunks, plus one for the chunk the edge falls in gives 11. That is 23 x 23 = 529 chunks,
        // where nexusChunkRadius at its default holds 25.
        FORCE_LOAD_FULL_RADIUS = b.comment("If true, force-load enough chunks to cover the whole infection radius",
                        "(the largest entry of phaseRadii) instead of nexusChunkRadius, so the Nexus",
                        "can spread to its full extent with no players around. Overrides",
                        "nexusChunkRadius when on. WARNING: this keeps a large area loaded",
                        "and ticking, and it does so from the moment the Nexus appears rather",
                        "than growing with it. At the default 160-block final radius that is",
                        "an 11-chunk radius: 23x23, over five hundred chunks, per Nexus. The",
                        "note here used to say 15x15, which undersold it by half.")
                .define("forceLoadFullRadius", false);
        // A boolean defined after forceLoadFullRadius even though it is declared after it too. The
        // builder keeps the order of the define calls, not of the field declarations.
        FRONT_CHUNK_LOADING = b.comment("Let the infection hold open the handful of chunks it is",
                        "currently spreading into.",
                        "",
                        "Without this the front only advances through ground a player",
                        "happens to have loaded, so a Nexus left alone stops growing at",
                        "whatever radius it had reached and waits. Structures already pull",
                        "in the chunks they build in; this gives the infection itself the",
                        "same courtesy, for about a dozen chunks that move along with the",
                        "front - not the whole radius, which is what forceLoadFullRadius",
                        "does and why that one is off by default.",
                        "",
                        "Independent of keepNexusLoaded: that one holds a fixed",
                        "area open for good, this one is a window that moves and lets go",
                        "behind itself, and either can be used without the other.")
                .define("frontChunkLoading", true);
        BIOMASS_ON_DEATH = b.comment("Leave a biomass corpse where the Nexus fell instead of having it",
                        "vanish without a trace.")
                .define("biomassOnDeath", true);
        // Works together with the two distances below. With the defaults, a spawn closer than 400
        // blocks to a new Nexus ends up 750 blocks out, beyond the 400 clearance, so that same
        // Nexus does not trigger a second move.
        MOVE_WORLD_SPAWN = b.comment("Push the world spawn out from under a Nexus when one appears near it.",
                        "Autospawn puts the first Nexus at the world spawn, which is where the",
                        "players are - and that is exactly the problem: anyone arriving without",
                        "a bed starts inside the infection with nothing. Spore Inquisition",
                        "solves this the same way, which is where the 750-block default comes",
                        "from. The spawn moves outward along the bearing it already had from",
                        "the Nexus, so the world stays recognisable.")
                .define("moveWorldSpawn", true);
        // Bounded from 64 to 100000. The spec checks this value and worldSpawnClearance separately
        // and never compares them, so nothing here stops a clearance larger than the distance.
        WORLD_SPAWN_DISTANCE = b.comment("How far from the Nexus the world spawn is moved, in blocks.")
                .defineInRange("worldSpawnDistance", 750, 64, 100000);
        // Bounded from 16 to 100000 with no link to worldSpawnDistance. The ordering its text asks
        // for is left to whoever edits the file.
        WORLD_SPAWN_CLEARANCE = b.comment("Only move the spawn if it is closer than this to the new Nexus. Set",
                        "it below worldSpawnDistance or the spawn will be moved every time.")
                .defineInRange("worldSpawnClearance", 400, 16, 100000);
        b.pop();

        b.push("phases");
        // With the defaults, the running total covers 0 to 100 for phase I, 100 to 200 for II, 200
        // to 300 for III and 300 to 500 for IV. That is three bands of this value plus
        // finalPhaseBuffer. Under the band rule in its text, a total of 250 reads as phase III.
        POINTS_PER_PHASE = b.comment("Points a Nexus must gather to finish phases I, II and III.",
                        "The whole progression is one running point total: every phase is",
                        "this many points, so the phase is simply which band the total sits in.",
                        "Killing infected takes points off, which is what makes the Nexus fall",
                        "back a phase - see pointsPerKill.")
                .defineInRange("pointsPerPhase", 100, 10, 100000);
        // Shares pointsPerPhase's range of 10 to 100000 and is independent of it. Setting it below
        // pointsPerPhase would make phase IV the narrowest band rather than the widest.
        FINAL_PHASE_BUFFER = b.comment("Points held by phase IV. Larger than a normal phase so the endgame",
                        "is not lost to the first handful of kills: at the default values it",
                        "takes twice as many kills to push a Nexus out of phase IV as out of",
                        "any other phase.")
                .defineInRange("finalPhaseBuffer", 200, 10, 100000);
        GAIN_PER_SECOND = b.comment("Points gained per second, one entry per phase (I, II, III, IV).",
                        "Time to finish a phase = its points / this rate. The defaults give",
                        "roughly 2.5h, 1.5h, 1h and 1.5h - about the same total time to reach",
                        "phase IV as before, but spread evenly instead of one long phase I.",
                        "These also set the pace players must out-kill to hold the Nexus back:",
                        "rate * 3600 / pointsPerKill kills per hour just to break even.")
                .defineListAllowEmpty("gainPerSecond",
                        List.of(0.011, 0.018, 0.028, 0.037),
                        o -> o instanceof Number n && n.doubleValue() >= 0.0);
        // Declared first in this group but defined after gainPerSecond. It is a plain boolean
        // defaulting to true.
        AUTO_ESCALATE = b.comment("If true, a Nexus climbs from one phase to the next once it has the",
                        "points. Set to false to freeze escalation: the total then parks just",
                        "below the next boundary (the boss bar sits full) and phases only move",
                        "via /solvario power set or add - the phase follows the point total,",
                        "and /solvario phase only reports it. Regression still works either way.")
                .define("autoEscalate", true);
        // The switch for the pause band set by the next three entries. It has no effect on how
        // those numbers are bounded.
        ATTACK_PAUSE_ENABLED = b.comment("Stop the Nexus attacking while it is being beaten back.",
                        "",
                        "A Nexus driven to the bottom of its phase stops sending waves,",
                        "hunters and sieges until it has clawed some points back, so a party",
                        "that is winning gets room to press. Defenders are never held back:",
                        "the zone always garrisons itself, whatever shape the Nexus is in.",
                        "otherwise the party is ground down by reinforcements they are",
                        "already outpacing. Turn it off for a Nexus that fights hardest when",
                        "it is losing.")
                .define("attackPauseEnabled", true);
        // Bounded from 0 to 1. With the default 100-point phase, 0.15 means the pause starts below
        // 15 points into the phase. In phase IV, with its 200-point buffer, that becomes 30
        // points.
        ATTACK_PAUSE_BELOW = b.comment("Attacks stop when phase progress falls below this fraction.")
                .defineInRange("attackPauseBelow", 0.15, 0.0, 1.0);
        // Also 0 to 1, and the spec does not compare it with attackPauseBelow. At the defaults the
        // band runs from 15 to 35 points in a normal phase. Regaining those 20 points at phase
        // III's 0.028 a second takes about 714 s, roughly twelve minutes, if no kills intervene.
        ATTACK_RESUME_ABOVE = b.comment("And start again above this one. The gap between the two is what",
                        "stops attacks flickering on and off around a single threshold;",
                        "setting it at or below attackPauseBelow removes that and is clamped",
                        "back up at runtime.")
                .defineInRange("attackResumeAbove", 0.35, 0.0, 1.0);
        // Bounded from 1 to 4, counted in phase numbers rather than from zero. The default of 3
        // covers phases III and IV.
        ATTACK_PAUSE_FROM_PHASE = b.comment("First phase this applies to, counting from 1. The default 3 means a",
                        "phase I or II Nexus never stops attacking - it has little enough to",
                        "send as it is.")
                .defineInRange("attackPauseFromPhase", 3, 1, 4);
        REQUIRE_ZONE_CAUGHT_UP = b.comment("If true, a phase cannot end until the infection has actually taken",
                        "the ground that phase promised. Stops the phase counter from running",
                        "ahead of the visible infection when chunks are unloaded or players",
                        "are holding the front back.")
                .define("requireZoneCaughtUp", true);
        // Works with the range below. When that range is 0, the area checked for a Proto follows
        // the infection radius, so it widens as the zone grows.
        PROTO_ANCHOR = b.comment("While a Proto Hivemind is alive near the Nexus, points cannot fall",
                        "below the start of the current phase - the Nexus cannot be pushed",
                        "back a phase until the Proto is dead. Gives Protos a role beyond",
                        "being spawned, and gives players a target other than CDUs.")
                .define("protoAnchor", true);
        // An integer from 0 to 2000 blocks, where 0 is the special value that defers to the
        // infection radius instead of meaning no range.
        PROTO_ANCHOR_RANGE = b.comment("Range in blocks a Proto anchors from. 0 = use the infection radius.")
                .defineInRange("protoAnchorRange", 0, 0, 2000);
        b.pop();

        b.push("power");
        // A double from 0 to 1000. At 0 a kill costs nothing, and at the 1000 ceiling a single
        // kill is worth ten default phases, which drops any total under 1000 straight to the floor
        // of its range.
        POINTS_PER_KILL = b.comment("Points a Nexus loses when a player - or freeze damage - kills a Spore",
                        "mob. Despawns never count. At the default 1.5 one phase is about 67",
                        "kills, and phase IV about 133.")
                .defineInRange("pointsPerKill", 1.5, 0.0, 1000.0);
        // Integer blocks from 0 to 10000. At 0 only kills inside the infected radius count by
        // position. With the default 10 and a 160-block radius, position counts out to 170 blocks.
        KILL_RADIUS_MARGIN = b.comment("How far past the infected radius a kill still counts against the",
                        "Nexus, in blocks.",
                        "",
                        "A kill counts if it happened inside the zone plus this margin - the",
                        "fight for its ground - or if the dead mob was one the Nexus itself",
                        "sent, wherever in the world it died, since a hunt squad is killed far",
                        "from home by design.",
                        "",
                        "Everything else is Spore's own business. The base mod spawns infected",
                        "across the whole world; counting those took points off every Nexus",
                        "alive, so a base that fought wild spawns all day held down a Nexus",
                        "nobody had ever visited and it could never get off the ground.")
                .defineInRange("killRadiusMargin", 10, 0, 10000);
        b.pop();

        b.push("growth");
        // The element check needs each value strictly above zero, unlike gainPerSecond, which
        // allows zero. Phase IV's 160 here is the final radius that the forceLoadFullRadius
        // arithmetic is built on.
        PHASE_RADII = b.comment("Infection radius reached by the END of each phase (I, II, III, IV).",
                        "The zone grows with every phase instead of hitting its maximum during",
                        "phase I and then standing still. Within a phase the radius follows the",
                        "square root of progress, so area grows evenly: the zone spreads briskly",
                        "when a phase opens and eases off as it fills.",
                        "The infection still spreads block-by-block through connected blocks,",
                        "so this is a ceiling, not a stamp.")
                .defineListAllowEmpty("phaseRadii",
                        List.of(60.0, 100.0, 130.0, 160.0),
                        o -> o instanceof Number n && n.doubleValue() > 0.0);
        // A double from 0.05 to 20 that multiplies every phase radius. At 1.25 the final 160
        // becomes 200 blocks, which is 12.5 chunks and so 13 rounded up, if force-loading follows
        // the scaled radius.
        RADIUS_SCALE = b.comment("Multiplier over phaseRadii, for scaling the whole infection at once.",
                        "This is where an old radiusPerPower setting should go: if you ran",
                        "radiusPerPower 2.0 (a 200-block zone), set this to 1.25 to keep a",
                        "comparable size against the new 160-block default.")
                .defineInRange("radiusScale", 1.0, 0.05, 20.0);
        // A double from 4 to 512 blocks, default 26. It is fixed in blocks while zoneFraction
        // scales with the radius, so the two reaches change places as the zone grows; see the
        // numbers on zoneFraction.
        CORE_RADIUS = b.comment("How far the fleshy core and the living crust reach, in blocks",
                        "from the Nexus.",
                        "",
                        "Blocks, not a fraction of the infection radius. A fraction moves",
                        "under every column at once as the zone grows, which means the",
                        "ground has to be repainted to keep up - and that repainting was",
                        "the source of most of this mod's colouring bugs. The Nexus does",
                        "not move, so a distance from it does not either.")
                .defineInRange("coreRadius", 26.0, 4.0, 512.0);
        // A double from 0.02 to 1. At the default 0.35, the rebuilt zone reaches 0.35 x 160 = 56
        // blocks at phase IV's radius but only 0.35 x 60 = 21 blocks at phase I's. That is inside
        // the 26-block core.
        ZONE_FRACTION = b.comment("How much of the infection radius the Nexus rebuilds into living",
                        "zone, as a fraction.",
                        "",
                        "This used to be two settings that disagreed: the terraforming",
                        "reached 32% of the radius while the living crust was a flat 70",
                        "blocks, so at the default reach the terraforming sat entirely",
                        "inside the crust and no outer patch was ever reshaped at all.",
                        "One number now, and it is both.")
                .defineInRange("zoneFraction", 0.35, 0.02, 1.0);
        // Each weight runs from -1 to 1. The defaults, in the order thicket, burnt, bile, flesh,
        // are 0.16, 0.06, -0.05 and -0.20, so flesh carries the lowest bias by a wide margin.
        PATCH_THICKET = b.comment("Relative weight of each patch biome beyond the living crust.",
                        "",
                        "Everything out there is a patchwork rather than a ring: which one",
                        "a column gets is decided by the coordinates and the world seed and",
                        "nothing else, so it never changes and never needs repainting.",
                        "A bias added to each field: equal values give each about a fifth of",
                        "the ground, and moving one by a hundredth is worth roughly a per",
                        "cent. Measured at the defaults: 35 / 29 / 13 / 3, plus 8 for the",
                        "hills that sit inside them.",
                        "",
                        "thicket - mycelium under standing, canopied trees",
                        "burnt   - grey ground, snapped trunks, no crowns",
                        "bile    - wet hollows of bile and crusted bile",
                        "flesh   - organ clusters and bulbs, an outpost of the core. Kept",
                        "          deliberately rare, near 2%: it is meant to be a thing you",
                        "          come across, and a big one reads as a maze",
                        "",
                        "The biomass hills are not in this list. They are an inclusion",
                        "rather than a competitor - see massChance below.")
                .defineInRange("patchThicket", 0.16, -1.0, 1.0);
        // This and the next two weights have no text of their own; patchThicket's description
        // covers all four, and they share its range.
        PATCH_BURNT = b.defineInRange("patchBurnt", 0.06, -1.0, 1.0);
        PATCH_BILE = b.defineInRange("patchBile", -0.05, -1.0, 1.0);
        PATCH_FLESH = b.defineInRange("patchFlesh", -0.20, -1.0, 1.0);
        // The key is massChance rather than following the patch prefix of the four weights above.
        // Bounded from 0 to 1, where 0 turns the hills off.
        PATCH_MASS = b.comment("Share of the ground, from 0 to 1, taken by the biomass hills - the",
                        "one biome that sits inside the others rather than competing with",
                        "them, the way a fissure does. They are piled up to the terraform",
                        "ceiling, and the share is scaled by how built-up the biome under",
                        "them already is, so 0.14 comes out near 8% overall and much more",
                        "inside flesh. Zero switches them off entirely.")
                .defineInRange("massChance", 0.14, 0.0, 1.0);
        // A boolean defaulting to false, so water is left alone unless an operator opts in.
        BILE_FROM_WATER = b.comment("If true, water is turned into bile.",
                        "If false, water is left untouched and kelp/seagrass become",
                        "underwater Spore plants instead.")
                .define("bileFromWater", false);
        // Defined inside the growth table even though its field is grouped with biomass, so its
        // key is growth.infectionPerCycle. At the default 4096 with 20-tick cycles the cap is 4096
        // blocks a second. With cycleTicks at 200 the same cap is spread over ten seconds.
        INFECTION_PER_CYCLE = b.comment("Maximum blocks the infection BFS converts per cycle.",
                        "With default cycleTicks=20 (1 cycle/sec), this is the per-second cap.",
                        "In practice the BFS is bounded by frontier ring size, so the front grows",
                        "roughly one ring outward per cycle.")
                .defineInRange("infectionPerCycle", 4096, 1, 16384);
        // An integer from 0 to 128 blocks. Unlike a boolean switch, 0 is a valid depth here and
        // keeps the change to the top block of each column.
        INFECT_DEPTH = b.comment("How many blocks below the surface the infection reaches, per column.",
                        "",
                        "Depth is a distance now rather than an on/off switch, and it is",
                        "measured down from the real ground - not from a heightmap, which",
                        "counts leaves and water and used to leave the soil under a forest or",
                        "a lake untouched. Higher values mean a deeper, and heavier,",
                        "infection; 0 keeps it to the surface skin.")
                .defineInRange("infectDepth", 12, 0, 128);
        // Counted in update cycles, so the real interval is this times cycleTicks. The default 2 x
        // 20 ticks is one builder step every 40 ticks, or two seconds.
        BIOMASS_COOLDOWN = b.comment("Update cycles between biomass-builder steps.")
                .defineInRange("biomassBuildCooldown", 2, 1, 200);
        // At the defaults, 24 blocks every two-second step is 12 blocks a second, or 720 a minute.
        // At the ceiling of 512 with a 1-cycle cooldown and 20-tick cycles it is 512 a second.
        TERRAFORM_BLOCKS_PER_STEP = b.comment("Blocks the terraforming may place or carve in one step.",
                        "",
                        "Together with biomassBuildCooldown this is how fast the ground",
                        "gets reshaped. Raise it to have a zone finished sooner at the cost",
                        "of more block updates per tick; lower it to have the landscape",
                        "change slowly enough to watch. It costs nothing while there is",
                        "nothing to do - a sweep over finished ground places nothing.")
                .defineInRange("terraformBlocksPerStep", 24, 1, 512);
        // Defined before consumePlayerBuilds and terraformHeight, although terraformHeight's field
        // is declared before consumePlayerBuilds. The order of the define calls is what the
        // builder records.
        TERRAFORM = b.comment("Let the infection reshape the ground instead of only recolouring it:",
                        "biomass mounds in the living zone and thicket, and the core flooded",
                        "up to the Nexus's own level so hollows disappear. Only empty space is",
                        "built into, so structures and player builds are never buried - but the",
                        "change is permanent. Turn off for a purely cosmetic infection.")
                .define("terraform", true);
        // A boolean, defaulting to true. Its text lists the blocks left alone, but enforcing that
        // happens where blocks are placed, not in the spec.
        CONSUME_BUILDS = b.comment("Let the infection grow over player builds instead of stopping at",
                        "them. On by default: it is a virus, and putting a house in the",
                        "middle of an outbreak is your decision to make.",
                        "",
                        "It never touches bedrock, a CDU, or ground a CDU has frozen - that",
                        "last pair is not politeness, it is the counter-play. Nor does it",
                        "bury its own spires and towers.")
                .define("consumePlayerBuilds", true);
        // An integer from 0 to 16 blocks, default 3. It is the ceiling that the massChance text
        // says the hills are piled up to.
        TERRAFORM_HEIGHT = b.comment("Tallest biomass mound, in blocks. Scales down with the phase, so an",
                        "early Nexus barely lifts the ground and a late one has rebuilt it.")
                .defineInRange("terraformHeight", 3, 0, 16);
        b.pop();

        // Opens a table that also holds all six spawn pools below, so their keys read
        // defenders.tier1Pool and so on rather than forming a table of their own.
        b.push("defenders");
        // 200 ticks is ten seconds at 20 ticks a second. The floor of 20 allows one attempt a
        // second, and the ceiling of 100000 ticks is over 83 minutes.
        DEFENDER_SPAWN_INTERVAL_TICKS = b.comment("Ticks between attempts to top the garrison back up to maxDefenders.",
                        "One defender per attempt, and only when a player is near enough for",
                        "the count to be worth taking.")
                .defineInRange("spawnIntervalTicks", 200, 20, 100000);
        // An integer from 0 to 200. By the quarter rule in its text, the default 16 leaves 4
        // defenders at phase I.
        DEFENDER_MAX = b.comment("Most infected the Nexus keeps standing in its zone, at phase IV.",
                        "Scales down with the phase - a quarter of this at phase I. Set to 0",
                        "to switch defenders off entirely.")
                .defineInRange("maxDefenders", 16, 0, 200);

        // The colon check is the whole of the validation: an empty list passes because of
        // defineListAllowEmpty, and a non-string element or one without a namespace separator
        // fails.
        TIER1_POOL = b.comment("Tier 1 - basic Infected.")
                .defineListAllowEmpty("tier1Pool",
                        List.of("spore:inf_human", "spore:inf_pillager", "spore:inf_villager",
                                "spore:inf_witch", "spore:inf_husk", "spore:inf_drowned",
                                "spore:inf_diseased_villager", "spore:inf_hazmat",
                                "spore:inf_wanderer", "spore:inf_player", "spore:bairn"),
                        o -> o instanceof String s && s.contains(":"));
        TIER2_POOL = b.comment("Tier 2 - Evolved Infected.")
                .defineListAllowEmpty("tier2Pool",
                        List.of("spore:bloater", "spore:brute", "spore:chemist", "spore:conductor",
                                "spore:gargoyle", "spore:gorgon", "spore:griefer", "spore:howler",
                                "spore:inebriater", "spore:inf_evoker", "spore:inf_vindicator",
                                "spore:jagd", "spore:knight", "spore:leaper", "spore:mephitic",
                                "spore:naiad", "spore:scamper", "spore:scavenger", "spore:slasher",
                                "spore:spitter", "spore:stalker", "spore:thorn", "spore:volatile",
                                "spore:braiomil", "spore:protector", "spore:busser", "spore:nuclea"),
                        o -> o instanceof String s && s.contains(":"));
        TIER3_POOL = b.comment("Tier 3 - Hyper-Evolved Infected.")
                .defineListAllowEmpty("tier3Pool",
                        List.of("spore:brot", "spore:grober", "spore:hevoker", "spore:hvindicator",
                                "spore:inquisitor", "spore:ogre", "spore:wendigo", "spore:hollen"),
                        o -> o instanceof String s && s.contains(":"));
        EXPERIMENT_POOL = b.comment("Experiments - special mobs, roughly tier 1-2 strength.")
                .defineListAllowEmpty("experimentPool",
                        List.of("spore:biobloob", "spore:lacerator", "spore:plagued", "spore:saugling"),
                        o -> o instanceof String s && s.contains(":"));
        // List.of() gives an empty default, and defineListAllowEmpty is what lets that empty
        // default pass validation. Calamity terms in siege waves therefore find nothing until the
        // file is edited.
        CALAMITY_POOL = b.comment("Calamities - Spore's largest threats. Empty by default: they are a",
                        "world event in the base mod, not routine Nexus troops, and dropping",
                        "one on a base unannounced is not a fair fight. Fill this in and they",
                        "become available to sieges through the \"calamity\" term in",
                        "siege.waves; while it is empty that term is skipped, not substituted.",
                        "",
                        "All nine, ready to paste - delete the ones you do not want:",
                        "",
                        "  calamityPool = [",
                        "      \"spore:sieger\",        # Sieger",
                        "      \"spore:howitzer\",      # Howitzer",
                        "      \"spore:stahl\",         # Stahlmorder",
                        "      \"spore:hohlfresser\",   # Hohlfresser",
                        "      \"spore:gazenbreacher\", # GazenBreacher",
                        "      \"spore:kraken\",        # Grakensenker",
                        "      \"spore:leviathan\",     # Leviathan",
                        "      \"spore:hindenburg\",    # Hindenburg",
                        "      \"spore:verfall\",       # Verfalldrache",
                        "  ]",
                        "",
                        "Ids not listed here are parts and projectiles - a Leviathan segment,",
                        "a Howitzer arm, the Hindenburg's bomb. Spawning one of those on its",
                        "own gets you a floating body part, not a monster.")
                .defineListAllowEmpty("calamityPool", List.of(),
                        o -> o instanceof String s && s.contains(":"));
        // Same colon-only check as the other pools. Its nine defaults are all in the spore
        // namespace, like every pool default here.
        ORGANOID_POOL = b.comment("Organoids - entity-structures spawned as static defenders.")
                .defineListAllowEmpty("organoidPool",
                        List.of("spore:hivetumor", "spore:vigil", "spore:usurper", "spore:umarmed",
                                "spore:mound", "spore:braurei", "spore:verva", "spore:delusioner",
                                "spore:reconstructor"),
                        o -> o instanceof String s && s.contains(":"));
        b.pop();

        b.push("waves");
        // Defined with a chained comment and define on one line. Its key is waves.enabled,
        // separate from hunt.enabled through the table it sits in.
        WAVES_ENABLED = b.comment("Attack players inside the infected radius.").define("enabled", true);
        // No text of its own. 6000 ticks is five minutes at 20 ticks a second, and the floor of
        // 200 is ten seconds.
        WAVE_INTERVAL_TICKS = b.defineInRange("intervalTicks", 6000, 200, 1000000);
        // An integer from 1 to 64 mobs. The phase adds to it, so the ceiling plus the phase bonus
        // can go past 64.
        WAVE_SIZE = b.comment("Mobs per wave, plus one for each phase - so 1 here is one mob at",
                        "phase I and four at phase IV. A wave is the standing pressure on a",
                        "player who lives inside the zone, and it arrives on top of a",
                        "garrison of up to sixteen defenders; at four plus the phase it was",
                        "less pressure than weather.")
                .defineInRange("size", 1, 1, 64);
        // An integer from 4 to 256 blocks, default 24. It is a single distance rather than the
        // min/max ring that hunts use.
        WAVE_SPAWN_DISTANCE = b.defineInRange("spawnDistance", 24, 4, 256);
        b.pop();

        b.push("hunt");
        HUNT_ENABLED = b.comment("Hunt players beyond the infected radius.").define("enabled", true);
        // Bounded from 18000 to 72000 ticks, three quarters of a Minecraft day to three days. The
        // default 24000 is one day, twenty minutes of real time.
        HUNT_INTERVAL_TICKS = b.defineInRange("intervalTicks", 24000, 18000, 72000);
        // Both ends of the ring share the range 16 to 2000 and the spec never orders them. The
        // default ring runs from 64 to 90 blocks, 26 blocks thick, and its text says sieges spawn
        // there too.
        HUNT_SPAWN_DISTANCE_MIN = b.comment("Inner radius of the hunter/siege spawn ring around the player.")
                .defineInRange("spawnDistanceMin", 64, 16, 2000);
        HUNT_SPAWN_DISTANCE_MAX = b.comment("Outer radius of the hunter/siege spawn ring around the player.")
                .defineInRange("spawnDistanceMax", 90, 16, 2000);
        // An integer from 256 to 100000 blocks, default 16000. It is measured from the Nexus,
        // whereas the spawn ring above is measured from the player.
        HUNT_MAX_RANGE = b.comment("Only hunt players within this range of the Nexus.")
                .defineInRange("maxRange", 16000, 256, 100000);
        // An integer from 1 to 64 mobs per hunt, default 3, with no text of its own.
        HUNT_SIZE = b.defineInRange("size", 3, 1, 64);
        // Defined in the hunt table, so it and the four pressure settings plus the despawn grace
        // below have keys of the form hunt.requiresGarrison.
        HUNT_REQUIRES_GARRISON = b.comment("Hold hunts back for a while after players have been killing.",
                        "",
                        "A hunt is the Nexus sending a squad after somebody who has left its",
                        "reach, which takes troops to spare. Fight your way through the zone",
                        "and the hunts stop until it has restocked, so a fight inside the",
                        "infection buys a window you earned rather than one the timer handed",
                        "you.",
                        "",
                        "Only the Nexus's own troops count - the defenders, wave mobs,",
                        "hunters and siege mobs it sent. Infected that Spore spawns by itself,",
                        "including everything the fog brings, are not its army and killing",
                        "them does not hold anything back; otherwise a base that grinds wild",
                        "spawns all day would switch off the hunts of a Nexus it has never",
                        "visited.",
                        "",
                        "Measured by kills, not by counting what is alive in the zone. The",
                        "head-count is the obvious design and it does not survive a real",
                        "server: defenders despawn once you walk away, most of the zone is not",
                        "force-loaded so it stops being counted at all, and hunts by",
                        "definition target players who have LEFT the zone - which is exactly",
                        "when both of those bite. Kills arrive as events instead, so nothing",
                        "an optimisation mod or a chunk unload does can change the answer.",
                        "",
                        "It is also deliberately not driven by damage dealt to the Nexus: it",
                        "is invulnerable until the CDUs go in, so that could only ever fire",
                        "during the final assault, the one moment it should be at its worst",
                        "rather than its weakest.")
                .define("requiresGarrison", true);
        // A double from 1 to 1000. The meter must reach this before hunts stop, so the default of
        // 8 takes at least eight of the Nexus's own troops killed close together.
        HUNT_PRESSURE_PAUSE = b.comment("Kills of the Nexus's own troops, within about one half-life, that",
                        "stop hunts. Eight is roughly a hunter squad plus the defenders that",
                        "come with it - one real skirmish.")
                .defineInRange("pressurePauseAt", 8.0, 1.0, 1000.0);
        // At the defaults, (60 - 2) x 120 = 6960 s, about 116 minutes. A value of 0 is the special
        // case with no ceiling, not a meter that can hold nothing.
        HUNT_PRESSURE_MAX = b.comment("Ceiling on the meter, or 0 for none. An evening spent grinding the",
                        "zone banks an evening of quiet, which is the point: a Nexus that has",
                        "lost its whole army several times over is in no state to be chasing",
                        "anyone across the map. A full meter holds for",
                        "(max - resumeAt) * pressureRecoverySeconds seconds - two hours at",
                        "the defaults.",
                        "",
                        "It used to default to 0. That is unbounded, and the kills that fill",
                        "it are ones the Nexus hands out for free: it spawns a defender every",
                        "ten seconds and the meter drains one point every two minutes, so a",
                        "player standing in the zone killing them as they appear banked quiet",
                        "twelve times faster than it ran out and switched hunts off for good.")
                .defineInRange("pressureMax", 60.0, 0.0, 100000.0);
        // A double from 0 to 1000. The spec itself does not tie it to pressurePauseAt, so the file
        // can hold a resume level above the pause level.
        HUNT_PRESSURE_RESUME = b.comment("Hunts start again once the meter has decayed to this. Clamped down",
                        "to pressurePauseAt; the gap between the two is what stops hunts",
                        "flickering on and off around one threshold.")
                .defineInRange("pressureResumeAt", 2.0, 0.0, 1000.0);
        // At the defaults, eight kills give (8 - 2) x 120 = 720 s, twelve minutes. Thirty kills
        // give 28 x 120 = 3360 s, fifty-six minutes.
        HUNT_PRESSURE_RECOVERY = b.comment("Seconds of quiet each kill buys - the rate the meter drains at.",
                        "",
                        "With the defaults a skirmish of eight kills holds hunts for twelve",
                        "minutes, clearing a zone of thirty buys nearly an hour, and an",
                        "evening spent grinding three hundred buys most of a day. That is the",
                        "point of a flat rate: the reward keeps pace with the effort instead",
                        "of flattening out, so a party can clear the area and then go and play",
                        "with the rest of their modpack.",
                        "",
                        "The drain runs on world time, not on the Nexus being loaded or",
                        "anyone being nearby, so a hold always ends when it says it will.")
                .defineInRange("pressureRecoverySeconds", 120.0, 1.0, 100000.0);
        // 1200 ticks is sixty seconds. The range runs from 200 ticks, ten seconds, to 72000 ticks,
        // one hour.
        HUNT_DESPAWN_GRACE = b.comment("Ticks an orphaned hunter survives alone before despawn.")
                .defineInRange("despawnGraceTicks", 1200, 200, 72000);
        b.pop();

        b.push("evolution");
        EVO_ENABLED = b.comment("Periodically seed Spore's Scent entities to grant",
                        "evolution points to nearby Infected (T1->T2->T3).")
                .define("enabled", true);
        // No text of its own. 4800 ticks is four minutes, bounded from ten seconds to 1000000
        // ticks, about 13.9 hours.
        EVO_INTERVAL_TICKS = b.defineInRange("intervalTicks", 4800, 200, 1000000);
        // An integer from 1 to 10 scents per cycle. There is no zero, so the enabled switch above
        // is the only way to stop them.
        EVO_SCENT_COUNT = b.comment("Scents released per evolution cycle. Scent is Spore's own",
                        "evolution-points amplifier: it upgrades nearby Infected on its own,",
                        "so this is how fast the zone's mobs mature rather than how many", "there are.")
                .defineInRange("scentCount", 1, 1, 10);
        b.pop();

        b.push("siege");
        SIEGE_ENABLED = b.comment("Run phase-IV siege events. Set to false to disable sieges entirely.")
                .define("enabled", true);
        // 108000 ticks is 5400 s, ninety minutes. The range runs from 1200 ticks, one minute, to
        // 1728000 ticks, twenty-four hours.
        SIEGE_INTERVAL_MIN = b.comment("Minimum ticks between phase-IV siege events (default 108000 = 1.5h).",
                        "Each siege rolls a fresh random delay between min and max, so raising",
                        "these is how you make sieges rarer instead of constant.",
                        "Siege squads spawn in the hunt spawn ring (see hunt.spawnDistanceMin/Max).")
                .defineInRange("intervalMinTicks", 108000, 1200, 1728000);
        // Each bound of the interval is checked on its own range, and the spec never compares
        // them, so a max below min loads without complaint.
        SIEGE_INTERVAL_MAX = b.comment("Maximum ticks between phase-IV siege events (default 216000 = 3h).",
                        "Clamped up to intervalMinTicks if set lower.")
                .defineInRange("intervalMaxTicks", 216000, 1200, 1728000);
        // An integer from 1 to 10, defaulting to 4, which matches the four default compositions so
        // each wave uses its own line. At 6, waves five and six go past the list.
        SIEGE_WAVE_COUNT = b.comment("Number of waves per siege event. If this is larger than the number",
                        "of compositions in \"waves\" below, the last composition repeats with",
                        "one more of its heaviest term each time, so a long siege keeps",
                        "getting worse instead of levelling off.")
                .defineInRange("waveCount", 4, 1, 10);
        // 1200 ticks is one minute, and the range is 40 ticks to 12000 ticks, two seconds to ten
        // minutes. A four-wave siege at the default has three gaps, so it spans at least three
        // minutes.
        SIEGE_WAVE_GAP = b.comment("Ticks between siege waves. A minute: half of that gave a player no",
                        "room to reposition, drink anything or bury the last lot before the",
                        "next arrived, so a siege read as one long fight rather than as",
                        "waves.")
                .defineInRange("waveGapTicks", 1200, 40, 12000);
        // Because the element check accepts any string, a line with a bad count or an unknown pool
        // name still loads. The grammar in its text is applied only by whatever reads these lines.
        SIEGE_WAVES = b.comment("What each wave of a siege is made of, one line per wave.",
                        "",
                        "A line is a comma-separated list of \"<count> <what>\" terms, where",
                        "<what> is a pool name - tier1, tier2, tier3, experiment, organoid,",
                        "calamity - or an entity id spelled out, e.g. \"1 spore:ogre\".",
                        "The count may be left off and means one.",
                        "",
                        "The defaults open with bodies to push players off the walls, bring in",
                        "the heavies once the fight is committed, and close with whatever the",
                        "infection has been saving. Calamities appear only if you have put",
                        "something in calamityPool - the term is simply skipped otherwise.",
                        "",
                        "Counts are per besieged group, not per player: a group gets one wave",
                        "scaled by perPlayerScale, not one whole wave each.",
                        "",
                        "Example of a heavier final wave, once calamityPool has something in it:",
                        "  \"4 tier3, 2 spore:wendigo, 1 calamity\"")
                .defineListAllowEmpty("waves",
                        List.of("8 tier1, 1 tier2", "5 tier1, 4 tier2", "3 tier2, 3 tier3, 1 experiment",
                                "2 tier2, 4 tier3, 1 calamity"),
                        o -> o instanceof String);
        // Applied after scaling. The opening default wave of 8 + 1 = 9 mobs against a ten-player
        // group scales by 1 + 0.5 x 9 = 5.5 to about 49 before rounding, and this default cap of
        // 40 trims it back.
        SIEGE_MAX_PER_WAVE = b.comment("Hard ceiling on how many mobs one wave may spawn against one group,",
                        "after perPlayerScale. A twenty-player town would otherwise ask for a",
                        "wave nobody's server can render.")
                .defineInRange("maxPerWave", 40, 1, 500);
        SIEGE_GROUP_RANGE = b.comment("How close two players must be to count as one besieged group, in",
                        "blocks. Groups are formed by chaining, so a line of players each",
                        "within this range of the next counts as one group however long the",
                        "line is; lower it if your players spread out along roads.",
                        "",
                        "Separate groups are besieged separately: ten players at a base, three",
                        "at an outpost and one alone are three groups, and each gets its own",
                        "wave scaled by its own size.")
                .defineInRange("groupRange", 100, 8, 1000);
        // A group of n players scales by 1 + this x (n - 1). At 0.5 three players get 2x, so "8
        // tier1, 1 tier2" becomes 16 and 2 before rounding. At the ceiling of 4 a pair already
        // gets 5x.
        SIEGE_PER_PLAYER = b.comment("How much a wave grows for each player past the first in a besieged",
                        "group. 0.5 means a pair gets 1.5x one player's wave and a group of",
                        "four gets 2.5x. Set to 0 to make group size cost nothing.",
                        "",
                        "Before this existed a full siege spawned once per player AND was",
                        "sized by the group as well, so four players together faced about",
                        "sixteen times what one player did.")
                .defineInRange("perPlayerScale", 0.5, 0.0, 4.0);
        b.pop();

        b.push("proto");
        PROTO_ENABLED = b.comment("Spawn Proto Hiveminds inside the living zone during phase IV.")
                .define("enabled", true);
        // 144000 ticks is two hours. Both interval bounds share the range 24000 to 1728000 ticks,
        // twenty minutes to twenty-four hours, and are not ordered against each other by the spec.
        PROTO_INTERVAL_MIN = b.comment("Minimum ticks between Proto spawns (default 2 hours).")
                .defineInRange("intervalMinTicks", 144000, 24000, 1728000);
        PROTO_INTERVAL_MAX = b.comment("Maximum ticks between Proto spawns (default 12 hours).")
                .defineInRange("intervalMaxTicks", 864000, 24000, 1728000);
        // An integer from 1 to 10. There is no zero, so proto.enabled is the way to stop Protos
        // entirely.
        PROTO_MAX = b.comment("Hard cap on simultaneously alive Protos near the Nexus.")
                .defineInRange("maxAlive", 2, 1, 10);
        b.pop();

        b.push("structures");
        STRUCTURES_ENABLED = b.comment("Build organic structures (spires, cysts, tendrils) inside the infected zone.")
                .define("enabled", true);
        // 8 ticks is 0.4 s per step. The range runs from 2 ticks to 200 ticks, ten seconds, and
        // unlike the tower repair settings it is counted in ticks, not cycles.
        STRUCT_COOLDOWN = b.comment("Ticks between structure-builder block-placement steps.")
                .defineInRange("stepCooldownTicks", 8, 2, 200);
        // An integer from 1 to 32 concurrent builds, default 4.
        STRUCT_MAX_ACTIVE = b.comment("How many structures build at the same time. Higher = faster",
                        "completion of the spire set, at a little more cost per step.")
                .defineInRange("maxConcurrentBuilds", 4, 1, 32);
        STRUCT_SPIRES = b.comment("Generate spires (the tall conical pillars in the infected ring).")
                .define("spires", true);
        // Counted in update cycles, so at the default 20-tick cycle the 60-cycle cooldown is one
        // pass a minute. Raising cycleTicks to 200 would make it one pass every ten minutes.
        TOWER_REPAIR_COOLDOWN = b.comment("Update cycles between the great tower's repair passes, and blocks it",
                        "may lay in one. A pass looks at a single random horizontal slice, so",
                        "a given hole is only visited about once every (tower height) passes.",
                        "",
                        "Raise the cooldown or lower the blocks to give a breach more time to",
                        "be useful; the tower is what players break through to reach the",
                        "Nexus, and a wall that closes faster than they can walk through it is",
                        "not a fight, it is a door that will not stay open.")
                .defineInRange("towerRepairCooldownCycles", 60, 1, 100000);
        // An integer from 1 to 512. At the defaults the tower lays at most 4 blocks a minute, so a
        // 3 x 3 hole of nine blocks needs at least three passes even when each pass lands on it.
        TOWER_REPAIR_BLOCKS = b.comment("Blocks the great tower lays in one repair pass. With the cooldown",
                        "above, this is how fast a breach closes: at the defaults a three by",
                        "three hole takes about fifty minutes, which is long enough for one",
                        "to be worth making.")
                .defineInRange("towerRepairBlocks", 4, 1, 512);
        // A boolean defaulting to true. It covers three kinds of structure at once, so none of
        // them can be turned off separately through this spec.
        STRUCT_EXTRAS = b.comment("Rib arches over the way in, craters of bile in the living zone, and",
                        "clutches of sacs out in the thicket. Newer than the rest and grouped",
                        "under one switch so they can be turned off if they do not fit.")
                .define("extraStructures", true);
        b.pop();

        // The autospawn table also holds the six respawn settings, so their keys read
        // autospawn.respawnEnabled and so on, although their fields are grouped apart.
        b.push("autospawn");
        AUTOSPAWN_ENABLED = b.comment("Spawn the world's first Nexus automatically, shortly after the world",
                        "is first loaded.")
                .define("enabled", true);
        // 6000 ticks is 300 s, five minutes. The range allows 0 up to 10000000 ticks, about 139
        // hours.
        AUTOSPAWN_DELAY_TICKS = b.comment("Ticks after a world is first loaded before the automatic Nexus",
                        "appears. The default is five minutes, so a new world is not an",
                        "outbreak before anyone has found a tree.")
                .defineInRange("delayTicks", 6000, 0, 10000000);
        RESPAWN_ENABLED = b.comment("Bring the infection back some time after a Nexus is destroyed, so",
                        "killing it buys a reprieve rather than ending the threat. Off by",
                        "default: a destroyed Nexus staying destroyed is the normal game.",
                        "",
                        "Whatever the last Nexus infected stays infected either way - the",
                        "ground is not cleaned up, and clearing it is the players' problem.")
                .define("respawnEnabled", false);
        // Bounded from 1200 ticks, one minute, to 100000000 ticks, a little over 4166 Minecraft
        // days.
        RESPAWN_DELAY_TICKS = b.comment("Ticks after a Nexus dies before the next one appears.",
                        "24000 ticks is one Minecraft day, so the default 120000 is five days.")
                .defineInRange("respawnDelayTicks", 120000, 1200, 100000000);
        // Together with the base delay, the defaults give a return between 120000 and 168000
        // ticks, that is five to seven Minecraft days.
        RESPAWN_DELAY_EXTRA = b.comment("Extra random ticks added to the delay, rolled per respawn, so the",
                        "return is not on a schedule players can set a clock by. 0 disables.")
                .defineInRange("respawnDelayExtraTicks", 48000, 0, 100000000);
        RESPAWN_AT_DEATH_SITE = b.comment("Respawn on the spot where the last Nexus died. When false the new",
                        "one appears at world spawn instead, the same place autospawn uses.")
                .define("respawnAtDeathSite", true);
        // An integer from 0 to 1000, where 0 is the special case for no limit rather than for no
        // respawns.
        RESPAWN_MAX = b.comment("How many times the infection may come back. 0 means no limit.",
                        "Counts respawns only, not the first Nexus.")
                .defineInRange("respawnMax", 0, 0, 1000);
        // An integer from 0 to 100000 blocks, where 0 is the special case that skips the player
        // check.
        RESPAWN_REQUIRES_PLAYER = b.comment("Only respawn while at least one player is within this many blocks",
                        "of the chosen spot, so the infection returns where somebody will",
                        "actually meet it. 0 respawns regardless of who is around.")
                .defineInRange("respawnPlayerRange", 0, 0, 100000);
        b.pop();

        b.push("cdu");
        // An integer from 1 to 64. At the minimum of 1, a single fuelled CDU in range is enough to
        // make the Nexus vulnerable.
        CDU_NEEDED = b.comment("Active CDUs within cduRadius needed to make the Nexus vulnerable.",
                        "",
                        "This is how the Nexus is beaten. It is invulnerable and self-healing",
                        "until the ring is up, so the fight is a construction problem first",
                        "and a damage problem second: build and fuel this many of Spore's",
                        "CDUs close enough to it, while it hunts and besieges you for doing",
                        "so. A CDU that runs out of fuel, or that hostile Spore mobs have",
                        "infested, does not count.")
                .defineInRange("cduNeeded", 4, 1, 64);
        // An integer from 2 to 64. For a cube check, a CDU 15 blocks off on both x and z is about
        // 21.2 blocks away in a straight line, outside a 20-block sphere, yet still inside the
        // default cube.
        CDU_RADIUS = b.comment("How close a CDU has to be to count towards cduNeeded. Measured as a",
                        "cube around the Nexus, so a CDU placed on a diagonal counts at the",
                        "same distance as one placed on an axis.")
                .defineInRange("cduRadius", 20, 2, 64);
        b.pop();

        // Turns everything defined above into SPEC. The handles stay bound to it, and in NeoForge
        // their values come from the config file once it has been loaded.
        SPEC = b.build();
    }

    /**
     * Private and empty, so the class cannot be instantiated from outside and exists only for its
     * static members.
     */
    private Config() { }
}
