// Stand-in for a Bukkit server (stubs/, see README): it loads the plug-in from its plugin.yml, holds the
// online players, fires events to the registered handlers and runs the scheduler as ticks go by.
// The console and the tests drive it with the actions below.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class Server implements PluginManager, BukkitScheduler {
    public final Map<String, StandInPlayer> online = new LinkedHashMap<>();
    final Consumer<String> out;
    private final File folder;
    private final List<Handler> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private long tick;
    private JavaPlugin plugin;

    /** A server running in folder; out receives one line for each thing the plug-in does to a player. */
    public Server(File folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    /** Reads plugin.yml from the class path, creates its main class and enables it. */
    public void enable() throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Map<?, ?> commands = (Map<?, ?>) description.getOrDefault("commands", Map.of());
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, commands.keySet().stream().map(String::valueOf).toList(), new File(folder, "plugins/" + name));
        plugin.onEnable();
    }

    /**
     * Only calls onDisable; Bukkit also cancels the plug-in's tasks and unregisters its listeners.
     */
    public void disable() {
        plugin.onDisable();
    }

    /**
     * Fires no join event, unlike Bukkit.
     */
    public StandInPlayer join(String name, Location location) {
        StandInPlayer player = new StandInPlayer(this, name, location);
        online.put(name, player);
        return player;
    }

    public void quit(StandInPlayer player) {
        callEvent(new PlayerQuitEvent(player));
        online.remove(player.getName());
    }

    /** Runs a typed command line such as "/freindsgui" for a player or the console. */
    public void command(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" +");
        PluginCommand command = plugin.getCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
        } else {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    /** Clicks a slot of what the player has open; returns whether the click was cancelled. */
    public boolean click(StandInPlayer player, int slot) {
        return callEvent(new InventoryClickEvent(player.view, slot));
    }

    public boolean drag(StandInPlayer player) {
        return callEvent(new InventoryDragEvent(player.view));
    }

    /** The player moves to the location unless the move is cancelled; returns whether it was. */
    public boolean move(StandInPlayer player, Location to) {
        boolean cancelled = callEvent(new PlayerMoveEvent(player, player.getLocation(), to));
        if (!cancelled) {
            player.location = to;
        }
        return cancelled;
    }

    public void hurt(StandInPlayer player) {
        callEvent(new EntityDamageEvent(player));
    }

    public void hit(StandInPlayer attacker, StandInPlayer victim) {
        callEvent(new EntityDamageByEntityEvent(attacker, victim));
    }

    public void shoot(StandInPlayer shooter, StandInPlayer victim) {
        UUID id = UUID.randomUUID();
        Projectile arrow = new Projectile() {
            public ProjectileSource getShooter() {
                return shooter;
            }

            public UUID getUniqueId() {
                return id;
            }

            public Location getLocation() {
                return victim.getLocation();
            }

            public boolean teleport(Location location) {
                return false;
            }

            public void sendMessage(String message) {
            }

            public String getName() {
                return "Arrow";
            }
        };
        callEvent(new EntityDamageByEntityEvent(arrow, victim));
    }

    /** Lets ticks go by (20 a second); a task runs on the first tick at or after the one it is due. */
    public void advance(long ticks) {
        for (long i = 0; i < ticks; i++) {
            tick++;
            for (Task task : List.copyOf(tasks)) {
                if (!task.cancelled && task.next <= tick) {
                    task.next += task.period;
                    task.runnable.run();
                }
            }
            tasks.removeIf(task -> task.cancelled);
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods are found; Bukkit also takes the listener's private handlers.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method));
            }
        }
    }

    /** Hands the event to every handler whose parameter accepts it; returns whether it ended cancelled. */
    public boolean callEvent(Event event) {
        // Handlers run in registration order, not by priority as in Bukkit, and a handler's
        // exception is rethrown rather than logged.
        for (Handler handler : handlers) {
            if (handler.method.getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method.invoke(handler.listener, event);
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
        return event.isCancelled();
    }

    @Override
    public BukkitTask runTaskTimer(Plugin owner, Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, tick + delay, period);
        tasks.add(task);
        return task;
    }

    private record Handler(Listener listener, Method method) {
    }

    private static final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long period;
        private long next;
        private boolean cancelled;

        private Task(Runnable runnable, long next, long period) {
            this.runnable = runnable;
            this.next = next;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    /** An inventory as Bukkit.createInventory makes it; a view opened on it shows its title. */
    public record Menu(String title, ItemStack[] items) implements Inventory {
        @Override
        public void setItem(int index, ItemStack item) {
            items[index] = item;
        }

        @Override
        public ItemStack getItem(int index) {
            return items[index];
        }

        @Override
        public int getSize() {
            return items.length;
        }
    }
}
