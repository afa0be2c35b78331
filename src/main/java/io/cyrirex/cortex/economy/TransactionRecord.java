/*
 * Holds one sbc_transactions row as read back for history: id, type, amount, description and time.
 * Fields are set once in the constructor and exposed only by getters.
 */
package io.cyrirex.cortex.economy;

import java.math.BigDecimal;
import java.time.Instant;

/**
 * One row of sbc_transactions, as read by {@link EconomyRepository#getTransactionHistory}.
 */
public class TransactionRecord {

    private final long id;
    private final String type;
    private final BigDecimal amount;
    private final String description;
    private final Instant timestamp;

    public TransactionRecord(long id, String type, BigDecimal amount, String description, Instant timestamp) {
        this.id = id;
        this.type = type;
        // BigDecimal keeps the stored amount exact, with no rounding on read.
        this.amount = amount;
        this.description = description;
        this.timestamp = timestamp;
    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }

    public Instant getTimestamp() {
        return timestamp;
    }
}
