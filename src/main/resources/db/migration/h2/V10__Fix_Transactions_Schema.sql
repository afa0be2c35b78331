-- Transaction log of the simple economy
CREATE TABLE IF NOT EXISTS sbc_transactions (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    sbc_uuid CHAR(36) NOT NULL,
    type VARCHAR(50) NOT NULL,
    amount DECIMAL(19,2) NOT NULL,
    description VARCHAR(255) NULL,
    created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    INDEX idx_transactions_sbc_uuid (sbc_uuid)
);
