/*
 * A stationary mob with no AI serves as the centre of a spreading infection. Every tick it counts
 * its age and may take fast-forward steps. Once per configured cycle it derives its phase from
 * accumulated points and flips between ACTIVE and VULNERABLE by counting active CDUs nearby. While
 * ACTIVE it drives the growth, terraform, structure and dome builders, and spawns defenders, aura
 * effects, waves, hunts, sieges, scents and protos. Points, state and phase travel as synched
 * entity data so clients can read them, while all other state sits in server-side fields and
 * builder state objects that round-trip through NBT. Timed subsystems compare game time with their
 * own last-run field against a config interval, so each one can be gated or forced on its own.
 */
package com.solvario;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * The mob never moves on its own. Damage, pushing, despawning and goals are each overridden below,
 * so the entity stays where it spawned and acts only through the per-cycle work in tick.
 */
public class NexusEntity extends Mob {

    /**
     * Total points are synched as a float. DATA_PHASE is written only inside setPoints, from the
     * clamped points, so on the server the phase can never drift from the points that produced it.
     */
    private static final EntityDataAccessor<Float> DATA_POINTS = SynchedEntityData.defineId(NexusEntity.class, EntityDataSerializers.FLOAT);
    /**
     * The state is synched as a raw ordinal rather than an enum, so a saved integer can be
     * restored with setStateOrdinal and only resolved to a NexusState when getState is called.
     */
    private static final EntityDataAccessor<Integer> DATA_STATE = SynchedEntityData.defineId(NexusEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_PHASE = SynchedEntityData.defineId(NexusEntity.class, EntityDataSerializers.INT);

    // spawn tuning
    private static final int SPAWN_RETRIES = 3;
    /**
     * Siege squads get a second search when the three tries at the normal hunt distances find no
     * open spot. It spans from the hunt minimum out to 140 blocks, with three more tries.
     */
    private static final int SIEGE_FALLBACK_RADIUS = 140;
    private static final int SIEGE_FALLBACK_RETRIES = 3;

    // defender cadence
    private static final int AURA_RADIUS = 16;              // aura box half-size around the nexus
    /**
     * The aura reapplies at most every 60 ticks of game time. The effect durations set in
     * maybeApplyAura are twice this, so a target that stays in the box keeps the effects without a
     * gap.
     */
    private static final int AURA_INTERVAL = 60;
    /**
     * Game ticks that must pass between two active-defense strikes, measured against
     * lastDefenseTick. The strike itself only fires when a player is inside the detection range.
     */
    private static final int DEFENSE_INTERVAL = 800;        // active defense vs nearby players
    private static final int SURGE_COUNT = 2;               // defenders per active strike
    /**
     * For this many ticks protoAnchorActive returns the cached anchored flag instead of scanning
     * entities again. The scan box reaches 64 blocks above and below the nexus.
     */
    private static final int ANCHOR_INTERVAL = 100;         // proto anchor re-check (ticks)

    // fast-forward boost
    private static final int BOOST_BUILDER_STEPS = 8;
    // ~1 hour of ticks, so a forgotten boost expires on its own
    private static final int BOOST_MAX_TICKS = 72000;
    // progress-report cadence while fast-forwarding (ticks)
    private static final int BOOST_REPORT_TICKS = 60;

    /**
     * Counts ticks lived by this entity and is saved as nx_age. The dome start delay and the
     * deflect-sound throttle both read it rather than world game time.
     */
    private long ageTicks = 0;
    private int boostTicks = 0;               // fast-forward ticks remaining (0 = off)
    /**
     * Records whether the zone square from forceChunks is currently held. Because it is saved,
     * turning KEEP_LOADED off later still releases chunks forced before a reload.
     */
    private boolean chunksForced = false;
    /**
     * Counts cycles until tickFrontChunks reissues its tickets. It is not saved, so after a load
     * it starts at 0 and the first cycle refreshes at once.
     */
    private int frontChunkCooldown = 0;
    /**
     * Set once the disabled-structures branch has released build chunks, so that release happens a
     * single time. tickStructures clears it again as soon as structures are enabled.
     */
    private boolean structuresParked = false;
    /**
     * Starts false on every construction, including a load from disk. registerIfMissing therefore
     * runs on the first server tick after each load.
     */
    private boolean registryChecked = false;
    /**
     * Holds the result of the last proto lookup. It is read both by isAnchored and by
     * protoAnchorActive while the cache window is open.
     */
    private boolean anchored = false;
    private long lastAnchorCheck = Long.MIN_VALUE;
    /**
     * Holds the age tick of the last deflect sound. MIN_VALUE means none has played yet, so the
     * first hit while ACTIVE always sounds.
     */
    private long lastDeflectTick = Long.MIN_VALUE;

    private long lastScentTick = 0;
    /**
     * A value of 0 means no proto spawn is scheduled. tickProto only schedules one on the call
     * that sees 0, instead of spawning.
     */
    private long nextProtoAt = 0;
    private boolean awakeningAnnounced = false;
    private long lastDefenderTick = 0;
    private long lastAuraTick = 0;

    /**
     * Last-run stamps for the wave, active-defense and siege timers. Starting at 0 means the first
     * run waits until game time itself exceeds the interval.
     */
    private long lastWaveTick = 0;
    private long lastDefenseTick = 0;
    private long lastSiegeTick = 0;
    /**
     * Collects ticks spent in the current phase, adding one cycle length per cycle in updatePhase.
     * Every phase-up or phase-down hook resets it to 0.
     */
    private long phaseTimer = 0;
    /**
     * Set with hysteresis in updatePhase. It stops new waves, hunts and siege campaigns, but a
     * campaign already running keeps firing. Defenders, the aura and active defense ignore it.
     */
    private boolean attacksPaused = false;
    /**
     * These hold readouts only: the spore-mob census and the cap it was last compared to. They are
     * refreshed when maybeSpawnDefenders gets past its timer and player checks, and are not saved.
     */
    private int garrison = 0;
    private int garrisonCap = 0;
    private double huntPressure = 0;                // "recent losses" meter
    private long lastPressureTick = Long.MIN_VALUE; // recovery accounting
    /**
     * hasTroopsToSpare recomputes this each hunt pass from the pressure meter. maybeHunt clears it
     * when hunts are disabled, below phase 1 or paused.
     */
    private boolean huntsHeld = false;
    /**
     * Maps each player to the game time of their next hunt squad. Entries start with a random
     * first delay in maybeHunt and are pruned in sweepHunters once due for players who left.
     */
    private final Map<UUID, Long> nextHuntAt = new HashMap<>();
    /**
     * A running tally raised through addInfected. This class only stores it, saves it and reports
     * it.
     */
    private int infectedCount = 0;

    /**
     * These builder states belong to this entity and are handed to the static builders each cycle.
     * Each one serialises itself through its own write and read.
     */
    private final NexusGrowth.State growthState = new NexusGrowth.State();
    private final DomeBuilder.State domeState = new DomeBuilder.State();
    private final StructureBuilder.State structuresState = new StructureBuilder.State();
    private final BiomassBuilder.State biomassState = new BiomassBuilder.State();

    // campaign siege (phase IV)
    private int siegeWavesLeft = 0;
    /**
     * Holds the game time at which tickSiege fires the next campaign wave. After each wave it
     * moves forward by SIEGE_WAVE_GAP.
     */
    private long siegeNextWave = 0;
    private long siegeInterval = 0;                 // rolled per campaign
    /**
     * Players captured when a campaign starts. Each wave only targets those still online, alive,
     * not spectating and in this level.
     */
    private final List<UUID> siegeTargets = new ArrayList<>();

    /**
     * Tracks hunter mobs by UUID rather than by reference, so sweepHunters can still find them
     * after chunk unloads and reloads and can despawn orphans.
     */
    private final List<UUID> hunters = new ArrayList<>();

    // far enough back that any interval has passed
    private static final long LONG_AGO = -1000000000L;

    /**
     * The constructor makes the entity persistent, AI-less and invulnerable. It then replaces the
     * 600 health from createAttributes with the configured value and fills current health to that
     * new maximum.
     */
    public NexusEntity(EntityType<? extends NexusEntity> type, Level level) {
        super(type, level);
        this.setPersistenceRequired();
        this.setNoAi(true);
        this.setInvulnerable(true);
        AttributeInstance hp = this.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) hp.setBaseValue(Config.NEXUS_HEALTH.get());
        this.setHealth(this.getMaxHealth());
    }

    /**
     * Registers the base attributes. Zero movement speed and full knockback resistance keep the
     * body in place. The health given here is overwritten per entity in the constructor.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 600.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        // DATA_POINTS holds the total points. The phase is stored alongside it so clients read both
        // without recomputing.
        b.define(DATA_POINTS, 0.0F);
        // State and phase start at 0, and the constructor does not change them. A fresh nexus
        // therefore begins in the ordinal-0 state until something calls setState.
        b.define(DATA_STATE, 0);
        b.define(DATA_PHASE, 0);
    }

    /**
     * Every persistent server field is written under an nx_ key. Runtime caches are left out and
     * rebuilt after load: anchored, lastDeflectTick, frontChunkCooldown, garrison and
     * lastProgress.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("nx_points", this.getPoints());
        tag.putInt("nx_boost", this.boostTicks);
        tag.putBoolean("nx_chunksForced", this.chunksForced);
        tag.putInt("nx_state", this.getStateOrdinal());
        tag.putInt("nx_phase", this.getPhase());
        tag.putLong("nx_phaseTimer", this.phaseTimer);
        tag.putBoolean("nx_atkPaused", this.attacksPaused);
        tag.putDouble("nx_huntPressure", this.huntPressure);
        tag.putLong("nx_huntPressureAt", this.lastPressureTick);
        tag.putBoolean("nx_huntsHeld", this.huntsHeld);
        // Hunt timers are stored as a list of compounds, one per tracked player, each holding the
        // player id and the due game time.
        ListTag hunts = new ListTag();
        for (Map.Entry<UUID, Long> e : this.nextHuntAt.entrySet()) {
            CompoundTag h = new CompoundTag();
            h.putUUID("id", e.getKey());
            h.putLong("at", e.getValue());
            hunts.add(h);
        }
        tag.put("nx_nextHunt", hunts);
        tag.putLong("nx_age", this.ageTicks);
        tag.putBoolean("nx_awakeAnn", this.awakeningAnnounced);
        tag.putInt("nx_infected", this.infectedCount);
        tag.put("nx_growth", this.growthState.write());
        tag.put("nx_dome", this.domeState.write());
        tag.put("nx_structures", this.structuresState.write());
        tag.put("nx_biomass", this.biomassState.write());
        // UUIDs are packed as pairs of longs, most significant half first. The k-th hunter sits at
        // slots 2k and 2k+1, so two hunters give a four-long array.
        long[] hu = new long[this.hunters.size() * 2];
        for (int k = 0; k < this.hunters.size(); k++) {
            hu[k * 2] = this.hunters.get(k).getMostSignificantBits();
            hu[k * 2 + 1] = this.hunters.get(k).getLeastSignificantBits();
        }
        tag.put("nx_hunters", new LongArrayTag(hu));
        tag.putLong("nx_scentTick", this.lastScentTick);
        tag.putLong("nx_protoAt", this.nextProtoAt);
        tag.putLong("nx_lastDefender", this.lastDefenderTick);
        tag.putLong("nx_lastAura", this.lastAuraTick);
        tag.putLong("nx_lastWave", this.lastWaveTick);
        tag.putLong("nx_lastDefense", this.lastDefenseTick);
        tag.putLong("nx_lastSiege", this.lastSiegeTick);
        tag.putInt("nx_siegeWaves", this.siegeWavesLeft);
        tag.putLong("nx_siegeNext", this.siegeNextWave);
        tag.putLong("nx_siegeInterval", this.siegeInterval);
        long[] st = new long[this.siegeTargets.size() * 2];
        for (int k = 0; k < this.siegeTargets.size(); k++) {
            st[k * 2] = this.siegeTargets.get(k).getMostSignificantBits();
            st[k * 2 + 1] = this.siegeTargets.get(k).getLeastSignificantBits();
        }
        tag.put("nx_siegeTargets", new LongArrayTag(st));
    }

    /**
     * Points must be set before the growth state is widened. coverAtLeast relies on getPhase and
     * getInfectedRadius, and both only reflect the saved progress once setPoints has run.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Missing keys read back as 0 or false. An older save without a field therefore starts
        // that field at its zero default.
        this.setStateOrdinal(tag.getInt("nx_state"));
        this.boostTicks = tag.getInt("nx_boost");
        this.chunksForced = tag.getBoolean("nx_chunksForced");
        // points = input, phase = derived. saves without points store only
        // power and phase; migrate those
        if (tag.contains("nx_points")) {
            this.setPoints(tag.getFloat("nx_points"));
        } else {
            // Old saves that hold power and phase go through PhaseProgress.migrate, with 100 as
            // the per-phase scale of the stored power and the current points-per-phase config. The
            // result then passes through setPoints, which clamps it and derives the phase.
            this.setPoints((float) PhaseProgress.migrate(tag.getFloat("nx_power"),
                    tag.getInt("nx_phase"), 100.0, Config.POINTS_PER_PHASE.get()));
        }
        this.phaseTimer = tag.getLong("nx_phaseTimer");
        this.attacksPaused = tag.getBoolean("nx_atkPaused");
        this.huntPressure = tag.getDouble("nx_huntPressure");
        // A missing stamp becomes MIN_VALUE, so updatePhase restarts the drain clock at the
        // current game time. A stamp of 0 would instead count the whole world age as quiet time
        // and drain the meter in one step.
        this.lastPressureTick = tag.contains("nx_huntPressureAt") ? tag.getLong("nx_huntPressureAt") : Long.MIN_VALUE;
        this.huntsHeld = tag.getBoolean("nx_huntsHeld");
        this.nextHuntAt.clear();
        // Entries that are not compound tags are not returned by getList.
        for (Tag t : tag.getList("nx_nextHunt", Tag.TAG_COMPOUND)) {
            CompoundTag h = (CompoundTag) t;
            if (h.hasUUID("id")) this.nextHuntAt.put(h.getUUID("id"), h.getLong("at"));
        }
        this.ageTicks = tag.getLong("nx_age");
        this.awakeningAnnounced = tag.getBoolean("nx_awakeAnn");
        this.infectedCount = tag.getInt("nx_infected");
        // The growth state is cleared first, so a save without nx_growth starts from an empty
        // growth state.
        this.growthState.clear();
        if (tag.contains("nx_growth")) {
            this.growthState.read(tag.getCompound("nx_growth"));
        }
        // the covered area is at least the current phase's radius
        if (this.getPhase() >= 1) this.growthState.coverAtLeast(this.getInfectedRadius());
        // Dome, structure and biomass states are only read when their key is present. Otherwise
        // they keep the defaults from their field initialisers.
        if (tag.contains("nx_dome")) this.domeState.read(tag.getCompound("nx_dome"));
        if (tag.contains("nx_structures")) this.structuresState.read(tag.getCompound("nx_structures"));
        if (tag.contains("nx_biomass")) this.biomassState.read(tag.getCompound("nx_biomass"));
        this.hunters.clear();
        long[] hu = tag.getLongArray("nx_hunters");
        // The condition k + 1 < length walks the array in pairs. A stray odd trailing long is
        // ignored instead of producing a half-filled UUID.
        for (int k = 0; k + 1 < hu.length; k += 2) {
            this.hunters.add(new UUID(hu[k], hu[k + 1]));
        }
        this.lastScentTick = tag.getLong("nx_scentTick");
        this.nextProtoAt = tag.getLong("nx_protoAt");
        this.lastDefenderTick = tag.getLong("nx_lastDefender");
        this.lastAuraTick = tag.getLong("nx_lastAura");
        this.lastWaveTick = tag.getLong("nx_lastWave");
        this.lastDefenseTick = tag.getLong("nx_lastDefense");
        this.lastSiegeTick = tag.getLong("nx_lastSiege");
        this.siegeWavesLeft = tag.getInt("nx_siegeWaves");
        this.siegeNextWave = tag.getLong("nx_siegeNext");
        this.siegeInterval = tag.getLong("nx_siegeInterval");
        this.siegeTargets.clear();
        long[] st = tag.getLongArray("nx_siegeTargets");
        for (int k = 0; k + 1 < st.length; k += 2) {
            this.siegeTargets.add(new UUID(st[k], st[k + 1]));
        }
    }

    public float getPoints() { return this.entityData.get(DATA_POINTS); }
    /**
     * Any value is clamped before it is stored. With a total maximum of 400, setPoints(-5) stores
     * 0 and setPoints(450) stores 400. The phase is then recomputed from the stored value, which
     * is why callers never set the phase directly.
     */
    public void setPoints(float p) {
        // clamped to [0, total max]; the phase follows the points
        float max = PhaseProgress.totalMax(Config.POINTS_PER_PHASE.get(), Config.FINAL_PHASE_BUFFER.get());
        if (p < 0F) p = 0F;
        if (p > max) p = max;
        this.entityData.set(DATA_POINTS, p);
        this.entityData.set(DATA_PHASE, PhaseProgress.phaseOf(p, Config.POINTS_PER_PHASE.get()));
    }
    /** Progress inside the current phase (0..capacity). */
    public float phasePoints() {
        // Measures points past the start of the current phase, computed from the total by
        // PhaseProgress rather than kept as a separate counter.
        return (float) PhaseProgress.progressInPhase(this.getPoints(), Config.POINTS_PER_PHASE.get());
    }
    public int phaseCapacity() {
        return PhaseProgress.phaseCapacity(this.getPhase(),
                Config.POINTS_PER_PHASE.get(), Config.FINAL_PHASE_BUFFER.get());
    }
    /**
     * Gives how full the current phase is. updatePhase compares it with the attack pause and
     * resume thresholds.
     */
    public float phaseFraction() {
        return (float) PhaseProgress.phaseFraction(this.getPoints(),
                Config.POINTS_PER_PHASE.get(), Config.FINAL_PHASE_BUFFER.get());
    }
    public int totalPointsMax() {
        return PhaseProgress.totalMax(Config.POINTS_PER_PHASE.get(), Config.FINAL_PHASE_BUFFER.get());
    }
    public NexusState getState() { return NexusState.byOrdinal(this.entityData.get(DATA_STATE)); }
    public int getStateOrdinal() { return this.entityData.get(DATA_STATE); }
    public void setStateOrdinal(int i) { this.entityData.set(DATA_STATE, i); }
    public void setState(NexusState s) { this.setStateOrdinal(s.ordinal()); }
    public int getPhase() { return this.entityData.get(DATA_PHASE); }
    public int getInfectedCount() { return this.infectedCount; }
    public void addInfected(int n) { this.infectedCount += n; }
    public int hunterCount() { return this.hunters.size(); }

