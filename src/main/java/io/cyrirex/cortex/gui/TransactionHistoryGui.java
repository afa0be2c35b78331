/*
 * Shows a staff player a paged view of one target player's economy ledger entries in a 54-slot
 * chest inventory. openTransactionHistory stores the target UUID, the target name and page 0 in
 * maps keyed by the viewing staff member's UUID, then opens the GUI. setupInventory builds the
 * inventory and starts an asynchronous load. fetchTransactions reads up to 35 ledger rows for the
 * current page off the main thread. The runSync callback then passes the rows to
 * displayTransactions (balance header, entry icons, filler panes) and addPaginationControls. The
 * page buttons change the stored page and call refresh.
 */
package io.cyrirex.cortex.gui;

import io.cyrirex.cortex.database.DatabaseManager;
import io.cyrirex.cortex.economy.EconomyService;
import io.cyrirex.cortex.util.ColorUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * TransactionHistoryGui - Shows transaction history for a player
 */
@Singleton
public class TransactionHistoryGui extends BaseGUI {
    private final EconomyService economyService;
    private final DatabaseManager databaseManager;
    /**
     * Shared by all viewers. It is only used from displayTransactions, which runs inside the
     * runSync callback. The pattern has no year and uses the JVM's default time zone.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm:ss");
    
    /**
     * These maps are keyed by the viewer's UUID rather than the target's, so one singleton
     * instance can serve several staff members browsing different targets at the same time.
     */
    private final Map<UUID, UUID> targetUuids = new ConcurrentHashMap<>();
    private final Map<UUID, String> targetNames = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> currentPages = new ConcurrentHashMap<>();

    @Inject
    public TransactionHistoryGui(Plugin plugin, EconomyService economyService, DatabaseManager databaseManager) {
        super(plugin);
        this.economyService = economyService;
        this.databaseManager = databaseManager;
    }

    /**
     * Open transaction history for a target player.
     */
    public void openTransactionHistory(Player staff, UUID targetUuid, String targetName) {
        // These entries must exist before open(staff): setupInventory reads the name, and
        // loadTransactionsAsync unboxes the page into an int, which fails if the entry is missing.
        // Opening again always resets the viewer to the first page.
        this.targetUuids.put(staff.getUniqueId(), targetUuid);
        this.targetNames.put(staff.getUniqueId(), targetName);
        this.currentPages.put(staff.getUniqueId(), 0);
        open(staff);
    }

    @Override
    protected void setupInventory(Player staff) {
        inventory = Bukkit.createInventory(this, 54, 
            ChatColor.GOLD + "Transaction History: " + ChatColor.WHITE + targetNames.get(staff.getUniqueId()));

        addBackButton();
        // The slots are filled later by the async callback. Until then the inventory holds only
        // the back button.
        loadTransactionsAsync(staff);
    }

    private void loadTransactionsAsync(Player staff) {
        // The inventory, target and page are captured before going async. The shared inventory
        // field is reassigned on every setup, so reading it inside the callback could write into
        // another viewer's inventory or use a page that has changed since.
        Inventory inv = inventory;
        UUID target = targetUuids.get(staff.getUniqueId());
        int page = currentPages.get(staff.getUniqueId());
        runAsync(() -> {
            List<Map<String, Object>> transactions = fetchTransactions(target, page);
            
            runSync(() -> {
                // A null list means the query threw an SQLException. An empty list is a valid page
                // with no entries and is still rendered.
                if (transactions == null) {
                    staff.sendMessage(ChatColor.RED + "Failed to load the transaction history.");
                    return;
                }
                displayTransactions(inv, target, page, transactions);
                addPaginationControls(inv, page, transactions.size());
            });
        });
    }

    /**
     * Returns at most 35 maps, one per ledger row of the account, newest first. Each map has the
     * keys amount, type, entry_type, description, counterparty and timestamp (epoch millis).
     * Returns null only when the query fails.
     */
    private List<Map<String, Object>> fetchTransactions(UUID uuid, int page) {
        List<Map<String, Object>> transactions = new ArrayList<>();
        
        // Query transactions from database with proper LEFT JOIN for counterparty
        String sql = "SELECT l.amount, l.entry_type, t.description, t.timestamp, " +
                     "p_counter.last_known_name as counterparty_name " +
                     "FROM sbc_economy_ledger l " +
                     "JOIN sbc_economy_transactions t ON l.transaction_id = t.id " +
                     "LEFT JOIN sbc_economy_ledger l_counter ON l.transaction_id = l_counter.transaction_id " +
                     "AND l.id != l_counter.id " +
                     "LEFT JOIN sbc_players p_counter ON l_counter.account_uuid = p_counter.uuid " +
                     "WHERE l.account_uuid = ? " +
                     "ORDER BY t.timestamp DESC " +
                     "LIMIT 35 OFFSET ?";
        
        // The self-join pairs this account's ledger row with every other row of the same
        // transaction. A transaction with several other rows yields one result per counterparty,
        // and one with no other row gives a null counterparty_name.
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, uuid.toString());
            // The offset skips whole pages of 35. For example, page 2 starts at OFFSET 70.
            stmt.setInt(2, page * 35);
            
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> tx = new HashMap<>();
                    BigDecimal amount = rs.getBigDecimal("amount");
                    String entryType = rs.getString("entry_type");
                    String description = rs.getString("description");
                    Timestamp timestamp = rs.getTimestamp("timestamp");
                    String counterparty = rs.getString("counterparty_name");
                    
