-- Player reports with their chat evidence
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
    forensic_evidence MEDIUMTEXT NULL,
    status VARCHAR(16) NOT NULL DEFAULT 'PENDING',
    staff_uuid CHAR(36) NULL,
    notes TEXT NULL,
    created_at DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    resolved_at DATETIME NULL,
    INDEX idx_reports_target (target_uuid, created_at),
    INDEX idx_reports_reporter (reporter_uuid, created_at),
    INDEX idx_reports_status (status, created_at)
) ENGINE=InnoDB;
