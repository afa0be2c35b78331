-- Staff and auto-mod notes on players
CREATE TABLE IF NOT EXISTS sbc_player_notes (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    player_uuid CHAR(36) NOT NULL,
    staff_uuid CHAR(36) NULL,
    note_type VARCHAR(32) NOT NULL DEFAULT 'NOTE',
    note_text TEXT NOT NULL,
    created_at DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    INDEX idx_player_notes_player (player_uuid, created_at)
) ENGINE=InnoDB;
