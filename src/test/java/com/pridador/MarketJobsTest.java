/*
 * Drives the market pages through Game commands and checks the drawn screen text, the chat, server
 * and screen lines in the output log, the saved config file and the backend's alert list. Each
 * test starts at home with the tour marked done and no screen open, and undoes what it changed
 * (favourites, injected trades, the data file) in a finally block. The helpers poll with short
 * waits, because rows fade in after their data lands and alert syncs reach the backend later.
 * setOrders rewrites the data file and forces a refetch by zeroing NetworthTracker's private
 * nextOrderFetch through reflection.
 */
package com.pridador;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.class_310;
import net.minecraft.class_332;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The market screens, the nav arrow walk and the tour, through the console as the game runs them. */
class MarketJobsTest {
    /**
     * The full ticker that favourites are keyed by; the drawn row label only starts with the name,
     * which is why y() matches by prefix.
     */
    private static final String SWORD = "Netherite Sword · Sharpness V + Looting III";

    @BeforeEach
    void homeNoScreen() {
        Game.home();
        // Keeps the tour overlay off the screens under test; the tour test clears this flag itself
        // and sets it back afterwards.
        MarketConfig.get().tutorialDone = true;
        if (class_310.method_1551().field_1755 != null) Game.run("close");
        // If the close command left a screen set, it is cleared directly, so no test begins on the
        // previous test's screen.
        if (class_310.method_1551().field_1755 != null) class_310.method_1551().method_1507(null);
    }

    // stock terminal
    @Test
    void stockTerminalFiltersAndListsFavouritesFirst() {
        assertTrue(Game.run("key 77").contains("[screen] StockScreen"));
        Game.run("close");
        // The quoted filter keeps only names containing "net", which is why no Diamond row may
        // appear.
        Game.run("/stock \"net\"");
        String s = awaitScreen("Netherite Sword");
        // A row is drawn as the name followed by two price texts, so the joined screen text holds
        // them on consecutive lines.
        assertTrue(s.contains("Netherite Ingot\n46.5K\n48.0K"), s);
        assertFalse(s.contains("Diamond"), s);
        // A smaller y is drawn higher, so before any favourite the ingot row sits above the sword
        // row.
        assertTrue(y("Netherite Ingot") < y("Netherite Sword"));
        try {
            // Stars come in draw order; index 1 is the second row, the sword here, and the +2/+4
            // offset lands inside the glyph.
            List<class_332.Drawn> stars = Game.C.draw().stream().filter(d -> d.text().equals("☆")).toList();
            Game.C.line("click " + (stars.get(1).x() + 2) + " " + (stars.get(1).y() + 4));
            assertTrue(MarketConfig.get().isFav(SWORD));
            assertTrue(y("Netherite Sword") < y("Netherite Ingot"));
        } finally {
            // Unfavourites only if still set, so a failed assertion above never leaves the sword
            // favourited for other tests.
            if (MarketConfig.get().isFav(SWORD)) MarketConfig.get().toggleFav(SWORD);
        }
    }

    // set / remove a price alert (set saves and reaches the backend; an empty target is refused)
    @Test
    void alertSetSavedAndSyncedThenRemovedEmptyRefused() throws Exception {
        // Drops any earlier Diamond alert so findAlert below can only return the one this test
        // sets.
        MarketConfig.get().alerts.removeIf(a -> a.ticker.equalsIgnoreCase("Diamond"));
        Game.run("/stock diamond");
        awaitScreen("1.15K");
        click("Diamond");
        assertTrue(Game.screen().contains("Ask 1.15K"));
        // The comma is accepted: 1,000 is stored as 1000, and because it is under the 1.15K ask
        // the alert comes back flagged below.
        Game.run("type 1,000");
        click("Set alert");
        MarketConfig.Alert a = MarketConfig.get().findAlert("Diamond");
        assertNotNull(a);
        assertEquals(1000, a.target);
        assertTrue(a.below);
        assertTrue(Files.readString(Path.of("run", "config", "pridador.json")).contains("\"Diamond\""));
        // The backend line is ticker, target and a third field of 1 for this below alert,
        // tab-separated; awaitBackend matches by prefix.
        assertTrue(awaitBackend("Diamond\t1000\t1", true));
        assertTrue(Game.screen().contains("Alert set: below 1.00K"));

        click("Remove alert");
        assertNull(MarketConfig.get().findAlert("Diamond"));
        // With present false this waits until no Diamond line remains on the backend.
        assertTrue(awaitBackend("Diamond\t", false));
        // The count taken before the refused set; an equal count after it proves nothing was
        // added.
        int n = MarketConfig.get().alerts.size();
        click("Set alert"); // the field was emptied by the removal
        assertTrue(Game.screen().contains("Enter a target price in coins."));
        assertEquals(n, MarketConfig.get().alerts.size());
    }

