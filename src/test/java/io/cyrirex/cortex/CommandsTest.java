/*
 * Drives the help, self-check, schema-repair, Discord and verify commands through the stub server,
 * then checks their text replies and the database rows they change. One server is started for the
 * whole class with Guest and an operator, Boss, so permission checks can send the same command
 * from both. The server and its players persist across tests, so each test that needs a clean
 * player joins a fresh name (Uma, Vic, Wes). Lock tests get the lock service from the verify
 * command, create a lock with known coordinates and key, and move the player relative to it.
 */
package io.cyrirex.cortex;

import com.google.gson.JsonObject;
import io.cyrirex.cortex.security.BiometricLockService;
import io.cyrirex.stubs.server.StubServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Help, self-check, schema repair, Discord linking and location-lock verification. */
class CommandsTest extends ServerTestBase {

    /**
     * Runs once for the class. Only Boss is made operator, so each test can compare a permitted
     * sender with an unpermitted one.
     */
    @BeforeAll
    static void start() throws Exception {
        startServer(false);
        server.join("Guest");
        server.join("Boss");
        server.op("Boss");
    }

    @Test
    void helpDependsOnPermissions() {
        // Joining the returned lines lets one contains check match anywhere in the reply, and the
        // failure message prints the whole reply.
        String guest = String.join("\n", cmd("Guest", "/cortexhelp"));
        assertTrue(guest.contains("=== Cortex Help ===") && guest.contains("/coins bal [player]")
                && guest.contains("/coins pay <player> <amount>") && guest.contains("/coins baltop"), guest);
        // A single hit on any of the three staff or admin markers fails the test, so none of those
        // sections may reach a non-operator.
        assertFalse(guest.contains("Staff:") || guest.contains("/staff") || guest.contains("Admin:"), guest);
        String boss = String.join("\n", cmd("Boss", "/cortexhelp"));
        assertTrue(boss.contains("/coins baltop") && boss.contains("/staff - Toggle Staff Mode")
                && boss.contains("/staff inspect <player> - Inspect player data")
                && boss.contains("/coins add/set/take - Manage economy"), boss);
    }

    @Test
    void diagnoseChecksCryptoAndDatabase() {
        String report = String.join("\n", cmd("Boss", "/diagnose"));
        assertTrue(report.contains("=== CORTEX SYSTEM DIAGNOSIS ===") && report.contains("[PASS] Crypto Service (AES-256)")
                && report.contains("[PASS] Database Connection"), report);
        // Any [FAIL] line fails the test, even when both named checks pass.
        assertFalse(report.contains("[FAIL]"), report);
        // The whole reply list is compared, so a non-operator must get exactly the stub's
        // no-permission line and nothing more.
        assertEquals(java.util.List.of(StubServer.NO_PERMISSION), cmd("Guest", "/diagnose"));
    }

    @Test
    void dbfixRepairsTheSchema() {
        // Breaks the schema first by dropping one table and one column, which the repair command
        // must restore.
        rows("DROP TABLE sbc_inventory_snapshots");
        rows("ALTER TABLE sbc_players DROP COLUMN server_origin");
        String out = String.join("\n", cmd("Boss", "/dbfix"));
        assertTrue(out.contains("[Cortex] Applying database fixes...")
                && out.contains("✔ Database fixes applied successfully!"), out);
        // Exactly one matching row proves the table came back; the names are compared in upper
        // case.
        assertEquals(1, rows("SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'SBC_INVENTORY_SNAPSHOTS'")
                .size());
        assertEquals(1, rows("SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'SBC_PLAYERS' "
                + "AND COLUMN_NAME = 'SERVER_ORIGIN'").size());
        assertEquals(java.util.List.of(StubServer.NO_PERMISSION), cmd("Guest", "/dbfix"));
    }

