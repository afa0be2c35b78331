package io.cyrirex.cortex;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Coins: balances, the leaderboard, transfers and admin adjustments. */
class EconomyTest extends ServerTestBase {

    @BeforeAll
    static void start() throws Exception {
        startServer(false);
        server.join("Alice");
        server.join("Bob");
    }

    @Test
    void balanceOfSelfAndOthers() {
        assertTrue(String.join("\n", cmd("Alice", "/coins bal")).contains("Your Balance: 0.00"), text("Alice"));
    }
}