    // debug readouts
    public int frontierSize() { return this.growthState.frontierSize(); }
    public double coveredRadius() { return this.growthState.covered(); }
    public int visitedCells() { return this.growthState.visitedSize(); }
    public int domeShell() { return this.domeState.shell; }
    public int domeLayer() { return this.domeState.layer; }
    public int biomassRing() { return this.biomassState.ring; }
    public int terraformSweeps() { return this.biomassState.sweeps; }
    /**
     * A terraform counts as settled only when the last finished sweep changed nothing and the
     * sweep now in progress has not marked any change either.
     */
    public boolean terraformSettled() { return this.biomassState.lastClean && !this.biomassState.dirty; }
    public String terraformLastWork() {
        BiomassBuilder.State b = this.biomassState;
        if (b.lastWorkRing < 0) return null;
        return String.format("(%d,%d,%d)@r%d", b.lastWorkX, b.lastWorkY, b.lastWorkZ, b.lastWorkRing);
    }
    public int groundColumns() { return this.growthState.groundMap().size(); }
    public boolean groundMapComplete() { return this.growthState.mapComplete(); }
    public int siegeWavesLeft() { return this.siegeWavesLeft; }
    public long phaseTimer() { return this.phaseTimer; }
    /**
     * The radius is computed by NexusGrowth from this entity on every call rather than stored.
     * Callers that use it several times in one method read it fresh each time.
     */
    public double getInfectedRadius() {
        return NexusGrowth.effectiveRadius(this);
    }
    public boolean isDomeBuilt() { return this.domeState.isBuilt(); }

    public long getAgeTicks() { return this.ageTicks; }

    @Override
    protected void registerGoals() {}

    /**
     * The entity never despawns for distance, on top of the persistence flag set in the
     * constructor.
     */
    @Override
    public boolean removeWhenFarAway(double distSq) {
        return false;
    }

    /**
     * Other entities cannot shove the nexus, and pushEntities below is emptied, so it does not
     * shove them either.
     */
    @Override
    public boolean isPushable() { return false; }

    @Override
    protected void pushEntities() {}

    /**
     * Damage has two regimes. While ACTIVE, every hit is refused but still awards advancements and
     * a throttled deflect sound. In any other state damage goes through the normal path, and a
     * successful hit by a non-creative, non-spectator player blasts nearby non-spore living
     * entities away.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (this.getState() == NexusState.ACTIVE) {
            // while active the nexus takes no damage: hits only award
            // advancements and play a deflect sound
            if (this.level() instanceof ServerLevel slx) {
                // A hit from a non-creative, non-spectator player earns this advancement even
                // though it does no damage.
                if (source.getEntity() instanceof ServerPlayer attacker && !isCreativeOrSpectator(attacker)) {
                    Advancements.award(attacker, Advancements.IS_THIS_WORKING);
                }
                if (source.is(DamageTypeTags.IS_FIRE)) {
                    // fire damage awards every player within 48 blocks
                    for (var fp : slx.players()) {
                        // Fire-tagged damage may come without any attacker entity. The reward
                        // therefore goes to every qualifying player close to the nexus instead.
                        if (fp instanceof ServerPlayer fire && !isCreativeOrSpectator(fire)
                                && fire.distanceToSqr(this) < 48F * 48F) {
                            Advancements.award(fire, Advancements.FRIED_MUSHROOMS);
                        }
                    }
                }
                // At most one deflect sound plays per 6 age ticks, however many hits land in
                // between. The MIN_VALUE check lets the very first hit play immediately.
                if (this.lastDeflectTick == Long.MIN_VALUE || this.ageTicks - this.lastDeflectTick >= 6) {
                    this.lastDeflectTick = this.ageTicks;
                    playNearby(slx, "minecraft:block.sculk_catalyst.hit", 1F, 0.5F, 32);
                }
            }
            // super.hurt is never reached here, so health, hurt effects and knockback on the nexus
            // itself stay untouched.
            return false;
        }
        // Only a hit that the normal damage path accepted can trigger the blast below.
        boolean ok = super.hurt(source, amount);
        if (ok && source.getEntity() instanceof Player attacker && !isCreativeOrSpectator(attacker) && this.level() instanceof ServerLevel sl) {
            // knock nearby entities away, without damage
            double r = 6.0;
            AABB box = new AABB(this.getX() - r, this.getY() - r, this.getZ() - r,
                    this.getX() + r, this.getY() + r, this.getZ() + r);
            for (LivingEntity le : sl.getEntitiesOfClass(LivingEntity.class, box,
                    e -> e != this && !SporeRefs.isSporeMob(e) && !(e instanceof Player p && isCreativeOrSpectator(p)))) {
                double dx = le.getX() - this.getX();
                double dz = le.getZ() - this.getZ();
                // The push points away from the nexus horizontally, with 0.1 as a floor so an
                // entity standing right on top does not cause a division by zero. For example, dx
                // = 3 and dz = 4 give m = 5 and a push of (0.72, 0.5, 0.96).
                double m = Math.max(0.1, Math.sqrt(dx * dx + dz * dz));
                le.setDeltaMovement(le.getDeltaMovement().add(dx / m * 1.2, 0.5, dz / m * 1.2));
                // Setting hurtMarked flags the entity so its changed velocity is sent to clients.
                // Without it, a server-side push on players may not show.
                le.hurtMarked = true;
            }
            playNearby(sl, "minecraft:entity.warden.sonic_boom", 0.6F, 1.4F, 64);
        }
        return ok;
    }

    /**
     * On the server this runs the defeat side effects before super.die. It marks the nexus
     * DEFEATED, discards tagged defenders and hunters within 96 blocks horizontally and 64
     * vertically, awards advancements, unregisters from the saved data, spills biomass and tells
     * NexusManager the death column.
     */
    @Override
    public void die(DamageSource source) {
        if (this.level() instanceof ServerLevel sl) {
            this.setState(NexusState.DEFEATED);
            broadcastDebug(sl, "message.solvario.defeated");
            playForAll(sl.getServer(), "minecraft:entity.warden.death", 1.0F, 0.8F);
            AABB box = new AABB(this.getX() - 96, this.getY() - 64, this.getZ() - 96,
                    this.getX() + 96, this.getY() + 64, this.getZ() + 96);
            for (Entity e : sl.getEntitiesOfClass(Entity.class, box,
                    en -> en.getTags().contains("solvario_defender") || en.getTags().contains("solvario_hunter"))) {
                e.discard();
            }
            if (source.getEntity() instanceof ServerPlayer killer) {
                Advancements.award(killer, Advancements.ANNIHILATION);
            }
            // unregister; once no nexus remains after at least two were
            // spawned, every online player gets the advancement
            NexusSavedData d = NexusSavedData.get(sl);
            d.nexusIds.remove(this.getUUID());
            d.setDirty();
            // Requiring a lifetime count of at least two means a world that only ever had one
            // nexus never grants this advancement, even when that nexus dies.
            if (NexusManager.findAll(sl).isEmpty() && d.totalEverSpawned >= 2) {
                for (ServerPlayer p : sl.getServer().getPlayerList().getPlayers()) {
                    Advancements.award(p, Advancements.TRACE_GONE);
                }
            }
            spillBiomass(sl);
            NexusManager.onNexusDied(sl, this.blockPosition().getX(), this.blockPosition().getZ());
        }
        super.die(source);
    }

