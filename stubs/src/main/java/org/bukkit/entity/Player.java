// Stand-in for the Paper API: an online player.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

import java.net.InetSocketAddress;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    @Override
    String getName();

    void kick(Component message);

    int getLevel();

    float getExp();

    int getTotalExperience();

    boolean getAllowFlight();

    void setAllowFlight(boolean flight);

    boolean isFlying();

    void setFlying(boolean value);

    InetSocketAddress getAddress();

    int getPing();

    long getPlayerTime();

    String getLocale();

    int getViewDistance();

    String getClientBrandName();

    PlayerResourcePackStatusEvent.Status getResourcePackStatus();

    int getStatistic(Statistic statistic);

    int getStatistic(Statistic statistic, Material material);

    void hidePlayer(Plugin plugin, Player player);

    void showPlayer(Plugin plugin, Player player);

    void setScoreboard(Scoreboard scoreboard);

    boolean performCommand(String command);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ,
                       double extra);

    Spigot spigot();

    /** BungeeCord chat for a player; the server returns a subclass that delivers it. */
    class Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
