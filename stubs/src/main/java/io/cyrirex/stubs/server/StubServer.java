// Stand-in for the Paper server: the server itself (players, world, commands, events) and its API for tests.
package io.cyrirex.stubs.server;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;
import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.SimpleInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.SimpleScoreboard;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The stand-in Paper server. Run it with {@code java -jar server.jar path/to/Plugin.jar} (console on standard input,
 * see {@link Console}), or from a test with {@link #start(File)}. Player-facing output goes to standard output.
 */
public final class StubServer implements Server {
    /** Paper's answer to a command the sender lacks the permission for. */
    public static final String NO_PERMISSION = "I'm sorry, but you do not have permission to perform this command. "
            + "Please contact the server administrators if you believe that this is in error.";
    /** The answer to a command nobody registered. */
    public static final String UNKNOWN_COMMAND = "Unknown command. Type \"/help\" for help.";

    private static volatile StubServer current;

    private final Logger log = Logger.getLogger("Minecraft");
    private final File folder;
    private final StubScheduler scheduler = new StubScheduler();
    private final StubPluginManager pluginManager = new StubPluginManager(this);
    private final StubMessenger messenger = new StubMessenger();
    private final StubConsoleSender console = new StubConsoleSender();
    private final StubWorld world = new StubWorld(this, "world");
    private final List<StubPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, String> known = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> refusals = new ConcurrentHashMap<>();
    private final Map<String, StubPlayer> departed = new ConcurrentHashMap<>();
    private final Map<StubPlayer, Shown> shownInventories = new ConcurrentHashMap<>();
    private final ExecutorService connections = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "User Authenticator");
        t.setDaemon(true);
        return t;
    });
    private final Scoreboard mainScoreboard = new SimpleScoreboard();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager() {
        @Override
        public Scoreboard getMainScoreboard() {
            return mainScoreboard;
        }

        @Override
        public Scoreboard getNewScoreboard() {
            return new SimpleScoreboard();
        }
    };
    private final List<JavaPlugin> loaded = new ArrayList<>();
    private JavaPlugin plugin;
    private volatile boolean stopped;

    private StubServer(File folder) {
        this.folder = folder.getAbsoluteFile();
    }

    // =====================================================================================================
    // Starting and stopping

    /** Starts a server in the folder, loading the plugin whose plugin.yml is on the classpath. */
    public static StubServer start(File folder) {
        return start(folder, dataFolder -> {
        });
    }

    /** As start(folder); beforeEnable gets the plugin's data folder (plugins/&lt;name&gt;), e.g. to write config.yml. */
    public static StubServer start(File folder, Consumer<File> beforeEnable) {
        ClassLoader loader = StubServer.class.getClassLoader();
        try {
            URL yml = loader.getResource("plugin.yml");
            if (yml == null) {
                throw new IllegalStateException("No plugin.yml on the classpath");
            }
            return boot(folder, StubPluginManager.readDescription(yml.openStream()), loader, beforeEnable);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read plugin.yml", e);
        }
    }

    /** Starts a server in the folder, loading the plugin from its jar. */
    public static StubServer startJar(File folder, File pluginJar, Consumer<File> beforeEnable) throws IOException {
        Map<String, Object> yml;
        try (JarFile jar = new JarFile(pluginJar)) {
            if (jar.getEntry("plugin.yml") == null) {
                throw new IOException(pluginJar + " has no plugin.yml");
            }
            yml = StubPluginManager.readDescription(jar.getInputStream(jar.getEntry("plugin.yml")));
        }
        ClassLoader loader = new URLClassLoader(new URL[]{pluginJar.toURI().toURL()}, StubServer.class.getClassLoader());
        return boot(folder, yml, loader, beforeEnable);
    }

    private static synchronized StubServer boot(File folder, Map<String, Object> yml, ClassLoader loader,
                                               Consumer<File> beforeEnable) {
        if (current != null && !current.stopped) {
            throw new IllegalStateException("A server is already running; stop it first");
        }
        Out.installLogHandler();
        StubServer server = new StubServer(folder);
        current = server;
        // Bukkit.setServer throws when called twice, so a proxy forwarding to current is set once
        // and later boots in the same JVM reuse it.
        if (Bukkit.getServer() == null) {
            Bukkit.setServer((Server) Proxy.newProxyInstance(StubServer.class.getClassLoader(),
                    new Class<?>[]{Server.class}, (proxy, method, args) -> {
                        try {
                            return method.invoke(current, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }));
        }
        server.log.info("Starting stand-in Paper server in " + server.folder);
        File pluginsFolder = new File(server.folder, "plugins");
        try {
            server.enablePlugins(yml, loader, pluginsFolder, beforeEnable);
        } catch (RuntimeException | Error e) {
            server.stop();
            throw e;
        }
        return server;
    }

    private void enablePlugins(Map<String, Object> yml, ClassLoader loader, File pluginsFolder,
                               Consumer<File> beforeEnable) {
        StubServer server = this;
        server.scheduler.runSync(() -> {
            JavaPlugin papi = server.pluginManager.register(new PlaceholderApiPlugin(),
                    Map.of("name", "PlaceholderAPI", "main", PlaceholderApiPlugin.class.getName(), "version", "2.11.6"),
                    StubServer.class.getClassLoader(), pluginsFolder, "PlaceholderAPI");
            server.loaded.add(papi);
            try {
                server.plugin = server.pluginManager.load(yml, loader, pluginsFolder);
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalStateException("Cannot load plugin " + yml.get("name"), e);
            }
            server.loaded.add(server.plugin);
            beforeEnable.accept(server.plugin.getDataFolder());
            for (JavaPlugin p : server.loaded) {
                server.pluginManager.enable(p);
            }
            server.log.info("Done! World \"" + server.world.getName() + "\", spawn " + describe(server.world.getSpawnLocation()));
        });
    }

    /** Disables the plugins (onDisable), then disconnects everyone, then stops the main thread and the async pool. */
    public void stop() {
        if (stopped) {
            return;
        }
        scheduler.runSync(() -> {
            log.info("Stopping server");
            for (int i = loaded.size() - 1; i >= 0; i--) {
                pluginManager.disable(loaded.get(i));
            }
            for (StubPlayer p : new ArrayList<>(players)) {
                removePlayer(p, "Server closed");
            }
        });
        stopped = true;
        scheduler.shutdown();
        connections.shutdownNow();
    }

    /** The plugin loaded from plugin.yml (Cortex). */
    public JavaPlugin getPlugin() {
        return plugin;
    }

    /** The one world, "world". */
    public StubWorld getWorld() {
        return world;
    }

    // =====================================================================================================
    // Players: join, quit, permissions

    /** Joins a player from 127.0.0.1; returns null when the login is refused (see refusal(name)). */
    public StubPlayer join(String name) {
        return join(name, "127.0.0.1");
    }

    /** Joins a player from the IP: AsyncPlayerPreLoginEvent (async), then PlayerJoinEvent; null when refused. */
    public StubPlayer join(String name, String ip) {
        if (player(name) != null) {
            throw new IllegalStateException(name + " is already online");
        }
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        AsyncPlayerPreLoginEvent pre;
        try {
            pre = new AsyncPlayerPreLoginEvent(name, InetAddress.getByName(ip), uuid);
        } catch (IOException e) {
            throw new IllegalArgumentException("Not an IP address: " + ip, e);
        }
        offMain(() -> pluginManager.callEvent(pre));
        if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            String message = Out.plain(pre.kickMessage());
            refusals.put(name, message);
            log.info("Disconnecting " + name + " (/" + ip + "): login refused (" + pre.getLoginResult() + ")");
            for (String line : ("(login refused) " + message).split("\n", -1)) {
                Out.line("[" + name + "] " + line);
            }
            return null;
        }
        refusals.remove(name);
        return scheduler.callSync(() -> {
            StubPlayer p = new StubPlayer(this, name, uuid, ip, world.getSpawnLocation());
            players.add(p);
            known.put(uuid, name);
            log.info(name + "[/" + ip + "] logged in at " + describe(p.getLocation()));
            pluginManager.callEvent(new PlayerJoinEvent(p));
            log.info(name + " joined the game");
            return p;
        });
    }

    /** The kick message of the last refused login of that name, or null. */
    public String refusal(String name) {
        return refusals.get(name);
    }

    /** Disconnects the player: PlayerQuitEvent, then removal. */
    public void quit(String name) {
        StubPlayer p = need(name);
        scheduler.runSync(() -> removePlayer(p, null));
    }

    /** Makes the player an operator (every permission not declared default false). */
    public void op(String name) {
        need(name).setOp(true);
        log.info("Made " + name + " a server operator");
    }

    /** Grants the player a permission node. */
    public void perm(String name, String node) {
        perm(name, node, true);
    }

    /** Sets a permission node on the player to true or false. */
    public void perm(String name, String node, boolean value) {
        need(name).setPermission(node, value);
    }

    /** The online player of exactly that name, or null. */
    public StubPlayer player(String name) {
        for (StubPlayer p : players) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    /** The online player of that name or, failing that, the last one of that name who left (for what they got). */
    private StubPlayer seen(String name) {
        StubPlayer p = player(name);
        return p != null ? p : departed.get(name.toLowerCase(Locale.ROOT));
    }

    private StubPlayer need(String name) {
        StubPlayer p = player(name);
        if (p == null) {
            throw new IllegalArgumentException("No player online named " + name);
        }
        return p;
    }

    void kick(StubPlayer p, Component message) {
        if (!p.isOnline()) {
            return;
        }
        p.receive("(kicked) " + Out.plain(message));
        scheduler.post(() -> removePlayer(p, "Kicked: " + Out.plain(message).replace('\n', ' ')));
    }

    private void removePlayer(StubPlayer p, String reason) {
        if (!players.contains(p)) {
            return;
        }
        pluginManager.callEvent(new PlayerQuitEvent(p));
        players.remove(p);
        p.setOnline(false);
        departed.put(p.getName().toLowerCase(Locale.ROOT), p);
        shownInventories.remove(p);
        log.info(p.getName() + " lost connection: " + (reason == null ? "Disconnected" : reason));
        log.info(p.getName() + " left the game");
    }

    // =====================================================================================================
    // What players do

    /** A player types a command line ("/coins bal"): PlayerCommandPreprocessEvent, then the command. */
    public void command(String name, String line) {
        StubPlayer p = need(name);
        String withSlash = line.startsWith("/") ? line : "/" + line;
        scheduler.runSync(() -> {
            log.info(p.getName() + " issued server command: " + withSlash);
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(p, withSlash);
            pluginManager.callEvent(event);
            if (event.isCancelled()) {
                return;
            }
            dispatchCommand(p, event.getMessage().substring(1));
        });
    }

    /** The console runs a command line (no leading slash needed). */
    public void console(String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        scheduler.runSync(() -> dispatchCommand(console, command));
    }

    /** A player chats: AsyncPlayerChatEvent, then AsyncChatEvent; unless cancelled, rendered to every viewer. */
    public void chat(String name, String text) {
        StubPlayer p = need(name);
        offMain(() -> {
            AsyncPlayerChatEvent legacy = new AsyncPlayerChatEvent(true, p, text);
            pluginManager.callEvent(legacy);
            Set<Audience> viewers = new LinkedHashSet<>(players);
            viewers.add(console);
            Component message = Component.text(legacy.getMessage());
            AsyncChatEvent event = new AsyncChatEvent(true, p, viewers, ChatRenderer.defaultRenderer(), message,
                    message);
            event.setCancelled(legacy.isCancelled());
            pluginManager.callEvent(event);
            if (event.isCancelled()) {
                return;
            }
            for (Audience viewer : event.viewers()) {
                viewer.sendMessage(event.renderer().render(p, Component.text(p.getName()), event.message(), viewer));
            }
        });
    }

    /** A player clicks a raw slot of the open inventory view (InventoryClickEvent); uncancelled, the item is taken. */
    public void click(String name, int rawSlot) {
        click(name, rawSlot, ClickType.LEFT);
    }

    /** A player clicks a raw slot of the open inventory view with the given click type. */
    public void click(String name, int rawSlot, ClickType type) {
        StubPlayer p = need(name);
        scheduler.runSync(() -> {
            InventoryView view = p.getOpenInventory();
            InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, type);
            pluginManager.callEvent(event);
            if (!event.isCancelled() && event.getCurrentItem() != null && event.getClickedInventory() != null) {
                ItemStack taken = event.getCurrentItem();
                event.getClickedInventory().setItem(event.getSlot(), null);
                p.receive("(took " + Out.describe(taken, plugin) + " from slot " + rawSlot + ")");
            }
        });
    }

    /** Puts an item of the material in the player's main hand. */
    public void hold(String name, Material material) {
        StubPlayer p = need(name);
        scheduler.runSync(() -> p.getInventory().setItemInMainHand(new ItemStack(material)));
    }

    /** Selects the hotbar slot (0-8). */
    public void slot(String name, int hotbarSlot) {
        StubPlayer p = need(name);
        scheduler.runSync(() -> p.getInventory().setHeldItemSlot(hotbarSlot));
    }

    /** Right-click in the air with the main hand (PlayerInteractEvent RIGHT_CLICK_AIR). */
    public PlayerInteractEvent use(String name) {
        return callEvent(new PlayerInteractEvent(need(name), Action.RIGHT_CLICK_AIR, EquipmentSlot.HAND));
    }

    /** Left-click in the air (PlayerInteractEvent LEFT_CLICK_AIR). */
    public PlayerInteractEvent hit(String name) {
        return callEvent(new PlayerInteractEvent(need(name), Action.LEFT_CLICK_AIR, EquipmentSlot.HAND));
    }

    /** Right-click on another player: PlayerInteractEntityEvent for the main hand, then the off hand. */
    public void interact(String name, String target) {
        StubPlayer p = need(name);
        StubPlayer t = need(target);
        callEvent(new PlayerInteractEntityEvent(p, t, EquipmentSlot.HAND));
        callEvent(new PlayerInteractEntityEvent(p, t, EquipmentSlot.OFF_HAND));
    }

    /** The player hits the target player with a fist (EntityDamageByEntityEvent, 1 damage); uncancelled, it hurts. */
    public void attack(String name, String target) {
        StubPlayer p = need(name);
        StubPlayer t = need(target);
        scheduler.runSync(() -> {
            EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(p, t, 1.0);
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                t.setHealth(Math.max(0, t.getHealth() - event.getFinalDamage()));
            }
        });
    }

    /** Walks the player to x y z: PlayerMoveEvent, then the move (to where the event's "to" says) unless cancelled. */
    public void move(String name, double x, double y, double z) {
        StubPlayer p = need(name);
        scheduler.runSync(() -> {
            Location from = p.getLocation();
            Location to = new Location(world, x, y, z, from.getYaw(), from.getPitch());
            PlayerMoveEvent event = new PlayerMoveEvent(p, from, to);
            pluginManager.callEvent(event);
            if (event.isCancelled()) {
                p.receive("(move cancelled)");
            } else {
                p.moveTo(event.getTo());
            }
        });
    }

    /** The victim dies (PlayerDeathEvent), killed by the killer player if given (null: no killer), and respawns. */
    public void kill(String victim, String killer) {
        StubPlayer v = need(victim);
        StubPlayer k = killer == null ? null : need(killer);
        scheduler.runSync(() -> {
            v.died(k);
            v.setHealth(0);
            pluginManager.callEvent(new PlayerDeathEvent(v));
            log.info(v.getName() + (k == null ? " died" : " was slain by " + k.getName()));
            // The victim respawns at once at spawn without a PlayerRespawnEvent, unlike the real
            // server, which waits for the client to respawn.
            v.setHealth(v.getMaxHealth());
            v.moveTo(world.getSpawnLocation());
        });
    }

    /** The killer kills a mob of the type next to them (EntityDeathEvent with that killer). */
    public void slay(String killer, EntityType type) {
        StubPlayer k = need(killer);
        scheduler.runSync(() -> {
            StubEntity.Mob mob = StubEntity.mob(type, k.getLocation().add(1, 0, 0));
            world.addEntity(mob);
            mob.killer = k;
            mob.setHealth(0);
            k.addStatistic(Statistic.MOB_KILLS);
            pluginManager.callEvent(new EntityDeathEvent(mob));
            world.removeEntity(mob);
        });
    }

    /** Spawns count mobs of the type within a few blocks of the player. */
    public List<Entity> spawn(String name, EntityType type, int count) {
        StubPlayer p = need(name);
        List<Entity> spawned = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Location at = p.getLocation().add((i % 7) - 3, 0, ((i / 7) % 7) - 3);
            StubEntity.Mob mob = StubEntity.mob(type, at);
            world.addEntity(mob);
            spawned.add(mob);
        }
        log.info("Spawned " + count + " " + type + " near " + name);
        return spawned;
    }

    /** A hopper at x y z moves an item into the container below it, times times (InventoryMoveItemEvent). */
    public void hopper(int x, int y, int z, int times) {
        Material hopper = material("HOPPER", Material.CHEST);
        world.setType(x, y, z, hopper);
        SimpleInventory source = new SimpleInventory(null, 5, "Item Hopper");
        source.setLocation(new Location(world, x, y, z));
        scheduler.runSync(() -> {
            for (int i = 0; i < times; i++) {
                pluginManager.callEvent(new InventoryMoveItemEvent(source, new ItemStack(Material.COBBLESTONE)));
            }
        });
    }

    /** Redstone dust at x y z updates times times (BlockPhysicsEvent). */
    public void redstone(int x, int y, int z, int times) {
        world.setType(x, y, z, material("REDSTONE_WIRE", Material.REDSTONE));
        scheduler.runSync(() -> {
            for (int i = 0; i < times; i++) {
                pluginManager.callEvent(new BlockPhysicsEvent(world.getBlockAt(x, y, z)));
            }
        });
    }

    private static Material material(String name, Material fallback) {
        try {
            return Material.valueOf(name);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /** Sets the latency the player's connection reports (getPing). */
    public void ping(String name, int ms) {
        need(name).setPing(ms);
    }

    /** The player's client sends a plugin message: each string written with DataOutputStream.writeUTF. */
    public boolean pluginMessage(String name, String channel, String... strings) {
        StubPlayer p = need(name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            for (String s : strings) {
                out.writeUTF(s);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return scheduler.callSync(() -> messenger.dispatchIncoming(p, channel, bytes.toByteArray()));
    }

    /** PlaceholderAPI.setPlaceholders for the player (online, or offline by name). */
    public String papi(String name, String text) {
        OfflinePlayer p = player(name) != null ? player(name) : getOfflinePlayer(name);
        return scheduler.callSync(() -> PlaceholderAPI.setPlaceholders(p, text));
    }

    /** Fires any event as the server would: sync events on the main thread, async ones off it. Returns it. */
    public <T extends Event> T callEvent(T event) {
        if (event.isAsynchronous()) {
            offMain(() -> pluginManager.callEvent(event));
        } else {
            scheduler.runSync(() -> pluginManager.callEvent(event));
        }
        return event;
    }

    private void offMain(Runnable job) {
        if (!isPrimaryThread()) {
            job.run();
            return;
        }
        try {
            connections.submit(job).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
        }
    }

    // =====================================================================================================
    // Reading what happened, waiting

    /** Every line the player (online, or the last of that name to leave) received: plain text, titles as "(title) ...". */
    public List<String> received(String name) {
        StubPlayer p = seen(name);
        return p == null ? List.of() : p.received();
    }

    /** Forgets what the player received. */
    public void clearReceived(String name) {
        StubPlayer p = seen(name);
        if (p != null) {
            p.clearReceived();
        }
    }

    /** Every line the console sender received. */
    public List<String> consoleReceived() {
        return console.received();
    }

    /** The top inventory of the player's open view (their crafting grid when nothing is open). */
    public Inventory openInventory(String name) {
        return need(name).getOpenInventory().getTopInventory();
    }

    /** The title of the player's open view. */
    public String openTitle(String name) {
        return need(name).getOpenInventory().getTitle();
    }

    /** One line per filled slot of the player's open inventory: "slot N: MATERIAL "name" lore=[..] action=..". */
    public List<String> describeOpenInventory(String name) {
        return scheduler.callSync(() -> Out.describe(openInventory(name), plugin));
    }

    /** Makes every repeating task of that period (in ticks) due now, as if its time had come. */
    public void fastForward(long periodTicks) {
        scheduler.fastForward(periodTicks);
    }

    /** Runs scheduled work until nothing is due within a second and no async work runs; false on timeout. */
    public boolean runUntilIdle(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        int quiet = 0;
        while (System.currentTimeMillis() < end) {
            quiet = scheduler.isIdle() ? quiet + 1 : 0;
            if (quiet >= 3) {
                return true;
            }
            sleep(50);
        }
        return false;
    }

    /** Waits until the condition holds (checked every 20 ms); false on timeout. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            sleep(20);
        }
        return true;
    }

    /** Lets the server run for the given time. */
    public void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the job on the main thread and returns its result. */
    public <T> T onMain(Callable<T> job) {
        return scheduler.callSync(job);
    }

    // =====================================================================================================
    // Printing

    void printOpened(StubPlayer p, InventoryView view) {
        p.receive("(inventory opened) \"" + Out.strip(view.getTitle()) + "\" " + view.getTopInventory().getSize()
                + " slots");
        printSlots(p, view);
    }

    /** The view last printed for a player and the slot lines printed. */
    private record Shown(InventoryView view, List<String> lines) {
    }

    private void printSlots(StubPlayer p, InventoryView view) {
        List<String> lines = Out.describe(view.getTopInventory(), plugin);
        shownInventories.put(p, new Shown(view, lines));
        for (String line : lines) {
            Out.line("[" + p.getName() + "]   " + line);
        }
    }

    /** Prints the open inventory of each player whose open inventory changed since it was last printed. */
    void printChangedInventories() {
        scheduler.runSync(() -> {
            for (StubPlayer p : players) {
                Shown shown = shownInventories.get(p);
                InventoryView view = p.getOpenInventory();
                if (shown != null && shown.view == view
                        && !shown.lines.equals(Out.describe(view.getTopInventory(), plugin))) {
                    Out.line("[" + p.getName() + "] (inventory now) \"" + Out.strip(view.getTitle()) + "\"");
                    printSlots(p, view);
                }
            }
        });
    }

    /** Prints the player's open inventory with its title and every filled slot. */
    void printInventory(String name) {
        StubPlayer p = need(name);
        scheduler.runSync(() -> {
            InventoryView view = p.getOpenInventory();
            Out.line("[" + p.getName() + "] (inventory) \"" + Out.strip(view.getTitle()) + "\" "
                    + view.getTopInventory().getSize() + " slots");
            printSlots(p, view);
        });
    }

    private static String describe(Location l) {
        return String.format(Locale.ROOT, "%s %.1f %.1f %.1f", l.getWorld().getName(), l.getX(), l.getY(), l.getZ());
    }

    // =====================================================================================================
    // org.bukkit.Server

    boolean isPrimaryThread() {
        return scheduler.isPrimaryThread();
    }

    long getFullTime() {
        return System.currentTimeMillis() / 50 % 24000;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // This returns a snapshot copy, unlike Paper, whose collection is a live read-only view of
        // the online players.
        return Collections.unmodifiableList(new ArrayList<>(players));
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StubPlayer p : players) {
            if (p.getUniqueId().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** The online player of exactly that name or, failing that, the one whose name starts with it most closely. */
    @Override
    public Player getPlayer(String name) {
        Player found = getPlayerExact(name);
        if (found != null) {
            return found;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        int delta = Integer.MAX_VALUE;
        for (StubPlayer p : players) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower)) {
                int d = Math.abs(p.getName().length() - lower.length());
                if (d < delta) {
                    found = p;
                    delta = d;
                }
            }
        }
        return found;
    }

    @Override
    public Player getPlayerExact(String name) {
        return player(name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        return online != null ? online : new Offline(id, known.get(id));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        if (online != null) {
            return online;
        }
        for (Map.Entry<UUID, String> e : known.entrySet()) {
            if (e.getValue().equalsIgnoreCase(name)) {
                return new Offline(e.getKey(), e.getValue());
            }
        }
        return new Offline(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    /** A player who is not online: known by UUID (and name when they joined before). */
    private final class Offline implements OfflinePlayer {
        private final UUID id;
        private final String name;

        Offline(UUID id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isOnline() {
            return getPlayer() != null;
        }

        @Override
        public Player getPlayer() {
            return StubServer.this.getPlayer(id);
        }

        @Override
        public boolean hasPlayedBefore() {
            // Only players who joined since this server started count, unlike the real server,
            // which checks the saved player data on disk.
            return known.containsKey(id);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof OfflinePlayer other && id.equals(other.getUniqueId());
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }

    @Override
    public StubPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StubScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    @Override
    public StubMessenger getMessenger() {
        return messenger;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    void registerCommand(PluginCommand command) {
        commands.putIfAbsent(command.getName().toLowerCase(Locale.ROOT), command);
        commands.putIfAbsent(command.getPlugin().getName().toLowerCase(Locale.ROOT) + ":"
                + command.getName().toLowerCase(Locale.ROOT), command);
        for (String alias : command.getAliases()) {
            commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
        }
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Runs a command line (no slash) as the sender: permission check, executor, usage when it returns false. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!isPrimaryThread()) {
            throw new IllegalStateException("Asynchronous command dispatch: " + commandLine);
        }
        String[] parts = commandLine.split(" ", -1);
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage(UNKNOWN_COMMAND);
            return false;
        }
        if (command.getPermission() != null && !command.getPermission().isEmpty()) {
            boolean allowed = false;
            for (String p : command.getPermission().split(";")) {
                allowed |= sender.hasPermission(p);
            }
            if (!allowed) {
                sender.sendMessage(Component.text(NO_PERMISSION, NamedTextColor.RED));
                return true;
            }
        }
        if (!command.getPlugin().isEnabled()) {
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command",
                    NamedTextColor.RED));
            log.severe("Cannot execute command '" + label + "' in plugin " + command.getPlugin().getName()
                    + " - plugin is disabled.");
            return true;
        }
        CommandExecutor executor = command.getExecutor();
        boolean success = false;
        if (executor != null) {
            try {
                success = executor.onCommand(sender, command, label, args);
            } catch (Throwable t) {
                log.log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin "
                        + command.getPlugin().getName() + " v" + pluginManager.version(command.getPlugin()), t);
                sender.sendMessage(Component.text(
                        "An internal error occurred while attempting to perform this command", NamedTextColor.RED));
                return true;
            }
        }
        if (!success && !command.getUsage().isEmpty()) {
            for (String line : command.getUsage().replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return true;
    }

    @Override
    public double[] getTPS() {
        double tps = scheduler.getTps();
        // All three entries carry the same value, unlike Paper, which gives the 1, 5 and 15 minute
        // averages.
        return new double[]{tps, tps, tps};
    }

    @Override
    public int getMaxPlayers() {
        // Fixed at 20, unlike the real server, which reads max-players from server.properties.
        return 20;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        checkSize(size);
        return new SimpleInventory(owner, size, title);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        checkSize(size);
        return new SimpleInventory(owner, size, title);
    }

    private static void checkSize(int size) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 "
                    + "slots (got " + size + ")");
        }
    }

    // =====================================================================================================
    // Command line

    /**
     * {@code java -jar server.jar path/to/Plugin.jar}: runs the server in the working directory with that plugin and
     * reads console verbs from standard input until "stop" or the end of input (see {@link Console}).
     */
    public static void main(String[] args) throws IOException {
        File cwd = new File("").getAbsoluteFile();
        StubServer server;
        if (args.length > 0) {
            server = startJar(cwd, new File(args[0]), dataFolder -> {
            });
        } else {
            server = start(cwd);
        }
        server.runUntilIdle(10_000);
        new Console(server).run(System.in);
        server.stop();
        System.exit(0);
    }
}
