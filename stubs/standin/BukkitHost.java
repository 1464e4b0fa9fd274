// Stand-in of a Bukkit server (no Bukkit server can be had here): loads the plugin named by
// plugin.yml on the classpath, gives it its commands, events, scheduler and players, and reads the
// console lines of Host. Start: mvn -q compile exec:java@bukkit [-Dexec.args=--luckperms]
package standin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class BukkitHost extends Host implements Server, PluginManager, BukkitScheduler {
    private final Map<String, JavaPlugin> plugins = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> usages = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Object[]> handlers = new CopyOnWriteArrayList<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final List<BukkitPlayer> players = new CopyOnWriteArrayList<>();

    /** Starts the server with the plugin of plugin.yml, and with the LuckPerms stand-in before it if asked. */
    @SuppressWarnings("unchecked")
    public BukkitHost(boolean luckPerms) throws Exception {
        if (luckPerms) {
            enable(new LuckPermsStandIn(), "LuckPerms");
        }
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((name, command) -> {
            commands.put(name, new PluginCommand(name, plugin));
            usages.put(name, command == null ? "" : String.valueOf(command.getOrDefault("usage", "")));
        });
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of())).forEach((name, permission) ->
                permissionDefaults.put(name, String.valueOf(permission.get("default"))));
        enable(plugin, (String) description.get("name"));
        startTicking();
    }

    public static void main(String[] args) throws Exception {
        new BukkitHost(Arrays.asList(args).contains("--luckperms")).console(System.in);
    }

    private void enable(JavaPlugin plugin, String name) {
        plugin.init(this, name, new File("plugins", name));
        plugins.put(name, plugin);
        plugin.setEnabled(true);
    }

    @Override
    protected void shutdown() {
        players.forEach(player -> player.leave("left"));
        plugins.values().forEach(plugin -> plugin.setEnabled(false));
    }

    // ── Server, PluginManager, BukkitScheduler ─────────────────────────────

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(players);
    }

    @Override
    public Player getPlayer(String name) {
        // Only an exact match ignoring case counts here; Bukkit's getPlayer also falls back to an
        // online player whose name starts with the given text.
        return players.stream().filter(player -> player.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        // Aliases in plugin.yml are not registered here, so only a command's own name is found;
        // Bukkit finds commands by alias too.
        return commands.get(name.toLowerCase());
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Handlers run in registration order here, and even on cancelled events; Bukkit orders
        // them by EventPriority and skips cancelled events for handlers with ignoreCancelled set.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Object[]{listener, method});
            }
        }
    }

    /** Hands the event to each handler of its type; true when it was not cancelled. */
    private boolean fire(Event event) {
        for (Object[] handler : handlers) {
            Method method = (Method) handler[1];
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(handler[0], event);
                } catch (ReflectiveOperationException e) {
                    print("error in " + method.getName() + ": " + (e.getCause() != null ? e.getCause() : e));
                }
            }
        }
        return !event.isCancelled();
    }

    private final class Task implements BukkitTask {
        private final Runnable work;
        private final long period;
        private long next;

        private Task(Runnable work, long delay, long period) {
            this.work = work;
            this.period = period;
            this.next = currentTick() + Math.max(1, delay);
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable work) {
        return runTaskTimer(plugin, work, 1, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable work, long delay, long period) {
        // A period of zero runs the work once here, while Bukkit repeats a timer with period zero
        // every tick and runs it once only for a negative period.
        Task task = new Task(work, delay, period);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable work) {
        // Each call starts a new daemon thread here, where Bukkit runs asynchronous work on its
        // scheduler's thread pool.
        Thread thread = new Thread(work, "Craft Scheduler Thread");
        thread.setDaemon(true);
        thread.start();
        return new BukkitTask() { };
    }

    @Override
    protected void tick() {
        for (Task task : tasks) {
            if (task.next <= currentTick()) {
                if (task.period > 0) {
                    task.next += task.period;
                } else {
                    tasks.remove(task);
                }
                task.work.run();
            }
        }
    }

    // ── Console ────────────────────────────────────────────────────────────

    private BukkitPlayer find(String name) {
        return found((BukkitPlayer) getPlayer(name), name);
    }

    @Override
    protected void join(String name, InetSocketAddress address, UUID uuid) {
        if (getPlayer(name) != null) {
            print(name + " is already online");
            return;
        }
        BukkitPlayer player = new BukkitPlayer(name, uuid, address);
        players.add(player);
        print(name + " joined from " + address.getAddress().getHostAddress() + " with UUID " + uuid);
        fire(new PlayerJoinEvent(player));
    }

    @Override
    protected void say(String name, String text) {
        BukkitPlayer player = find(name);
        if (player == null) {
            return;
        }
        if (!text.startsWith("/")) {
            // The chat event fires on the main thread here, though Bukkit fires player chat off
            // it, and the printed line keeps the original text where Bukkit prints the message and
            // format the handlers leave.
            if (fire(new AsyncPlayerChatEvent(player))) {
                print("<" + player.displayName + "> " + text);
            } else {
                result(name, "chat", false);
            }
            return;
        }
        String[] words = text.substring(1).split(" ");
        PluginCommand command = getPluginCommand(words[0]);
        // The command's permission from plugin.yml is not checked here, while Bukkit tests it
        // before calling the executor.
        if (command == null || !((JavaPlugin) command.getPlugin()).isEnabled()) {
            player.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (command.getExecutor() == null || !command.getExecutor().onCommand(player, command, words[0], args)) {
            for (String line : usages.get(command.getName()).split("\n")) {
                player.sendMessage(line.replace("<command>", words[0]));
            }
        }
    }

    @Override
    protected void move(String name, double x, double y, double z) {
        BukkitPlayer player = find(name);
        if (player != null) {
            boolean ahead = fire(new PlayerMoveEvent(player));
            if (ahead) {
                player.position = new double[]{x, y, z};
            }
            result(name, "move", ahead);
        }
    }

    @Override
    protected void act(String action, String name, String target) {
        BukkitPlayer player = find(name);
        if (player != null) {
            Event event = switch (action) {
                case "break" -> new BlockBreakEvent(player);
                case "attack" -> new EntityDamageByEntityEvent(player);
                default -> new PlayerInteractEvent(player);
            };
            result(name, (action + " " + target).trim(), fire(event));
        }
    }

    @Override
    protected void op(String name) {
        BukkitPlayer player = find(name);
        if (player != null) {
            player.op = true;
            print(name + " is now an operator");
        }
    }

    @Override
    protected void list() {
        print(players.size() + " player(s) online");
        for (BukkitPlayer player : players) {
            print(player.name + " (display name " + player.displayName + ", list name " + player.listName + ")"
                    + at(player.position[0], player.position[1], player.position[2]));
        }
    }

    @Override
    protected void quit(String name) {
        BukkitPlayer player = find(name);
        if (player != null) {
            player.leave("left");
        }
    }

    @Override
    protected boolean extra(String command, String name, String rest) {
        if (command.equals("tab")) {
            BukkitPlayer player = find(name);
            String[] words = rest.replaceFirst("^/", "").split(" ", -1);
            PluginCommand pluginCommand = getPluginCommand(words[0]);
            if (player != null && pluginCommand != null && pluginCommand.getTabCompleter() != null) {
                print(name + " tab: " + pluginCommand.getTabCompleter().onTabComplete(player, pluginCommand, words[0],
                        Arrays.copyOfRange(words, 1, words.length)));
            }
            return true;
        }
        if (command.equals("groups")) {
            BukkitPlayer player = find(name);
            JavaPlugin luckPerms = plugins.get("LuckPerms");
            if (player != null && luckPerms instanceof LuckPermsStandIn standIn) {
                print(name + " groups: " + standIn.nodes(player.uuid));
            } else if (luckPerms == null) {
                print("LuckPerms is not loaded");
            }
            return true;
        }
        return false;
    }

    private final class BukkitPlayer implements Player {
        private final String name;
        private final UUID uuid;
        private final InetSocketAddress address;
        private volatile boolean online = true;
        private boolean op;
        private String displayName;
        private String listName;
        private double[] position = {0, 64, 0};

        private BukkitPlayer(String name, UUID uuid, InetSocketAddress address) {
            this.name = name;
            this.uuid = uuid;
            this.address = address;
            this.displayName = name;
            this.listName = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public Server getServer() {
            return BukkitHost.this;
        }

        @Override
        public InetSocketAddress getAddress() {
            return address;
        }

        @Override
        public boolean isOnline() {
            return online;
        }

        /** Operators have every permission, other players those that default to true. */
        @Override
        public boolean hasPermission(String permission) {
            // Here only the text true counts for non-ops; Bukkit would also deny an op a
            // permission whose default is false and grant a non-op one whose default is not op.
            return op || "true".equals(permissionDefaults.get(permission));
        }

        @Override
        public void sendMessage(String message) {
            print(name + " < " + message);
        }

        @Override
        public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
            print(name + " title: " + title + " / " + subtitle);
        }

        @Override
        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public void setPlayerListName(String listName) {
            this.listName = listName;
        }

        @Override
        public void kickPlayer(String message) {
            // Only the quit event fires here; Bukkit fires a cancellable PlayerKickEvent first.
            leave("kicked: " + message);
        }

        private void leave(String how) {
            if (online) {
                online = false;
                players.remove(this);
                print(name + " " + how);
                fire(new PlayerQuitEvent(this));
            }
        }
    }
}