    // express buy
    @Test
    void buyNowListsCheapestFirstAndClickSendsVenueCommand() {
        Game.run("/buynow net");
        String s = awaitScreen("Netherite Sword");
        // An express-buy row reads name, venue, quantity and price on consecutive lines.
        assertTrue(s.contains("Netherite Ingot\nAuction House\nx41\n46.5K"), s);
        assertTrue(y("Netherite Ingot") < y("Netherite Sword"));
        List<String> out = click("Netherite Ingot");
        assertTrue(out.contains("[chat] [Market] Cheapest Netherite Ingot: Auction House at 46.5K"), out.toString());
        assertTrue(out.contains("[server] /ah Netherite Ingot"), out.toString());
        // A row click sends the venue command and then closes the screen.
        assertTrue(out.contains("[screen] none"), out.toString());
    }

    // today page
    @Test
    void todayShowsWorthChangeTradesAndTotals() {
        NetworthData d = NetworthTracker.INSTANCE.data();
        long now = System.currentTimeMillis();
        // The true flag is what the page shows as Bought; the now timestamp puts the trade inside
        // today's window.
        NetworthData.Trade tr = new NetworthData.Trade("Totem of Undying", 21_500, true, now);
        NetworthData.Snap snap = new NetworthData.Snap(now, 1);
        d.trades.add(tr);
        d.history.add(snap);
        try {
            Game.run("/stock");
            awaitScreen("Today");
            assertTrue(click("Today").contains("[screen] TodayScreen"));
            String s = awaitScreen("Today's trades");
            assertTrue(s.contains("since midnight"), s);
            assertTrue(s.contains("Bought\nTotem of Undying\n21.5K"), s);
            // Totals are checked against Coins.fmt of the tracker's own fields, so the test holds
            // whatever other trades the data already has.
            assertTrue(s.contains("Realized profit\n" + Coins.fmt(d.realizedProfit)), s);
            assertTrue(s.contains("Spent\n" + Coins.fmt(d.spent)), s);
        } finally {
            // The very instances added above are removed, leaving the live tracker data as it was.
            d.trades.remove(tr);
            d.history.remove(snap);
        }
    }

    // sell it now: the best venue's command, and OrdersNav picks the order on the "order" menu
    @Test
    void sellNowClickSendsBestVenueAndPicksTheOrder() throws Exception {
        // The original data file text, written back by setOrders in the finally block.
        String orig = Files.readString(Game.DATA);
        try {
            // Adding a 1300 bid to Diamond's orders makes the orders venue the best sale at 1.30K.
            setOrders(orig, true);
            // Sixty-four diamonds in the inventory give the sell page a Diamond row.
            Game.run("inv diamond*64");
            Game.run("/sellnow");
            awaitScreen("Diamond");
            List<String> out = click("Diamond");
            assertTrue(out.contains("[chat] [Market] Sell Diamond now: /orders pays 1.30K (instant — deliver to the order)"), out.toString());
            assertTrue(out.contains("[server] /orders"), out.toString());
            // Opens a menu titled like the orders page with a stone and a diamond slot; the mod is
            // then expected to pick the diamond order's slot.
            Game.run("open Your Orders|stone*1|diamond*64");
            net.minecraft.class_1703 menu = class_310.method_1551().field_1724.field_7512;
            assertTrue(Game.until(() -> !menu.stubCursor().method_7960(), 2));
            assertEquals("Diamond", menu.stubCursor().method_7964().getString()); // the order's slot was clicked
        } finally {
            // Runs inv with no items before the data file is restored.
            Game.run("inv");
            setOrders(orig, false);
        }
    }

