-- Punishments, staff activity and alerts
CREATE TABLE IF NOT EXISTS sbc_punishments (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    target_uuid CHAR(36) NOT NULL,
    type VARCHAR(16) NOT NULL,
    duration VARCHAR(64) NULL,
    reason VARCHAR(1024) NULL,
    staff_uuid CHAR(36) NULL,
    created_at DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    expires_at DATETIME NULL,
    active BOOLEAN NOT NULL DEFAULT TRUE,
    revoked_by CHAR(36) NULL,
    revoked_at DATETIME NULL,
    revoke_reason VARCHAR(1024) NULL,
    INDEX idx_punishments_active (target_uuid, type, active),
    INDEX idx_punishments_created (target_uuid, created_at)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS sbc_staff_activity (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    staff_uuid CHAR(36) NOT NULL,
    action_type VARCHAR(64) NOT NULL,
    target_uuid CHAR(36) NULL,
    details TEXT NULL,
    created_at DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    INDEX idx_staff_activity_staff (staff_uuid, created_at)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS sbc_alerts (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    player_uuid CHAR(36) NOT NULL,
    alert_level VARCHAR(16) NOT NULL,
    alert_type VARCHAR(32) NOT NULL,
    title VARCHAR(255) NULL,
    details TEXT NULL,
    created_at DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    INDEX idx_alerts_player (player_uuid, created_at)
) ENGINE=InnoDB;
