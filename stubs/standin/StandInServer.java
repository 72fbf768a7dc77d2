// Stand-in for the Paper server (no registry here serves it): worlds of placed blocks, a scheduler
// driven by ticks that runs every task on the ticking thread, a console, and the plug-in loader.
package standin;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Counts ticks itself and runs due tasks in the order they were scheduled. Unlike Bukkit, which
 * runs asynchronous timer tasks on worker threads, here they run inside tick on the caller's
 * thread. A test therefore sees their effects as soon as tick returns.
 */
public final class StandInServer implements Server, BukkitScheduler {
    private final Map<String, StandInWorld> worlds = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private final CommandSender console = message -> System.out.println("[Console] " + message);
    private long currentTick;

    public StandInWorld createWorld(String name) {
        return worlds.computeIfAbsent(name, n -> new StandInWorld());
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    /** Reads plugin.yml from the class path and creates its main class, with plugins/NAME as data folder. */
    public JavaPlugin loadPlugin(File serverFolder) throws Exception {
        YamlConfiguration description;
        try (Reader reader = new InputStreamReader(
                getClass().getClassLoader().getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8)) {
            description = YamlConfiguration.loadConfiguration(reader);
        }
        String name = description.getString("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getString("main"))
                .getDeclaredConstructor().newInstance();
        plugin.init(name, new File(serverFolder, "plugins/" + name));
        return plugin;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(task, 1, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, Math.max(1, period));
    }

    private Task schedule(Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /** Runs the given number of ticks; a task scheduled during a tick runs on a later one. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            currentTick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (task.nextTick > currentTick || !tasks.contains(task)) {
                    continue;
                }
                if (task.period > 0) {
                    task.nextTick += task.period;
                } else {
                    tasks.remove(task);
                }
                task.runnable.run();
            }
        }
    }

    private final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long period;
        private long nextTick;

        Task(Runnable runnable, long nextTick, long period) {
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
        }

        @Override
        public void cancel() {
            tasks.remove(this);
        }
    }
}
