// Stand-in for FML's ModContainer (host API, not the real code).
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Unlike FML's abstract container, this one is built directly from a mod id and a version.
 */
public class ModContainer {
    private final ModInfo info;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId, String version) {
        this.info = new ModInfo(modId, version);
    }

    public ModInfo getModInfo() { return info; }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        configs.add(new ModConfig(type, spec, info.getModId()));
    }

    public List<ModConfig> getConfigs() { return configs; }

    public record ModInfo(String getModId, String getVersion) {}
}
