package io.cyrirex.cortex.economy;

import io.cyrirex.cortex.database.DatabaseManager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Inject;

/**
 * Business logic service for economy operations.
 *
 * <p>All public async methods return a {@link CompletableFuture} — the caller
 * never blocks the main thread.
 */
public class EconomyService {
    private static final Logger LOGGER = Logger.getLogger(EconomyService.class.getName());

    private final DatabaseManager databaseManager;
    private final EconomyRepository repository;

    @Inject
    public EconomyService(DatabaseManager databaseManager, EconomyRepository repository) {
        this.databaseManager = databaseManager;
        this.repository = repository;
    }

    // =========================================================================
    // Player Lookup
    // =========================================================================

    public CompletableFuture<EconomyRepository.PlayerInfo> resolvePlayerAsync(String playerIdentifier) {
        // Runs on the common fork-join pool. A SQL failure completes the future with null rather
        // than exceptionally, so callers see the same result for "not found" and "lookup failed".
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                // Resolve by UUID if the identifier looks like one, otherwise search by name
                String trimmed = playerIdentifier.trim();
                // Two UUID shapes are accepted: the dashed 8-4-4-4-12 hex form and the bare
                // 32-hex-digit form. Only the trimmed identifier is tested.
                boolean looksLikeUuid = trimmed.matches("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
                        || trimmed.matches("^[0-9a-fA-F]{32}$");
                if (looksLikeUuid) {
                    EconomyRepository.PlayerInfo byUuid = repository.resolvePlayerByUuid(conn, trimmed);
                    // A UUID-shaped identifier with no matching player falls through to the name
                    // lookup instead of returning null.
                    if (byUuid != null) return byUuid;
                }
                return repository.resolvePlayerByName(conn, playerIdentifier);
            } catch (SQLException e) {
                LOGGER.log(Level.SEVERE, "Failed to resolve player: " + playerIdentifier, e);
                return null;
            }
        });
    }

    // =========================================================================
    // Transfer
    // =========================================================================

    /**
     * Transfers currency from one player to another within a single DB transaction.
     *
     * @return true if successful, false if the transfer failed (e.g. insufficient funds)
     */
    public CompletableFuture<Boolean> transferAsync(UUID sender, UUID receiver, BigDecimal amount) {
        return CompletableFuture.supplyAsync(() -> transfer(sender, receiver, amount));
    }

    /**
     * Runs on the caller's thread. A non-positive amount throws before any connection is opened;
     * through transferAsync, that exception completes the future exceptionally instead of
     * returning false.
     */
    public boolean transfer(UUID sender, UUID receiver, BigDecimal amount) {
        if (amount.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Transfer amount must be positive");
        }

        try (Connection conn = databaseManager.getConnection()) {
            // Auto-commit is off so the locked reads, both balance writes and all log rows commit
            // or roll back as one unit.
            conn.setAutoCommit(false);

            try {
                // The sender row is locked before anything is checked. A balance equal to the
                // amount passes, leaving the sender at zero.
                BigDecimal senderBalance = repository.getBalanceForUpdate(conn, sender);
                if (senderBalance.compareTo(amount) < 0) {
                    conn.rollback();
                    return false;
                }

                // A transfer within one account (a self-transfer, or between game UUIDs linked to one account) must see
                // the sender's already reduced balance
                String senderAccount = repository.getSbcUuid(conn, sender.toString());
                String receiverAccount = repository.getSbcUuid(conn, receiver.toString());
                // Example: account balance 100, amount 30. The sender is written as 70, the
                // receiver as 70 + 30 = 100, so the shared account ends at 100.
                BigDecimal receiverBalance = senderAccount.equals(receiverAccount)
                        ? senderBalance.subtract(amount)
                        : repository.getBalanceForUpdate(conn, receiver);

                BigDecimal newSenderBalance = senderBalance.subtract(amount);
                BigDecimal newReceiverBalance = receiverBalance.add(amount);

                // Sender is written before receiver. When both resolve to the same row, the
                // receiver's write is the one that remains.
                repository.updateBalance(conn, sender, newSenderBalance);
                repository.updateBalance(conn, receiver, newReceiverBalance);

                // Each transfer writes two transaction rows, one per side, and a single ledger
                // entry.
                repository.insertTransaction(conn, senderAccount, senderAccount, amount, "TRANSFER_OUT", "Transfer to " + receiver);
                repository.insertTransaction(conn, receiverAccount, sender.toString(), amount, "TRANSFER_IN", "Transfer from " + sender);
                repository.insertLedgerEntry(conn, sender.toString(), sender, receiver, amount, "Transfer to " + receiver);

                conn.commit();
                return true;
            } catch (Exception e) {
                // Any failure after auto-commit was turned off rolls back every write, and the
                // method reports false rather than throwing.
                conn.rollback();
                LOGGER.log(Level.SEVERE, "Transfer failed", e);
                return false;
            } finally {
                // Auto-commit is restored before try-with-resources closes the connection.
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            // Also reached when rollback or setAutoCommit itself throws.
            LOGGER.log(Level.SEVERE, "Transfer connection error", e);
            return false;
        }
    }

    // =========================================================================
    // Balance & Leaderboard Queries
    // =========================================================================

    public CompletableFuture<BigDecimal> getBalanceAsync(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> getBalance(uuid));
    }

    /**
     * Returns zero on SQL failure, so a failed read looks like an empty account.
     */
    public BigDecimal getBalance(UUID uuid) {
        try (Connection conn = databaseManager.getConnection()) {
            return repository.getBalance(conn, uuid);
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Failed to get balance", e);
            return BigDecimal.ZERO;
        }
    }

    /**
     * Returns the top accounts by balance.
     *
     * @param limit maximum number of entries to return
     * @return ordered map of account to balance
     */
    public CompletableFuture<LinkedHashMap<String, BigDecimal>> getTopAccountsAsync(int limit) {
        // The LinkedHashMap keeps the repository's ordering. Any failure yields an empty map.
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                return repository.getTopBalances(conn, limit);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Failed to get top balances", e);
                return new LinkedHashMap<>();
            }
        });
    }

    /**
     * Returns a player's transaction history.
     *
     * @param uuid  the player's UUID
     * @param limit maximum number of records to return
     * @return list of {@link TransactionRecord} objects
     */
    public CompletableFuture<List<TransactionRecord>> getTransactionHistory(UUID uuid, int limit) {
        // Any failure yields an empty list, not an exceptional future.
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                return repository.getTransactionHistory(conn, uuid, limit);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Failed to get transaction history", e);
                return new ArrayList<>();
            }
        });
    }

    /**
     * Alias for {@link #getTopAccountsAsync(int)}.
     */
    public CompletableFuture<LinkedHashMap<String, BigDecimal>> getTopBalances(int limit) {
        return getTopAccountsAsync(limit);
    }

    // =========================================================================
    // Admin Operations — following the CompletableFuture pattern
    // =========================================================================

    /**
     * Adds currency to a player's balance.
     *
     * @param target        the target player's UUID
     * @param amount        the amount to add (must be positive)
     * @param adminIdentity who initiated this operation (for audit trail)
     * @return async {@link CompletableFuture} with {@code "SUCCESS"} on success, or an error message on failure
     */
    public CompletableFuture<String> adminAddAsync(UUID target, BigDecimal amount, String adminIdentity) {
        // A non-positive amount returns a message without opening a connection. The failure text
        // is e.getMessage(), which can be null for exceptions without a message.
        return CompletableFuture.supplyAsync(() -> {
            if (amount.compareTo(BigDecimal.ZERO) <= 0) return "Amount must be positive.";
            try (Connection conn = databaseManager.getConnection()) {
                conn.setAutoCommit(false);
                try {
                    BigDecimal current = repository.getBalanceForUpdate(conn, target);
                    repository.updateBalance(conn, target, current.add(amount));
                    repository.insertTransaction(conn, repository.getSbcUuid(conn, target.toString()), adminIdentity, amount, "ADMIN_ADD", "Added by " + adminIdentity);
                    // Recorded as a mint: "SYSTEM_MINT" as source, no sender, the target as
                    // receiver.
                    repository.insertLedgerEntry(conn, "SYSTEM_MINT", null, target, amount, "Added by " + adminIdentity);
                    conn.commit();
                    return "SUCCESS";
                } catch (Exception e) {
                    // Rollback and restore errors are swallowed so the original failure's message
                    // is what gets returned.
                    try { conn.rollback(); } catch (Exception ignored) {}
                    LOGGER.log(Level.SEVERE, "Admin add failed for " + target, e);
                    return e.getMessage();
                } finally {
                    try { conn.setAutoCommit(true); } catch (Exception ignored) {}
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Admin add connection error", e);
                return e.getMessage();
            }
        });
    }

    /**
     * Overload without admin identity (uses "SYSTEM" as fallback).
     */
    public CompletableFuture<String> adminAddAsync(UUID target, BigDecimal amount) {
        return adminAddAsync(target, amount, "SYSTEM");
    }

    /**
     * Removes currency from a player's balance.
     *
     * @param target        the target player's UUID
     * @param amount        the amount to remove (must be positive)
     * @param adminIdentity who initiated this operation (for audit trail)
     * @return {@code true} if the operation succeeded
     */
    public CompletableFuture<Boolean> adminTakeAsync(UUID target, BigDecimal amount, String adminIdentity) {
        return CompletableFuture.supplyAsync(() -> {
            // A non-positive amount returns false without opening a connection.
            if (amount.compareTo(BigDecimal.ZERO) <= 0) return false;
            try (Connection conn = databaseManager.getConnection()) {
                conn.setAutoCommit(false);
                try {
                    BigDecimal current = repository.getBalanceForUpdate(conn, target);
                    // Removal is clamped to the balance, so it never goes negative. Example:
                    // balance 20, take 50 removes 20 and logs 20.
                    BigDecimal finalAmount = current.compareTo(amount) < 0 ? current : amount;

                    repository.updateBalance(conn, target, current.subtract(finalAmount));
                    repository.insertTransaction(conn, repository.getSbcUuid(conn, target.toString()), adminIdentity, finalAmount, "ADMIN_TAKE", "Taken by " + adminIdentity);
                    // Admin identity is the source and the target is the sender, with no receiver.
                    repository.insertLedgerEntry(conn, adminIdentity, target, null, finalAmount, "Taken by " + adminIdentity);
                    conn.commit();
                    return true;
                } catch (Exception e) {
                    conn.rollback();
                    LOGGER.log(Level.SEVERE, "Admin take failed for " + target, e);
                    return false;
                } finally {
                    conn.setAutoCommit(true);
                }
            } catch (SQLException e) {
                LOGGER.log(Level.SEVERE, "Admin take connection error", e);
                return false;
            }
        });
    }

    /**
     * Overload without admin identity (uses "SYSTEM" as fallback).
     */
    public CompletableFuture<Boolean> adminTakeAsync(UUID target, BigDecimal amount) {
        return adminTakeAsync(target, amount, "SYSTEM");
    }

    /**
     * Sets a player's balance to an exact value.
     *
     * @param target        the target player's UUID
     * @param newBalance    the new balance (must be zero or positive)
     * @param adminIdentity who initiated this operation
     * @return {@code true} if the operation succeeded
     */
    public CompletableFuture<Boolean> adminSetAsync(UUID target, BigDecimal newBalance, String adminIdentity) {
        return CompletableFuture.supplyAsync(() -> {
            // Zero is an allowed target balance; only negatives are rejected.
            if (newBalance.compareTo(BigDecimal.ZERO) < 0) return false;
            try (Connection conn = databaseManager.getConnection()) {
                conn.setAutoCommit(false);
                try {
                    BigDecimal currentBalance = repository.getBalanceForUpdate(conn, target);
                    BigDecimal difference = newBalance.subtract(currentBalance);

                    // Returns without commit. The finally block's setAutoCommit(true) commits the
                    // open transaction under JDBC rules, releasing the row lock.
                    if (difference.compareTo(BigDecimal.ZERO) == 0) return true;

                    repository.updateBalance(conn, target, newBalance);
                    repository.insertTransaction(conn, repository.getSbcUuid(conn, target.toString()), adminIdentity, difference.abs(), "ADMIN_SET", "Set by " + adminIdentity + " to " + newBalance);
                    // Example: balance 80 set to 120 gives +40, logged as a 40 mint to the target.
                    // Set to 50 gives -30, logged as 30 taken from the target by the admin.
                    boolean minted = difference.signum() > 0;
                    repository.insertLedgerEntry(conn, minted ? "SYSTEM_MINT" : adminIdentity, minted ? null : target,
                            minted ? target : null, difference.abs(), "Set by " + adminIdentity + " to " + newBalance);
                    conn.commit();
                    return true;
                } catch (Exception inner) {
                    conn.rollback();
                    LOGGER.log(Level.SEVERE, "Admin set failed for " + target, inner);
                    return false;
                } finally {
                    conn.setAutoCommit(true);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Admin set connection error", e);
                return false;
            }
        });
    }

    /**
     * Overload without admin identity (uses "SYSTEM" as fallback).
     */
    public CompletableFuture<Boolean> adminSetAsync(UUID target, BigDecimal newBalance) {
        return adminSetAsync(target, newBalance, "SYSTEM");
    }
}
