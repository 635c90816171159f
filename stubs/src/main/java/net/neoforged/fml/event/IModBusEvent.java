// Stand-in of the host (NeoForge): a plain replacement, written from the mod's calls.
package net.neoforged.fml.event;

/** Marks events that are posted on a mod's own bus rather than the game bus. */
public interface IModBusEvent {
}
