/*
 * Handles plugin messages on the "cortex:battlepass_sync" channel. For the UNLOCK_MILESTONE
 * sub-message it reads three UTF strings in order (sub-channel, player UUID, milestone key) and
 * unlocks that milestone through BattlePassService. Other sub-channels are read and ignored. The
 * player argument that carries the message is not used; the target comes from the payload.
 */
package io.cyrirex.cortex.listeners;

import io.cyrirex.cortex.battlepass.BattlePassService;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

@Singleton
public class NetworkSyncListener implements PluginMessageListener {

    private final BattlePassService battlePassService;

    @Inject
    public NetworkSyncListener(BattlePassService battlePassService) {
        this.battlePassService = battlePassService;
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!channel.equals("cortex:battlepass_sync"))
            return;

        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
            String subChannel = in.readUTF();

            if (subChannel.equals("UNLOCK_MILESTONE")) {
                String uuidStr = in.readUTF();
                String milestoneKey = in.readUTF();

                try {
                    battlePassService.unlockMilestone(UUID.fromString(uuidStr), milestoneKey);
                } catch (IllegalArgumentException e) {
                    System.err.println("[Cortex] Invalid UUID in network message: " + uuidStr);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