    /**
     * On defeat, scatters biomass blocks in a small ellipsoid around the
     * nexus. Only air or replaceable blocks in loaded chunks are filled.
     */
    private void spillBiomass(ServerLevel sl) {
        if (!Config.BIOMASS_ON_DEATH.get()) return;
        // biomass_block fills three of the six entries, so each picked cell gets it about half the
        // time. Each of the other three blocks comes up about one time in six.
        String[] palette = {
                "spore:biomass_block", "spore:biomass_block", "spore:biomass_block",
                "spore:calcified_biomass_block", "spore:sicken_biomass_block", "spore:rooted_biomass"
        };
        RandomSource rng = sl.getRandom();
        BlockPos o = this.blockPosition();
        int rxz = 5, ry = 2;
        for (int x = -rxz; x <= rxz; x++) {
            for (int z = -rxz; z <= rxz; z++) {
                for (int y = 0; y <= ry; y++) {
                    // The ellipsoid test covers only the upper half, since y starts at 0. For x=3,
                    // z=4, y=0 the value is 25/25 = 1.0, so the cell is kept. Adding y=1 gives
                    // 1.25, so that cell is skipped. A further 25% of cells inside are dropped at
                    // random for a ragged edge.
                    double n = (x * x + z * z) / (double) (rxz * rxz) + (y * y) / (double) (ry * ry);
                    if (n > 1.0 || rng.nextDouble() < 0.25) continue;
                    BlockPos p = o.offset(x, y, z);
                    // Unloaded positions are skipped, so the spill reads and writes only blocks in
                    // chunks that are already loaded.
                    if (!sl.isLoaded(p)) continue;
                    BlockState cur = sl.getBlockState(p);
                    if (!cur.isAir() && !cur.canBeReplaced()) continue;
                    var bl = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(palette[rng.nextInt(palette.length)]));
                    // An id missing from the registry resolves to air, and those cells are left as
                    // they were rather than cleared.
                    if (bl != Blocks.AIR) sl.setBlock(p, bl.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    /**
     * Every tick increments the age and may run a boost step. All other server work happens only
     * when tickCount is a multiple of CYCLE_TICKS: with 20, one tick in twenty goes on past the
     * gate.
     */
    @Override
    public void tick() {
        super.tick();
        this.ageTicks++;

        if (this.level() instanceof ServerLevel sl) {
            // Registration happens on the first server tick rather than at spawn, so a nexus
            // loaded from an older save that was never recorded gets registered too.
            if (!registryChecked) {
                registryChecked = true;
                registerIfMissing(sl);
            }
            // The flag is saved as nx_awakeAnn. Players online at the first server tick get the
            // advancement once per nexus, not again after each reload.
            if (!awakeningAnnounced) {
                for (ServerPlayer p : sl.getServer().getPlayerList().getPlayers()) {
                    Advancements.award(p, Advancements.AWAKENING);
                }
                awakeningAnnounced = true;
            }
            // This sits before the cycle gate, so while boosting the builders run on every tick
            // rather than once per cycle.
            if (this.boostTicks > 0) boostStep(sl);
            // everything below runs once per cycle
            int cycle = Config.CYCLE_TICKS.get();
            if (this.tickCount % cycle != 0) return;
            // A defeated nexus still refreshes the boss bar each cycle but does no other work.
            if (this.getState() == NexusState.DEFEATED) {
                NexusManager.updateBossBar(sl.getServer(), NexusManager.primaryNexus(sl));
                return;
            }
            // Invulnerability is reasserted from the state every cycle. Any outside change to the
            // flag lasts at most one cycle.
            this.setInvulnerable(this.getState() == NexusState.ACTIVE);
            // an active nexus stays at full health
            if (this.getState() == NexusState.ACTIVE) this.setHealth(this.getMaxHealth());
            updatePhase(sl);
            int needed = Config.CDU_NEEDED.get();
            // The count is compared with needed. Reaching it opens the nexus, and dropping below
            // it while vulnerable seals it again.
            int activeCdus = SporeRefs.countActiveCdus(sl, this.blockPosition(), Config.CDU_RADIUS.get(), needed);
            // The two branches form a toggle that touches only ACTIVE and VULNERABLE. Any other
            // state is left as it is.
            if (this.getState() == NexusState.ACTIVE && activeCdus >= needed) {
                this.setState(NexusState.VULNERABLE); this.setInvulnerable(false);
                broadcastDebug(sl, "message.solvario.vulnerable");
                playForAll(sl.getServer(), "minecraft:block.glass.break", 1.0F, 0.6F);
            } else if (this.getState() == NexusState.VULNERABLE && activeCdus < needed) {
                this.setState(NexusState.ACTIVE); this.setInvulnerable(true);
                broadcastDebug(sl, "message.solvario.resealed");
            }
            // Growth, spawning, chunk loading and building run only while ACTIVE. Once opened, a
            // vulnerable nexus stops spreading and attacking until it reseals.
            if (this.getState() == NexusState.ACTIVE) {
                // Growth runs first, so the subsystems below that read the covered and owned
                // radius see this cycle's value.
                NexusGrowth.tick(sl, this, this.growthState);
                NexusGrowth.tickMaintenance(sl, this, this.growthState, NexusGrowth.MAINTENANCE_SAMPLES, this.ownedRadius());
                NexusGrowth.tickCreep(sl, this, this.growthState, this.ownedRadius());
                maybeSpawnDefenders(sl);
                maybeApplyAura(sl);
                maybeActiveDefense(sl);
                maybeLaunchWave(sl);
                // Boolean.TRUE.equals treats a null config value as off. The square is forced again
                // each cycle, as another Nexus's release may have dropped chunks it shares.
                if (Boolean.TRUE.equals(Config.KEEP_LOADED.get())) {
                    // Forcing the whole square again each cycle is cheap to repeat and restores
                    // chunks that a structure release or another nexus has dropped.
                    forceChunks(sl, true); this.chunksForced = true;
                } else if (this.chunksForced) {
                    forceChunks(sl, false); this.chunksForced = false;
                }
                tickFrontChunks(sl);
                maybeHunt(sl);
                // A campaign started here has siegeNextWave set to now. tickSiege, right after,
                // therefore fires its first wave in the same cycle.
                maybeSiege(sl);
                tickSiege(sl);
                sweepHunters(sl);
                tickBiomass(sl);
                tickScent(sl);
                tickProto(sl);
                tickStructures(sl);
                tickDome(sl);
            }
            // This award runs in every non-defeated state, including VULNERABLE, unlike the block
            // above.
            awardThirdWheelForNearby(sl);
            NexusManager.updateBossBar(sl.getServer(), NexusManager.primaryNexus(sl));
        }
    }

    /**
     * Registration is skipped for defeated nexi and outside the overworld. Every other nexus has
     * its id added to the saved data the first time it is seen.
     */
    private void registerIfMissing(ServerLevel sl) {
        // a defeated nexus never registers again
        if (this.getState() == NexusState.DEFEATED) return;
        // only overworld nexi are registered
        if (sl.dimension() != Level.OVERWORLD) return;
        NexusSavedData d = NexusSavedData.get(sl);
        // count each nexus only the first time its id is seen
        if (!d.nexusIds.add(this.getUUID())) return;
        // Only a newly added id raises the lifetime count. die later compares that count with two.
        d.totalEverSpawned++;
        d.setDirty();
        SolvaRio.LOGGER.info("[Solvario] adopted an unregistered Nexus at {}", this.blockPosition());
    }

    // =========================
    // lifecycle
    // =========================

    private void updatePhase(ServerLevel sl) {
        // Runs once per cycle: it accrues points, fires phase hooks, drains hunt pressure and
        // updates the attack pause. before is captured first, so a phase change caused by this
        // cycle's gain is detected below.
        int perPhase = Config.POINTS_PER_PHASE.get();
        int buffer = Config.FINAL_PHASE_BUFFER.get();
        int cycle = Config.CYCLE_TICKS.get();
        int before = this.getPhase();

        // gain points over time while active, up to the ceiling PhaseProgress allows
        if (this.getState() == NexusState.ACTIVE) {
            // zone gate: the covered area has reached the current phase's
            // target radius, or growth has idled for 20 cycles
            boolean zoneCaught = !Config.REQUIRE_ZONE_CAUGHT_UP.get()
                    || this.growthState.covered() + 0.5 >= NexusGrowth.phaseTargetRadius(before)
                    || this.growthState.idleCycles() >= NexusGrowth.IDLE_GATE_CYCLES;
            // The zone check allows half a block of tolerance: covered 39.6 against a target of 40
            // already counts as caught up. The result and AUTO_ESCALATE go to PhaseProgress, which
            // returns the highest total the gain may reach.
            double ceiling = PhaseProgress.gainCeiling(this.getPoints(), perPhase, buffer,
                    Config.AUTO_ESCALATE.get(), zoneCaught);
            // Gain per cycle is the per-second rate times the cycle length in seconds. A rate of
            // 0.5 with a 40-tick cycle adds 1.0 point, and the ceiling then trims it.
            double next = Math.min(this.getPoints() + gainPerSecond(before) * (cycle / 20.0), ceiling);
            // Only increases are written. A ceiling below the current points never lowers them
            // here.
            if (next > this.getPoints()) this.setPoints((float) next);
        }
        // the phase is derived from the points
        int after = this.getPhase();
        // A gain that crosses several phases at once fires a single onPhaseUp with the final
        // phase.
        if (after > before) onPhaseUp(sl, after);
        else if (after < before) onPhaseDown(sl, after);
        else this.phaseTimer += cycle;

        // hunt pressure drains over time
        long nowT = sl.getGameTime();
        // On the first run after spawn or load there is no earlier stamp. Starting the clock now
        // means no drain is applied for the unknown gap.
        if (this.lastPressureTick == Long.MIN_VALUE) this.lastPressureTick = nowT;
        // Converts the quiet time since the last cycle to seconds, never negative. For example, 40
        // ticks give 2.0 seconds of recovery for HuntPressure.drain.
        double quiet = Math.max(0L, nowT - this.lastPressureTick) / 20.0;
        this.lastPressureTick = nowT;
        this.huntPressure = HuntPressure.drain(this.huntPressure, quiet, Config.HUNT_PRESSURE_RECOVERY.get());

        // pause attacks while the phase fraction is low, with hysteresis:
        // pause below one threshold, resume above the other
        if (Config.ATTACK_PAUSE_ENABLED.get() && after >= Config.ATTACK_PAUSE_FROM_PHASE.get() - 1) {
            // The config phase is compared minus one, matching the zero-based phases used here,
            // where phase 3 is shown as IV elsewhere. Below that phase, and when the feature is
            // off, the pause is forced off.
            double below = Config.ATTACK_PAUSE_BELOW.get();
            // The resume threshold is never below the pause threshold. With below = 0.2 and above
            // = 0.4, a fraction of 0.1 pauses, 0.3 keeps whatever the flag was, and 0.5 resumes.
            double above = Math.max(Config.ATTACK_RESUME_ABOVE.get(), below);
            float f = this.phaseFraction();
            if (f < below) this.attacksPaused = true;
            else if (f > above) this.attacksPaused = false;
        } else {
            this.attacksPaused = false;
        }
    }

    /**
     * Region tickets placed by tickFrontChunks expire after this many ticks unless they are
     * renewed.
     */
    private static final int FRONT_TICKET_TICKS = 200;
    private static final int FRONT_CHUNK_CYCLES = 4;

    /** Keeps the chunks at the growth front ticking with short-lived region tickets. */
    private void tickFrontChunks(ServerLevel sl) {
        if (!Config.FRONT_CHUNK_LOADING.get()) return;
        if (--this.frontChunkCooldown > 0) return;
        // refresh at most every FRONT_CHUNK_CYCLES cycles and within half the ticket lifetime
        int cycle = Math.max(1, Config.CYCLE_TICKS.get());
        // This sets how many cycles pass until the next refresh. A 20-tick cycle gives min(4,
        // 100/20 = 5) = 4. A 40-tick cycle gives 2. A 200-tick cycle gives 0, which is raised to
        // 1.
        this.frontChunkCooldown = Math.max(1, Math.min(FRONT_CHUNK_CYCLES, (FRONT_TICKET_TICKS / 2) / cycle));
        for (var k : this.growthState.frontChunks(NexusGrowth.FRONT_CHUNKS)) {
            // Each key is a packed chunk position returned by the growth state for its front. The
            // ticket uses that chunk both as its centre and as its key, so re-adding the same
            // chunk just renews it.
            ChunkPos cp = new ChunkPos(k);
            // region ticket, not a forced chunk: it expires on its own
            sl.getChunkSource().addRegionTicket(FRONT_TICKET, cp, 1, cp);
        }
    }

    /**
     * Tickets are ordered by packed chunk coordinate and carry the 200-tick lifetime, after which
     * the server drops them on its own.
     */
    private static final TicketType<ChunkPos> FRONT_TICKET =
            TicketType.create("solvario_front", Comparator.comparingLong(ChunkPos::toLong), FRONT_TICKET_TICKS);

    /** Points per second for a phase; phases past the table use its last entry. */
    private static double gainPerSecond(int phase) {
        List<? extends Number> rates = Config.GAIN_PER_SECOND.get();
        if (rates.isEmpty()) return 0.0;
        // The index is clamped to the table. With three rates, phase 5 reads index 2 and a
        // negative phase reads index 0. An empty table above yields no gain at all.
        Number v = rates.get(Math.max(0, Math.min(phase, rates.size() - 1)));
        // A null entry in the rate list counts as zero gain rather than failing.
        return v == null ? 0.0 : v.doubleValue();
    }

    /**
     * True while a living proto is near the nexus (configured range, or the
     * infected radius with a 32-block minimum); rechecked at most every
     * ANCHOR_INTERVAL ticks.
     */
    private boolean protoAnchorActive(ServerLevel sl) {
        // With the anchor disabled this returns false without updating the cached flag or the
        // check time.
        if (!Config.PROTO_ANCHOR.get()) return false;
        long now = sl.getGameTime();
        // While the cache window is open the stored answer is returned. The entity scan only runs
        // once every ANCHOR_INTERVAL ticks.
        if (lastAnchorCheck != Long.MIN_VALUE && now - lastAnchorCheck < ANCHOR_INTERVAL) return anchored;
        lastAnchorCheck = now;
        ResourceLocation pid = ResourceLocation.fromNamespaceAndPath("spore", "proto");
        // If the proto type is not registered, nothing can anchor, and the cached flag is cleared
        // to match.
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(pid)) { anchored = false; return false; }
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(pid);
        int cfg = Config.PROTO_ANCHOR_RANGE.get();
        // A configured range above 0 takes priority. Otherwise the range follows the infected
        // radius with a floor: radius 20 gives 32, radius 50 gives 50.
        double r = cfg > 0 ? cfg : Math.max(this.getInfectedRadius(), 32.0);
        AABB box = new AABB(this.getX() - r, this.getY() - 64, this.getZ() - r,
                this.getX() + r, this.getY() + 64, this.getZ() + r);
        anchored = !sl.getEntitiesOfClass(Entity.class, box, e -> e.getType() == type && e.isAlive()).isEmpty();
        return anchored;
    }

    /** Was a living proto anchoring this nexus at the last check? */
    public boolean isAnchored() { return this.anchored; }

    /**
     * Removes points, never below the floor PhaseProgress gives (which
     * depends on a live proto anchor); a lost phase runs the phase-down hook.
     */
    public void losePoints(ServerLevel sl, double amount) {
        // Zero or negative amounts are ignored, so this method can never add points.
        if (amount <= 0) return;
        // The anchor lookup happens inside the floor calculation, so isAnchored reflects the last
        // loss that arrived after the cache window expired.
        double floor = PhaseProgress.lossFloor(this.getPoints(), Config.POINTS_PER_PHASE.get(), this.protoAnchorActive(sl));
        int before = this.getPhase();
        // Points are reduced but held at the floor. For example, 250 points with a floor of 200
        // and a loss of 80 leave 200, not 170.
        this.setPoints((float) Math.max(floor, this.getPoints() - amount));
        int after = this.getPhase();
        if (after < before) onPhaseDown(sl, after);
    }

    // growth parks instead of resetting
    private void onPhaseDown(ServerLevel sl, int np) {
        // Losing a phase resets the phase timer and lifts the attack pause. Dropping below phase 3
        // also ends any running siege campaign. Growth is parked rather than cleared, so progress
        // is kept.
        this.phaseTimer = 0;
        this.attacksPaused = false;
        if (np < 3) { this.siegeWavesLeft = 0; this.siegeTargets.clear(); }
        this.growthState.park();
        broadcastDebug(sl, np == 0 ? "message.solvario.rollback" : "message.solvario.regress");
        playForAll(sl.getServer(), "minecraft:entity.warden.heartbeat", 1.0F, 0.4F);
    }

    /**
     * Gaining a phase resets the timer and parks growth, as a loss does. Reaching phase 3, shown
     * as IV, awards every online player.
     */
    private void onPhaseUp(ServerLevel sl, int np) {
        this.phaseTimer = 0;
        this.growthState.park();
        broadcastDebug(sl, "message.solvario.phase." + np);
        playForAll(sl.getServer(), "minecraft:entity.warden.heartbeat", 1.5F, 0.6F);
        if (np == 3) {
            for (ServerPlayer p : sl.getServer().getPlayerList().getPlayers()) Advancements.award(p, Advancements.LONG_AWAITED);
        }
    }

    /** Sets the total points; a phase change runs the matching hook. */
    public void commandSetPoints(double total) {
        // A jump of several phases still fires one hook with the new phase. On a client-side
        // instance only the points change, and no hook runs.
        int before = this.getPhase();
        this.setPoints((float) total);
        if (this.level() instanceof ServerLevel sl) {
            if (this.getPhase() > before) onPhaseUp(sl, this.getPhase());
            else if (this.getPhase() < before) onPhaseDown(sl, this.getPhase());
        }
    }

    /**
     * Repairs one random layer of the core tower once per repair cooldown,
     * fixing up to TOWER_REPAIR_BLOCKS blocks. Paused while boosting.
     */
    private void maintainTower(ServerLevel sl) {
        // A seed of 0 means no tower has been queued yet. The seed is also the blueprint that
        // repairTowerLayer rebuilds from.
        long seed = this.structuresState.towerSeed;
        if (seed == 0L) return;
        if (this.boostTicks > 0) return;
        // The tower repair counts with domeState.cooldown. While a tower is queued, tickDome
        // returns before its own dome code, so the counter serves only the tower.
        if (++this.domeState.cooldown < Config.TOWER_REPAIR_COOLDOWN.get()) return;
        this.domeState.cooldown = 0;
        // dy falls in 0 to height inclusive, so the top layer of the tower can also be chosen for
        // repair.
        int dy = sl.getRandom().nextInt(CoreTower.height(seed) + 1);
        StructureBuilder.repairTowerLayer(sl, this.blockPosition(), seed, dy, Config.TOWER_REPAIR_BLOCKS.get());
    }

    private boolean towerStands() { return this.structuresState.towerBuilt; }
    private boolean towerQueued() { return this.structuresState.towerSeed != 0L; }
    /**
     * This is the radius the terraform must leave clear around the nexus: the tower's bounding
     * radius plus 2 once a tower is queued, and 0 before that.
     */
    private int towerKeepClear() { return this.structuresState.towerSeed != 0 ? CoreTower.boundingRadius() + 2 : 0; }

    /** Is this position within the infected radius plus the kill margin? */
    public boolean zoneContains(BlockPos at) {
        // The test is a horizontal disc and ignores height. With radius 40 and a margin of 8, a
        // position 48 blocks away in x and z still counts.
        double r = this.getInfectedRadius() + Config.KILL_RADIUS_MARGIN.get();
        double dx = at.getX() - this.getX(), dz = at.getZ() - this.getZ();
        return dx * dx + dz * dz <= r * r;
    }

    /** One of our troops was lost: raise hunt pressure. */
    public void recordTroopLost() {
        // Each loss raises the meter through HuntPressure.add, which is given the configured
        // maximum. The per-cycle drain in updatePhase brings it back down.
        this.huntPressure = HuntPressure.add(this.huntPressure, Config.HUNT_PRESSURE_MAX.get());
    }

    public boolean attacksPaused() { return this.attacksPaused; }
    public int garrison() { return this.garrison; }
    public int garrisonCap() { return this.garrisonCap; }
    public boolean huntsHeld() { return this.huntsHeld; }
    public double huntPressure() { return this.huntPressure; }
    public int creepQueued() { return this.growthState.creepSize(); }

    /**
     * Debug trigger for one subsystem, through the normal code paths and
     * config gates. Returns null on success or the reason it was refused.
     */
    public String debugTrigger(ServerLevel sl, String what, Player who) {
        // The gate check runs first. The switch only sees subsystems that triggerBlockedBy
        // allowed, and its default case returns the same refusal text.
        String blocked = triggerBlockedBy(what);
        if (blocked != null) return blocked;
        switch (what) {
            // LONG_AGO makes now - lastDefenderTick exceed any interval, and force skips the
            // player-range check. The garrison cap and spawn-surface checks still apply.
            case "defenders" -> { this.lastDefenderTick = LONG_AGO; maybeSpawnDefenders(sl, true); }
            case "wave" -> { return debugSquad(sl, who, false); }
            case "hunt" -> { return debugSquad(sl, who, true); }
            case "siege" -> { return debugSiege(sl, who); }
            // Setting 1 makes nextProtoAt non-zero, so tickProto does not just schedule a spawn.
            // Any game time past 1 also counts as due.
            case "proto" -> { this.nextProtoAt = 1; tickProto(sl, true); }
            default -> { return "unknown subsystem"; }
        }
        return null;
    }

    /** Why a debug trigger is refused, or null when it may run. */
    private String triggerBlockedBy(String what) {
        if (this.getState() == NexusState.DEFEATED) return "the Nexus is defeated";
        return switch (what) {
            case "defenders" -> null;
            case "wave" -> Config.WAVES_ENABLED.get() ? null : "waves.enabled is false";
            case "hunt" -> !Config.HUNT_ENABLED.get() ? "hunt.enabled is false"
                    : getPhase() < 1 ? "hunts start at phase II" : null;
            case "siege" -> !Config.SIEGE_ENABLED.get() ? "siege.enabled is false"
                    : getPhase() < 3 ? "sieges start at phase IV" : null;
            case "proto" -> !Config.PROTO_ENABLED.get() ? "proto.enabled is false"
                    : getPhase() < 3 ? "Protos start at phase IV" : null;
            default -> "unknown subsystem";
        };
    }

    /** Wave or hunt squad at the given player, or the nearest one in this world. */
    private String debugSquad(ServerLevel sl, Player who, boolean hunt) {
        // A null caller, such as the console, falls back to the nearest player in this level,
        // creative and spectator players included.
        Player target = who != null ? who : nearestPlayerAnyMode(sl);
        if (target == null) return "no player in this world to send them after";
        if (target.level() != sl) return target.getName().getString() + " is in another dimension";
        long now = sl.getGameTime();
        if (hunt) {
            // reschedule this player's next regular hunt
            int interval = Math.max(20, Config.HUNT_INTERVAL_TICKS.get());
            // With an interval of 1200, the next regular hunt is scheduled 1200 to 1800 ticks
            // away, the same formula maybeHunt uses after a squad.
            nextHuntAt.put(target.getUUID(), now + interval + sl.getRandom().nextInt(interval / 2 + 1));
            spawnSquad(sl, target, Config.HUNT_SIZE.get(),
                    Config.HUNT_SPAWN_DISTANCE_MIN.get(), Config.HUNT_SPAWN_DISTANCE_MAX.get(),
                    "solvario_hunter", true, true, false);
        } else {
            // A manual wave also restarts the regular wave timer, so the next automatic wave waits
            // a full interval.
            this.lastWaveTick = now;
            int dist = Config.WAVE_SPAWN_DISTANCE.get();
            spawnSquad(sl, target, Config.WAVE_SIZE.get() + getPhase(), dist, dist,
                    "solvario_defender", false, false, false);
            playNearby(sl, "minecraft:entity.warden.roar", 1.0F, 0.7F, 96.0);
        }
        return null;
    }

    /** Siege: starts a campaign against one player at once. */
    private String debugSiege(ServerLevel sl, Player who) {
        // This replaces any running campaign with a single target. The first wave fires at once
        // through tickSiege, since siegeNextWave equals now.
        Player target = who != null ? who : nearestPlayerAnyMode(sl);
        if (target == null) return "no player in this world to besiege";
        if (target.level() != sl) return target.getName().getString() + " is in another dimension";
        long now = sl.getGameTime();
        this.siegeTargets.clear();
        this.siegeTargets.add(target.getUUID());
        this.siegeWavesLeft = Config.SIEGE_WAVE_COUNT.get();
        this.siegeNextWave = now;
        this.lastSiegeTick = now;
        this.siegeInterval = rollSiegeInterval(sl);
        broadcastDebug(sl, "message.solvario.siege");
        tickSiege(sl);
        return null;
    }

    /**
     * Unlike nearbyPlayers, this ignores game mode and has no range limit. It returns null only
     * when the level has no players.
     */
    private Player nearestPlayerAnyMode(ServerLevel sl) {
        Player best = null;
        double bestD = Double.MAX_VALUE;
        for (Player p : sl.players()) {
            double d2 = p.distanceToSqr(this);
            if (d2 < bestD) { bestD = d2; best = p; }
        }
        return best;
    }

    /** Starts a structure of the given type at a position; the core tower keeps the given y. */
    public boolean debugBuild(ServerLevel sl, int type, BlockPos at) {
        // The request is refused when the active list is full, and it never uses the queue.
        // Non-tower types snap to the top surface, while the tower keeps the given height.
        if (this.structuresState.active.size() >= Config.STRUCT_MAX_ACTIVE.get()) return false;
        StructureBuilder.Pending p = new StructureBuilder.Pending();
        p.type = type;
        p.x = at.getX();
        p.z = at.getZ();
        p.y = type == StructureBuilder.TYPE_CORE_TOWER
                ? at.getY()
                : sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        at.getX(), at.getZ());
        p.progress = 0;
        p.seed = sl.getRandom().nextLong();
        // The nexus column is recorded as the anchor for every type, as emitStructure does only
        // for tentacles and arches.
        p.tx = this.blockPosition().getX();
        p.tz = this.blockPosition().getZ();
        this.structuresState.active.add(p);
        return true;
    }

    /** Clears the growth state so the zone grows again from scratch. */
    public void debugRegrow() { this.growthState.clear(); }

    // =========================
    // fast-forward (boost)
    // =========================

    private int structuresPlanned() {
        // Counts the builds unlocked so far, mirroring the quotas unlockStructures fills. Phase II
        // adds tendrils, cysts and optional nests. Phase III adds optional spires and tentacles,
        // one tower, and optional arches and pools.
        StructureBuilder.State s = this.structuresState;
        boolean extras = Config.STRUCT_EXTRAS.get();
        int n = 0;
        if (s.queueInitP2) n += StructureBuilder.TENDRIL_COUNT + StructureBuilder.CYST_COUNT
                + (extras ? StructureBuilder.NEST_COUNT : 0);
        if (s.queueInitP3) n += (Config.STRUCT_SPIRES.get() ? StructureBuilder.SPIRE_COUNT : 0)
                + (Config.STRUCT_SPIRES.get() ? StructureBuilder.TENTACLE_COUNT : 0)
                + 1
                + (extras ? StructureBuilder.ARCH_COUNT : 0) + (extras ? StructureBuilder.POOL_COUNT : 0);
        return n;
    }

    /**
     * Counts quotas not yet emitted plus builds still active or queued. progressLine subtracts
     * this from the planned count to show finished builds.
     */
    private int structuresOwed() {
        StructureBuilder.State s = this.structuresState;
        return s.tendrilsLeft + s.cystsLeft + s.nestsLeft + s.spiresLeft
                + s.tentaclesLeft + s.archesLeft + s.poolsLeft + s.towerLeft
                + s.active.size() + s.queue.size();
    }

    /**
     * Holds the last progress line broadcast. Starting empty means the first report always goes
     * out.
     */
    private String lastProgress = "";

    private void reportProgress(ServerLevel sl) {
        String line = progressLine();
        if (line.equals(this.lastProgress)) return; // only broadcast changes
        this.lastProgress = line;
        broadcastDebugRaw(sl, line);
    }

    private String progressLine() {
        // The floor of 1 avoids dividing by zero, and coverage past the target is capped at 100%.
        // For example, covered 30 against a target of 40 shows 75%.
        double target = Math.max(1.0, this.getInfectedRadius());
        int zonePct = (int) Math.round(100.0 * Math.min(1.0, this.coveredRadius() / target));
        int planned = structuresPlanned();
        // Clamped at 0 because debugBuild can add active builds outside the plan, which can make
        // the owed count exceed the planned count.
        int built = Math.max(0, planned - structuresOwed());
        return String.format("[Solvario] fast-forward: zone %d%% (%d/%d blocks), terraform %s, structures %d/%d, shell %s",
                zonePct, (int) this.coveredRadius(), (int) target, terraformProgress(),
                built, planned, towerStands() ? "tower" : isDomeBuilt() ? "dome" : "building");
    }

    private String terraformProgress() {
        BiomassBuilder.State b = this.biomassState;
        // During the first pass the ring is shown against the outer radius, such as ring 12/40.
        // Both numbers are kept at least 1, and the ring is never shown above the outer value.
        if (b.sweeps == 0) return String.format("ring %d/%d (first pass)",
                Math.min(b.ring, Math.max(1, terraformOuter())), Math.max(1, terraformOuter()));
        return b.dirty ? "working" : (b.lastClean ? "settled" : "checking");
    }

    /** Runs the builders several steps per tick while boosting. */
    private void driveBuilders(ServerLevel sl) {
        // Growth steps once, then eight rounds of biomass, structure and dome steps follow. Each
        // round presets the cooldowns so the next check passes. For structures, the preset plus
        // one CYCLE_TICKS already meets STRUCT_COOLDOWN, and the biomass and dome counters pass
        // after their single increment.
        NexusGrowth.tick(sl, this, this.growthState);
        for (int s = 0; s < BOOST_BUILDER_STEPS; s++) {
            // preset the cooldowns so every step does work
            this.biomassState.cooldown = Config.BIOMASS_COOLDOWN.get();
            tickBiomass(sl);
            this.structuresState.cooldown = Config.STRUCT_COOLDOWN.get();
            tickStructures(sl);
            this.domeState.cooldown = Math.max(DomeBuilder.LAYER_COOLDOWN, DomeBuilder.MAINTENANCE_COOLDOWN);
            // Clearing the shell start time skips the one-minute pause between dome shells while
            // boosting.
            this.domeState.nextShellTick = 0;
            tickDome(sl);
        }
    }

    /** Turns the boost on (for BOOST_MAX_TICKS) or off. */
    public void setBoost(ServerLevel sl, boolean on) {
        // The boost lasts BOOST_MAX_TICKS unless it is switched off. It is saved as nx_boost, so a
        // reload does not cancel it.
        this.boostTicks = on ? BOOST_MAX_TICKS : 0;
        broadcastDebugRaw(sl, on ? "[Solvario] boost on - timers shortened, nothing else changed"
                : "[Solvario] boost off");
    }

    private void boostStep(ServerLevel sl) {
        // The counter is decremented before the check, so the last remaining tick only announces
        // expiry and builds nothing.
        if (--this.boostTicks <= 0) {
            broadcastDebugRaw(sl, "[Solvario] boost expired");
            return;
        }
        // The counter keeps running while the nexus is not ACTIVE. Boost time is spent even when
        // nothing is built.
        if (this.getState() != NexusState.ACTIVE) return;
        // A report goes out when the remaining ticks hit a multiple of 60, and reportProgress
        // suppresses lines that have not changed.
        if (this.boostTicks % BOOST_REPORT_TICKS == 0) reportProgress(sl);
        driveBuilders(sl);
    }

    /** Only players outside creative and spectator count. */
    private boolean anyPlayerWithin(ServerLevel sl, double r) {
        // Distances are compared squared and strictly, so a player exactly r blocks away does not
        // count.
        double r2 = r * r;
        for (ServerPlayer p : sl.players()) {
            if (!isCreativeOrSpectator(p) && p.distanceToSqr(this) < r2) return true;
        }
        return false;
    }

    private void maybeSpawnDefenders(ServerLevel sl) { maybeSpawnDefenders(sl, false); }

    /** force skips the nearby-player check. */
    private void maybeSpawnDefenders(ServerLevel sl, boolean force) {
        long now = sl.getGameTime();
        // The timer is checked first, then player range. lastDefenderTick only moves when both
        // pass, so an area without players is retried every cycle.
        if (now - lastDefenderTick < Config.DEFENDER_SPAWN_INTERVAL_TICKS.get()) return;
        if (!force && !anyPlayerWithin(sl, 256.0)) return;
        lastDefenderTick = now;

        // The census box spans the infected radius, at least 24 blocks, horizontally and 48 blocks
        // up and down. Only spore mobs other than the nexus are counted.
        double r = Math.max(this.getInfectedRadius(), 24.0);
        AABB box = new AABB(this.getX() - r, this.getY() - 48, this.getZ() - r,
                this.getX() + r, this.getY() + 48, this.getZ() + r);
        long alive = sl.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != this && SporeRefs.isSporeMob(e)).size();
        // a max of 0 turns the garrison off; otherwise the cap grows with the phase
        int max = Config.DEFENDER_MAX.get();
        if (max <= 0) { this.garrison = 0; this.garrisonCap = 0; return; }
        // Example caps: a max of 20 gives 5 at phase 0, 10 at phase 1, 15 at phase 2 and 20 at
        // phase 3. With a max of 2, the min(3, max) floor keeps the cap at 2 in every phase.
        int cap = Math.max(Math.min(3, max),
                (int) (max * (0.25 + 0.75 * (getPhase() / 3.0))));
        this.garrison = (int) alive;
        this.garrisonCap = cap;
        // At most one defender spawns per pass, so a shortfall is filled one mob per spawn
        // interval.
        if (alive >= cap) return;

        // from phase III, 12% of spawns try the Organoid pool; an unknown id
        // falls back to the tier roll
        List<? extends String> org = Config.ORGANOID_POOL.get();
        ResourceLocation id;
        // From phase 2 on, 12 rolls out of 100 try the Organoid pool when it is non-empty. An id
        // that does not parse or is not registered falls back to pickFromTier.
        if (getPhase() >= 2 && !org.isEmpty() && sl.getRandom().nextInt(100) < 12) {
            id = ResourceLocation.tryParse(org.get(sl.getRandom().nextInt(org.size())));
            if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) id = pickFromTier(sl);
        } else {
            id = pickFromTier(sl);
        }
        if (id == null) return; // every pool empty

        // spawn somewhere inside the zone, independent of the players
        double a = sl.getRandom().nextDouble() * Math.PI * 2.0;
        // The distance falls between 40% and 100% of the radius. With r = 50, a defender lands 20
        // to 50 blocks from the nexus.
        double dist = (0.4 + 0.6 * sl.getRandom().nextDouble()) * r;
        // The cast truncates toward zero rather than flooring. Columns on the negative side are
        // rounded toward the nexus.
        int x = (int) (this.getX() + Math.cos(a) * dist), z = (int) (this.getZ() + Math.sin(a) * dist);
        int sy = spawnSurface(sl, x, z);
        if (sy == NO_SURFACE) return;
        SporeRefs.spawnById(sl, id, x + 0.5, sy, z + 0.5, "solvario_defender");
    }

