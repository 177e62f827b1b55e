// Stand-in for NeoForge's RegisterEvent (host API, not the real code).
package net.neoforged.neoforge.registries;

import net.neoforged.bus.api.Event;

/** Posted once on every mod bus while the registries are open. */
public final class RegisterEvent extends Event {}
