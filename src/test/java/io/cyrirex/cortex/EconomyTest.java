/*
 * Checks the coin commands, the history and overview GUIs, the mint alert and the placeholders
 * against the rows they leave in sbc_players, sbc_transactions and sbc_alerts. A server starts
 * once for the class with Alice and Bob, and each test joins its own players so balances from one
 * test don't bleed into another. Balances and ledgers are read straight from the database.
 * setCoins makes admin changes from the console and asserts the result, and link gives several
 * game accounts one shared sbc_uuid, as the linked-account tests need.
 */
package io.cyrirex.cortex;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Coins: balances, the leaderboard, transfers, admin adjustments, the history and overview GUIs, placeholders. */
class EconomyTest extends ServerTestBase {

    @BeforeAll
    static void start() throws Exception {
        startServer(false);
        server.join("Alice");
        server.join("Bob");
    }

    /**
     * Returns the stored BigDecimal unchanged. assertEquals on BigDecimal uses equals, which
     * counts scale, so callers compare with two-place values such as 5.00.
     */
    private static BigDecimal coins(String name) {
        return (BigDecimal) rows("SELECT coins FROM sbc_players WHERE uuid = ?", uuid(name).toString()).get(0)
                .get("coins");
    }

    /**
     * Ordered by id, so index 0 is the oldest entry. In payMovesCoins, for example, row 0 is the
     * setCoins entry and row 1 the transfer.
     */
    private static List<Map<String, Object>> ledger(String name) {
        return rows("SELECT type, amount, description FROM sbc_transactions WHERE sbc_uuid = ? ORDER BY id",
                uuid(name).toString());
    }

    /** Sets a balance the way an admin does, from the console. */
    private static void setCoins(String name, String amount) {
        server.console("coins set " + name + " " + amount);
        server.runUntilIdle(5000);
        // Uses compareTo instead of equals, so an amount such as "12.5" matches a stored 12.50
        // whatever the scale.
        assertEquals(0, new BigDecimal(amount).compareTo(coins(name)), name + "'s balance");
    }

    /** Links the players' game accounts to one web account (its sbc_uuid), as the portal does; they share a balance. */
    private static void link(String account, String... names) {
        for (String name : names) {
            // Writes the same sbc_uuid into each named player's row. Afterwards the coins reads
            // for those players agree, as the linked-pay test checks.
            rows("UPDATE sbc_players SET sbc_uuid = ? WHERE uuid = ?", uuid(account).toString(), uuid(name).toString());
        }
    }

    @Test
    void balanceOfSelfAndOthers() {
        server.join("Carol");
        // Carol gets a balance and then quits, so the lookup by name below has to resolve her from
        // the database.
        setCoins("Carol", "1234");
        server.quit("Carol");
        // Alice has never had coins set, so her own balance reads 0.00.
        assertTrue(String.join("\n", cmd("Alice", "/coins bal")).contains("Your Balance: 0.00"), text("Alice"));
        String other = String.join("\n", cmd("Alice", "/coins bal Carol"));
        assertTrue(other.contains("Resolving player from database...") && other.contains("Carol: 1,234.00 ⛃"), other);
        String unknown = String.join("\n", cmd("Alice", "/coins bal Nobody"));
        assertTrue(unknown.contains("Player 'Nobody' not found. They must have joined the server at least once."),
                unknown);
        // The console has no balance of its own, so the bare form is refused with a usage line.
        server.console("coins bal");
        server.runUntilIdle(5000);
        assertTrue(server.consoleReceived().contains("Console must specify a player: /coins bal <player>"),
                server.consoleReceived().toString());
    }

    @Test
    void offlinePlayerIsNotMistakenForAnOnlineNamesake() {
        // Rook goes offline while Rookie is online. A name lookup that matched online players by
        // prefix would send the add to Rookie, and the two balances below rule that out.
        server.join("Rook");
        server.quit("Rook");
        server.join("Rookie");
        server.console("coins add Rook 5");
        server.runUntilIdle(5000);
        assertEquals(new BigDecimal("5.00"), coins("Rook"));
        assertEquals(new BigDecimal("0.00"), coins("Rookie"));
        String other = String.join("\n", cmd("Alice", "/coins bal Rook"));
        assertTrue(other.contains("Rook: 5.00 ⛃"), other);
    }

