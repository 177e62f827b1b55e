package com.solvario;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerPlayer;

/**
 * Ids of this mod's advancements, all in the "solvario" namespace. Awarding grants the criterion
 * named "impossible", so the advancement JSON must define that criterion.
 */
public final class Advancements {
    public static final ResourceLocation AWAKENING     = id("awakening");
    public static final ResourceLocation THIRD_WHEEL   = id("third_wheel");
    public static final ResourceLocation LONG_AWAITED  = id("long_awaited");
    public static final ResourceLocation ANNIHILATION  = id("annihilation");
    public static final ResourceLocation IS_THIS_WORKING = id("is_this_working");
    public static final ResourceLocation FRIED_MUSHROOMS = id("fried_mushrooms");
    public static final ResourceLocation TRACE_GONE = id("trace_gone");

    private static ResourceLocation id(String s) {
        return ResourceLocation.fromNamespaceAndPath("solvario", s);
    }

    private Advancements() {
    }

    /** Awards an advancement by granting the "impossible" criterion, if found. */
    public static void award(ServerPlayer player, ResourceLocation id) {
        if (player == null) return;
        ServerAdvancementManager mgr = player.server.getAdvancements();
        AdvancementHolder adv = mgr.get(id);
        // An id with no loaded advancement is ignored rather than failing.
        if (adv == null) return;
        PlayerAdvancements pa = player.getAdvancements();
        // Already-completed advancements are skipped, so repeat calls are no-ops.
        if (!pa.getOrStartProgress(adv).isDone()) {
            pa.award(adv, "impossible");
        }
    }
}
