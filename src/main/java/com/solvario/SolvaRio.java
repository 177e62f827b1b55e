/*
 * Mod entry point: the constructor registers the common config, passes the mod bus to
 * Registration, and subscribes ModBusEvents for attribute creation, then logs the version from the
 * mod's metadata.
 */
package com.solvario;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;

@Mod(SolvaRio.MODID)
public final class SolvaRio {
    public static final String MODID = "solvario";
    public static final Logger LOGGER = LogUtils.getLogger();

    public SolvaRio(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
        Registration.register(modBus);
        // Attribute creation is a mod-bus event; game-bus handlers are @EventBusSubscriber.
        modBus.register(ModBusEvents.class);
        LOGGER.info("[Spore: Solvario {}] initialised", container.getModInfo().getVersion());
    }
}