    // market price browser
    @Test
    void lsmarketListsMarketItemsWithPrices() {
        assertTrue(Game.run("/lsmarket").contains("[screen] MarketScreen"));
        String s = awaitScreen("Spawner");
        // The middle line is the amount on sale over the order count, the same 18 and 4 the chart
        // reports.
        assertTrue(s.contains("Heart\n18 / 4ord\n250.0K"), s);
        assertTrue(s.contains("Revive Beacon\n2 / 1ord\n1.80M"), s);
    }

    // item price chart
    @Test
    void chartShowsSeriesRangesAndOpensMarket() {
        Game.run("/prices");
        awaitScreen("Heart");
        assertTrue(click("Heart").contains("[screen] MarketChartScreen"));
        String s = awaitScreen("high 250.0K");
        assertTrue(s.contains("on sale 18 in 4 orders"), s);
        // Picking the All range reloads the series, so Loading… shows first and, with a single
        // sample, the chart says one point so far.
        click("All");
        assertTrue(Game.screen().contains("Loading…"));
        awaitScreen("one point so far");
        List<String> out = click("Open /market");
        // Only the first two output lines are checked: the server command, then the screen
        // closing.
        assertEquals(List.of("[server] /market", "[screen] none"), out.subList(0, 2));
    }

    // net-worth dashboard (home only; elsewhere it says so)
    @Test
    void networthDashboardHomeOnly() {
        assertTrue(Game.run("key 78").contains("[screen] NetworthScreen"));
        String s = awaitScreen("Cash");
        assertTrue(s.contains("Listings") && s.contains("Enderchest"), s);
        try {
            // Once away from home, the same command opens the screen with a refusal message
            // instead of the dashboard.
            Game.run("close", "leave", "/networth");
            assertTrue(Game.screen().contains("Net Worth is only available on lifesteal.net"));
            Game.run("close");
        } finally {
            // Goes home again whatever happened, so later tests start there.
            Game.home();
        }
    }

    // the arrow keys walk today -> stock -> market -> buy -> sell -> worth
    @Test
    void navArrowsWalkThePages() {
        Game.run("/stock");
        // Marks the output size so since(from) returns only lines produced by this walk.
        int from = Game.C.out.size();
        // One step back from the terminal reaches Today; five steps forward then pass stock,
        // market, buy and sell to worth.
        Game.run("key 263");
        for (int i = 0; i < 5; i++) Game.run("key 262");
        List<String> out = Game.since(from);
        assertEquals(List.of("[screen] TodayScreen", "[screen] StockScreen", "[screen] MarketScreen",
                "[screen] BuyNowScreen", "[screen] SellNowScreen", "[screen] NetworthScreen"),
                out.stream().filter(l -> l.startsWith("[screen]")).toList());
        assertTrue(out.stream().noneMatch(l -> l.contains("failed to open")), out.toString());
    }

    // the tour's Next walks steps 0-5 on the terminal to step 6 on the dashboard; Skip finishes it
    @Test
    void tourNextToStepSixThenSkip() throws Exception {
        MarketConfig.get().tutorialDone = false;
        // The tour step is static on Tutorial, so it is reset along with the flag to start from
        // step 0.
        com.pridador.gui.Tutorial.step = 0;
        try {
            Game.run("/stock");
            // Titles of steps 0 to 5 in order; each Next must show the next one.
            String[] titles = {"Search", "Tickers", "Favourites", "Price alerts", "Pages", "Settings"};
            for (String t : titles) {
                assertTrue(Game.screen().contains(t + "\n"), t);
                click("Next");
            }
            // The sixth Next leaves the terminal for the dashboard, landing on step 6.
            assertInstanceOf(com.pridador.gui.NetworthScreen.class, class_310.method_1551().field_1755);
            assertEquals(6, com.pridador.gui.Tutorial.step);
            assertTrue(Game.screen().contains("Done"));
            click("Skip");
            assertTrue(MarketConfig.get().tutorialDone);
            // Skip must also persist the finished tour to the config file.
            assertTrue(Files.readString(Path.of("run", "config", "pridador.json")).contains("\"tutorialDone\": true"));
        } finally {
            MarketConfig.get().tutorialDone = true;
        }
    }

