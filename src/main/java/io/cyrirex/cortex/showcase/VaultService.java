package io.cyrirex.cortex.showcase;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

@Singleton
public class VaultService {

    private final ShowcaseRepository repository;
    private final Plugin plugin;

    @Inject
    public VaultService(ShowcaseRepository repository, Plugin plugin) {
        this.repository = repository;
        this.plugin = plugin;
    }

    /**
     * Deposits the held item into the player's vault. Serializes the ItemStack
     * to Base64 and builds display metadata for it.
     * Returns the new vault item id on success, or -1 on failure.
     */
    public CompletableFuture<Integer> depositHeldItem(Player player) {
        ItemStack held = player.getInventory().getItemInMainHand();
        if (held == null || held.getType() == Material.AIR) {
            return CompletableFuture.completedFuture(-1);
        }

        String base64 = serializeItem(held);
        if (base64 == null) {
            return CompletableFuture.completedFuture(-1);
        }

        JsonObject display = buildDisplayJson(held);
        // Falls back to "unknown" when server-id is not set in the config.
        String serverName = plugin.getConfig().getString("server-id", "unknown");

        // Cloned before the hand is cleared, so that a failed or rejected deposit can give back an
        // intact copy.
        ItemStack removed = held.clone();
        // The hand is emptied before the async store finishes, so the item cannot be used
        // meanwhile. A second call sees AIR and returns -1.
        player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));

        return repository.depositItem(
                player.getUniqueId(),
                base64,
                display,
                serverName
        ).thenApply(vaultItemId -> {
            // A non-positive id counts as a failed store and is refunded, just like an exception
            // below.
            if (vaultItemId <= 0) {
                refundDeposit(player, removed);
                return -1;
            }

            // The callback runs on whatever thread completed the repository future, so player
            // feedback is scheduled onto the main server thread.
            Bukkit.getScheduler().runTask(plugin, () -> {
                player.sendMessage("§a[Showcase] ✦ Item deposited into your vault!");
            });

            return vaultItemId;
        }).exceptionally(ex -> {
            refundDeposit(player, removed);
            plugin.getLogger().warning("[VAULT] Deposit failed: " + ex.getMessage());
            return -1;
        });
    }

    /**
     * Gives a failed deposit back to the player; what no longer fits is dropped at the player's feet.
     */
    private void refundDeposit(Player player, ItemStack removed) {
        // addItem returns the stacks that did not fit, and each one is dropped at the player's
        // location.
        Bukkit.getScheduler().runTask(plugin, () -> {
            player.getInventory().addItem(removed).values()
                    .forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
            player.sendMessage("§c[Showcase] Failed to deposit item. Item returned to inventory.");
        });
    }

    /**
     * Withdraws an item from the vault: deserializes the stored Base64 back to
     * an ItemStack and gives it to the player.
     * If the inventory is full, the item is dropped at the player's feet.
     * Returns true if the item was successfully withdrawn.
     */
    public CompletableFuture<Boolean> withdrawItem(Player player, int vaultItemId) {
        return repository.withdrawItem(player.getUniqueId(), vaultItemId).thenApply(base64 -> {
            if (base64 == null) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    player.sendMessage("§c[Showcase] Item not found or already withdrawn.");
                });
                return false;
            }

            ItemStack item = deserializeItem(base64);
            if (item == null) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    player.sendMessage("§c[Showcase] Failed to restore item data.");
                });
                return false;
            }

            Bukkit.getScheduler().runTask(plugin, () -> {
                // Only a completely empty slot counts. When there is none, the whole item is
                // dropped rather than partly merged into existing stacks.
                if (player.getInventory().firstEmpty() == -1) {
                    player.sendMessage("§c[Showcase] Your inventory is full! Item dropped at your feet.");
                    player.getWorld().dropItemNaturally(player.getLocation(), item);
                } else {
                    player.getInventory().addItem(item);
                }
                player.sendMessage("§a[Showcase] ✦ Item withdrawn from vault!");
            });

            // Returns true once the hand-over is scheduled, before it has actually run.
            return true;
        }).exceptionally(ex -> {
            plugin.getLogger().warning("[VAULT] Withdraw failed: " + ex.getMessage());
            Bukkit.getScheduler().runTask(plugin, () -> {
                player.sendMessage("§c[Showcase] Failed to withdraw item.");
            });
            return false;
        });
    }

    /**
     * Fetches the vault items for a player.
     */
    public CompletableFuture<List<VaultItem>> getVaultItems(UUID playerUuid) {
        return repository.getVaultItems(playerUuid);
    }

    /**
     * Serializes an ItemStack to a Base64 string via BukkitObjectOutputStream.
     * Returns null if serialization fails.
     */
    public static String serializeItem(ItemStack item) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BukkitObjectOutputStream boos = new BukkitObjectOutputStream(baos);
            boos.writeObject(item);
            // Closing flushes the object stream's buffer, so this must happen before the bytes are
            // read out.
            boos.close();
            return Base64.getEncoder().encodeToString(baos.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Deserializes a Base64 string back to an ItemStack.
     * Returns null if deserialization fails.
     */
    public static ItemStack deserializeItem(String base64) {
        try {
            byte[] data = Base64.getDecoder().decode(base64);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            BukkitObjectInputStream bois = new BukkitObjectInputStream(bais);
            // If the stored object is not an ItemStack, the cast throws and the method returns
            // null through the catch below.
            ItemStack item = (ItemStack) bois.readObject();
            bois.close();
            return item;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Extracts display metadata from an ItemStack into a JSON object.
     * Includes: material, amount, display name, lore, custom model data, enchanted flag.
     */
    public static JsonObject buildDisplayJson(ItemStack item) {
        // Optional keys appear only when the meta has them. For example, a plain stack of 16 dirt
        // gives {"material":"DIRT","amount":16}, and "enchanted" is either true or absent.
        JsonObject display = new JsonObject();
        display.addProperty("material", item.getType().name());
        display.addProperty("amount", item.getAmount());

        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();

            if (meta.hasDisplayName()) {
                display.addProperty("name", meta.getDisplayName());
            }

            if (meta.hasLore()) {
                JsonArray loreArray = new JsonArray();
                for (String line : meta.getLore()) {
                    loreArray.add(line);
                }
                display.add("lore", loreArray);
            }

            if (meta.hasCustomModelData()) {
                display.addProperty("custom_model_data", meta.getCustomModelData());
            }

            if (meta.hasEnchants()) {
                display.addProperty("enchanted", true);
            }
        }

        return display;
    }
}
