// Stand-in for FML's ModConfig (host API, not the real code).
package net.neoforged.fml.config;

import java.nio.file.Path;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class ModConfig {
    public enum Type { COMMON }

    private final ModConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, ModConfigSpec spec, String modId) {
        this.spec = spec;
        this.fileName = modId + "-" + type.name().toLowerCase() + ".toml";
    }

    /** Loads (or writes) this config's file under {@code <serverDir>/config}. */
    public void load(Path serverDir) {
        spec.load(serverDir.resolve("config").resolve(fileName));
    }
}
