-- Player profiles, simple economy and behaviour history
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
    first_join DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    last_seen DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    INDEX idx_players_sbc_uuid (sbc_uuid),
    INDEX idx_players_name (last_known_name),
    INDEX idx_players_ip_hash (last_ip_hash),
    INDEX idx_players_last_seen (last_seen),
    INDEX idx_players_coins (coins)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS sbc_behavior_history (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    player_uuid CHAR(36) NOT NULL,
    behavior_type VARCHAR(50) NOT NULL,
    `value` DOUBLE DEFAULT 0,
    created_at DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    INDEX idx_behavior_player (player_uuid, created_at)
) ENGINE=InnoDB;
