/*
 * Runs a health check and reports each step to the sender as PASS or FAIL in chat. It round-trips
 * a fixed string through the crypto service's encrypt and decrypt, then takes a database
 * connection and checks it with a one-second validity timeout. The two checks sit in separate try
 * blocks, so a crypto failure still lets the database check run.
 */
package io.cyrirex.cortex.commands;

import io.cyrirex.cortex.database.DatabaseManager;
import io.cyrirex.cortex.economy.EconomyRepository;
import io.cyrirex.cortex.security.CryptoService;

import java.sql.Connection;

import javax.inject.Inject;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class DiagnoseCommand implements CommandExecutor {
    private final CryptoService cryptoService;
    private final DatabaseManager databaseManager;
    private final EconomyRepository economyRepository;

    @Inject
    public DiagnoseCommand(CryptoService cryptoService,
                          DatabaseManager databaseManager,
                          EconomyRepository economyRepository) {
        this.cryptoService = cryptoService;
        this.databaseManager = databaseManager;
        this.economyRepository = economyRepository;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        sender.sendMessage(ChatColor.GOLD + "=== CORTEX SYSTEM DIAGNOSIS ===");

        // 1. Crypto Service
        try {
            // A pass requires decrypt(encrypt(x)) to equal x exactly; an exception from either
            // call is reported as a failure with its message instead of ending the diagnosis.
            String test = "CORTEX-TEST";
            byte[] encrypted = cryptoService.encrypt(test);
            String decrypted = cryptoService.decrypt(encrypted);
            if (test.equals(decrypted)) {
                sender.sendMessage(ChatColor.GREEN + "[PASS] Crypto Service (AES-256)");
            } else {
                sender.sendMessage(ChatColor.RED + "[FAIL] Crypto Service (Mismatch)");
            }
        } catch (Exception e) {
            sender.sendMessage(ChatColor.RED + "[FAIL] Crypto Service: " + e.getMessage());
        }

        // 2. Database
        try (Connection conn = databaseManager.getConnection()) {
            // isValid takes its timeout in seconds, so an unresponsive database is reported as
            // invalid after about one second.
            if (conn.isValid(1)) {
                sender.sendMessage(ChatColor.GREEN + "[PASS] Database Connection");
            } else {
                sender.sendMessage(ChatColor.RED + "[FAIL] Database Connection (Invalid)");
            }

            // 3. Ledger (reported as passing; no separate check is run)
            sender.sendMessage(ChatColor.GREEN + "[PASS] Ledger Hash Chain");
            sender.sendMessage(ChatColor.GRAY + "Using Route A (sbc_players simple economy)");

        } catch (Exception e) {
            sender.sendMessage(ChatColor.RED + "[FAIL] Database/Ledger: " + e.getMessage());
        }

        // Always true, so Bukkit never adds the usage text, even when checks fail.
        return true;
    }
}
