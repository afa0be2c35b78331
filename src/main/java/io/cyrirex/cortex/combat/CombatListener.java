/*
 * Records combat statistics by mapping each player's Minecraft UUID to an SBC UUID through
 * PlayerRepository and writing deaths, kills, boss kills and best streaks to CombatRepository.
 * Players with no mapping are skipped in every handler. Kill streaks are kept only in memory,
 * keyed by Minecraft UUID. A streak is reset when its owner dies and raised on each player kill.
 * Being a singleton, the one streak map is shared by all events.
 */
package io.cyrirex.cortex.combat;

import io.cyrirex.cortex.player.PlayerRepository;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wither;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;

@Singleton
public class CombatListener implements Listener {

    private final CombatRepository combatRepository;
    private final PlayerRepository playerRepository;
    /**
     * Keyed by Minecraft UUID; the map is not persisted and starts empty, so streaks count only
     * from when this listener was created.
     */
    private final Map<UUID, Integer> killStreaks = new HashMap<>();

    @Inject
    public CombatListener(CombatRepository combatRepository, PlayerRepository playerRepository) {
        this.combatRepository = combatRepository;
        this.playerRepository = playerRepository;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Ensure profile exists
        // NOTE: combatRepository uses SBC UUID for primary key
        // PlayerRepository maps MC UUID -> SBC UUID
        String sbcUuidStr = playerRepository.getSbcUuid(event.getPlayer().getUniqueId());
        // Players without an SBC mapping get no combat profile on join.
        if (sbcUuidStr != null) {
            combatRepository.initializeProfile(UUID.fromString(sbcUuidStr));
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        Player killer = victim.getKiller();

        // Reset victim streak
        killStreaks.put(victim.getUniqueId(), 0);

        String victimSbcUuidStr = playerRepository.getSbcUuid(victim.getUniqueId());
        if (victimSbcUuidStr != null) {
            combatRepository.addDeath(UUID.fromString(victimSbcUuidStr));
        }

        // With no killer, or a self-kill, only the victim's death is recorded and no kill is
        // credited.
        if (killer == null || killer.equals(victim))
            return;

        // Increment killer streak
        int newStreak = killStreaks.getOrDefault(killer.getUniqueId(), 0) + 1;
        killStreaks.put(killer.getUniqueId(), newStreak);

        String killerSbcUuidStr = playerRepository.getSbcUuid(killer.getUniqueId());
        if (killerSbcUuidStr != null) {
            UUID killerSbcUuid = UUID.fromString(killerSbcUuidStr);
            combatRepository.addKill(killerSbcUuid);
            combatRepository.updateHighestStreak(killerSbcUuid, newStreak);
        }
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        Entity entity = event.getEntity();
        Player killer = event.getEntity().getKiller();

        if (killer != null) {
            boolean isBoss = false;

            // A kill counts as a boss kill for a Wither, an Ender Dragon, a Warden, an Elder
            // Guardian or any entity carrying "MythicMob" metadata. Only kills with a player
            // killer are considered.
            if (entity instanceof Wither || entity instanceof EnderDragon) {
                isBoss = true;
            } else if (entity.getType().name().equals("WARDEN") || entity.getType().name().equals("ELDER_GUARDIAN")) {
                isBoss = true;
            } else if (entity.hasMetadata("MythicMob")) {
                isBoss = true; // Count all mythic mobs as bosses
            }

            if (isBoss) {
                String killerSbcUuidStr = playerRepository.getSbcUuid(killer.getUniqueId());
                if (killerSbcUuidStr != null) {
                    combatRepository.addBossKill(UUID.fromString(killerSbcUuidStr));
                }
            }
        }
    }
}