    @Test
    void baltopListsRichestFirst() {
        server.join("Dave");
        server.join("Erin");
        // Other tests can leave larger balances (placeholders gives Zed five trillion), so Dave's
        // rank is found from his line rather than assumed to be first.
        setCoins("Dave", "900000000");
        setCoins("Erin", "800000000");
        List<String> lines = cmd("Bob", "/coins baltop");
        assertEquals("=== Cortex Coins Leaderboard ===", lines.get(0), lines.toString());
        int dave = lines.indexOf(lines.stream().filter(l -> l.contains("Dave")).findFirst().orElseThrow());
        assertTrue(lines.get(dave).matches("#" + dave + " Dave - 900,000,000.00 ⛃"), lines.toString());
        assertEquals("#" + (dave + 1) + " Erin - 800,000,000.00 ⛃", lines.get(dave + 1), lines.toString());
    }

    @Test
    void payMovesCoinsAndRecordsBothSides() {
        server.join("Gina");
        server.join("Hank");
        setCoins("Gina", "100");
        server.clearReceived("Hank");
        // The amount 30.5 is echoed and stored with two decimals as 30.50.
        assertTrue(cmd("Gina", "/coins pay Hank 30.5").contains("Sent 30.50 ⛃ to Hank"), text("Gina"));
        // Hank's notice may arrive after Gina's reply, so it is polled rather than read once.
        assertTrue(eventually(() -> server.received("Hank").contains("Received 30.50 ⛃ from Gina")), text("Hank"));
        assertEquals(new BigDecimal("69.50"), coins("Gina"));
        assertEquals(new BigDecimal("30.50"), coins("Hank"));
        // Index 1, because Gina's first ledger row is the balance set by setCoins.
        assertEquals("TRANSFER_OUT", ledger("Gina").get(1).get("type"));
        assertEquals(new BigDecimal("30.50"), ledger("Gina").get(1).get("amount"));
        assertEquals("TRANSFER_IN", ledger("Hank").get(0).get("type"));
    }

    @Test
    void payBetweenGameAccountsOfOneLinkedAccountMintsNothing() {
        server.join("Jasper");
        server.join("Juniper");
        // After linking, Jasper and Juniper read one shared balance. A transfer between them must
        // leave both at 100.00, so no coins are created on one side while the other keeps its
        // total.
        link("JasperWeb", "Jasper", "Juniper");
        setCoins("Jasper", "100");
        assertEquals(new BigDecimal("100.00"), coins("Juniper"));
        assertTrue(cmd("Jasper", "/coins pay Juniper 40").contains("Sent 40.00 ⛃ to Juniper"), text("Jasper"));
        assertEquals(new BigDecimal("100.00"), coins("Jasper"));
        assertEquals(new BigDecimal("100.00"), coins("Juniper"));
    }

    @Test
    void transferRules() {
        server.join("Ivan");
        server.join("Jill");
        setCoins("Ivan", "10");
        // 10.01 against a balance of 10 fails by one cent.
        assertTrue(cmd("Ivan", "/coins pay Jill 10.01").contains("Transfer failed. Insufficient funds?"),
                text("Ivan"));
        assertTrue(cmd("Ivan", "/coins pay Ivan 5").contains("Cannot send coins to yourself."), text("Ivan"));
        assertTrue(cmd("Ivan", "/coins pay Jill ten").contains("Invalid amount. Please enter a valid number."),
                text("Ivan"));
        assertTrue(cmd("Ivan", "/coins pay Jill 0").contains("Amount must be greater than zero."), text("Ivan"));
        assertTrue(cmd("Ivan", "/coins pay Jill -5").contains("Amount must be greater than zero."), text("Ivan"));
        // The upper bound is checked separately from the positive-amount rule.
        assertTrue(String.join("\n", cmd("Ivan", "/coins pay Jill 1000000000000001")).contains("Amount too large"),
                text("Ivan"));
        // None of the six refused transfers may change either balance or write a row. Ivan keeps
        // only his setCoins entry and Jill has none.
        assertEquals(new BigDecimal("10.00"), coins("Ivan"));
        assertEquals(new BigDecimal("0.00"), coins("Jill"));
        assertEquals(1, ledger("Ivan").size(), ledger("Ivan").toString());
        assertTrue(ledger("Jill").isEmpty(), ledger("Jill").toString());
    }

