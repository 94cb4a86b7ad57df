// Stand-in for the host's net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent: holds only what the mod uses.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Posted on the mod bus; payloads registered through its registrars go into NetworkRegistry. */
public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    public RegisterPayloadHandlersEvent() {
    }

    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(version);
    }
}
