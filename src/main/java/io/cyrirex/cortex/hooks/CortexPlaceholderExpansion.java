/*
 * Provides a PlaceholderAPI expansion under the identifier "cortex" that resolves player balances
 * and balance-leaderboard entries from EconomyService. onRequest checks params against four forms:
 * the raw balance, the formatted balance, and baltop_N_name and baltop_N_value for ranks 1 to 100.
 * Anything else returns null, which PlaceholderAPI treats as an unhandled placeholder. persist
 * returning true keeps the expansion registered when PlaceholderAPI reloads.
 */
package io.cyrirex.cortex.hooks;

import io.cyrirex.cortex.economy.EconomyService;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.LinkedHashMap;

import javax.inject.Inject;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

public class CortexPlaceholderExpansion extends PlaceholderExpansion {
    private final EconomyService economyService;
    /**
     * Groups thousands and always shows two decimals. For example, 1234567.5 becomes
     * "1,234,567.50".
     */
    private static final DecimalFormat MONEY_FORMAT = new DecimalFormat("#,##0.00");

    @Inject
    public CortexPlaceholderExpansion(EconomyService economyService) {
        this.economyService = economyService;
    }

    @NotNull
    @Override
    public String getIdentifier() {
        return "cortex";
    }

    @NotNull
    @Override
    public String getAuthor() {
        return "Cortex Team";
    }

    @NotNull
    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // A null player, such as a request with no player context, resolves to an empty string
        // rather than null.
        if (player == null)
            return "";

        // %cortex_balance%
        if (params.equalsIgnoreCase("balance")) {
            return economyService.getBalance(player.getUniqueId()).toPlainString();
        }

        // %cortex_balance_formatted%
        if (params.equalsIgnoreCase("balance_formatted")) {
            return MONEY_FORMAT.format(economyService.getBalance(player.getUniqueId())) + " ⛃";
        }

        // %cortex_baltop_1_name%, %cortex_baltop_1_value%, etc. (Ranks 1-100)
        if (params.startsWith("baltop_") && params.endsWith("_name")) {
            try {
                // Cuts the 7-character "baltop_" prefix and the 5-character "_name" suffix, so
                // "baltop_12_name" parses "12". "baltop__name" parses an empty string and hits
                // NumberFormatException. "baltop_name" gives an invalid substring range and is
                // caught by the generic handler; both return N/A.
                int rank = Integer.parseInt(params.substring(7, params.length() - 5));
                if (rank < 1 || rank > 100) {
                    System.err.println("[CORTEX] Invalid baltop rank (must be 1-100): " + rank);
                    return "N/A";
                }

                // Asks for exactly rank accounts and blocks the calling thread with join until the
                // lookup completes. A failed future surfaces as an unchecked exception and ends in
                // the generic catch.
                LinkedHashMap<String, BigDecimal> topAccounts = economyService
                        .getTopAccountsAsync(rank).join();

                if (topAccounts.size() < rank) {
                    return "N/A";
                }

                // Relies on the map's insertion order being the ranking order. Element rank-1 of
                // the key array is that rank's name.
                return (String) topAccounts.keySet().toArray()[rank - 1];
            } catch (NumberFormatException e) {
                System.err.println("[CORTEX] Invalid baltop placeholder format: " + params);
                return "N/A";
            } catch (Exception e) {
                System.err.println("[CORTEX] Error processing baltop placeholder: " + params);
                e.printStackTrace();
                return "N/A";
            }
        }

        if (params.startsWith("baltop_") && params.endsWith("_value")) {
            try {
                // Same parsing as the name form, but the "_value" suffix is 6 characters. For
                // example, "baltop_3_value" parses "3". Every failure path here returns "0.00"
                // instead of N/A.
                int rank = Integer.parseInt(params.substring(7, params.length() - 6));
                if (rank < 1 || rank > 100) {
                    System.err.println("[CORTEX] Invalid baltop rank (must be 1-100): " + rank);
                    return "0.00";
                }

                LinkedHashMap<String, BigDecimal> topAccounts = economyService
                        .getTopAccountsAsync(rank).join();

                if (topAccounts.size() < rank) {
                    return "0.00";
                }

                // Values share the key order, so index rank-1 is the same account whose name the
                // _name placeholder returns.
                BigDecimal balance = (BigDecimal) topAccounts.values().toArray()[rank - 1];
                return MONEY_FORMAT.format(balance);
            } catch (NumberFormatException e) {
                System.err.println("[CORTEX] Invalid baltop placeholder format: " + params);
                return "0.00";
            } catch (Exception e) {
                System.err.println("[CORTEX] Error processing baltop placeholder: " + params);
                e.printStackTrace();
                return "0.00";
            }
        }

        return null;
    }
}
