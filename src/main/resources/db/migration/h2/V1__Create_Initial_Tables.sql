-- Player profiles, behaviour history and the economy ledger tables
CREATE TABLE IF NOT EXISTS sbc_players (
    uuid CHAR(36) NOT NULL PRIMARY KEY,
    sbc_uuid CHAR(36) NULL,
    last_known_name VARCHAR(32) NULL,
    coins DECIMAL(19,2) NOT NULL DEFAULT 0,
    reputation INT DEFAULT 50,
    total_playtime_seconds BIGINT NOT NULL DEFAULT 0,
    server_origin VARCHAR(64) NULL,
    last_ip_enc VARBINARY(255) NULL,
    last_ip_hash CHAR(64) NULL,
    first_join TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    last_seen TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    INDEX idx_players_sbc_uuid (sbc_uuid),
    INDEX idx_players_name (last_known_name),
    INDEX idx_players_ip_hash (last_ip_hash),
    INDEX idx_players_last_seen (last_seen),
    INDEX idx_players_coins (coins)
);

CREATE TABLE IF NOT EXISTS sbc_behavior_history (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    player_uuid CHAR(36) NOT NULL,
    behavior_type VARCHAR(50) NOT NULL,
    `value` DOUBLE DEFAULT 0,
    created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    INDEX idx_behavior_player (player_uuid, created_at)
);

CREATE TABLE IF NOT EXISTS sbc_economy_accounts (
    uuid CHAR(36) NOT NULL PRIMARY KEY,
    balance DECIMAL(19,2) NOT NULL DEFAULT 0,
    created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS sbc_economy_transactions (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    initiator_uuid VARCHAR(64) NOT NULL,
    description VARCHAR(255) NULL,
    timestamp TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    INDEX idx_economy_transactions_initiator (initiator_uuid, timestamp),
    INDEX idx_economy_transactions_timestamp (timestamp)
);

CREATE TABLE IF NOT EXISTS sbc_economy_ledger (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    transaction_id BIGINT NOT NULL,
    account_uuid CHAR(36) NOT NULL,
    entry_type VARCHAR(16) NOT NULL,
    amount DECIMAL(19,2) NOT NULL,
    prev_hash CHAR(64) NULL,
    curr_hash CHAR(64) NULL,
    timestamp TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    INDEX idx_economy_ledger_transaction (transaction_id),
    INDEX idx_economy_ledger_account (account_uuid, timestamp)
);
