// Stand-in for Minecraft's PreparableReloadListener (host API, not the real code).
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

/** Something that re-reads server data on each data reload. */
public interface PreparableReloadListener {
    void reload(ResourceManager manager, ProfilerFiller profiler);
}
