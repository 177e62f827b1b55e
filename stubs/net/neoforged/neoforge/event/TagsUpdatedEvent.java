// Stand-in for NeoForge's TagsUpdatedEvent (host API, not the real code).
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

/** Game bus: the tags were (re)loaded. */
public class TagsUpdatedEvent extends Event {}
