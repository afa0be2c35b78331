// Stand-in for the Paper server: an online player (a client that prints and keeps what it receives).
package io.cyrirex.stubs.server;

import net.kyori.adventure.text.Component;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.SimpleInventory;
import org.bukkit.inventory.SimpleInventoryView;
import org.bukkit.inventory.SimplePlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.util.Vector;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class StubPlayer extends Receiver implements Player, StubEntity.Living {
    private final StubServer server;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private final SimplePlayerInventory inventory = new SimplePlayerInventory(this);
    private final SimpleInventory enderChest = new SimpleInventory(this, 27, "Ender Chest");
    private final InventoryView craftingView = new SimpleInventoryView(new SimpleInventory(this, 5, "Crafting"),
            inventory, this);
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    private final Map<Statistic, Integer> statistics = new EnumMap<>(Statistic.class);
    private final long joinedAt = System.currentTimeMillis();
    private long diedAt = joinedAt;
    private volatile InventoryView openView;
    private volatile Location location;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile boolean op;
    private volatile boolean online = true;
    private volatile boolean allowFlight;
    private volatile boolean flying;
    private volatile double health = 20;
    private volatile int foodLevel = 20;
    private volatile float saturation = 5;
    private volatile int ping = 0;
    private volatile Player killer;
    private volatile Scoreboard scoreboard;

    StubPlayer(StubServer server, String name, UUID uuid, String ip, Location location) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.location = location;
        try {
            // The port is made up from the name's hash, 40000 plus 0 to 16383, unlike Paper, where
            // it is the client's real connection port.
            this.address = new InetSocketAddress(InetAddress.getByName(ip), 40000 + (name.hashCode() & 0x3FFF));
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not an IP address: " + ip, e);
        }
    }

    @Override
    String label() {
        return name;
    }

    // ---- identity

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public EntityType getType() {
        return EntityType.PLAYER;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public boolean hasPlayedBefore() {
        // Always true, unlike Paper, which gives false for a player on a first join.
        return true;
    }

    @Override
    public boolean hasMetadata(String metadataKey) {
        return false;
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public int getPing() {
        return ping;
    }

    /** Sets the latency the player's connection reports. */
    public void setPing(int ping) {
        this.ping = ping;
    }

    @Override
    public String getLocale() {
        // Fixed, unlike Paper, which reports the client's own language setting.
        return "en_us";
    }

    @Override
    public int getViewDistance() {
        return 10;
    }

    @Override
    public String getClientBrandName() {
        return "vanilla";
    }

    @Override
    public PlayerResourcePackStatusEvent.Status getResourcePackStatus() {
        return null;
    }

    @Override
    public long getPlayerTime() {
        return server.getFullTime();
    }

    // ---- permissions

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Grants (true) or denies (false) a permission node, as a permission plugin would. */
    public void setPermission(String node, boolean value) {
        permissions.put(node.toLowerCase(), value);
    }

    @Override
    public boolean hasPermission(String node) {
        return server.getPluginManager().hasPermission(op, permissions, node);
    }

    @Override
    public boolean isPermissionSet(String node) {
        return server.getPluginManager().isPermissionSet(op, permissions, node);
    }

    // ---- client side

    @Override
    public void kick(Component message) {
        server.kick(this, message);
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
    }

    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String text = Out.plain(components);
            receive(position == ChatMessageType.ACTION_BAR ? "(action bar) " + text : text);
        }
    };

    @Override
    public Spigot spigot() {
        return spigot;
    }

    @Override
    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    @Override
    public void hidePlayer(Plugin plugin, Player player) {
        // One set serves all plugins, so any plugin's showPlayer reveals the player, unlike Paper,
        // which keeps the player hidden until every plugin that hid it shows it again.
        hidden.add(player.getUniqueId());
    }

    @Override
    public void showPlayer(Plugin plugin, Player player) {
        hidden.remove(player.getUniqueId());
    }

    /** False after hidePlayer(.., player) until showPlayer. */
    public boolean canSee(Player player) {
        return !hidden.contains(player.getUniqueId());
    }

    // ---- position

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public Location getEyeLocation() {
        return getLocation().add(0, 1.62, 0);
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean teleport(Location to) {
        // Always moves and returns true with no PlayerTeleportEvent, unlike Paper, where a
        // cancelled event keeps the player in place and returns false.
        this.location = to.clone();
        receive(String.format("(teleported to %s %.1f %.1f %.1f)", to.getWorld().getName(), to.getX(), to.getY(),
                to.getZ()));
        return true;
    }

    /** Moves without the teleport notice (walking). */
    void moveTo(Location to) {
        this.location = to.clone();
    }

    @Override
    public void setVelocity(Vector velocity) {
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public void setAllowFlight(boolean flight) {
        this.allowFlight = flight;
        if (!flight) {
            flying = false;
        }
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) {
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        }
        this.flying = value;
    }

    // ---- health, food, experience, statistics

    @Override
    public Player getKiller() {
        return killer;
    }

    void died(Player killer) {
        this.killer = killer;
        this.diedAt = System.currentTimeMillis();
        addStatistic(Statistic.DEATHS);
    }

    void addStatistic(Statistic statistic) {
        synchronized (statistics) {
            statistics.merge(statistic, 1, Integer::sum);
        }
    }

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public void setHealth(double health) {
        if (health < 0 || health > getMaxHealth()) {
            throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + "(" + health + ")");
        }
        this.health = health;
    }

    @Override
    public int getFoodLevel() {
        return foodLevel;
    }

    @Override
    public void setFoodLevel(int value) {
        this.foodLevel = value;
    }

    @Override
    public float getSaturation() {
        return saturation;
    }

    @Override
    public void setSaturation(float value) {
        this.saturation = value;
    }

    @Override
    public int getLevel() {
        // Level, progress and total experience are fixed at 0, unlike Paper, which reports the
        // player's experience.
        return 0;
    }

    @Override
    public float getExp() {
        return 0;
    }

    @Override
    public int getTotalExperience() {
        return 0;
    }

    @Override
    public int getStatistic(Statistic statistic) {
        long now = System.currentTimeMillis();
        return switch (statistic) {
            // Counted in ticks (50 ms) since this player was made, unlike Paper, which keeps the
            // total across sessions; one minute online gives 60000 / 50 = 1200.
            case PLAY_ONE_MINUTE -> (int) ((now - joinedAt) / 50);
            case TIME_SINCE_DEATH -> (int) ((now - diedAt) / 50);
            default -> {
                synchronized (statistics) {
                    yield statistics.getOrDefault(statistic, 0);
                }
            }
        };
    }

    @Override
    public int getStatistic(Statistic statistic, Material material) {
        // Only MINE_BLOCK is accepted and it always gives 0, unlike Paper, which also takes item
        // statistics such as PICKUP and returns recorded counts.
        if (statistic != Statistic.MINE_BLOCK) {
            throw new IllegalArgumentException("Statistic " + statistic + " does not take a Material");
        }
        return 0;
    }

    // ---- inventories

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Inventory getEnderChest() {
        return enderChest;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        this.gameMode = mode;
    }

    @Override
    public InventoryView getOpenInventory() {
        InventoryView view = openView;
        return view != null ? view : craftingView;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        InventoryView view = new SimpleInventoryView(inventory, this.inventory, this);
        openView = view;
        server.printOpened(this, view);
        return view;
    }

    @Override
    public void closeInventory() {
        if (openView != null) {
            openView = null;
            receive("(inventory closed)");
        }
    }

    @Override
    public String toString() {
        return "StubPlayer{name=" + name + "}";
    }
}