    /** Clicks a drawn text, ticks once, returns the output it produced (formatting codes removed). */
    private static List<String> click(String text) {
        int from = Game.C.out.size();
        assertTrue(Game.C.clickText(text), "no \"" + text + "\" on screen: " + Game.screen());
        // One tick lets the click's commands and screen changes reach the output before it is
        // read.
        Game.C.tick();
        // Removes each § and the character after it, so assertions compare plain text.
        return Game.since(from).stream().map(l -> l.replaceAll("§.", "")).toList();
    }

    /** Draws the open screen until its texts contain {@code text} (rows fade in after their data lands). */
    private static String awaitScreen(String text) {
        String s = "";
        // Up to 100 polls 0.05 s apart, about 5 s in all; when the text appears it waits 0.3 s
        // more and redraws so the rows have faded in.
        for (int i = 0; i < 100; i++) {
            s = Game.screen();
            if (s.contains(text)) {
                Game.C.waitSeconds(0.3);
                return Game.screen();
            }
            Game.C.waitSeconds(0.05);
        }
        // fail is generic, so its return type lets this stand as the method's String result.
        return fail("\"" + text + "\" never drawn: " + s);
    }

    private static int y(String text) {
        // The first drawn text starting with the label gives the row's y; orElseThrow fails the
        // test if none is drawn.
        return Game.C.draw().stream().filter(d -> d.text().startsWith(text)).findFirst().orElseThrow().y();
    }

    /** Waits until Steve's alert lines on the backend do (or do not) contain {@code line}. */
    private static boolean awaitBackend(String line, boolean present) {
        for (int i = 0; i < 60; i++) {
            // Comparing the match result with present lets one loop wait for a line to appear or
            // to vanish; up to 60 polls, about 3 s.
            if (Game.BACKEND.alerts("Steve").stream().anyMatch(l -> l.startsWith(line)) == present) return true;
            Game.C.waitSeconds(0.05);
        }
        return false;
    }

    /** Writes the data file (with a 1300 bid added to Diamond's orders when {@code raise}) and lets the order feed fetch it. */
    private static void setOrders(String data, boolean raise) throws Exception {
        JsonObject root = JsonParser.parseString(data).getAsJsonObject();
        for (JsonElement e : root.getAsJsonArray("orders")) {
            JsonObject o = e.getAsJsonObject();
            // Only Diamond gains the price 1300, quantity 256 bid; other tickers' orders are left
            // untouched.
            if (raise && o.get("ticker").getAsString().equals("Diamond")) o.getAsJsonArray("orders").add(JsonParser.parseString("{\"price\": 1300, \"qty\": 256}"));
        }
        // When not raising, the original text is written back exactly, not the reparsed copy.
        Files.writeString(Game.DATA, raise ? root.toString() : data);
        Field f = NetworthTracker.class.getDeclaredField("nextOrderFetch");
        f.setAccessible(true);
        for (int i = 0; i < 60; i++) {
            long[] info = NetworthTracker.INSTANCE.orderInfo("Diamond");
            // Stops once Diamond's first order value is 1300 exactly when raising and anything
            // else when restoring.
            if (info != null && (info[0] == 1300) == raise) return;
            // Zeroing the next-fetch time makes the tracker refetch now instead of after its
            // interval; up to 60 rounds 0.2 s apart.
            f.setLong(NetworthTracker.INSTANCE, 0);
            Game.C.waitSeconds(0.2);
        }
        fail("Diamond's bid never changed");
    }
}
