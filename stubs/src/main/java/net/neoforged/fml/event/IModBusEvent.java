// Stand-in for the host's net.neoforged.fml.event.IModBusEvent: holds only what the mod uses.
package net.neoforged.fml.event;

/** Marks events that are posted on a mod's bus rather than the game bus. */
public interface IModBusEvent {
}
