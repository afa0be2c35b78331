// Stand-in for the Paper server: the main thread (20 ticks a second), the task scheduler and its async pool.
package io.cyrirex.stubs.server;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class StubScheduler implements BukkitScheduler {
    private static final long TICK_NANOS = 50_000_000L;

    private final Logger log = Logger.getLogger("Minecraft");
    private final AtomicInteger ids = new AtomicInteger(1);
    private final List<Task> tasks = new ArrayList<>();
    private final LinkedBlockingQueue<Runnable> hostJobs = new LinkedBlockingQueue<>();
    private final AtomicInteger asyncRunning = new AtomicInteger();
    private final AtomicInteger asyncThreads = new AtomicInteger();
    private final ExecutorService asyncPool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread - " + asyncThreads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private final long[] tickTimes = new long[100];
    private int tickCount;
    private volatile long currentTick;
    private volatile boolean running = true;
    private final Thread mainThread = new Thread(this::loop, "Server thread");

    StubScheduler() {
        mainThread.setDaemon(true);
        mainThread.start();
    }

    final class Task implements BukkitTask {
        final int id = ids.getAndIncrement();
        final Plugin owner;
        final Runnable runnable;
        final boolean sync;
        final long period;
        long nextRun;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable runnable, boolean sync, long delay, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
            this.period = period;
            this.nextRun = currentTick + Math.max(1, delay);
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (tasks) {
                tasks.remove(this);
            }
        }

        void run() {
            try {
                runnable.run();
            } catch (Throwable t) {
                log.log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " generated an exception", t);
            }
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, boolean sync, long delay, long period) {
        if (plugin == null) {
            throw new IllegalArgumentException("Plugin cannot be null");
        }
        if (runnable == null) {
            throw new IllegalArgumentException("Task cannot be null");
        }
        if (!plugin.isEnabled()) {
            // A disabled plugin gets an IllegalStateException here, unlike Bukkit's scheduler,
            // which throws IllegalPluginAccessException, so callers that catch that type will not
            // catch this one.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, runnable, sync, delay, period);
        synchronized (tasks) {
            tasks.add(task);
        }
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Math.max turns a negative period into a task that repeats every tick, unlike Bukkit,
        // which treats a period below -1 as -1 and runs such a task only once.
        return schedule(plugin, task, true, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0, -1);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period repeats every tick here too, where Bukkit would run the async task
        // once.
        return schedule(plugin, task, false, delay, Math.max(1, period));
    }

    public void cancelTasks(Plugin plugin) {
        for (Task task : snapshot()) {
            if (task.owner == plugin) {
                task.cancel();
            }
        }
    }

    private List<Task> snapshot() {
        synchronized (tasks) {
            return new ArrayList<>(tasks);
        }
    }

    boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Runs the job on the main thread and waits for its result (directly when already on it). */
    <T> T callSync(Callable<T> job) {
        if (isPrimaryThread()) {
            try {
                return job.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        hostJobs.add(() -> {
            try {
                result.complete(job.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            return result.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException r) {
                throw r;
            }
            throw new RuntimeException(e.getCause());
        }
    }

    void runSync(Runnable job) {
        callSync(() -> {
            job.run();
            return null;
        });
    }

    /** Runs the job on the main thread without waiting. */
    void post(Runnable job) {
        if (isPrimaryThread()) {
            job.run();
        } else {
            hostJobs.add(job);
        }
    }

    /** Makes every repeating task of that period due at the next tick. */
    void fastForward(long period) {
        synchronized (tasks) {
            for (Task task : tasks) {
                if (task.period == period) {
                    task.nextRun = currentTick;
                }
            }
        }
    }

    /** True when no host job is queued, no one-shot task is due within a second, and no async work is running. */
    boolean isIdle() {
        if (!hostJobs.isEmpty() || asyncRunning.get() > 0 || !ForkJoinPool.commonPool().isQuiescent()) {
            return false;
        }
        for (Task task : snapshot()) {
            if (task.period < 0 && task.nextRun - currentTick <= 20) {
                return false;
            }
        }
        return true;
    }

    double getTps() {
        synchronized (tickTimes) {
            int n = Math.min(tickCount, tickTimes.length);
            if (n < 2) {
                return 20.0;
            }
            long newest = tickTimes[(tickCount - 1) % tickTimes.length];
            long oldest = tickTimes[(tickCount - n) % tickTimes.length];
            double seconds = (newest - oldest) / 1e9;
            return Math.min(20.0, (n - 1) / seconds);
        }
    }

    private void loop() {
        long nextTick = System.nanoTime();
        while (running) {
            nextTick += TICK_NANOS;
            long wait;
            while (running && (wait = nextTick - System.nanoTime()) > 0) {
                try {
                    Runnable job = hostJobs.poll(wait, TimeUnit.NANOSECONDS);
                    if (job != null) {
                        job.run();
                    }
                } catch (InterruptedException e) {
                    return;
                } catch (Throwable t) {
                    log.log(Level.SEVERE, "Exception on the server thread", t);
                }
            }
            if (System.nanoTime() - nextTick > 40 * TICK_NANOS) {
                nextTick = System.nanoTime();
            }
            tick();
        }
    }

    private void tick() {
        currentTick++;
        synchronized (tickTimes) {
            tickTimes[tickCount % tickTimes.length] = System.nanoTime();
            tickCount++;
        }
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            for (Task task : tasks) {
                if (!task.cancelled && task.nextRun <= currentTick) {
                    due.add(task);
                }
            }
            for (Task task : due) {
                if (task.period < 0) {
                    tasks.remove(task);
                } else {
                    task.nextRun = currentTick + task.period;
                }
            }
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            if (task.sync) {
                task.run();
            } else {
                asyncRunning.incrementAndGet();
                asyncPool.execute(() -> {
                    try {
                        task.run();
                    } finally {
                        asyncRunning.decrementAndGet();
                    }
                });
            }
        }
    }

    /** Runs pending host jobs, cancels every task and stops the main thread and the async pool. */
    void shutdown() {
        for (Task task : snapshot()) {
            task.cancel();
        }
        running = false;
        mainThread.interrupt();
        asyncPool.shutdown();
        try {
            mainThread.join(2000);
            asyncPool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
