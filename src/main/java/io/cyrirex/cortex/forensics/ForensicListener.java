/*
 * Turns four server events into evidence: chat text, player-versus-player hits and session length.
 * Chat and hits are observed at MONITOR priority with cancelled events skipped, so only what went
 * through is recorded, and both are passed straight to the injected cache and tracker. Join and
 * quit share the sessionStarts map. Join stamps the time; quit removes the stamp, turns the
 * difference into whole seconds and adds them to the stored playtime on a worker thread.
 */
package io.cyrirex.cortex.forensics;

import io.cyrirex.cortex.player.PlayerMetricsManager;
import io.cyrirex.cortex.player.PlayerRepository;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Collects forensic evidence:
 * <ul>
 *   <li>every chat line sent, into {@link ChatHistoryCache} (report evidence);</li>
 *   <li>every player-vs-player hit, with the attacker's CPS and ping;</li>
 *   <li>session playtime, added to the profile on quit.</li>
 * </ul>
 */
public class ForensicListener implements Listener {

    private final ForensicTracker forensicTracker;
    private final PlayerMetricsManager playerMetricsManager;
    private final PlayerRepository playerRepository;
    private final ChatHistoryCache chatHistoryCache;
    private final Plugin plugin;
    /** Session start (epoch ms) of every player who joined while the plugin was enabled. */
    private final Map<UUID, Long> sessionStarts = new ConcurrentHashMap<>();

    @Inject
    public ForensicListener(ForensicTracker forensicTracker, PlayerMetricsManager playerMetricsManager,
                            PlayerRepository playerRepository, ChatHistoryCache chatHistoryCache, Plugin plugin) {
        this.forensicTracker = forensicTracker;
        this.playerMetricsManager = playerMetricsManager;
        this.playerRepository = playerRepository;
        this.chatHistoryCache = chatHistoryCache;
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        // AsyncChatEvent is normally delivered off the main thread, so the cache is called from
        // that thread. The message component is flattened to plain text, which drops all styling.
        chatHistoryCache.logMessage(event.getPlayer().getUniqueId(), PlainTextComponentSerializer.plainText().serialize(event.message()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerHit(EntityDamageByEntityEvent event) {
        // Only direct player-on-player damage is recorded. A projectile hit has the projectile as
        // damager, and hits on mobs have a non-player victim, so both are skipped.
        if (!(event.getDamager() instanceof Player attacker) || !(event.getEntity() instanceof Player victim)) {
            return;
        }
        Location from = attacker.getLocation();
        Location to = victim.getLocation();
        // The distance is -1.0 when the players are in different worlds or the hitter's world is
        // null, because Location.distance across worlds throws.
        double distance = from.getWorld() != null && from.getWorld().equals(to.getWorld()) ? from.distance(to) : -1.0;
        ItemStack weapon = attacker.getInventory().getItemInMainHand();
        // An empty main hand reports the AIR type; the null branch yields the same name.
        String weaponName = weapon != null ? weapon.getType().name() : "AIR";

        // Position, pitch and yaw are the hitter's at the moment of the hit, and CPS and ping are
        // read for the hitter only. Final damage is the value after armour and other reductions.
        forensicTracker.recordCombatEvent(attacker.getUniqueId(), victim.getUniqueId(),
                from.getWorld() != null ? from.getWorld().getName() : null,
                from.getX(), from.getY(), from.getZ(), event.getFinalDamage(), weaponName, distance,
                from.getPitch(), from.getYaw(),
                playerMetricsManager.getCps(attacker.getUniqueId()), playerMetricsManager.getPing(attacker));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // Join and quit events cannot be cancelled, so they carry no ignoreCancelled flag. A
        // second join without a quit overwrites the earlier start.
        sessionStarts.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // remove both reads and clears the entry, so each session is counted once. Players already
        // online when the plugin was enabled have no entry and add no playtime.
        Long start = sessionStarts.remove(uuid);
        if (start == null) {
            return;
        }
        // Integer division truncates: a 59,999 ms session adds 59 seconds, and a session under one
        // second adds 0.
        long seconds = (System.currentTimeMillis() - start) / 1000L;
        // The database update runs on a worker thread. Only the uuid and seconds values are
        // captured, so the departed Player object is not used.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> playerRepository.addPlaytime(uuid, seconds));
    }
}