    @Test
    void discordLinkStatusUnlink() throws Exception {
        server.join("Uma");
        assertTrue(String.join("\n", cmd("Uma", "/discord status")).contains("Status: Not Linked"), text("Uma"));
        Matcher code = Pattern.compile("DM the Discord bot with: !link ([A-HJ-NP-Z2-9]{6})")
                .matcher(String.join("\n", cmd("Uma", "/discord link")));
        assertTrue(code.find(), text("Uma"));

        // A wrong code is redeemed first, so the console log must hold the rejection before the
        // real link.
        server.console("discord verify WRONG1 424242424242 uma#4242");
        server.runUntilIdle(5000);
        server.console("discord verify " + code.group(1) + " 424242424242 uma#4242"); // the bot redeems the code
        server.runUntilIdle(5000);
        // Both console messages must be present: the rejection for WRONG1 and the success for the
        // captured code.
        assertTrue(server.consoleReceived().contains(
                "[Discord] Invalid or expired code, or Discord account already linked"), server.consoleReceived().toString());
        assertTrue(server.consoleReceived().contains("[Discord] Linked uma#4242 to Uma"), server.consoleReceived().toString());
        String status = String.join("\n", cmd("Uma", "/discord status"));
        assertTrue(status.contains("Status: ✓ Linked") && status.contains("Discord Tag: uma#4242")
                && status.contains("Linked Since"), status);
        // Once linked, a second link request is refused instead of issuing a new code.
        assertTrue(cmd("Uma", "/discord link").contains("[Discord] Your account is already linked!"), text("Uma"));

        assertTrue(cmd("Uma", "/discord unlink").contains("[Discord] Unlinked successfully!"), text("Uma"));
        // Unlinking must delete the stored link row, not only change the status text.
        assertTrue(rows("SELECT 1 FROM sbc_discord_links WHERE minecraft_uuid = ?", uuid("Uma").toString()).isEmpty());
        // A second unlink finds nothing and reports not linked.
        assertTrue(cmd("Uma", "/discord unlink").contains("[Discord] Your account is not linked!"), text("Uma"));
    }

    @Test
    void verifyAtTheLockLocation() throws Exception {
        server.join("Vic");
        // The lock is created straight through the service, so the test knows its coordinates and
        // key without any Discord step.
        BiometricLockService locks = serviceOf("verify", "biometricLockService");
        BiometricLockService.BiometricLock lock = locks.createLock(uuid("Vic"), "TRADE", new JsonObject()).join();
        // A three-character key is refused on length alone.
        assertTrue(cmd("Vic", "/verify ABC").contains("Invalid key format. Must be 6 characters."), text("Vic"));

        // The move is 50 blocks along x only, so the reported distance is exactly 50.0.
        server.move("Vic", lock.x + 50, lock.y, lock.z);
        // The key is sent in lower case. The reply is a distance failure and not an unknown-key
        // error, so the key was matched regardless of case.
        String far = String.join("\n", cmd("Vic", "/verify " + lock.verificationKey.toLowerCase()));
        assertTrue(far.contains("✘ Verification Failed") && far.contains("Distance: 50.0 blocks")
                && far.contains("Hint: Check your compass"), far);

        // A player 3 blocks off along z counts as at the lock, so the original key now verifies.
        server.move("Vic", lock.x, lock.y, lock.z + 3);
        String near = String.join("\n", cmd("Vic", "/verify " + lock.verificationKey));
        assertTrue(near.contains("✔ Verification Successful!") && near.contains("You may return to Discord."), near);
        // Success must also set the stored verified flag to true.
        assertEquals(true, rows("SELECT verified FROM sbc_biometric_locks WHERE lock_id = ?", lock.lockId).get(0)
                .get("verified"));
        // A key that has been used is spent, so resending it gets the invalid-or-expired reply.
        assertTrue(String.join("\n", cmd("Vic", "/verify " + lock.verificationKey))
                .contains("Invalid or expired verification key"), text("Vic"));
    }

    @Test
    void aKeySentFourTimesAtOnceVerifiesTheLockOnce() throws Exception {
        server.join("Wes");
        BiometricLockService locks = serviceOf("verify", "biometricLockService");
        // Ten rounds, each with a new lock, so an overlap between the four submissions has several
        // chances to show.
        for (int round = 0; round < 10; round++) {
            BiometricLockService.BiometricLock lock = locks.createLock(uuid("Wes"), "TRADE", new JsonObject()).join();
            server.move("Wes", lock.x, lock.y, lock.z);
            // Clears Wes's messages so the counts below cover only this round.
            server.clearReceived("Wes");
            server.onMain(() -> { // four submissions of the key in the same tick
                for (int i = 0; i < 4; i++) {
                    server.command("Wes", "/verify " + lock.verificationKey);
                }
                return null;
            });
            // Waits until all four submissions are answered, each with either the success tail or
            // the invalid-key message.
            assertTrue(eventually(() -> server.received("Wes").stream().filter(l -> l.contains("You may return to Discord.")
                    || l.contains("Invalid or expired verification key")).count() == 4), text("Wes"));
            // Exactly one of the four may succeed; a second success would mean the same lock was
            // verified twice.
            assertEquals(1, server.received("Wes").stream().filter(l -> l.contains("Verification Successful!")).count(),
                    text("Wes"));
        }
    }
}
