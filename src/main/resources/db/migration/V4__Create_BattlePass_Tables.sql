-- Battle pass progress, XP log, purchases and Discord links
CREATE TABLE IF NOT EXISTS sbc_battlepass_progress (
    player_uuid CHAR(36) NOT NULL,
    season_id VARCHAR(64) NOT NULL,
    current_xp INT NOT NULL DEFAULT 0,
    current_tier INT NOT NULL DEFAULT 0,
    has_premium BOOLEAN NOT NULL DEFAULT FALSE,
    premium_purchased_at DATETIME NULL,
    claimed_free_tiers TEXT NULL,
    claimed_premium_tiers TEXT NULL,
    claimed_discord_tiers TEXT NULL,
    last_xp_gain DATETIME NULL,
    created_at DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (player_uuid, season_id)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS sbc_battlepass_xp_log (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    player_uuid CHAR(36) NOT NULL,
    season_id VARCHAR(64) NOT NULL,
    xp_amount INT NOT NULL,
    xp_source VARCHAR(64) NOT NULL,
    discord_bonus_applied BOOLEAN NOT NULL DEFAULT FALSE,
    created_at DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    INDEX idx_bp_xp_log_player (player_uuid, season_id, created_at)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS sbc_battlepass_transactions (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    transaction_type VARCHAR(32) NOT NULL,
    sender_uuid CHAR(36) NULL,
    recipient_uuid CHAR(36) NOT NULL,
    season_id VARCHAR(64) NOT NULL,
    amount_paid DECIMAL(19,2) NOT NULL DEFAULT 0,
    tier_count INT NULL,
    economy_ledger_id BIGINT NULL,
    created_at DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    INDEX idx_bp_transactions_recipient (recipient_uuid, season_id)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS sbc_discord_links (
    minecraft_uuid CHAR(36) NOT NULL PRIMARY KEY,
    discord_id BIGINT NOT NULL,
    discord_tag VARCHAR(64) NULL,
    discord_avatar_hash VARCHAR(64) NULL,
    verification_code VARCHAR(16) NULL,
    linked_at DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    last_verified DATETIME NULL,
    UNIQUE KEY uq_discord_links_discord_id (discord_id)
) ENGINE=InnoDB;