    // returned by spawnSurface for columns that are not loaded
    private static final int NO_SURFACE = Integer.MIN_VALUE;

    /**
     * Only checks whether the column is loaded at sea-level height before asking SporeRefs for the
     * surface. A spawn never loads a chunk just to find ground.
     */
    private static int spawnSurface(ServerLevel sl, int x, int z) {
        if (!sl.isLoaded(new BlockPos(x, sl.getSeaLevel(), z))) return NO_SURFACE;
        return SporeRefs.surfaceY(sl, x, z);
    }

    /**
     * Phases 3 and above share the default weight row, and each row sums to 100.
     */
    private ResourceLocation pickFromTier(ServerLevel sl) {
        // weights by phase: tier1, tier2, tier3, experiment
        int[] w = switch (getPhase()) {
            case 0 -> new int[]{88, 10, 0, 2};
            case 1 -> new int[]{50, 35, 8, 7};
            case 2 -> new int[]{22, 40, 30, 8};
            default -> new int[]{8, 34, 50, 8};
        };
        int total = w[0] + w[1] + w[2] + w[3];
        // re-roll up to 10 times when the pool is empty or the id is unknown
        for (int attempt = 0; attempt < 10; attempt++) {
            int roll = sl.getRandom().nextInt(total);
            // The loop walks cumulative weights. At phase 1 the weights are {50, 35, 8, 7}: a roll
            // of 60 passes 50 and stops at 85, picking tier 2, while a roll of 95 passes 50, 85
            // and 93 and lands on the experiment pool. A zero weight, such as tier 3 at phase 0,
            // is never picked.
            int cat = 0, acc = 0;
            while (cat < 3 && roll >= (acc += w[cat])) cat++;
            List<? extends String> pool = switch (cat) {
                case 0 -> Config.TIER1_POOL.get();
                case 1 -> Config.TIER2_POOL.get();
                case 2 -> Config.TIER3_POOL.get();
                default -> Config.EXPERIMENT_POOL.get();
            };
            if (pool.isEmpty()) continue;
            ResourceLocation id = ResourceLocation.tryParse(pool.get(sl.getRandom().nextInt(pool.size())));
            if (id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id)) return id;
        }
        // After ten misses the method returns null, and every caller skips that spawn.
        return null;
    }

    private void maybeApplyAura(ServerLevel sl) {
        long now = sl.getGameTime();
        if (now - lastAuraTick < AURA_INTERVAL) return;
        // lastAuraTick only advances once a player is within 32 blocks. The aura therefore fires
        // on the first cycle after someone arrives, not a full interval later.
        if (!anyPlayerWithin(sl, 32.0)) return;
        lastAuraTick = now;
        AABB box = new AABB(this.getX() - AURA_RADIUS, this.getY() - AURA_RADIUS, this.getZ() - AURA_RADIUS,
                this.getX() + AURA_RADIUS, this.getY() + AURA_RADIUS, this.getZ() + AURA_RADIUS);
        // Effects last 120 ticks, twice AURA_INTERVAL, so they are renewed before they expire
        // while targets stay in the box.
        int dur = 120;
        boolean anyHit = false;
        for (LivingEntity le : sl.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != this && !SporeRefs.isSporeMob(e) && !(e instanceof Player p && isCreativeOrSpectator(p)))) {
            // wither, weakness, mining fatigue, hunger and darkness
            le.addEffect(new MobEffectInstance(MobEffects.WITHER, dur, 0, false, true));
            le.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, dur, 0, false, true));
            // An amplifier of 1 means level II, used here for mining fatigue and hunger. The other
            // effects stay at level I.
            le.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, dur, 1, false, true));
            le.addEffect(new MobEffectInstance(MobEffects.HUNGER, dur, 1, false, true));
            // The last constructor flag turns off the particles for darkness, while the other
            // effects show theirs.
            le.addEffect(new MobEffectInstance(MobEffects.DARKNESS, dur, 0, false, false));
            anyHit = true;
        }
        if (anyHit) playNearby(sl, "minecraft:block.sculk_sensor.clicking", 0.5F, 0.5F, 48);
    }

    private void maybeActiveDefense(ServerLevel sl) {
        long now = sl.getGameTime();
        if (now - lastDefenseTick < DEFENSE_INTERVAL) return;
        // detection range: 30% of the max radius, at least 16 blocks
        double dr = 0.3 * NexusGrowth.maxRadius();
        // The range is 30% of the maximum radius, with a floor of 16. A maximum radius of 200
        // gives 60 blocks, and below about 53 the floor applies.
        if (dr < 16) dr = 16;
        List<Player> near = nearbyPlayers(sl, 0, dr);
        if (near.isEmpty()) return;
        // This takes the first qualifying player in the level's player order, not necessarily the
        // nearest one.
        Player target = near.get(0);
        lastDefenseTick = now;

        // a scent on the target first, then a small strike force around them
        ResourceLocation scentId = ResourceLocation.fromNamespaceAndPath("spore", "scent");
        if (BuiltInRegistries.ENTITY_TYPE.containsKey(scentId)) {
            // The scent spawns on the target's exact position, before the strike force around
            // them.
            SporeRefs.spawnById(sl, scentId, target.getX(), target.getY(), target.getZ(), "solvario_scent");
        }

        for (int i = 0; i < SURGE_COUNT; i++) {
            ResourceLocation id = pickFromTier(sl);
            if (id == null) continue; // no usable id in any pool
            double a = sl.getRandom().nextDouble() * Math.PI * 2.0;
            // Strike mobs land 4 to 8 blocks from the target, on the loaded surface at that spot.
            double d = 4 + sl.getRandom().nextDouble() * 4;
            int x = (int) (target.getX() + Math.cos(a) * d), z = (int) (target.getZ() + Math.sin(a) * d);
            int sy = spawnSurface(sl, x, z);
            if (sy == NO_SURFACE) continue;
            Entity e = SporeRefs.spawnById(sl, id, x + 0.5, sy, z + 0.5, "solvario_defender");
            // Only Mob results can be given a target. Other entity types from the pools spawn
            // without one.
            if (e instanceof Mob mob) mob.setTarget(target);
        }
    }

    private void maybeLaunchWave(ServerLevel sl) {
        if (!Config.WAVES_ENABLED.get()) return;
        // no waves while attacks are paused
        if (this.attacksPaused) return;
        long now = sl.getGameTime();
        if (now - lastWaveTick < Config.WAVE_INTERVAL_TICKS.get()) return;
        double rad = Math.max(this.getInfectedRadius(), 8.0);
        // Only non-creative, non-spectator players inside the zone radius, at least 8 blocks, draw
        // waves. Players outside are handled by hunts.
        List<Player> targets = nearbyPlayers(sl, 0, rad);
        if (targets.isEmpty()) return;
        lastWaveTick = now;
        int dist = Config.WAVE_SPAWN_DISTANCE.get();
        for (Player target : targets) {
            // wave size grows with the phase
            int size = Config.WAVE_SIZE.get() + getPhase();
            // Each player in the zone gets a separate squad of WAVE_SIZE plus the phase index,
            // spawned exactly WAVE_SPAWN_DISTANCE away.
            spawnSquad(sl, target, size, dist, dist, "solvario_defender", false, false, false);
        }
        broadcastDebug(sl, "message.solvario.wave");
        playNearby(sl, "minecraft:entity.warden.roar", 1.0F, 0.7F, 96);
    }

    private void maybeHunt(ServerLevel sl) {
        if (!Config.HUNT_ENABLED.get() || getPhase() < 1) { this.huntsHeld = false; return; }
        // no hunts while attacks are paused
        if (this.attacksPaused) { this.huntsHeld = false; return; }
        // losses hold hunts back
        if (!hasTroopsToSpare()) return;
        long now = sl.getGameTime();
        double rad = Math.max(this.getInfectedRadius(), 8.0);
        int maxRange = Config.HUNT_MAX_RANGE.get();
        // Targets lie between the zone radius and HUNT_MAX_RANGE. Players inside the zone are left
        // to waves.
        List<Player> targets = nearbyPlayers(sl, rad, maxRange);
        if (targets.isEmpty()) return;
        int interval = Math.max(20, Config.HUNT_INTERVAL_TICKS.get());
        int dMin = Config.HUNT_SPAWN_DISTANCE_MIN.get(), dMax = Config.HUNT_SPAWN_DISTANCE_MAX.get();

        for (Player target : targets) {
            UUID id = target.getUUID();
            // new targets get a random first delay instead of an instant squad
            if (!nextHuntAt.containsKey(id)) {
                // With an interval of 1200, a new target's first squad comes anywhere from 0 to
                // 1199 ticks later.
                nextHuntAt.put(id, now + sl.getRandom().nextInt(interval)); continue;
            }
            if (now < nextHuntAt.get(id)) continue;
            // The next due time falls between one and one and a half intervals away, with the
            // extra half chosen at random.
            nextHuntAt.put(id, now + interval + sl.getRandom().nextInt(interval / 2 + 1));
            spawnSquad(sl, target, Config.HUNT_SIZE.get(), dMin, dMax, "solvario_hunter", true, true, false);
        }
    }

    /** Hunts are held while hunt pressure is high, with pause/resume hysteresis. */
    private boolean hasTroopsToSpare() {
        if (!Config.HUNT_REQUIRES_GARRISON.get()) return true;
        // HuntPressure.held receives the previous flag together with both thresholds, so the pause
        // and resume levels give hysteresis rather than flapping at one value.
        this.huntsHeld = HuntPressure.held(this.huntPressure, this.huntsHeld,
                Config.HUNT_PRESSURE_PAUSE.get(), Config.HUNT_PRESSURE_RESUME.get());
        return !this.huntsHeld;
    }

    /** Spawns a squad around the target, picking mobs from the phase's tier mix. */
    private void spawnSquad(ServerLevel sl, Player target, int size, int dMin, int dMax,
                            String tag, boolean persistent, boolean isHunter, boolean siege) {
        // The default picker rolls the phase tier mix for each mob separately.
        spawnSquad(sl, target, size, dMin, dMax, tag, persistent, isHunter, siege,
                () -> pickFromTier(sl));
    }

    /**
     * Spawns a squad around the target; the picker supplies each mob id and a
     * null id spawns nothing. In debug mode the target gets the tallies in chat.
     */
    private void spawnSquad(ServerLevel sl, Player target, int size, int dMin, int dMax,
                            String tag, boolean persistent, boolean isHunter, boolean siege,
                            Supplier<ResourceLocation> picker) {
        boolean phase4 = getPhase() >= 3;
        // The marker is applied to the target before any mob spawns, so it lasts 4800 ticks even
        // if every spawn then fails.
        if (isHunter) SporeRefs.applyMarker(target, 4800, 1);
        int spawned = 0, skipped = 0, unnamed = 0;
        for (int i = 0; i < size; i++) {
            ResourceLocation id = picker.get();
            if (id == null) { unnamed++; continue; }

            // hunters need an open spot under the sky; sieges retry farther out
            BlockPos pos;
            // Hunters and siege mobs use checked open-sky spots. Wave mobs go to the ground height
            // at a random point with no further checks.
            if (isHunter) {
                pos = pickSpawnPos(sl, target, dMin, dMax, SPAWN_RETRIES);
                if (pos == null && siege) pos = pickSpawnPos(sl, target, dMin, SIEGE_FALLBACK_RADIUS, SIEGE_FALLBACK_RETRIES);
                if (pos == null) { skipped++; continue; }
            } else {
                double a = sl.getRandom().nextDouble() * Math.PI * 2.0;
                // If dMax is below dMin, the random part becomes zero and every wave mob spawns
                // exactly dMin away.
                double d = dMin + sl.getRandom().nextDouble() * Math.max(0, dMax - dMin);
                int x = (int) (target.getX() + Math.cos(a) * d), z = (int) (target.getZ() + Math.sin(a) * d);
                pos = new BlockPos(x, SporeRefs.groundY(sl, x, z), z);
            }

            Entity e = SporeRefs.spawnById(sl, id, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, tag);
            if (e != null) {
                spawned++;
                if (e instanceof Mob mob) {
                    mob.setTarget(target);
                    if (persistent) mob.setPersistenceRequired();
                    if (isHunter) {
                        CompoundTag pd = mob.getPersistentData();
                        pd.putUUID("inf_target", target.getUUID());
                        // The mob is added to the hunters list, so sweepHunters can check its
                        // target and despawn it later.
                        hunters.add(mob.getUUID());
                        // hunters follow their target from up to 160 blocks
                        AttributeInstance fr = mob.getAttribute(Attributes.FOLLOW_RANGE);
                        // Follow range is only ever raised. A mob already above 160 keeps its own
                        // range.
                        if (fr != null) fr.setBaseValue(Math.max(fr.getBaseValue(), 160.0));
                        // phase IV hunters get fire resistance and speed
                        if (phase4) {
                            // The effects last 72000 ticks, an hour of game time, with particles
                            // hidden.
                            mob.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 72000, 0, false, false));
                            mob.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 72000, 0, false, false));
                        }
                    }
                }
            }
        }
        // Tallies go only to the target and only while debug messages are on, for example
        // spawned=3, no spot=1, no mob id=0.
        if (NexusSavedData.get(sl).debugMessages && target instanceof ServerPlayer sp) {
            sp.sendSystemMessage(Component.literal(String.format(
                    "[Solvario] %s squad: spawned=%d, no spot=%d, no mob id=%d",
                    siege ? "siege" : isHunter ? "hunter" : "wave", spawned, skipped, unnamed)));
        }
    }

    /** Prunes hunt timers and drops dead or orphaned hunters. */
    private void sweepHunters(ServerLevel sl) {
        // drop due timers of players who are offline or in another dimension
        long gt = sl.getGameTime();
        // Only due entries are pruned, and only when their player is offline or in another level.
        // Future timers and players still here keep their entries.
        nextHuntAt.entrySet().removeIf(e -> {
            if (e.getValue() > gt) return false;
            ServerPlayer pl = sl.getServer().getPlayerList().getPlayer(e.getKey());
            return pl == null || pl.level() != sl;
        });
        if (hunters.isEmpty()) return;
        long now = sl.getGameTime();
        Iterator<UUID> it = hunters.iterator();
        while (it.hasNext()) {
            UUID id = it.next();
            Entity e = sl.getEntity(id);
            if (e == null) continue; // chunk not loaded right now - keep tracking it
            if (!e.isAlive()) { it.remove(); continue; }
            if (e instanceof Mob mob) {
                CompoundTag pd = mob.getPersistentData();
                ServerPlayer tgt = pd.hasUUID("inf_target")
                        ? sl.getServer().getPlayerList().getPlayer(pd.getUUID("inf_target")) : null;
                // The target counts as valid only while online, alive, not spectating and in this
                // level.
                boolean targetOk = tgt != null && tgt.isAlive() && !tgt.isSpectator() && tgt.level() == sl;
                // a hunter without a valid target and with no player within
                // 64 blocks despawns once the grace period has passed
                boolean playerNear = sl.getNearestPlayer(mob, 64.0) != null;
                if (!targetOk && !playerNear) {
                    // The first orphan cycle stamps the time. The mob is discarded once more than
                    // HUNT_DESPAWN_GRACE ticks have passed with no valid target and no player
                    // within 64 blocks.
                    if (!pd.contains("inf_orphan_since")) {
                        pd.putLong("inf_orphan_since", now);
                    } else if (now - pd.getLong("inf_orphan_since") > Config.HUNT_DESPAWN_GRACE.get()) {
                        mob.discard();
                        it.remove();
                    }
                    continue;
                }
                // A valid target or a player nearby clears the stamp, so the grace period starts
                // over the next time the hunter is orphaned.
                pd.remove("inf_orphan_since");
            }
        }
    }

    // =========================
    // the campaign siege (phase IV)
    // =========================

    private void maybeSiege(ServerLevel sl) {
        // A campaign starts only from phase 3 on, while unpaused, with no campaign running, and
        // once the rolled interval has passed since the last one.
        if (!Config.SIEGE_ENABLED.get() || getPhase() < 3) return;
        // no sieges while attacks are paused
        if (this.attacksPaused) return;
        if (siegeWavesLeft > 0) return; // one campaign at a time
        long now = sl.getGameTime();
        // the interval is rolled in [min, max], once per campaign
        if (siegeInterval <= 0) siegeInterval = rollSiegeInterval(sl);
        // An interval of 0 or below means none has been rolled yet, for example on a fresh nexus.
        // With an interval of 24000 and lastSiegeTick at 0, the first campaign may start once game
        // time reaches 24000.
        if (now - lastSiegeTick < siegeInterval) return;
        int maxRange = Config.HUNT_MAX_RANGE.get();
        List<Player> players = nearbyPlayers(sl, 0, maxRange);
        if (players.isEmpty()) return; // keep waiting until someone is in reach
        lastSiegeTick = now;
        // A fresh interval is rolled at launch, and the gap to the next campaign is timed from
        // this start.
        siegeInterval = rollSiegeInterval(sl);
        siegeTargets.clear();
        // Every qualifying player within HUNT_MAX_RANGE is captured, whether inside the zone or
        // not.
        for (Player p : players) siegeTargets.add(p.getUUID());
        siegeWavesLeft = Config.SIEGE_WAVE_COUNT.get();
        siegeNextWave = now;
        broadcastDebug(sl, "message.solvario.siege");
    }

    private long rollSiegeInterval(ServerLevel sl) {
        int min = Config.SIEGE_INTERVAL_MIN.get();
        int max = Math.max(min, Config.SIEGE_INTERVAL_MAX.get());
        // The roll is inclusive: min 100 and max 200 give 100 to 200. A max below min collapses to
        // min.
        return min + (max > min ? sl.getRandom().nextInt(max - min + 1) : 0);
    }

    private void tickSiege(ServerLevel sl) {
        if (siegeWavesLeft <= 0 || sl.getGameTime() < siegeNextWave) return;
        // the wave row is picked by how many waves have already fired
        int index = Math.max(0, Config.SIEGE_WAVE_COUNT.get() - siegeWavesLeft);
        // The wave count and next wave time are updated before the target check, so each call that
        // passes the gate spends one wave.
        siegeWavesLeft--;
        siegeNextWave = sl.getGameTime() + Config.SIEGE_WAVE_GAP.get();

        // a campaign whose targets all left or died ends
        List<Player> players = new ArrayList<>();
        for (UUID id : siegeTargets) {
            ServerPlayer p = sl.getServer().getPlayerList().getPlayer(id);
            if (p != null && p.isAlive() && !p.isSpectator() && p.level() == sl) players.add(p);
        }
        if (players.isEmpty()) { siegeWavesLeft = 0; return; }

        List<SiegeWaves.Term> wave = SiegeWaves.waveAt(Config.SIEGE_WAVES.get(), index);
        if (wave.isEmpty()) wave = SiegeWaves.parse(SiegeWaves.FALLBACK); // empty config: default wave
        int dMin = Config.HUNT_SPAWN_DISTANCE_MIN.get(), dMax = Config.HUNT_SPAWN_DISTANCE_MAX.get();
        // This allowance of twice the per-wave cap is shared by all groups, and spawnWave caps
        // each group at SIEGE_MAX_PER_WAVE. A cap of 10 lets two groups spawn up to 10 each.
        int left = Math.max(1, Config.SIEGE_MAX_PER_WAVE.get() * 2); // total spawn allowance for this wave

        // spread-out players each form their own group
        for (List<Player> group : clusterPlayers(players)) {
            if (left <= 0) break;
            // Groups are served in cluster order. Later groups can get fewer mobs, or none, once
            // the allowance runs out.
            left -= spawnWave(sl, group, wave, dMin, dMax, left);
        }
    }

    /** Spawns one wave's terms for one group; returns how many it deployed. */
    private int spawnWave(ServerLevel sl, List<Player> group, List<SiegeWaves.Term> wave,
                          int dMin, int dMax, int allowance) {
        double per = Config.SIEGE_PER_PLAYER.get();
        int cap = Math.min(Config.SIEGE_MAX_PER_WAVE.get(), allowance);
        int spawned = 0;
        for (SiegeWaves.Term term : wave) {
            // a term whose pool is empty is skipped
            List<? extends String> pool = poolFor(term.pool());
            // EXPLICIT terms name a mob id directly and need no pool, which is why poolFor returns
            // null for them.
            if (term.pool() != SiegeWaves.Pool.EXPLICIT && (pool == null || pool.isEmpty())) continue;
            // The term count is scaled by group size and the per-player factor, then trimmed to
            // what this group's cap has left.
            int total = Math.min(cap - spawned,
                    SiegeWaves.scaled(term.count(), group.size(), per));
            // Once the cap is spent, the remaining terms of the wave are skipped.
            if (total <= 0) break;
            spawned += total;
            // spread the term evenly across the group
            for (int j = 0; j < group.size(); j++) {
                // The mobs are split across the group. 7 mobs over 3 players gives shares of 3, 2
                // and 2. 2 mobs over 3 players gives 1, 1 and 0, and the zero share is skipped.
                int share = total / group.size() + (j < total % group.size() ? 1 : 0);
                if (share <= 0) continue;
                spawnSquad(sl, group.get(j), share, dMin, dMax, "solvario_hunter",
                        true, true, true, () -> term.pool() == SiegeWaves.Pool.EXPLICIT
                        ? ResourceLocation.tryParse(term.id())
                        : ResourceLocation.tryParse(pool.get(sl.getRandom().nextInt(pool.size()))));
            }
        }
        return spawned;
    }

    private List<? extends String> poolFor(SiegeWaves.Pool p) {
        return switch (p) {
            case TIER1 -> Config.TIER1_POOL.get();
            case TIER2 -> Config.TIER2_POOL.get();
            case TIER3 -> Config.TIER3_POOL.get();
            case EXPERIMENT -> Config.EXPERIMENT_POOL.get();
            case ORGANOID -> Config.ORGANOID_POOL.get();
            case CALAMITY -> Config.CALAMITY_POOL.get();
            case EXPLICIT -> null;
        };
    }

    /** Single-link clustering: players within group_range chain into one group. */
    private List<List<Player>> clusterPlayers(List<Player> players) {
        // The range is widened to double before squaring, so a large configured range cannot
        // overflow int arithmetic.
        int range = Config.SIEGE_GROUP_RANGE.get();
        List<List<Player>> groups = new ArrayList<>();
        for (Player p : players) {
            List<Player> joined = null;
            Iterator<List<Player>> it = groups.iterator();
            while (it.hasNext()) {
                List<Player> g = it.next();
                boolean linked = false;
                for (Player q : g) {
                    if (p.distanceToSqr(q) <= (double) range * range) { linked = true; break; }
                }
                // For example, with a range of 30, A and B 50 apart form two groups. C, within 30
                // of both, joins A's group, and B's group is merged into it and removed.
                if (linked) {
                    if (joined == null) joined = g;
                    else { joined.addAll(g); it.remove(); } // merge groups joined by this player
                }
            }
            if (joined != null) joined.add(p);
            else { List<Player> g = new ArrayList<>(); g.add(p); groups.add(g); }
        }
        return groups;
    }

    // =========================
    // the builders
    // =========================

    private void tickDome(ServerLevel sl) {
        // with a tower queued no dome is built: keep the foundation and
        // repair the tower once it stands
        if (towerQueued()) {
            maintainFoundation(sl);
            if (towerStands()) maintainTower(sl);
            return;
        }
        maintainFoundation(sl);
        DomeBuilder.State d = this.domeState;
        // A negative shell index means the dome has not started yet. The start is delayed by age
        // and then sets up shell 0.
        if (d.shell < 0) {
            // the first shell starts 12000 ticks (~10 minutes) after spawning
            if (this.ageTicks < DomeBuilder.DELAY_TICKS) return;
            d.shell = 0;
            // Layers run from -top to +top of each shell. A top of 4 gives nine layers, built from
            // the bottom upward.
            d.layer = -DomeBuilder.shellTop(0);
            broadcastDebug(sl, "message.solvario.dome");
            playForAll(sl.getServer(), "minecraft:block.amethyst_block.chime", 1.0F, 0.5F);
        }
        if (d.isBuilt()) {
            // the finished dome repairs a random layer every 20 cycles
            if (++d.cooldown < DomeBuilder.MAINTENANCE_COOLDOWN) return;
            d.cooldown = 0;
            RandomSource rng = sl.getRandom();
            int shell = rng.nextInt(DomeBuilder.SHELL_COUNT);
            int top = DomeBuilder.shellTop(shell);
            // The repair picks a layer uniformly over the same -top to +top span used during
            // construction.
            int layer = rng.nextInt(2 * top + 1) - top;
            DomeBuilder.buildLayerStep(sl, this.blockPosition(), shell, layer);
            return;
        }
        // wait for the next shell's start time
        if (d.nextShellTick > 0 && sl.getGameTime() < d.nextShellTick) return;
        // one build step every 2 cycles, layer by layer
        if (++d.cooldown < DomeBuilder.LAYER_COOLDOWN) return;
        d.cooldown = 0;
        int top = DomeBuilder.shellTop(d.shell);
        // The layer only advances when buildLayerStep reports it done. Otherwise the same layer is
        // tried again on the next step.
        if (d.layer <= top && DomeBuilder.buildLayerStep(sl, this.blockPosition(), d.shell, d.layer)) {
            d.layer++;
        }
        // After the last layer, the next shell is prepared with the pause. Nothing is set up when
        // that shell was the final one.
        if (d.layer > top) {
            d.shell++;
            if (!d.isBuilt()) {
                d.layer = -DomeBuilder.shellTop(d.shell);
                // the next shell starts 1200 ticks (~1 minute) later
                d.nextShellTick = sl.getGameTime() + DomeBuilder.SHELL_PAUSE_TICKS;
            }
        }
    }

    /**
     * Keeps a disc of biomass blocks (radius 10) under the nexus, filling
     * air at a few random spots each call.
     */
    private void maintainFoundation(ServerLevel sl) {
        int cx = this.blockPosition().getX(), cz = this.blockPosition().getZ();
        // The disc lies one block below the nexus and spans the foundation radius around its
        // column.
        int fy = this.blockPosition().getY() - 1;
        int r = DomeBuilder.FOUNDATION_RADIUS;
        double r2 = (double) r * r;
        RandomSource rng = sl.getRandom();
        // through the registry: without the spore biomass block nothing is laid
        Block biomass = BuiltInRegistries.BLOCK
                .get(ResourceLocation.parse("spore:biomass_block"));
        if (biomass == Blocks.AIR) return;
        // Sixteen random samples are drawn from the square. Those outside the disc are discarded,
        // so fewer than sixteen spots are usually checked per call.
        for (int i = 0; i < 16; i++) {
            int dx = rng.nextInt(2 * r + 1) - r, dz = rng.nextInt(2 * r + 1) - r;
            if (dx * dx + dz * dz > r2) continue;
            BlockPos p = new BlockPos(cx + dx, fy, cz + dz);
            if (!sl.isLoaded(p)) continue; // never load ground for the bed
            // Only air is filled. Existing blocks of any kind, biomass or not, are left in place.
            if (sl.getBlockState(p).isAir()) {
                sl.setBlock(p, biomass.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

    /** The terraform's outer radius, for debug display. */
    public int terraformEnvelope() { return terraformOuter(); }

    private int terraformOuter() {
        // Takes the whole-block part of the covered radius, so 12.9 gives 12.
        return (int) this.coveredRadius();
    }

    /**
     * Terraform, one ring step at a time out to the covered radius; once past
     * the outer ring the sweep restarts from ring 0.
     */
    private void tickBiomass(ServerLevel sl) {
        double radius = this.getInfectedRadius();
        int outer = terraformOuter();
        BiomassBuilder.State b = this.biomassState;
        // Nothing is terraformed until coverage reaches one whole block.
        if (outer < 1) return;
        // sweep finished: restart and note whether it was clean
        if (b.ring > outer) {
            b.ring = 0;
            b.cursor = 0;
            b.sweeps++;
            // lastClean is true when the completed sweep never set dirty. terraformSettled and the
            // progress text read it.
            b.lastClean = !b.dirty;
            b.dirty = false;
        }
        // This cooldown counts calls, not ticks. A value of 3 means one ring step every third
        // cycle outside boost.
        if (++b.cooldown < Config.BIOMASS_COOLDOWN.get()) return;
        b.cooldown = 0;
        int res = BiomassBuilder.buildRingStep(sl, this.blockPosition(), b.ring, outer, radius,
                InfectionBands.seedFor(
                        this.blockPosition().getX(), this.blockPosition().getZ()),
                this.getPhase(), Config.TERRAFORM.get(), Config.TERRAFORM_HEIGHT.get(),
                sl.getRandom(), b,
                this.growthState.groundMap(),
                this.growthState.mapComplete(),
                towerKeepClear());
        if (res != BiomassBuilder.RING_IN_PROGRESS) { b.ring++; b.cursor = 0; } // otherwise paused mid-ring
    }

    /** Chunk radius to force-load: the configured radius, or enough to cover the max radius. */
    private int chunkForceRadius() {
        // With FORCE_LOAD_FULL_RADIUS on, a maximum radius of 200 gives ceil(12.5) + 1 = 14
        // chunks, used whenever that exceeds CHUNK_RADIUS.
        int base = Config.CHUNK_RADIUS.get();
        if (!Config.FORCE_LOAD_FULL_RADIUS.get()) return base;
        // chunks covering the max radius, plus one
        return Math.max(base, (int) Math.ceil(NexusGrowth.maxRadius() / 16.0) + 1);
    }

    private void forceChunks(ServerLevel sl, boolean add) {
        int r = chunkForceRadius();
        // Forces a square of (2r+1)² chunks around the nexus chunk. An r of 14 means 841 chunks.
        int cx = this.blockPosition().getX() >> 4, cz = this.blockPosition().getZ() >> 4;
        for (int x = -r; x <= r; x++)
            for (int z = -r; z <= r; z++)
                sl.setChunkForced(cx + x, cz + z, add);
    }

    private void tickScent(ServerLevel sl) {
        if (!Config.EVO_ENABLED.get() || getPhase() < 1) return;
        long now = sl.getGameTime();
        if (now - lastScentTick < Config.EVO_INTERVAL_TICKS.get()) return;
        lastScentTick = now;

        ResourceLocation scentId = ResourceLocation.fromNamespaceAndPath("spore", "scent");
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(scentId)) return;
        // Scents land anywhere from the centre out to the radius, which is at least 16 blocks.
        double r = Math.max(this.getInfectedRadius(), 16.0);
        int count = Config.EVO_SCENT_COUNT.get();
        for (int i = 0; i < count; i++) {
            double a = sl.getRandom().nextDouble() * Math.PI * 2.0;
            double d = sl.getRandom().nextDouble() * r;
            int x = (int) (this.getX() + Math.cos(a) * d), z = (int) (this.getZ() + Math.sin(a) * d);
            int scentY = spawnSurface(sl, x, z);
            if (scentY == NO_SURFACE) continue;
            // Each scent is placed one block above the surface height that spawnSurface returned.
            SporeRefs.spawnById(sl, scentId, x + 0.5, scentY + 1, z + 0.5, "solvario_scent");
        }
    }

    private void tickProto(ServerLevel sl) { tickProto(sl, false); }

    /** force skips the nearby-player check. */
    private void tickProto(ServerLevel sl, boolean force) {
        if (!Config.PROTO_ENABLED.get() || getPhase() < 3) return;
        long now = sl.getGameTime();
        long min = Config.PROTO_INTERVAL_MIN.get(), max = Config.PROTO_INTERVAL_MAX.get();
        // span is at least 1, so nextInt always gets a positive bound, and a max not above min
        // schedules exactly min ticks ahead. With min 6000 and max 12000, the next spawn falls
        // 6000 to 11999 ticks ahead.
        int span = (int) Math.max(1L, max - min);
        if (nextProtoAt == 0L) { nextProtoAt = now + min + sl.getRandom().nextInt(span); return; }
        if (now < nextProtoAt) return;
        // no player near: no proto
        if (!force && !anyPlayerWithin(sl, Math.max(this.getInfectedRadius(), 32.0) + 64.0)) return;
        // The next time is rescheduled before the registry and population checks. A spawn blocked
        // by either still waits a full interval.
        nextProtoAt = now + min + sl.getRandom().nextInt(span);

        ResourceLocation pid = ResourceLocation.fromNamespaceAndPath("spore", "proto");
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(pid)) return;
        var entityType = BuiltInRegistries.ENTITY_TYPE.get(pid);
        // cap the proto population around the nexus
        double r = Math.max(this.getInfectedRadius(), 32.0);
        AABB box = new AABB(this.getX() - r, this.getY() - 48, this.getZ() - r,
                this.getX() + r, this.getY() + 48, this.getZ() + r);
        long alive = sl.getEntitiesOfClass(Entity.class, box, e -> e.getType() == entityType).size();
        if (alive >= Config.PROTO_MAX.get()) return;
        // land between the bio core and the zone edge
        double bio = Math.max(8.0, NexusGrowth.bioCoreRadius(this.getInfectedRadius()));
        // Protos land in a ring from the bio core, at least 8 blocks, out to the zone edge, kept
        // at least 16 blocks wide. A bio core of 8 and a radius of 60 give 8 to 60 blocks.
        double outer = Math.max(bio + 16.0, this.getInfectedRadius());
        double a = sl.getRandom().nextDouble() * Math.PI * 2.0;
        double d = bio + sl.getRandom().nextDouble() * (outer - bio);
        int x = (int) (this.getX() + Math.cos(a) * d), z = (int) (this.getZ() + Math.sin(a) * d);
        SporeRefs.spawnById(sl, pid, x + 0.5, SporeRefs.groundY(sl, x, z), z + 0.5, "solvario_proto");
        broadcastDebug(sl, "message.solvario.proto");
    }

    // ========================= the infected structures =========================
    // types: 1 cyst, 2 tendril, 4 spire, 8 tentacle, 16 core tower,
    // 32 arch, 64 pool, 128 nest

    private void tickStructures(ServerLevel sl) {
        StructureBuilder.State s = this.structuresState;
        if (!Config.STRUCTURES_ENABLED.get()) {
            // disabled: release the build chunks once
            if (!this.structuresParked && !s.active.isEmpty()) {
                for (StructureBuilder.Pending p : s.active) forceStructureChunks(sl, p, false);
                // Releasing build chunks can unforce chunks that lie inside the zone square, so
                // the square is forced again when it is held.
                if (Boolean.TRUE.equals(Config.KEEP_LOADED.get()) && this.chunksForced) forceChunks(sl, true);
                this.structuresParked = true;
            }
            return;
        }
        this.structuresParked = false;
        // The cooldown is in ticks and this runs once per cycle.
        if ((s.cooldown += Config.CYCLE_TICKS.get()) < Config.STRUCT_COOLDOWN.get()) return;
        s.cooldown = 0;

        // Quotas are unlocked before emitting, so a phase gained this cycle can start its
        // structures in the same round.
        unlockStructures();
        int maxActive = Config.STRUCT_MAX_ACTIVE.get();
        // queued structures go first
        while (s.active.size() < maxActive && !s.queue.isEmpty()) {
            StructureBuilder.Pending p = s.queue.pollFirst(); // FIFO
            s.active.add(p);
            forceStructureChunks(sl, p, true);
        }
        while (s.active.size() < maxActive) {
            StructureBuilder.Pending p = emitStructure(sl);
            if (p == null) break;
            s.active.add(p);
            forceStructureChunks(sl, p, true);
        }
        if (s.active.isEmpty()) return;

        // each active build takes one step; finished builds release their chunks
        List<StructureBuilder.Pending> finished = null;
        for (StructureBuilder.Pending p : s.active) {
            // Chunks are forced again for every build on every round, since another build's
            // release or a zone release may have dropped chunks they share.
            forceStructureChunks(sl, p, true);
            if (StructureBuilder.buildStep(sl, p)) {
                if (finished == null) finished = new ArrayList<>();
                finished.add(p);
                // Marks the tower as standing, which switches tickDome from foundation-only work
                // to tower repair.
                if (p.type == StructureBuilder.TYPE_CORE_TOWER) s.towerBuilt = true;
            }
        }
        if (finished != null) {
            for (StructureBuilder.Pending p : finished) forceStructureChunks(sl, p, false);
            s.active.removeAll(finished);
            // re-force chunks still needed by the remaining builds
            for (StructureBuilder.Pending p : s.active) forceStructureChunks(sl, p, true);
            if (Boolean.TRUE.equals(Config.KEEP_LOADED.get()) && this.chunksForced) forceChunks(sl, true);
        }
    }

    /** Force-loads (or releases) the chunks around a structure build. */
    private void forceStructureChunks(ServerLevel sl, StructureBuilder.Pending p, boolean add) {
        // Sets the chunk radius around each build origin; a radius of 4 forces a 9x9 square.
        // Unknown types force nothing.
        int radius = switch (p.type) {
            case StructureBuilder.TYPE_CYST -> 1;
            case StructureBuilder.TYPE_TENDRIL -> 4;
            case StructureBuilder.TYPE_SPIRE -> 1;
            case StructureBuilder.TYPE_TENTACLE -> 4;
            case StructureBuilder.TYPE_CORE_TOWER -> 3;
            case StructureBuilder.TYPE_ARCH -> 2;
            case StructureBuilder.TYPE_POOL -> 1;
            case StructureBuilder.TYPE_NEST -> 1;
            default -> 0;
        };
        if (radius <= 0) return;
        // Shifting right by 4 floors toward negative infinity, so block x = -1 lands in chunk -1,
        // as it should.
        int cx = p.x >> 4, cz = p.z >> 4;
        for (int x = -radius; x <= radius; x++)
            for (int z = -radius; z <= radius; z++)
                sl.setChunkForced(cx + x, cz + z, add);
    }

    /** Opens the structure quotas at phase II and at phase III. */
    private void unlockStructures() {
        // Each quota block runs once, guarded by queueInitP2 and queueInitP3 in the saved builder
        // state. Losing a phase and regaining it does not refill the quotas.
        StructureBuilder.State s = this.structuresState;
        boolean extras = Config.STRUCT_EXTRAS.get();
        if (getPhase() >= 1 && !s.queueInitP2) {
            s.queueInitP2 = true;
            s.tendrilsLeft = StructureBuilder.TENDRIL_COUNT; s.cystsLeft = StructureBuilder.CYST_COUNT;
            s.nestsLeft = extras ? StructureBuilder.NEST_COUNT : 0;
        }
        if (getPhase() >= 2 && !s.queueInitP3) {
            s.queueInitP3 = true;
            s.spiresLeft = Config.STRUCT_SPIRES.get() ? StructureBuilder.SPIRE_COUNT : 0;
            s.tentaclesLeft = Config.STRUCT_SPIRES.get() ? StructureBuilder.TENTACLE_COUNT : 0;
            s.towerLeft = 1;
            s.archesLeft = extras ? StructureBuilder.ARCH_COUNT : 0;
            s.poolsLeft = extras ? StructureBuilder.POOL_COUNT : 0;
        }
    }

    /** The radius that is both covered and within the infected radius. */
    private double ownedRadius() {
        // Ownership needs both conditions: a zone covered beyond the current infected radius
        // counts only up to that radius, and vice versa.
        return Math.min(this.coveredRadius(), this.getInfectedRadius());
    }

    /**
     * The next structure to start, or null. Most queues place their next item
     * only once the owned zone reaches that item's planned radius.
     */
    private StructureBuilder.Pending emitStructure(ServerLevel sl) {
        // Types are checked in a fixed priority, and the first eligible build is returned. A type
        // waiting for its slot radius does not block the types after it.
        StructureBuilder.State s = this.structuresState;
        int phase = getPhase();
        double zone = ownedRadius();
        RandomSource rng = sl.getRandom();
        BlockPos c = this.blockPosition();

        // tendrils start at the nexus; the low 16 seed bits carry the slot angle
        if (phase >= 1 && s.tendrilsLeft > 0 && zone >= 24) {
            // Tendrils need 24 blocks of owned zone and start at the nexus, with limit set to the
            // owned radius at emit time.
            int idx = StructureBuilder.TENDRIL_COUNT - s.tendrilsLeft;
            s.tendrilsLeft--;
            // Slots spread tendrils evenly, with jitter of up to 0.2 of a slot either way. Index 1
            // of 4 with no jitter gives 0.25, stored as 16384 in the low bits.
            double slot = (idx + (rng.nextDouble() * 0.4 - 0.2)) / StructureBuilder.TENDRIL_COUNT;
            // Masking wraps a negative slot, possible for index 0 with negative jitter, into the
            // 16-bit range.
            long angleBits = ((long) (slot * 65536.0)) & 0xFFFFL;
            // The high bits are random and the low 16 are cleared, so OR-ing in the angle cannot
            // disturb it.
            long entropy = rng.nextLong() & ~0xFFFFL;
            StructureBuilder.Pending p = new StructureBuilder.Pending();
            p.type = StructureBuilder.TYPE_TENDRIL;
            p.x = c.getX(); p.y = c.getY(); p.z = c.getZ();
            p.progress = 0;
            p.seed = entropy | angleBits;
            p.limit = (int) zone;
            return p;
        }
        double maxR = NexusGrowth.maxRadius();

        // cysts: 20%-70% of the max radius
        if (phase >= 1 && s.cystsLeft > 0) {
            // Cysts take slots across 20% to 70% of the max radius. The zone must reach 6 blocks
            // past the slot before one is emitted.
            int idx = StructureBuilder.CYST_COUNT - s.cystsLeft;
            double target = slotRadius(idx, StructureBuilder.CYST_COUNT, 0.20, 0.70, maxR);
            if (zone >= target + 6.0) {
                s.cystsLeft--;
                return slotStructure(sl, StructureBuilder.TYPE_CYST, c, target, idx, rng);
            }
        }

        // the core tower, at the nexus
        if (phase >= 2 && s.towerLeft > 0) {
            // The tower has no zone requirement and is emitted as soon as phase 2 unlocks it.
            s.towerLeft--;
            StructureBuilder.Pending p = new StructureBuilder.Pending();
            p.type = StructureBuilder.TYPE_CORE_TOWER;
            p.x = c.getX(); p.y = c.getY(); p.z = c.getZ();
            p.progress = 0;
            p.seed = rng.nextLong();
            s.towerSeed = p.seed; // also the repair blueprint
            broadcastDebug(sl, "message.solvario.tower");
            return p;
        }

        // tentacles: one band at most 75% of the max radius
        if (phase >= 2 && s.tentaclesLeft > 0) {
            int idx = StructureBuilder.TENTACLE_COUNT - s.tentaclesLeft;
            // All tentacles share one radius: ZONE_FRACTION plus 0.15 of the max radius, never
            // above 75%.
            double target = maxR * Math.min(0.75, InfectionBands.ZONE_FRACTION + 0.15);
            if (zone >= target + 6.0) {
                s.tentaclesLeft--;
                StructureBuilder.Pending p = slotStructure(sl, StructureBuilder.TYPE_TENTACLE, c, target, idx, rng);
                p.tx = c.getX(); p.tz = c.getZ(); // the nexus as anchor
                return p;
            }
        }

        // arches and pools
        if (phase >= 2 && s.archesLeft > 0) {
            // Arches take slots across 35% to 80% of the max radius and need 8 blocks of zone
            // beyond their slot.
            int idx = StructureBuilder.ARCH_COUNT - s.archesLeft;
            double target = slotRadius(idx, StructureBuilder.ARCH_COUNT, 0.35, 0.80, maxR);
            if (zone >= target + 8.0) {
                s.archesLeft--;
                StructureBuilder.Pending p = slotStructure(sl, StructureBuilder.TYPE_ARCH, c, target, idx, rng);
                p.tx = c.getX(); p.tz = c.getZ();
                return p;
            }
        }
        if (phase >= 2 && s.poolsLeft > 0) {
            int idx = StructureBuilder.POOL_COUNT - s.poolsLeft;
            double target = slotRadius(idx, StructureBuilder.POOL_COUNT, 0.18, 0.75, maxR);
            // Pools need 12 blocks of zone past their slot and go through slotIn, which prefers
            // land in a band that has pools.
            if (zone >= target + 12) {
                s.poolsLeft--;
                return slotIn(sl, StructureBuilder.TYPE_POOL, c, target, idx, rng,
                        InfectionBands.Feature.POOLS);
            }
        }

        // nests: 45%-92% of the max radius
        if (phase >= 1 && s.nestsLeft > 0) {
            // Nests wait for 8 blocks of zone beyond their slot radius before they are emitted.
            int idx = StructureBuilder.NEST_COUNT - s.nestsLeft;
            double target = slotRadius(idx, StructureBuilder.NEST_COUNT, 0.45, 0.92, maxR);
            if (zone >= target + 8.0) {
                s.nestsLeft--;
                return slotStructure(sl, StructureBuilder.TYPE_NEST, c, target, idx, rng);
            }
        }

        // spires: outside the bio core, out to 90% of the max radius
        double bioCore = Math.max(8.0, NexusGrowth.bioCoreRadius(zone));
        if (phase >= 2 && s.spiresLeft > 0) {
            int idx = StructureBuilder.SPIRE_COUNT - s.spiresLeft;
            // Spires start 4 blocks past the bio core or at 25% of the max radius, whichever is
            // farther. A bio core of 30 with a max of 200 gives 34/200 = 0.17, so the 25% floor of
            // 50 blocks is used.
            double innerFrac = Math.max(0.25, (bioCore + 4.0) / Math.max(1.0, maxR));
            double target = slotRadius(idx, StructureBuilder.SPIRE_COUNT, innerFrac, 0.90, maxR);
            if (zone >= target + 6.0) {
                s.spiresLeft--;
                return slotStructure(sl, StructureBuilder.TYPE_SPIRE, c, target, idx, rng);
            }
        }
        return null;
    }

    /** Distance for the Nth of `count` planned positions inside [innerFrac, outerFrac] of maxR. */
    private static double slotRadius(int idx, int count, double innerFrac, double outerFrac, double maxR) {
        // The band is at least 8 blocks wide. For index 0 of 4 across 20% to 70% of 200, inner is
        // 40 and outer is 140, so the radius is 40 + 100 × 0.125 = 52.5.
        double inner = innerFrac * maxR;
        double outer = Math.max(inner + 8.0, outerFrac * maxR);
        // (idx + 0.5) centers each slot in its share of the band
        return inner + (outer - inner) * ((idx + 0.5) / count);
    }

    /**
     * Places a structure on land, preferring a spot whose infection band has
     * the wanted feature; falls back to the first land spot, then to any slot.
     */
    private StructureBuilder.Pending slotIn(ServerLevel sl, int type, BlockPos c, double dist,
                                            int idx, RandomSource rng,
                                            InfectionBands.Feature want) {
        // The band seed comes from the nexus column, the same seed tickBiomass passes to the
        // terraform, so the band chosen here matches the terrain painted.
        long seed = InfectionBands.seedFor(c.getX(), c.getZ());
        double radius = Math.max(1.0, this.getInfectedRadius());
        StructureBuilder.Pending dry = null;
        // Up to 12 candidate spots are tried. Unloaded or sea-covered spots are passed over.
        for (int i = 0; i < 12; i++) {
            // idx + 3i jumps three golden-angle steps per try, giving a different direction each
            // time.
            StructureBuilder.Pending p = slotStructure(sl, type, c, dist, idx + i * 3, rng);
            if (!onLand(sl, p.x, p.z)) continue;
            if (dry == null) dry = p;
            InfectionBands.Band band =
                    InfectionBands.at(p.x, p.z, c.getX(), c.getZ(), radius, seed);
            if (InfectionBands.has(band, want)) return p;
        }
        // Falls back to the first land spot. If no try hit land, a fresh slot at the original
        // index is used, whatever lies under it.
        return dry != null ? dry : slotStructure(sl, type, c, dist, idx, rng);
    }

    /** A loaded column whose ocean floor lies above sea level. */
    private static boolean onLand(ServerLevel sl, int x, int z) {
        // An unloaded column counts as not land, and no chunk is loaded to check it.
        if (!sl.hasChunk(x >> 4, z >> 4)) return false;
        return sl.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z)
                > sl.getSeaLevel();
    }

    /**
     * Successive indices step by the golden angle, about 137.5 degrees, with up to ±0.25 radians
     * of jitter. The distance is jittered to 90% to 110% of the plan but held 2 blocks inside the
     * owned radius, and y snaps to the top surface.
     */
    private StructureBuilder.Pending slotStructure(ServerLevel sl, int type, BlockPos c, double dist,
                                                   int idx, RandomSource rng) {
        // golden-angle ring so successive slots fan around instead of stacking
        double angle = idx * 2.39996 + (rng.nextDouble() - 0.5) * 0.5;
        // jitter the distance, but stay inside the owned radius
        double d = Math.min(dist * (0.9 + rng.nextDouble() * 0.2), this.ownedRadius() - 2.0);
        // If clamping leaves less than 4 blocks, the planned distance, at least 4, is used
        // instead. With an owned radius of 5, d would be 3, so dist is taken even though it
        // reaches past the owned radius.
        if (d < 4) d = Math.max(4.0, dist); // too close: use the planned distance
        int x = (int) (c.getX() + Math.cos(angle) * d);
        int z = (int) (c.getZ() + Math.sin(angle) * d);
        int y = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        StructureBuilder.Pending p = new StructureBuilder.Pending();
        p.type = type; p.x = x; p.y = y; p.z = z;
        p.progress = 0;
        p.seed = rng.nextLong();
        return p;
    }

    @Override
    public void remove(RemovalReason reason) {
        // only a real removal releases the forced chunks; unloads keep them
        if (reason.shouldDestroy() && this.level() instanceof ServerLevel sl) {
            // Only active builds held forced chunks, so releasing them along with the zone square
            // leaves nothing forced by this nexus.
            forceChunks(sl, false);
            for (StructureBuilder.Pending p : this.structuresState.active) {
                forceStructureChunks(sl, p, false);
            }
        }
        super.remove(reason);
    }

    private void awardThirdWheelForNearby(ServerLevel sl) {
        // Players inside the zone radius, at least 8 blocks and outside creative and spectator,
        // get the advancement every cycle they are there.
        double r = Math.max(this.getInfectedRadius(), 8);
        for (Player p : nearbyPlayers(sl, 0, r)) {
            if (p instanceof ServerPlayer sp) Advancements.award(sp, Advancements.THIRD_WHEEL);
        }
    }

    /**
     * A spawn spot near the target: loaded chunk, solid block below, two air
     * blocks and open sky. Null after `retries` failed tries.
     */
    private BlockPos pickSpawnPos(ServerLevel sl, Player target, int dMin, int dMax, int retries) {
        // span is at least 1 so the distance stays in a usable range. Each try picks a fresh angle
        // and distance.
        int span = Math.max(1, dMax - dMin);
        for (int i = 0; i < retries; i++) {
            double a = sl.getRandom().nextDouble() * Math.PI * 2.0;
            double d = dMin + sl.getRandom().nextDouble() * span;
            int x = (int) (target.getX() + Math.cos(a) * d), z = (int) (target.getZ() + Math.sin(a) * d);
            // Checking hasChunk first means a spawn try never loads terrain.
            if (!sl.hasChunk(x >> 4, z >> 4)) continue;
            int y = SporeRefs.groundY(sl, x, z);
            BlockPos pos = new BlockPos(x, y, z);
            // A spot needs a motion-blocking block below, air at feet and head height, and open
            // sky. A cave floor fails the sky test even with room to stand.
            if (sl.getBlockState(pos.below()).blocksMotion() && sl.getBlockState(pos).isAir()
                    && sl.getBlockState(pos.above()).isAir() && sl.canSeeSky(pos)) {
                return pos;
            }
        }
        return null;
    }

    private List<Player> nearbyPlayers(ServerLevel sl, double minRange, double maxRange) {
        List<Player> out = new ArrayList<>();
        // Both bounds are inclusive in squared distance. A minRange of 0 includes players standing
        // at the nexus.
        double min2 = minRange * minRange, max2 = maxRange * maxRange;
        for (Player p : sl.players()) {
            if (isCreativeOrSpectator(p)) continue;
            double d2 = p.distanceToSqr(this);
            if (d2 < min2 || d2 > max2) continue;
            out.add(p);
        }
        return out;
    }

    private static boolean isCreativeOrSpectator(Player p) {
        return p.isCreative() || p.isSpectator();
    }

    /**
     * Looks the sound up by id each time. Callers treat a null result as no sound.
     */
    private static SoundEvent sound(String id) {
        return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse(id));
    }

    /** Chat messages are sent only when debug messages are on. */
    private static void broadcastDebug(ServerLevel sl, String key) {
        // With debug messages off, nothing is sent and the translation key is never resolved.
        if (!NexusSavedData.get(sl).debugMessages) return;
        sl.getServer().getPlayerList().broadcastSystemMessage(Component.translatable(key), false);
    }

    /**
     * Same gate as broadcastDebug, but for preformatted text rather than translation keys.
     */
    private static void broadcastDebugRaw(ServerLevel sl, String text) {
        if (!NexusSavedData.get(sl).debugMessages) return;
        sl.getServer().getPlayerList().broadcastSystemMessage(Component.literal(text), false);
    }

    /** Plays a sound at the nexus to every player within `range` blocks. */
    private void playNearby(ServerLevel sl, String id, float volume, float pitch, double range) {
        // A malformed id parses to null and the sound is dropped rather than failing.
        ResourceLocation key = ResourceLocation.tryParse(id);
        if (key == null) return;
        SoundEvent sound = BuiltInRegistries.SOUND_EVENT.get(key);
        if (sound == null) return;
        double r2 = range * range;
        for (ServerPlayer p : sl.players()) {
            // A packet is sent to each player in range, not through level playSound, so only this
            // range decides who hears it. Each packet gets its own random seed.
            if (p.distanceToSqr(this) <= r2) {
                // per-player packet with the nexus as the source position
                p.connection.send(new ClientboundSoundPacket(
                        BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound),
                        SoundSource.HOSTILE, this.getX(), this.getY(), this.getZ(),
                        volume, pitch, sl.getRandom().nextLong()));
            }
        }
    }

    /**
     * Each online player hears the sound at their own position, in their own level, so it sounds
     * close to everyone wherever they are.
     */
    private static void playForAll(MinecraftServer s, String id, float v, float p) {
        SoundEvent ev = sound(id);
        if (ev == null) return;
        for (ServerPlayer pl : s.getPlayerList().getPlayers()) {
            pl.level().playSound(null, pl.getX(), pl.getY(), pl.getZ(), ev, SoundSource.HOSTILE, v, p);
        }
    }

    /**
     * Plays once at the nexus position on the server side, at volume 100 and pitch 0.5.
     */
    public void playSpawnSound() {
        SoundEvent s = sound("minecraft:entity.warden.emerge");
        if (s != null && this.level() instanceof ServerLevel sl) {
            sl.playSound(null, this.getX(), this.getY(), this.getZ(), s, SoundSource.HOSTILE, 100.0F, 0.5F);
        }
    }
}