    @Test
    void adminAddSetTakeAreRecorded() {
        server.join("Admin");
        server.op("Admin");
        server.join("Kate");
        assertTrue(cmd("Admin", "/coins add Kate 50").contains("Added 50.00 ⛃ to Kate"), text("Admin"));
        assertTrue(cmd("Admin", "/coins take Kate 20").contains("Took 20.00 ⛃ from Kate"), text("Admin"));
        assertTrue(cmd("Admin", "/coins set Kate 100").contains("Set Kate's balance to 100.00 ⛃"), text("Admin"));
        assertEquals(new BigDecimal("100.00"), coins("Kate"));
        List<Map<String, Object>> rows = ledger("Kate");
        // A set records the change, not the target: Kate had 50 - 20 = 30, so setting 100 logs
        // 70.00.
        assertEquals(List.of("ADMIN_ADD", "ADMIN_TAKE", "ADMIN_SET"), rows.stream().map(r -> r.get("type")).toList());
        assertEquals(List.of(new BigDecimal("50.00"), new BigDecimal("20.00"), new BigDecimal("70.00")),
                rows.stream().map(r -> r.get("amount")).toList());
        assertTrue(((String) rows.get(0).get("description")).contains("Added by Admin"), rows.toString());
        // A non-operator gets No permission, even when adding to their own balance.
        assertTrue(cmd("Kate", "/coins add Kate 50").contains("No permission."), text("Kate"));
    }

    @Test
    void adminTakeAndSetRules() {
        server.join("Liam");
        setCoins("Liam", "30");
        // Taking 50 from a balance of 30 stops at zero instead of going negative.
        server.console("coins take Liam 50");
        server.runUntilIdle(5000);
        assertEquals(new BigDecimal("0.00"), coins("Liam"), "take is clamped to the balance");
        // Row 0 is the setCoins entry and row 1 the take.
        Map<String, Object> take = ledger("Liam").get(1);
        assertEquals("ADMIN_TAKE", take.get("type"));
        assertEquals(new BigDecimal("30.00"), take.get("amount"), "the row holds what was really taken");

        // Ledger trace: set 30, take 30, set from 0 to 12.5 logs 12.50, the repeated 12.5 logs
        // nothing, and the set to 0 logs the 12.50 drop, giving 4 rows.
        setCoins("Liam", "12.5");
        setCoins("Liam", "12.5");
        setCoins("Liam", "0");
        List<Map<String, Object>> rows = ledger("Liam");
        assertEquals(4, rows.size(), "setting the same balance writes nothing: " + rows);
        assertEquals(new BigDecimal("12.50"), rows.get(3).get("amount"), "a set records the difference");
        // A negative target is refused and the balance stays 0.00.
        server.console("coins set Liam -1");
        server.runUntilIdle(5000);
        assertTrue(server.consoleReceived().contains("Amount cannot be negative."),
                server.consoleReceived().toString());
        assertEquals(new BigDecimal("0.00"), coins("Liam"));
    }

