// Stand-in for the Paper server: a plain implementation behind the API the plug-in calls.
package com.telnemex.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Sync tasks run inside tick(); async ones start on a thread pool at once. */
public class StandinScheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final List<Future<?>> running = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-async");
        t.setDaemon(true);
        return t;
    });
    private long currentTick;
    private int nextId = 1;

    final class Task implements BukkitTask {
        private final int id;
        private final Plugin owner;
        private final Runnable body;
        private final long period;
        private long due;
        private volatile boolean cancelled;

        Task(Plugin owner, Runnable body, long delay, long period) {
            this.id = nextId++;
            this.owner = owner;
            this.body = body;
            this.period = period;
            this.due = currentTick + Math.max(1, delay);
        }

        @Override public int getTaskId() { return id; }
        @Override public void cancel() { cancelTask(id); }

        void run() {
            try {
                body.run();
            } catch (Throwable e) {
                StandinServer.error("Task #" + id + " for " + (owner == null ? "server" : owner.getName()) + " generated an exception", e);
            }
        }
    }

    private synchronized Task add(Plugin plugin, Runnable body, long delay, long period) {
        // This throws IllegalStateException where Bukkit throws IllegalPluginAccessException, and
        // it accepts a null plugin for server tasks, which Bukkit rejects.
        if (plugin != null && !plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task t = new Task(plugin, body, delay, period);
        tasks.add(t);
        return t;
    }

    private synchronized BukkitTask now(Plugin plugin, Runnable body) {
        Task t = new Task(plugin, body, 0, -1);
        // Async tasks never enter tasks, so cancelTask and cancelTasks cannot stop them, even
        // before they start; in Bukkit, cancelling an async task that has not run yet keeps it
        // from running.
        running.add(pool.submit(t::run));
        return t;
    }

    @Override public BukkitTask runTask(Plugin p, Runnable r) { return add(p, r, 0, -1); }
    @Override public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return add(p, r, delay, -1); }
    /**
     * Any period below one repeats every tick here, whereas Bukkit turns zero into one and runs a
     * timer with a negative period only once.
     */
    @Override public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return add(p, r, delay, Math.max(1, period)); }
    @Override public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) { return now(p, r); }
    @Override public int scheduleSyncRepeatingTask(Plugin p, Runnable r, long delay, long period) { return runTaskTimer(p, r, delay, period).getTaskId(); }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        CompletableFuture<T> result = new CompletableFuture<>();
        runTask(plugin, () -> {
            try {
                result.complete(task.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result;
    }

    @Override
    public synchronized void cancelTask(int taskId) {
        tasks.removeIf(t -> {
            if (t.id != taskId) return false;
            t.cancelled = true;
            return true;
        });
    }

    synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(t -> {
            if (t.owner != plugin) return false;
            t.cancelled = true;
            return true;
        });
    }

    /** One server tick: the due tasks run here. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task t : tasks) {
                if (t.due <= currentTick) due.add(t);
            }
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            t.run();
            synchronized (this) {
                if (t.period > 0 && !t.cancelled) {
                    t.due = currentTick + t.period;
                } else {
                    tasks.remove(t);
                }
            }
        }
    }

    /** Waits up to the timeout for the async tasks started so far. */
    public void awaitAsync(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            List<Future<?>> pending;
            synchronized (this) {
                running.removeIf(Future::isDone);
                pending = new ArrayList<>(running);
            }
            if (pending.isEmpty()) return;
            try {
                pending.get(0).get(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            } catch (Exception ignored) {
                if (System.currentTimeMillis() >= end) return;
            }
        }
    }

    void shutdown() {
        synchronized (this) {
            tasks.forEach(t -> t.cancelled = true);
            tasks.clear();
        }
        pool.shutdownNow();
    }
}
