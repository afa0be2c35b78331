/*
 * Holds one ledger record as a plain data object. The constructor fills every field except id and
 * stamps the timestamp from the local clock. Only id and currHash can change afterwards, so a hash
 * can be filled in after the entry exists while prevHash stays as given.
 */
package io.cyrirex.cortex.economy.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.UUID;

/**
 * Ledger entry that carries the hash of the previous entry along with its own hash,
 * so that entries can be chained together.
 */
public class LedgerEntry {
    /**
     * Stays 0 until setId assigns it, since the constructor never sets it.
     */
    private int id;
    private UUID transactionId;
    private UUID accountUuid;
    private BigDecimal amount;
    private TransactionType type;
    private String description;
    private String prevHash;
    private String currHash;
    private LocalDateTime timestamp;

    public LedgerEntry(UUID transactionId, UUID accountUuid, BigDecimal amount,
                      TransactionType type, String description, String prevHash, String currHash) {
        this.transactionId = transactionId;
        this.accountUuid = accountUuid;
        this.amount = amount;
        this.type = type;
        this.description = description;
        this.prevHash = prevHash;
        this.currHash = currHash;
        // An entry always gets the time it was constructed, because no constructor parameter or
        // setter takes a timestamp.
        this.timestamp = LocalDateTime.now();
    }

    // Getters and setters
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getTransactionId() { return transactionId; }
    public UUID getAccountUuid() { return accountUuid; }
    public BigDecimal getAmount() { return amount; }
    public TransactionType getType() { return type; }
    public String getDescription() { return description; }
    public String getPrevHash() { return prevHash; }
    public String getCurrHash() { return currHash; }
    /**
     * currHash is the only field besides id with a setter, so it can be computed after
     * construction.
     */
    public void setCurrHash(String currHash) { this.currHash = currHash; }
    public LocalDateTime getTimestamp() { return timestamp; }

    @Override
    public String toString() {
        return "LedgerEntry{" +
                "id=" + id +
                ", transactionId=" + transactionId +
                ", accountUuid=" + accountUuid +
                ", amount=" + amount +
                ", type=" + type +
                ", description='" + description + '\'' +
                ", prevHash='" + prevHash + '\'' +
                ", currHash='" + currHash + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }

    /**
     * toString prints these constants by name.
     */
    public enum TransactionType {
        DEPOSIT,
        WITHDRAW,
        TRANSFER_IN,
        TRANSFER_OUT,
        SET_BALANCE
    }
}
