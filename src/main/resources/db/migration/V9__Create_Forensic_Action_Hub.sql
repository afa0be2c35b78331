-- Client mods, combat events, inventory snapshots and combat stats
CREATE TABLE IF NOT EXISTS sbc_client_mods (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    player_uuid CHAR(36) NOT NULL,
    client_brand VARCHAR(255) NULL,
    protocol_version INT NULL,
    resource_pack_hash VARCHAR(64) NULL,
    payload_data MEDIUMTEXT NULL,
    risk_score INT DEFAULT 0,
    detected_at DATETIME DEFAULT CURRENT_TIMESTAMP,
    INDEX idx_client_mods_player (player_uuid)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS sbc_combat_events (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    player_uuid CHAR(36) NOT NULL,
    event_type VARCHAR(50) NOT NULL,
    location_x DOUBLE NULL,
    location_y DOUBLE NULL,
    location_z DOUBLE NULL,
    world VARCHAR(100) NULL,
    target_uuid CHAR(36) NULL,
    damage DOUBLE NULL,
    weapon_item VARCHAR(100) NULL,
    distance DOUBLE NULL,
    head_rotation_pitch FLOAT NULL,
    head_rotation_yaw FLOAT NULL,
    cps_at_moment INT NULL,
    ping_at_moment INT NULL,
    timestamp DATETIME DEFAULT CURRENT_TIMESTAMP,
    INDEX idx_combat_events_player (player_uuid),
    INDEX idx_combat_events_timestamp (timestamp)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS sbc_inventory_snapshots (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    player_uuid CHAR(36) NOT NULL,
    trigger_event VARCHAR(50) NOT NULL,
    inventory_data MEDIUMTEXT NOT NULL,
    ender_chest_data MEDIUMTEXT NULL,
    armor_data MEDIUMTEXT NULL,
    estimated_value DOUBLE DEFAULT 0,
    captured_at DATETIME DEFAULT CURRENT_TIMESTAMP,
    timestamp DATETIME DEFAULT CURRENT_TIMESTAMP,
    INDEX idx_inventory_snapshots_player (player_uuid, timestamp)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS sbc_combat_stats (
    uuid VARCHAR(36) NOT NULL PRIMARY KEY,
    kills INT NOT NULL DEFAULT 0,
    deaths INT NOT NULL DEFAULT 0,
    boss_kills INT NOT NULL DEFAULT 0,
    highest_streak INT NOT NULL DEFAULT 0,
    last_updated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    INDEX idx_combat_stats_kills (kills)
) ENGINE=InnoDB;
