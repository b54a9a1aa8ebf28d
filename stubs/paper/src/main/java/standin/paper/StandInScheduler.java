// Stand-in for Paper's scheduler: tasks run by ticks on the stand-in server's main thread, or handed
// to other threads when they are asynchronous.
package standin.paper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Async task");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    private final class Task implements BukkitTask {
        private final Runnable runnable;
        private final boolean asynchronous;
        private final long period;
        private long nextRun;
        private volatile boolean cancelled;

        private Task(Runnable runnable, boolean asynchronous, long delay, long period) {
            this.runnable = runnable;
            this.asynchronous = asynchronous;
            this.period = period == 0 ? 1 : period;
            this.nextRun = currentTick + Math.max(1, delay);
        }

        private void run() {
            try {
                runnable.run();
            } catch (Throwable throwable) {
                server.error("A scheduled task threw an exception", throwable);
            }
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Each public method passes straight to this and ignores its plugin argument, so a null or
     * disabled plugin is accepted; Bukkit's scheduler instead throws IllegalArgumentException for
     * a null plugin and IllegalPluginAccessException for a disabled one.
     */
    private BukkitTask schedule(Runnable runnable, boolean asynchronous, long delay, long period) {
        Task task = new Task(runnable, asynchronous, delay, period);
        tasks.add(task);
        return task;
    }

    /** One tick on the main thread: runs (or hands off) every task that is due, in the order scheduled. */
    void heartbeat() {
        long tick = ++currentTick;
        for (Task task : tasks) {
            if (!task.cancelled && task.nextRun <= tick) {
                if (task.period < 0) {
                    task.cancelled = true;
                } else {
                    task.nextRun = tick + task.period;
                }
                if (task.asynchronous) {
                    async.execute(task::run);
                } else {
                    task.run();
                }
            }
            if (task.cancelled) {
                tasks.remove(task);
            }
        }
    }

    void shutdown() throws InterruptedException {
        async.shutdown();
        async.awaitTermination(10, TimeUnit.SECONDS);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(task, false, 0, -1);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(task, true, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(task, false, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, false, delay, period);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, true, delay, period);
    }
}
