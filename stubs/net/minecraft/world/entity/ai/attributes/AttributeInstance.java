// Stand-in for Minecraft's AttributeInstance (host API, not the real code).
package net.minecraft.world.entity.ai.attributes;

/** One entity's value of an attribute (no modifiers: the value is the base value). */
public class AttributeInstance {
    private double baseValue;

    public AttributeInstance(double baseValue) {
        this.baseValue = baseValue;
    }

    public double getBaseValue() { return baseValue; }

    public void setBaseValue(double baseValue) { this.baseValue = baseValue; }
}
