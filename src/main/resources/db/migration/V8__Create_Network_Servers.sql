-- Servers of the network
CREATE TABLE IF NOT EXISTS sbc_network_servers (
    server_id VARCHAR(64) NOT NULL PRIMARY KEY,
    display_name VARCHAR(128) NULL,
    server_type VARCHAR(32) NULL,
    online_players INT NOT NULL DEFAULT 0,
    last_heartbeat DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    registered_at DATETIME DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB;
