-- Ledger tables of the web economy, read by the history GUI and the analytics
CREATE TABLE IF NOT EXISTS sbc_economy_accounts (
    uuid CHAR(36) NOT NULL PRIMARY KEY,
    balance DECIMAL(19,2) NOT NULL DEFAULT 0,
    created_at DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS sbc_economy_transactions (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    initiator_uuid VARCHAR(64) NOT NULL,
    description VARCHAR(255) NULL,
    timestamp DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    INDEX idx_economy_transactions_initiator (initiator_uuid, timestamp),
    INDEX idx_economy_transactions_timestamp (timestamp)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS sbc_economy_ledger (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    transaction_id BIGINT NOT NULL,
    account_uuid CHAR(36) NOT NULL,
    entry_type VARCHAR(16) NOT NULL,
    amount DECIMAL(19,2) NOT NULL,
    prev_hash CHAR(64) NULL,
    curr_hash CHAR(64) NULL,
    timestamp DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    INDEX idx_economy_ledger_transaction (transaction_id),
    INDEX idx_economy_ledger_account (account_uuid, timestamp)
) ENGINE=InnoDB;
