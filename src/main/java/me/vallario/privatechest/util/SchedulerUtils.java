package me.vallario.privatechest.util;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Schedules tasks on Paper and on Folia. Paper uses the Bukkit scheduler; Folia has none that works,
 * so its global region, region and async schedulers are reached by reflection, as SignCompat reaches
 * the newer sign API, and the plugin still compiles against the plain Bukkit API.
 */
public final class SchedulerUtils {

    /**
     * Detection runs once at class load, by the presence of this class.
     */
    private static final boolean FOLIA = classExists("io.papermc.paper.threadedregions.RegionizedServer");

    /** A repeating task that can be stopped. */
    public interface Task {
        void cancel();
    }

    private SchedulerUtils() {
    }

    public static boolean isFolia() {
        return FOLIA;
    }

    /** Runs the task on the next tick of the main thread (Folia: the global region). */
    public static void runGlobal(Plugin plugin, Runnable task) {
        if (FOLIA) {
            // Folia's tasks receive their ScheduledTask, so the Runnable is wrapped in a Consumer.
            callFolia("getGlobalRegionScheduler", "run", plugin, consumer(task));
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    public static void runGlobalLater(Plugin plugin, Runnable task, long ticks) {
        if (FOLIA) {
            // Folia rejects delays below one tick.
            callFolia("getGlobalRegionScheduler", "runDelayed", plugin, consumer(task), Math.max(1L, ticks));
        } else {
            // On Paper the delay is passed in ticks as given, 0 included.
            Bukkit.getScheduler().runTaskLater(plugin, task, ticks);
        }
    }

    /** Repeats the task off the main thread; ticks are 50 ms on Folia's async scheduler. */
    public static Task runTimerAsync(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        if (FOLIA) {
            // The async scheduler takes time, not ticks. 20 ticks becomes 1000 ms. Both values are
            // raised to at least one tick, so a 0 delay becomes 50 ms here, while Paper keeps 0.
            Object scheduled = callFolia("getAsyncScheduler", "runAtFixedRate", plugin, consumer(task),
                    Math.max(1L, delayTicks) * 50L, Math.max(1L, periodTicks) * 50L, TimeUnit.MILLISECONDS);
            // The returned ScheduledTask is kept so cancel() can reach it through reflection.
            return () -> cancelFoliaTask(scheduled);
        }
        BukkitTask scheduled = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delayTicks, periodTicks);
        return scheduled::cancel;
    }

    /** Runs the task on the thread that owns the chunk: its region on Folia, the main thread on Paper. */
    public static void runAtChunk(Plugin plugin, World world, int chunkX, int chunkZ, Runnable task) {
        if (FOLIA) {
            // The region scheduler needs the world and chunk so the task runs on the thread that
            // owns the chunk.
            callFolia("getRegionScheduler", "run", plugin, world, chunkX, chunkZ, consumer(task));
        } else {
            // On Paper the chunk is ignored and the task goes to the main thread.
            runGlobal(plugin, task);
        }
    }

    private static Consumer<Object> consumer(Runnable task) {
        // The ScheduledTask handed in by Folia is ignored.
        return scheduledTask -> task.run();
    }

    /** Calls a method of one of Folia's schedulers, found by name and argument count on its interface. */
    private static Object callFolia(String schedulerGetter, String method, Object... args) {
        try {
            Method getter = Bukkit.class.getMethod(schedulerGetter);
            Object scheduler = getter.invoke(null);
            // Methods are matched by name and parameter count only, and the first match is used.
            // The args must fit that overload, or invoke throws IllegalArgumentException, which is
            // not wrapped below.
            for (Method candidate : getter.getReturnType().getMethods()) {
                if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                    return candidate.invoke(scheduler, args);
                }
            }
            throw new IllegalStateException("No " + method + " on " + getter.getReturnType().getName());
        } catch (ReflectiveOperationException e) {
            // This also covers exceptions thrown inside the scheduler, which arrive as
            // InvocationTargetException.
            throw new IllegalStateException("Folia scheduler call " + schedulerGetter + "." + method + " failed", e);
        }
    }

    private static void cancelFoliaTask(Object scheduledTask) {
        try {
            Class.forName("io.papermc.paper.threadedregions.scheduler.ScheduledTask").getMethod("cancel").invoke(scheduledTask);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Folia task cancel failed", e);
        }
    }

    private static boolean classExists(String name) {
        try {
            // Class.forName also initialises the class when it is found.
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
