// Stand-in for Minecraft's ProfilerFiller (host API, not the real code).
package net.minecraft.util.profiling;

/** Nothing is profiled here; the type is only handed to reload listeners. */
public interface ProfilerFiller {
    ProfilerFiller INACTIVE = new ProfilerFiller() {};
}
