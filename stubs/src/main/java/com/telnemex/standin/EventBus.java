// Stand-in for the Paper server: the event dispatch behind PluginManager.registerEvents/callEvent.
package com.telnemex.standin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/** Calls @EventHandler methods by priority, LOWEST first and MONITOR last, as Bukkit does. */
public class EventBus {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventHandler info) {
    }

    /** Copy-on-write, kept sorted by priority (stable, so registration order holds within one priority). */
    private volatile List<Handler> handlers = List.of();

    public synchronized void register(Listener listener, Plugin plugin) {
        List<Handler> next = new ArrayList<>(handlers);
        Set<String> seen = new HashSet<>();
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler info = m.getAnnotation(EventHandler.class);
                if (info == null || m.isBridge() || m.isSynthetic() || m.getParameterCount() != 1
                        || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    continue;
                }
                // An overriding handler in a subclass stands for the one it overrides.
                if (!seen.add(m.getName() + m.getParameterTypes()[0].getName())) {
                    continue;
                }
                m.setAccessible(true);
                next.add(new Handler(plugin, listener, m, m.getParameterTypes()[0], info));
            }
        }
        next.sort(Comparator.comparingInt(h -> h.info().priority().ordinal()));
        handlers = List.copyOf(next);
    }

    public synchronized void unregisterAll(Plugin plugin) {
        handlers = handlers.stream().filter(h -> h.plugin() != plugin).toList();
    }

    /** The class an event type files its handlers under, as Bukkit does: the nearest one declaring getHandlerList. */
    private static final ClassValue<Class<?>> HANDLER_CLASS = new ClassValue<>() {
        @Override
        protected Class<?> computeValue(Class<?> type) {
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals("getHandlerList")) return c;
                }
            }
            return type;
        }
    };

    public <T extends Event> T call(T event) {
        for (Handler h : handlers) {
            if (!h.type().isInstance(event) || HANDLER_CLASS.get(h.type()) != HANDLER_CLASS.get(event.getClass())) {
                continue;
            }
            if (h.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                StringWriter trace = new StringWriter();
                cause.printStackTrace(new PrintWriter(trace));
                StringBuilder out = new StringBuilder("[error] Could not pass event " + event.getEventName()
                        + " to " + h.plugin().getName() + " (" + h.listener().getClass().getName() + ")\n");
                trace.toString().lines().forEach(line -> out.append("[error] ").append(line).append('\n'));
                System.err.print(out);
            }
        }
        return event;
    }
}
