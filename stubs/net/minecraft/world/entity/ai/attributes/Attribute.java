// Stand-in for Minecraft's Attribute (host API, not the real code).
package net.minecraft.world.entity.ai.attributes;

/** A named number a living entity has (e.g. generic.max_health). */
public class Attribute {
    private final String descriptionId;

    public Attribute(String descriptionId) {
        this.descriptionId = descriptionId;
    }

    public String getDescriptionId() { return descriptionId; }
}
