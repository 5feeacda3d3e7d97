// Stand-in for the Geyser API: the owner of event subscriptions.
package org.geysermc.geyser.api.event;

public interface EventRegistrar {
    static EventRegistrar of(Object owner) {
        return new EventRegistrar() { };
    }
}
