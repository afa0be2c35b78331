// Stand-in for the Paper API: a player's resource pack status; only its Status (Player.getResourcePackStatus) is used.
package org.bukkit.event.player;

public class PlayerResourcePackStatusEvent {
    public enum Status {
        SUCCESSFULLY_LOADED, DECLINED, FAILED_DOWNLOAD, ACCEPTED
    }
}
