// Stand-in for the Paper API: a login being checked before the player joins (async).
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.event.Event;

import java.net.InetAddress;
import java.util.UUID;

public class AsyncPlayerPreLoginEvent extends Event {
    private final String name;
    private final InetAddress ipAddress;
    private final UUID uniqueId;
    private volatile Result result = Result.ALLOWED;
    private volatile Component message = Component.empty();

    public AsyncPlayerPreLoginEvent(String name, InetAddress ipAddress, UUID uniqueId) {
        super(true);
        this.name = name;
        this.ipAddress = ipAddress;
        this.uniqueId = uniqueId;
    }

    public Result getLoginResult() {
        return result;
    }

    /** The kick message given with disallow. */
    public Component kickMessage() {
        return message;
    }

    public void allow() {
        result = Result.ALLOWED;
        message = Component.empty();
    }

    public void disallow(Result result, Component message) {
        this.result = result;
        this.message = message;
    }

    public String getName() {
        return name;
    }

    public InetAddress getAddress() {
        return ipAddress;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public enum Result {
        ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER
    }
}
