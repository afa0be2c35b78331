-- Punishments, staff activity, player notes and reports
CREATE TABLE IF NOT EXISTS sbc_punishments (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    target_uuid CHAR(36) NOT NULL,
    type VARCHAR(16) NOT NULL,
    duration VARCHAR(64) NULL,
    reason VARCHAR(1024) NULL,
    staff_uuid CHAR(36) NULL,
    created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    expires_at TIMESTAMP NULL,
    active BOOLEAN NOT NULL DEFAULT TRUE,
    revoked_by CHAR(36) NULL,
    revoked_at TIMESTAMP NULL,
    revoke_reason VARCHAR(1024) NULL,
    INDEX idx_punishments_active (target_uuid, type, active),
    INDEX idx_punishments_created (target_uuid, created_at)
);

CREATE TABLE IF NOT EXISTS sbc_staff_activity (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    staff_uuid CHAR(36) NOT NULL,
    action_type VARCHAR(64) NOT NULL,
    target_uuid CHAR(36) NULL,
    details CLOB NULL,
    created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    INDEX idx_staff_activity_staff (staff_uuid, created_at)
);

CREATE TABLE IF NOT EXISTS sbc_player_notes (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    player_uuid CHAR(36) NOT NULL,
    staff_uuid CHAR(36) NULL,
    note_type VARCHAR(32) NOT NULL DEFAULT 'NOTE',
    note_text CLOB NOT NULL,
    created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    INDEX idx_player_notes_player (player_uuid, created_at)
);

CREATE TABLE IF NOT EXISTS sbc_reports (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    reporter_uuid CHAR(36) NOT NULL,
    reporter_name VARCHAR(32) NULL,
    target_uuid CHAR(36) NOT NULL,
    reported_name VARCHAR(32) NULL,
    reason_category VARCHAR(32) NOT NULL DEFAULT 'OTHER',
    description VARCHAR(1024) NULL,
    world VARCHAR(128) NULL,
    location_x DOUBLE NULL,
    location_y DOUBLE NULL,
    location_z DOUBLE NULL,
    server_name VARCHAR(64) NULL,
    forensic_evidence CLOB NULL,
    status VARCHAR(16) NOT NULL DEFAULT 'PENDING',
    staff_uuid CHAR(36) NULL,
    notes CLOB NULL,
    created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    resolved_at TIMESTAMP NULL,
    INDEX idx_reports_target (target_uuid, created_at),
    INDEX idx_reports_reporter (reporter_uuid, created_at),
    INDEX idx_reports_status (status, created_at)
);
