-- Location locks and risk flags
CREATE TABLE IF NOT EXISTS sbc_biometric_locks (
    lock_id CHAR(36) NOT NULL PRIMARY KEY,
    player_uuid CHAR(36) NOT NULL,
    verification_key VARCHAR(16) NOT NULL,
    location_x INT NOT NULL,
    location_y INT NOT NULL,
    location_z INT NOT NULL,
    world_name VARCHAR(128) NOT NULL,
    transaction_type VARCHAR(64) NULL,
    transaction_data TEXT NULL,
    verified BOOLEAN NOT NULL DEFAULT FALSE,
    verified_at DATETIME NULL,
    created_at DATETIME DEFAULT CURRENT_TIMESTAMP,
    expires_at DATETIME NOT NULL,
    INDEX idx_biometric_locks_player (player_uuid, verification_key),
    INDEX idx_biometric_locks_expires (expires_at)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS sbc_risk_flags (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    player_uuid CHAR(36) NOT NULL,
    flag_type VARCHAR(64) NOT NULL,
    severity VARCHAR(16) NOT NULL,
    flag_data TEXT NULL,
    resolved BOOLEAN NOT NULL DEFAULT FALSE,
    created_at DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    INDEX idx_risk_flags_player (player_uuid, created_at)
) ENGINE=InnoDB;