    @Test
    void transactionHistoryGuiPages() {
        server.join("Auditor");
        server.op("Auditor");
        server.join("Mona");
        server.console("coins add Mona 30");
        server.runUntilIdle(5000);
        // History is shown newest first, 35 entries per page in slots 9 to 43. Page 1 gets the
        // +2.00, the -1.00 take and 33 of the 36 payments. Page 2 gets the last 3 payments in
        // slots 9 to 11 and the +30.00 add in slot 12.
        for (int i = 0; i < 36; i++) {
            assertTrue(cmd("Mona", "/coins pay Bob 0.50").contains("Sent 0.50 ⛃ to Bob"), text("Mona"));
        }
        server.console("coins take Mona 1");
        server.runUntilIdle(5000);
        cmd("Bob", "/coins pay Mona 2");
        cmd("Auditor", "/transactions Mona");
        // replaceAll drops each § colour code together with the character after it before the
        // title is compared.
        assertEquals("Transaction History: Mona", server.openTitle("Auditor").replaceAll("§.", ""));
        String page1 = String.join("\n", server.describeOpenInventory("Auditor"));
        assertTrue(page1.contains("slot 9: LIME_DYE \"+2.00 CTX\" lore=[From: Bob, Type: RECEIVE"), page1);
        assertTrue(page1.contains("slot 10: RED_DYE \"-1.00 CTX\" lore=[Source: Taken by CONSOLE, Type: PAYMENT"),
                page1);
        assertTrue(page1.contains("slot 11: RED_DYE \"-0.50 CTX\" lore=[To: Bob, Type: PAYMENT"), page1);
        assertTrue(page1.contains("slot 43: RED_DYE \"-0.50 CTX\""), page1);
        assertTrue(page1.contains("slot 50: ARROW \"Next Page →\" action=page_next"), page1);

        // Slot 50 is the next-page arrow on page 1.
        click("Auditor", 50);
        String page2 = String.join("\n", server.describeOpenInventory("Auditor"));
        assertTrue(page2.contains("slot 11: RED_DYE \"-0.50 CTX\""), page2);
        assertTrue(page2.contains("slot 12: LIME_DYE \"+30.00 CTX\" lore=[Source: Added by CONSOLE"), page2);
        assertTrue(page2.contains("slot 13: GRAY_STAINED"), page2);
        assertTrue(page2.contains("Page: 2") && page2.contains("action=page_prev"), page2);
    }

    @Test
    void transactionHistoryPagesStayWithEachViewersPlayer() {
        server.join("Teller");
        server.op("Teller");
        server.join("Clerk");
        server.op("Clerk");
        server.join("Nell");
        // The 36 adds give Nell 36 entries. Page 1 holds 35, so page 2 has one +1.00 in slot 9 and
        // filler from slot 10 on.
        for (int i = 0; i < 36; i++) {
            server.console("coins add Nell 1");
        }
        server.runUntilIdle(5000);
        cmd("Teller", "/transactions Nell");
        // Clerk opens another player's history between Teller's open and Teller's click. The click
        // must still page Nell's history while Clerk's view stays on Bob.
        cmd("Clerk", "/transactions Bob");
        click("Teller", 50);
        assertEquals("Transaction History: Nell", server.openTitle("Teller").replaceAll("§.", ""));
        String page2 = String.join("\n", server.describeOpenInventory("Teller"));
        assertTrue(page2.contains("Page: 2") && page2.contains("slot 9: LIME_DYE \"+1.00 CTX\"")
                && page2.contains("slot 10: GRAY_STAINED"), page2);
        assertEquals("Transaction History: Bob", server.openTitle("Clerk").replaceAll("§.", ""));
    }

    @Test
    void economyOverviewFromStaffPanel() {
        server.join("Nina");
        server.op("Nina");
        server.console("coins add Nina 42");
        server.runUntilIdle(5000);
        cmd("Nina", "/staff");
        // Slot 6 of the staff panel opens the coin control view.
        click("Nina", 6);
        assertEquals("Cortex Coin Control", server.openTitle("Nina"));
        String gui = String.join("\n", server.describeOpenInventory("Nina"));
        // The balance shows four decimals here (42.0000), unlike the two used in chat. Rank and
        // total are matched as any numbers, since other tests add players.
        assertTrue(gui.matches("(?s).*slot 10: PLAYER_HEAD \"Nina\" lore=\\[Balance: 42\\.0000, Rank: #\\d+ of \\d+].*"),
                gui);
        assertTrue(gui.contains("slot 13: GOLD_INGOT \"Top 10 Players\" lore=[1. "), gui);
        assertTrue(gui.matches("(?s).*slot 16: BOOK \"Transaction History\" lore=\\[\\d\\d:\\d\\d ADMIN_ADD: 42\\.0000,\\s+Added by CONSOLE.*"),
                gui);
    }

