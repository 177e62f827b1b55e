// Stand-in for Minecraft's AdvancementHolder (host API, not the real code).
package net.minecraft.advancements;

import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** A loaded advancement: its id, display title (null when it has no display) and criterion names. */
public record AdvancementHolder(ResourceLocation id, Component title, Set<String> criteria) {
}
