// Stand-in for the Paper server: a plain implementation behind the API the plug-in calls.
package com.telnemex.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.entity.Player;

/** Plug-ins by name, events through the EventBus, and the outgoing plug-in message channels. */
public class StandinPluginManager implements PluginManager, Messenger {
    final Map<String, Plugin> plugins = new LinkedHashMap<>();
    final EventBus bus = new EventBus();
    private final Map<Plugin, Set<String>> outgoing = new LinkedHashMap<>();
    private final Map<Plugin, Map<String, PluginMessageListener>> incoming = new LinkedHashMap<>();
    private final StandinScheduler scheduler;

    StandinPluginManager(StandinScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = plugins.get(name);
        return p != null && p.isEnabled();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // This throws IllegalStateException, whereas Bukkit throws IllegalPluginAccessException,
        // so a catch block written for that type does not match here.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        bus.register(listener, plugin);
    }

    @Override public void callEvent(Event event) { bus.call(event); }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        System.out.println("[server] Disabling " + plugin.getName());
        // No PluginDisableEvent is called here, unlike Bukkit, which calls one for each plug-in it
        // disables.
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable e) {
            StandinServer.error("Error occurred while disabling " + plugin.getName(), e);
        }
        scheduler.cancelTasks(plugin);
        bus.unregisterAll(plugin);
        outgoing.remove(plugin);
        incoming.remove(plugin);
    }

    @Override
    public synchronized void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        // Channel names are not checked here; Bukkit's messenger rejects invalid or reserved
        // channel names with an exception.
        outgoing.computeIfAbsent(plugin, p -> new LinkedHashSet<>()).add(channel);
    }

    @Override
    public synchronized void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        Set<String> set = outgoing.get(plugin);
        if (set != null) set.remove(channel);
    }

    @Override
    public synchronized void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        // Each plug-in keeps one listener per channel, so a second registration replaces the
        // first; Bukkit keeps several listeners and rejects an exact duplicate.
        incoming.computeIfAbsent(plugin, p -> new LinkedHashMap<>()).put(channel, listener);
    }

    @Override
    public synchronized void unregisterIncomingPluginChannel(Plugin plugin, String channel) {
        Map<String, PluginMessageListener> map = incoming.get(plugin);
        if (map != null) map.remove(channel);
    }

    /** Hands a message a client sent on a channel to every listener registered for it. */
    void deliver(Player player, String channel, byte[] message) {
        List<PluginMessageListener> targets = new ArrayList<>();
        synchronized (this) {
            incoming.values().forEach(m -> { if (m.containsKey(channel)) targets.add(m.get(channel)); });
        }
        for (PluginMessageListener l : targets) {
            try {
                l.onPluginMessageReceived(channel, player, message);
            } catch (Throwable e) {
                StandinServer.error("Could not pass incoming plugin message on " + channel, e);
            }
        }
    }

    synchronized boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        Set<String> set = outgoing.get(plugin);
        return set != null && set.contains(channel);
    }
}
