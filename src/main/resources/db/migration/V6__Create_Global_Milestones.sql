-- Network-wide milestones that unlock battle pass rewards
CREATE TABLE IF NOT EXISTS sbc_global_milestones (
    player_uuid CHAR(36) NOT NULL,
    milestone_key VARCHAR(128) NOT NULL,
    unlocked_at DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (player_uuid, milestone_key)
) ENGINE=InnoDB;