    @Test
    void economyOverviewShowsALinkedPlayersHistory() {
        server.join("Sable");
        server.op("Sable");
        // Sable is linked before any coins move. The overview must find the history under the
        // linked id, with the transfer listed before the add.
        link("SableWeb", "Sable");
        server.console("coins add Sable 42");
        server.runUntilIdle(5000);
        assertTrue(cmd("Sable", "/coins pay Bob 2").contains("Sent 2.00 ⛃ to Bob"), text("Sable"));
        cmd("Sable", "/staff");
        click("Sable", 6);
        assertEquals("Cortex Coin Control", server.openTitle("Sable"));
        String gui = String.join("\n", server.describeOpenInventory("Sable"));
        assertTrue(gui.matches("(?s).*slot 16: BOOK \"Transaction History\" lore=\\[\\d\\d:\\d\\d TRANSFER_OUT: 2\\.0000,"
                + "\\s+Transfer to .*ADMIN_ADD: 42\\.0000,\\s+Added by CONSOLE.*"), gui);
    }

    @Test
    void systemMintAnomalyAlertsStaff() {
        server.join("Olga");
        server.join("Pete");
        server.join("Warden");
        server.op("Warden");
        // Only the 25000 add is above the 10,000 limit named in the assertion message, so Pete's
        // 5000 must raise no alert.
        server.console("coins add Olga 25000");
        server.console("coins add Pete 5000");
        server.runUntilIdle(5000);
        // Warden's messages are cleared after the adds, so the alert text checked below arrived
        // later.
        server.clearReceived("Warden");
        server.fastForward(12000);
        assertTrue(eventually(() -> text("Warden").contains("System Mint Anomaly")), text("Warden"));
        server.runUntilIdle(5000);
        assertTrue(text("Warden").matches("(?s).*\\[ALERT] .* System Mint Anomaly \\[Click to View] - Olga.*"),
                text("Warden"));
        // Limited to these two players, so mint alerts from other tests are not counted.
        List<Map<String, Object>> alerts = rows("SELECT player_uuid, alert_level, alert_type FROM sbc_alerts "
                + "WHERE title = 'System Mint Anomaly' AND player_uuid IN (?, ?)", uuid("Olga").toString(),
                uuid("Pete").toString());
        assertEquals(1, alerts.size(), "only the add over 10,000 is an anomaly: " + alerts);
        assertEquals(uuid("Olga").toString(), alerts.get(0).get("player_uuid"));
        assertEquals("CRITICAL", alerts.get(0).get("alert_level"));
        assertEquals("ECONOMY", alerts.get(0).get("alert_type"));
    }

    @Test
    void placeholders() {
        server.join("Zed");
        // No other test sets a higher balance, so Zed is baltop #1. The value is shown raw with
        // two decimals, and formatted with grouping and the coin sign.
        setCoins("Zed", "5000000000000.5");
        assertEquals("5000000000000.50", server.papi("Zed", "%cortex_balance%"));
        assertEquals("5,000,000,000,000.50 ⛃", server.papi("Zed", "%cortex_balance_formatted%"));
        assertEquals("Zed 5,000,000,000,000.50",
                server.papi("Alice", "%cortex_baltop_1_name% %cortex_baltop_1_value%"));
        // No player holds rank 100, so both placeholders fall back to N/A and 0.00.
        assertEquals("N/A 0.00", server.papi("Alice", "%cortex_baltop_100_name% %cortex_baltop_100_value%"));
    }
}
