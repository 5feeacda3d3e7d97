// Stand-in for the Geyser API: subscriptions by event class; the stand-in fires events through fire().
package org.geysermc.geyser.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class EventBus {
    private record Subscription(EventRegistrar owner, Class<?> type, Consumer<Object> handler) {
    }

    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public <T> void subscribe(EventRegistrar owner, Class<T> type, Consumer<? super T> handler) {
        subscriptions.add(new Subscription(owner, type, (Consumer<Object>) handler));
    }

    public void unregisterAll(EventRegistrar owner) {
        subscriptions.removeIf(subscription -> subscription.owner() == owner);
    }

    /** Hands the event to every subscriber of its class and returns it. */
    public <T> T fire(T event) {
        for (Subscription subscription : subscriptions) {
            if (subscription.type().isInstance(event)) {
                subscription.handler().accept(event);
            }
        }
        return event;
    }
}
