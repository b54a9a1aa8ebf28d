// Stand-in for a Paper 1.21 server: loads the plug-in named by plugin.yml, runs typed lines and the
// scheduler's ticks on one main thread, and prints everything sent to anyone as plain text.
package standin.paper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import io.papermc.paper.event.player.AsyncChatEvent;
import me.frep.vulcan.api.event.VulcanFlagEvent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.luckperms.api.LuckPerms;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;
import standin.luckperms.StandInLuckPerms;
import standin.vulcan.StandInCheck;

public final class StandInServer implements Server {
    static final World WORLD = () -> "world";
    private static final long TICK_NANOS = 50_000_000L;
    private static final String LINES = "/<command>, join, quit, op, perm, as, tab, click, move, break, place, drop, "
            + "pickup, damage, sign, book, anvil, kick, flag, lp, wait, stop";

    private final File folder;
    private final PrintStream out;
    private final StandInConsole console = new StandInConsole(this);
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInServices services = new StandInServices();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    /** Every name that joined in this run, by its lower-case form. */
    private final Map<String, String> joinedNames = new ConcurrentHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Map<String, Boolean>> permissions = new ConcurrentHashMap<>();
    private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private StandInLuckPerms luckPerms;
    private JavaPlugin plugin;
    private String pluginVersion;
    private Thread mainThread;
    private volatile boolean running;

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
    }

    /** Starts the main thread, then loads and enables the plug-in on it. */
    public void start() {
        running = true;
        mainThread = new Thread(this::loop, "Server thread");
        mainThread.start();
        onMainThread("enable the plug-in", this::enable);
    }

    /**
     * Runs one typed line on the main thread, then lets one tick pass (as between lines a person types), so
     * that the tasks it scheduled for the next tick have run when this returns; `wait` lets its ticks pass.
     */
    public void execute(String line) {
        String command = line.strip();
        if (command.equals("stop")) {
            stop();
            return;
        }
        if (!running) {
            throw new IllegalStateException("The server is not running");
        }
        long ticks = 1;
        if (command.matches("wait \\d+(\\.\\d+)?")) {
            ticks = Math.round(Double.parseDouble(command.substring(5)) * 20);
        } else {
            onMainThread("run \"" + line + "\"", () -> runLine(line.stripLeading()));
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        scheduler.runTaskLater(null, () -> done.complete(null), ticks);
        done.join();
    }

    /** Disables the plug-in as the main thread's last job (no task runs after it), then waits for running async tasks. */
    public void stop() {
        if (!running) {
            return;
        }
        onMainThread("disable the plug-in", () -> {
            running = false;
            if (plugin != null) {
                print("server", "Disabling " + plugin.getName() + " v" + pluginVersion);
                plugin.onDisable();
            }
        });
        try {
            mainThread.join();
            scheduler.shutdown();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.out.println("[server] Usage: StandInServer <folder>");
            return;
        }
        StandInServer server = new StandInServer(new File(args[0]), System.out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.strip().equals("stop"); line = in.readLine()) {
            server.execute(line);
        }
        server.stop();
    }

    private void loop() {
        long nextTick = System.nanoTime() + TICK_NANOS;
        while (running) {
            long now = System.nanoTime();
            if (now >= nextTick) {
                scheduler.heartbeat();
                nextTick = Math.max(nextTick + TICK_NANOS, now);
                continue;
            }
            try {
                Runnable job = jobs.poll(nextTick - now, TimeUnit.NANOSECONDS);
                if (job != null) {
                    job.run();
                }
            } catch (InterruptedException exception) {
                return;
            }
        }
    }

    private void onMainThread(String what, Runnable action) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        jobs.add(() -> {
            try {
                action.run();
            } catch (RuntimeException | LinkageError exception) {
                error("Could not " + what, exception);
            } finally {
                done.complete(null);
            }
        });
        done.join();
    }

    boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    @SuppressWarnings("unchecked")
    private void enable() {
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read plugin.yml", exception);
        }
        String name = (String) description.get("name");
        pluginVersion = String.valueOf(description.get("version"));
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        declared.forEach((label, properties) -> {
            PluginCommand command = new PluginCommand(label);
            if (properties != null) {
                command.setPermission((String) properties.get("permission"));
                if (properties.get("usage") != null) {
                    command.setUsage((String) properties.get("usage"));
                }
            }
            commands.put(label.toLowerCase(Locale.ROOT), command);
        });

        Bukkit.setServer(this);
        Plugin luckPermsPlugin = () -> "LuckPerms";
        pluginManager.add(luckPermsPlugin);
        pluginManager.add(() -> "Vulcan");
        luckPerms = new StandInLuckPerms();
        services.register(LuckPerms.class, luckPerms.api(), luckPermsPlugin, ServicePriority.Normal);
        try {
            plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
            Method init = JavaPlugin.class.getDeclaredMethod("init", Server.class, String.class, File.class, Logger.class);
            init.setAccessible(true);
            init.invoke(plugin, this, name, new File(folder, "plugins/" + name), logger(name));
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot create the plug-in's main class", exception);
        }
        pluginManager.add(plugin);
        print("server", "Enabling " + name + " v" + pluginVersion);
        // Only onEnable is called, and plugin.yml supplies just the name, version, main class and
        // commands; Paper also calls onLoad before enabling and reads the file's declared
        // permissions and load order.
        plugin.onEnable();
    }

    /** The plug-in's logger: each record prints as "[<plug-in>] LEVEL: message", then any stack trace. */
    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                synchronized (out) {
                    print(name, record.getLevel().getName() + ": " + plain(formatter.formatMessage(record)));
                    if (record.getThrown() != null) {
                        record.getThrown().printStackTrace(out);
                    }
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** Prints each line of the text as "[receiver] line". */
    void print(String receiver, String text) {
        synchronized (out) {
            for (String line : text.split("\n", -1)) {
                out.println("[" + receiver + "] " + line);
            }
        }
    }

    void error(String message, Throwable throwable) {
        synchronized (out) {
            print("server", message);
            throwable.printStackTrace(out);
        }
    }

    /** The text of a component, without the section-sign colour codes a client would show as colours. */
    static String plain(Component component) {
        return plain(PlainTextComponentSerializer.plainText().serialize(component));
    }

    static String plain(String legacy) {
        return PlainTextComponentSerializer.plainText().serialize(LegacyComponentSerializer.legacySection().deserialize(legacy));
    }

    private void runLine(String line) {
        if (line.isBlank() || line.startsWith("#")) {
            return;
        }
        if (line.startsWith("/")) {
            dispatch(console, line.substring(1));
            return;
        }
        String[] words = line.split(" ", 3);
        if (words.length < 2 || words[1].isBlank()) {
            print("server", "Unknown or incomplete line \"" + line + "\"; lines: " + LINES);
            return;
        }
        String verb = words[0];
        String name = words[1];
        String rest = words.length > 2 ? words[2] : "";
        switch (verb) {
            case "join" -> join(name, rest.isBlank() ? "127.0.0.1" : rest.strip());
            case "op" -> {
                ops.add(uuidOf(name));
                print("server", "Made " + name + " a server operator");
            }
            case "perm" -> {
                String[] node = rest.strip().split(" ");
                boolean value = node.length < 2 || Boolean.parseBoolean(node[1]);
                permissions.computeIfAbsent(uuidOf(name), uuid -> new ConcurrentHashMap<>()).put(node[0].toLowerCase(Locale.ROOT), value);
                print("server", name + " has " + node[0] + " = " + value);
            }
            case "lp" -> {
                if (rest.startsWith("prefix ")) {
                    luckPerms.setPrefix(uuidOf(name), rest.substring(7));
                    print("server", name + " has the prefix " + rest.substring(7));
                } else {
                    print("server", name + " " + luckPerms.describe(uuidOf(name)));
                }
            }
            case "tab" -> tab(name, rest);
            case "quit", "as", "click", "move", "break", "place", "drop", "pickup", "damage", "sign", "book", "anvil", "kick", "flag" -> {
                StandInPlayer player = (StandInPlayer) getPlayerExact(name);
                if (player == null) {
                    print("server", "No player named \"" + name + "\" is online");
                } else {
                    act(verb, player, rest);
                }
            }
            default -> print("server", "Unknown or incomplete line \"" + line + "\"; lines: " + LINES);
        }
    }

    private void act(String verb, StandInPlayer player, String rest) {
        String name = player.getName();
        Location at = player.getLocation();
        Block block = () -> new Location(WORLD, at.getBlockX(), at.getBlockY(), at.getBlockZ(), 0, 0);
        switch (verb) {
            case "quit" -> quit(player);
            case "as" -> say(player, rest);
            case "click" -> {
                String[] args = rest.strip().split(" ");
                ClickType click = args.length < 2 ? ClickType.LEFT : switch (args[1]) {
                    case "right" -> ClickType.RIGHT;
                    case "shift" -> ClickType.SHIFT_LEFT;
                    default -> ClickType.LEFT;
                };
                if (player.view == null) {
                    print("server", name + " has no inventory open");
                } else {
                    pluginManager.callEvent(new InventoryClickEvent(player.view, player, Integer.parseInt(args[0]), click));
                }
            }
            case "move" -> {
                PlayerMoveEvent event = new PlayerMoveEvent(player, at, new Location(WORLD, at.getX() + 1, at.getY(), at.getZ(), 90, 0));
                pluginManager.callEvent(event);
                Location to = event.isCancelled() ? at : event.getTo();
                if (to.getX() == at.getX() && to.getY() == at.getY() && to.getZ() == at.getZ()) {
                    print("server", name + " move cancelled");
                }
                player.location = to;
            }
            case "break" -> fire(new BlockBreakEvent(block, player), name + " break");
            case "place" -> fire(new BlockPlaceEvent(block, player), name + " place");
            case "drop" -> fire(new PlayerDropItemEvent(player), name + " drop");
            case "pickup" -> fire(new EntityPickupItemEvent(player), name + " pickup");
            case "damage" -> {
                Player attacker = rest.isBlank() ? null : getPlayerExact(rest.strip());
                fire(attacker == null ? new EntityDamageEvent(player) : new EntityDamageByEntityEvent(attacker, player), name + " damage");
            }
            case "sign" -> fire(new SignChangeEvent(block, player, rest.split("\\|", -1)), name + " sign");
            case "book" -> {
                String[] book = rest.split(" ", 2);
                StandInItemMeta meta = new StandInItemMeta();
                meta.setTitle(book[0]);
                meta.setPages(book.length > 1 ? book[1] : "");
                fire(new PlayerEditBookEvent(player, meta), name + " book");
            }
            case "anvil" -> {
                StandInInventory anvil = new StandInInventory(InventoryType.ANVIL, null, 3, Component.text("Repair & Name"));
                anvil.setItem(0, new ItemStack(Material.NAME_TAG));
                anvil.setRenameText(rest);
                fire(new InventoryClickEvent(() -> anvil, player, 2, ClickType.LEFT), name + " rename");
            }
            case "kick" -> player.kick(Component.text(rest));
            case "flag" -> pluginManager.callEvent(new VulcanFlagEvent(player, new StandInCheck(rest.strip()), ""));
        }
    }

    private <E extends Event & Cancellable> void fire(E event, String what) {
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            print("server", what + " cancelled");
        }
    }

    private void join(String name, String ip) {
        if (getPlayerExact(name) != null) {
            print("server", name + " is already online");
            return;
        }
        String known = joinedNames.getOrDefault(name.toLowerCase(Locale.ROOT), name);
        InetAddress address;
        try {
            address = InetAddress.getByName(ip);
        } catch (IOException exception) {
            print("server", "Bad address " + ip);
            return;
        }
        AsyncPlayerPreLoginEvent preLogin = new AsyncPlayerPreLoginEvent(uuidOf(known));
        CompletableFuture.runAsync(() -> pluginManager.callEvent(preLogin), scheduler.async).join();
        if (preLogin.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            print(known, "login refused: " + plain(preLogin.kickMessage()));
            return;
        }
        joinedNames.putIfAbsent(known.toLowerCase(Locale.ROOT), known);
        StandInPlayer player = new StandInPlayer(this, known, uuidOf(known), new InetSocketAddress(address, 25565));
        online.add(player);
        // The join line is printed before PlayerJoinEvent fires, so a listener cannot change or
        // remove it; Paper broadcasts the event's join message after the event, which a listener
        // may alter or clear.
        print("server", known + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    /** Fires PlayerQuitEvent while the player is still online, then removes them. */
    void quit(StandInPlayer player) {
        player.leaving = true;
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(player);
        // The leave line is fixed and printed after PlayerQuitEvent; Paper broadcasts the event's
        // quit message instead, so a listener could change or remove it there.
        print("server", player.getName() + " left the game");
    }

    /** A command is PlayerCommandPreprocessEvent and then the command; other text is chat. */
    private void say(StandInPlayer player, String text) {
        if (text.startsWith("/")) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                dispatch(player, event.getMessage().substring(1));
            }
            return;
        }
        AsyncChatEvent chat = new AsyncChatEvent(player, Component.text(text));
        AsyncPlayerChatEvent legacy = new AsyncPlayerChatEvent(player);
        CompletableFuture.runAsync(() -> {
            pluginManager.callEvent(chat);
            legacy.setCancelled(chat.isCancelled());
            pluginManager.callEvent(legacy);
        }, scheduler.async).join();
        if (!legacy.isCancelled()) {
            // The printed line always uses the text as typed and goes to every online player,
            // ignoring any message, renderer, format or recipient changes listeners made; Paper
            // applies those changes when it delivers chat.
            String line = "<" + player.getName() + "> " + text;
            online.forEach(receiver -> print(receiver.getName(), line));
            print("console", line);
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException | LinkageError exception) {
            error("Unhandled exception executing command '" + commandLine + "' in plugin " + plugin.getName(), exception);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    /** Prints what the client would offer: command names, or the command's completions of its last argument. */
    private void tab(String name, String partial) {
        CommandSender sender = name.equalsIgnoreCase("console") ? console : getPlayerExact(name);
        if (sender == null) {
            print("server", "No player named \"" + name + "\" is online");
            return;
        }
        String text = partial.startsWith("/") ? partial.substring(1) : partial;
        int space = text.indexOf(' ');
        List<String> completions;
        if (space < 0) {
            completions = commands.keySet().stream()
                    .filter(label -> label.startsWith(text.toLowerCase(Locale.ROOT)) && commands.get(label).testPermissionSilent(sender))
                    .toList();
        } else {
            String label = text.substring(0, space).toLowerCase(Locale.ROOT);
            PluginCommand command = commands.get(label);
            completions = command == null || !command.testPermissionSilent(sender) ? List.of()
                    : command.tabComplete(sender, label, text.substring(space + 1).split(" ", -1));
        }
        print(sender == console ? "console" : sender.getName(), "completions: " + (completions.isEmpty() ? "(none)" : String.join(", ", completions)));
    }

    private UUID uuidOf(String name) {
        String known = joinedNames.getOrDefault(name.toLowerCase(Locale.ROOT), name);
        // UUIDs are always the offline-mode form derived from the name, even for names that never
        // joined; an online-mode Paper server takes a player's UUID from the account's profile
        // instead.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + known).getBytes(StandardCharsets.UTF_8));
    }

    boolean hasJoined(String name) {
        return joinedNames.containsKey(name.toLowerCase(Locale.ROOT));
    }

    /** A node set on the player wins; otherwise an operator has it. */
    boolean hasPermission(UUID uuid, String node) {
        // An unset node falls back to operator status alone, whatever default plugin.yml declares
        // for it; in Bukkit an unset node takes the default of the registered permission, so a
        // node declared with default true is granted to non-operators too.
        Boolean value = permissions.getOrDefault(uuid, Map.of()).get(node.toLowerCase(Locale.ROOT));
        return value != null ? value : ops.contains(uuid);
    }

    Set<PermissionAttachmentInfo> effectivePermissions(UUID uuid) {
        Set<PermissionAttachmentInfo> effective = new HashSet<>();
        // Lists only the nodes set with perm lines; Bukkit's effective permissions also include
        // the registered permissions granted by default for the player's operator status, and the
        // children of granted permissions.
        permissions.getOrDefault(uuid, Map.of()).forEach((node, value) -> effective.add(new PermissionAttachmentInfo(node, value)));
        return effective;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(online);
    }

    /** The exact name, else the online name that starts with it and is shortest, as Bukkit matches. */
    @Override
    public Player getPlayer(String name) {
        Player found = getPlayerExact(name);
        if (found != null) {
            return found;
        }
        for (Player player : online) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))
                    && (found == null || player.getName().length() < found.getName().length())) {
                found = player;
            }
        }
        return found;
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        return online.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** The online player, else an offline player for the name (known names keep their first spelling). */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        return player != null ? player
                : new StandInOfflinePlayer(this, joinedNames.getOrDefault(name.toLowerCase(Locale.ROOT), name), uuidOf(name));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        return player != null ? player : new StandInOfflinePlayer(this,
                joinedNames.values().stream().filter(name -> uuidOf(name).equals(id)).findFirst().orElse(null), id);
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public int broadcast(Component message) {
        // Every online player gets the message with no permission check; Paper sends a broadcast
        // only to those subscribed to the bukkit.broadcast.user permission.
        online.forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
        return online.size() + 1;
    }

    @Override
    public int broadcastMessage(String message) {
        return broadcast(LegacyComponentSerializer.legacySection().deserialize(message));
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ServicesManager getServicesManager() {
        return services;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        // Any size is accepted; Paper requires a multiple of 9 from 9 to 54 and throws
        // IllegalArgumentException otherwise.
        return new StandInInventory(InventoryType.CHEST, owner, size, title);
    }
}
