// Stand-in for Minecraft's LivingEntity (host API, not the real code).
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/** An entity with health, attributes and effects that can be hurt and die. */
public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes;
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private float health;
    private boolean dead;
    private int deathTime;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = DefaultAttributes.getSupplier(type).createInstances();
        this.health = getMaxHealth();
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute);
    }

    public float getMaxHealth() {
        // Reads the base value and falls back to 20 without the attribute; Minecraft uses the
        // attribute's value with modifiers.
        AttributeInstance max = attributes.get(Attributes.MAX_HEALTH);
        return max == null ? 20.0F : (float) max.getBaseValue();
    }

    public float getHealth() { return health; }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0.0F;
    }

    public boolean addEffect(MobEffectInstance effect) {
        // Replaces any effect of the same kind and always returns true; Minecraft merges with an
        // existing effect and can refuse one.
        effects.put(effect.getEffect().value(), effect);
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return effects.containsKey(effect.value());
    }

    @Override
    public void tick() {
        super.tick();
        effects.values().removeIf(e -> !e.tick());
        // A dead entity stays in the level for its 20-tick death time, then is removed.
        if (dead && ++deathTime >= 20) remove(RemovalReason.KILLED);
    }

    /** Applies damage unless refused (invulnerable, dead, or fire against a fire-proof entity); true if applied. */
    public boolean hurt(DamageSource source, float amount) {
        // Unlike Minecraft, there is no armor and no short invulnerability after a hit, so each
        // accepted call applies the full amount.
        if (isInvulnerable() || isRemoved() || dead || health <= 0.0F) return false;
        if (source.is(DamageTypeTags.IS_FIRE) && (getType().fireImmune() || hasEffect(MobEffects.FIRE_RESISTANCE))) {
            return false;
        }
        setHealth(health - amount);
        if (health <= 0.0F) die(source);
        return true;
    }

    /** Posts LivingDeathEvent; unless it is cancelled the entity dies and is removed after its death time. */
    public void die(DamageSource source) {
        if (dead || isRemoved()) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        dead = true;
    }

    @Override
    public void kill() {
        health = 0.0F;
        die(new DamageSource(DamageTypes.GENERIC, null));
    }

    protected void pushEntities() {
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Attributes and effects are kept as compounds keyed by id, not in Minecraft's list
        // format.
        super.addAdditionalSaveData(tag);
        tag.putFloat("Health", health);
        CompoundTag attrs = new CompoundTag();
        attributes.forEach((a, inst) -> attrs.putDouble(a.value().getDescriptionId(), inst.getBaseValue()));
        tag.put("Attributes", attrs);
        CompoundTag fx = new CompoundTag();
        for (MobEffectInstance e : effects.values()) {
            ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(e.getEffect().value());
            if (id != null) fx.putIntArray(id.toString(), new int[]{e.getDuration(), e.getAmplifier(),
                    e.isAmbient() ? 1 : 0, e.isVisible() ? 1 : 0});
        }
        tag.put("Effects", fx);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        CompoundTag attrs = tag.getCompound("Attributes");
        attributes.forEach((a, inst) -> {
            if (attrs.contains(a.value().getDescriptionId())) inst.setBaseValue(attrs.getDouble(a.value().getDescriptionId()));
        });
        if (tag.contains("Health")) setHealth(tag.getFloat("Health"));
        CompoundTag fx = tag.getCompound("Effects");
        for (String key : fx.getAllKeys()) {
            int[] v = fx.getIntArray(key);
            ResourceLocation id = ResourceLocation.tryParse(key);
            if (id == null || v.length < 4) continue;
            BuiltInRegistries.MOB_EFFECT.getHolder(id)
                    .ifPresent(h -> addEffect(new MobEffectInstance(h, v[0], v[1], v[2] != 0, v[3] != 0)));
        }
    }
}