                    tx.put("amount", amount);
                    // The sign alone picks the label. 5.00 becomes RECEIVE, while -5.00 and 0 both
                    // become PAYMENT.
                    tx.put("type", amount.compareTo(BigDecimal.ZERO) > 0 ? "RECEIVE" : "PAYMENT");
                    tx.put("entry_type", entryType);
                    tx.put("description", description);
                    tx.put("counterparty", counterparty);
                    // A null timestamp falls back to the current time, so the entry shows as "now"
                    // instead of failing in the date formatter.
                    tx.put("timestamp", timestamp != null ? timestamp.getTime() : System.currentTimeMillis());
                    
                    transactions.add(tx);
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to fetch transactions for " + uuid + ": " + e.getMessage());
            e.printStackTrace();
            return null;
        }
        
        return transactions;
    }

    /**
     * The balance is read through EconomyService on the calling thread, not taken from the query.
     * It reflects the account at render time, whichever page is shown.
     */
    private void displayTransactions(Inventory inventory, UUID targetUuid, int currentPage, List<Map<String, Object>> transactions) {
        // Balance summary in center
        double currentBalance = economyService.getBalance(targetUuid).doubleValue();
        ItemStack balanceInfo = createItem(Material.GOLD_BLOCK,
            ColorUtil.gradient("Current Balance"),
            ChatColor.YELLOW + String.format("%.2f", currentBalance) + " Cortex Coins",
            "",
            ChatColor.GRAY + "Page: " + (currentPage + 1));
        inventory.setItem(4, balanceInfo);

        // Display transactions starting from slot 9
        int slot = 9;
        for (Map<String, Object> tx : transactions) {
            // Slots 9 to 44 give 36 places, but the query returns at most 35 rows. A full page
            // fills slots 9 to 43 and leaves slot 44 to the filler loop.
            if (slot >= 45) break;
            
            BigDecimal amount = (BigDecimal) tx.get("amount");
            String type = (String) tx.get("type");
            String counterparty = (String) tx.get("counterparty");
            String description = (String) tx.get("description");
            long timestamp = (long) tx.get("timestamp");
            
            Material icon = type.equals("RECEIVE") ? Material.LIME_DYE : Material.RED_DYE;
            ChatColor color = type.equals("RECEIVE") ? ChatColor.GREEN : ChatColor.RED;
            String prefix = type.equals("RECEIVE") ? "+" : "-";
            
            List<String> lore = new ArrayList<>();
            
            // Source/Destination
            if (counterparty != null && !counterparty.isEmpty()) {
                if (type.equals("RECEIVE")) {
                    lore.add(ChatColor.GRAY + "From: " + ChatColor.GREEN + counterparty);
                } else {
                    lore.add(ChatColor.GRAY + "To: " + ChatColor.RED + counterparty);
                }
            } else {
                lore.add(ChatColor.GRAY + "Source: " + ChatColor.WHITE + (description != null ? description : "System"));
            }
            
            lore.add(ChatColor.GRAY + "Type: " + ChatColor.WHITE + type);
            lore.add(ChatColor.GRAY + "Time: " + ChatColor.WHITE + dateFormat.format(new Date(timestamp)));
            
            // Every branch above adds exactly one source line before the type and time lines, so
            // lore always has three elements. The sign comes from the prefix and the number is
            // printed as an absolute value, so -12.5 renders as a red "-12.50 CTX".
            ItemStack txItem = createItem(icon, color + prefix + String.format("%.2f", amount.abs()) + " CTX",
                lore.get(0), lore.get(1), lore.get(2));
            inventory.setItem(slot++, txItem);
        }

        // Fill empty slots with gray glass
        for (int i = slot; i < 45; i++) {
            inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, " "));
        }
    }

    /**
     * Previous appears on any page after the first. Next appears whenever the current page came
     * back full (35 rows), so a final page of exactly 35 rows still offers Next, and that leads to
     * an empty page.
     */
    private void addPaginationControls(Inventory inventory, int currentPage, int resultCount) {
        // Previous page button (slot 48)
        if (currentPage > 0) {
            ItemStack prevButton = createButton(Material.ARROW, 
                ChatColor.YELLOW + "← Previous Page", "page_prev");
            inventory.setItem(48, prevButton);
        }

        // Next page button (slot 50)
        if (resultCount >= 35) {
            ItemStack nextButton = createButton(Material.ARROW, 
                ChatColor.YELLOW + "Next Page →", "page_next");
            inventory.setItem(50, nextButton);
        }
    }

    @Override
    public void handleClick(Player staff, int slot, ItemStack clicked) {
        // Only items that carry an action tag react. Transaction icons and filler panes have none
        // and are ignored.
        String action = getNBTTag(clicked, "action");
        if (action == null) return;

        switch (action) {
            case "page_prev":
                // This check keeps the stored page at 0 or above. merge then adds -1 to it.
                if (currentPages.get(staff.getUniqueId()) > 0) {
                    currentPages.merge(staff.getUniqueId(), -1, Integer::sum);
                    refresh(staff);
                }
                break;
                
            case "page_next":
                // There is no upper bound check here. The button is only placed when the current
                // page was full.
                currentPages.merge(staff.getUniqueId(), 1, Integer::sum);
                refresh(staff);
                break;
        }
    }
}
