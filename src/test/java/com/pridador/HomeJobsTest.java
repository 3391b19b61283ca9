/*
 * Drives the mod through the Game console against the local backend, checking the jobs that run on
 * the home server: streamed prices and alerts, the order book, listings read from chat, chest
 * menus valued into net worth, presence, flair, team replies and loaded art. Each test starts on
 * the home server with prices and order data loaded. Tests change shared state (config alerts,
 * NetworthData lists, the backend data file, private tracker fields) and put it back in finally,
 * so later tests in the same JVM see it unchanged. The helpers talk to the backend over HTTP, edit
 * its data file, or force an early board read, and wait by polling with a time limit.
 */
package com.pridador;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pridador.gui.ItemIcons;
import com.pridador.gui.ThemeBg;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_746;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.pridador.ClientRulesTest.set;
import static org.junit.jupiter.api.Assertions.*;

/** What runs on the home server in the background (feeds, trackers, presence, cosmetics). */
class HomeJobsTest {

    /**
     * One tracker shared by every test in the JVM, so anything a test changes on it must be
     * restored.
     */
    private final NetworthTracker nt = NetworthTracker.INSTANCE;
    private final class_310 mc = class_310.method_1551();

    @BeforeEach
    void home() {
        // Game.home joins only when not already on the home server, and closes the terms screen if
        // it shows.
        Game.home();
        Game.run("close");
        MarketConfig.get().tutorialDone = true;
        // Fails through the until helper when prices and order data have not arrived within 15 s,
        // so no test runs on empty feeds.
        until(() -> !nt.prices().isEmpty() && nt.hasOrderData(), 15);
    }

    // live prices and alert toasts
    @Test
    void streamedPriceCrossingShowsAlertToastAndSound() throws Exception {
        // An "above" alert (the false flag) at 30,000 with the pling sound, which is awaited below
        // as minecraft:block.note_block.pling.
        MarketConfig.Alert a = new MarketConfig.Alert("Totem of Undying", 30_000, false, "pling");
        MarketConfig.get().alerts.add(a);
        // The data file is kept as text so finally can undo the price moves for later tests.
        String data = Files.readString(Game.DATA);
        try {
            int from = Game.C.out.size();
            // 31,000 >= 30,000 is a crossing; the backend re-reads the file and streams the new
            // last price.
            setLast("Totem of Undying", 31_000);
            String toast = Game.await(from, "[toast]", 15);
            assertNotNull(toast);
            assertTrue(toast.contains("Price Alert") && toast.contains("Totem of Undying"), toast);
            assertNotNull(Game.await(from, "[sound] minecraft:block.note_block.pling", 2));
            // Dropping to 22,000 is below the target, which must clear triggered within 10 s so
            // the alert can fire again.
            setLast("Totem of Undying", 22_000);
            until(() -> !a.triggered, 10);
        } finally {
            MarketConfig.get().alerts.remove(a);
            Files.writeString(Game.DATA, data);
        }
    }

    // price and order feeds
    @Test
    void homeTicksLoadPricesAndOrderBook() {
        // The expected numbers are those in the sample data copied into Game.DATA.
        assertEquals(48_000, nt.unitPrice("Netherite Ingot"));
        assertArrayEquals(new long[]{1100, 960, 3}, nt.orderInfo("Diamond"));
        // Each depth row is shown as its first field, an "x", then its second.
        assertEquals(List.of("1100x320", "1050x640"), nt.depthFor("Diamond").stream().map(r -> r[0] + "x" + r[1]).toList());
        assertTrue(nt.isChartOnly("Heart"));
        // A chart-only item adds nothing to a stack's value, even for 3 of it.
        assertEquals(0, nt.stackValue("Heart", 3));
    }

    // coin balance (hidden: the sidebar pattern and the balance command are empty)
    @Test
    void balanceReplyIsNotTakenWithoutOurRequest() {
        long coins = nt.coins();
        int from = Game.C.out.size();
        // The chat line must still be shown, while coins stay as they were and no "[server]" line
        // appears; the footer is switched back at the end.
        Game.run("footer spawn", "msg You have 7,777 Coins");
        Game.C.waitSeconds(1);
        List<String> out = Game.since(from);
        assertTrue(out.contains("[chat] You have 7,777 Coins"), out.toString());
        assertEquals(coins, nt.coins());
        assertTrue(out.stream().noneMatch(l -> l.startsWith("[server]")), out.toString());
        Game.run("footer");
    }

    // listings from chat; a sold line removes the listing with that price
    @Test
    void listedLineStoresListingShownOnDashboard() {
        NetworthData d = nt.data();
        List<NetworthData.Listing> before = new ArrayList<>(d.listings);
        try {
            // Two listings are appended; the one at size - 2 is the Netherite Ingot line.
            Game.run("msg Listed 16x Netherite Ingot for 48,000 Coins", "msg Listed 16x Diamond for 17,600 Coins");
            assertEquals(before.size() + 2, d.listings.size());
            NetworthData.Listing l = d.listings.get(d.listings.size() - 2);
            assertEquals("Netherite Ingot 16 48000", l.item + " " + l.qty + " " + l.price);
            // The sold line's 17,600 matches only the Diamond listing, so the dashboard should
            // keep the Netherite one and drop the Diamond one.
            Game.run("msg You sold an auction item for 17,600 Coins", "/networth");
            String dash = Game.screen();
            assertTrue(dash.contains("16x Netherite Ingot") && !dash.contains("16x Diamond"), dash);
        } finally {
            Game.run("close");
            // The list copied before the test is put back and saved, so the listings file is left
            // as it was.
            d.listings = before;
            NetworthData.save();
        }
    }

    // ender-chest tracking, published when sharing
    @Test
    void enderChestIsReadValuedAndPublished() throws Exception {
        NetworthData d = nt.data();
        List<NetworthData.Stack> ec = d.enderchest;
        List<NetworthData.SlotStack> slots = d.ecSlots;
        MarketConfig.get().shareEnderchest = true;
        try {
            // Waits for the account token before the chest is read and published.
            AccountJobsTest.awaitToken();
            // Console form "open Title|item*count|...": 2 Netherite Ingots at 48,000 each give
            // 96,000, plus whatever 3 Diamonds are worth.
            Game.run("open Ender Chest|netherite_ingot*2|diamond*3");
            long value = 96_000 + nt.stackValue("Diamond", 3);
            until(() -> nt.enderchestValue() == value, 3);
            assertEquals("Netherite Ingot 2 of 2", d.enderchest.get(0).item + " " + d.enderchest.get(0).qty + " of " + d.enderchest.size());
            // Polls the backend until the published value matches the local one.
            until(() -> http("GET", "/api/ec?player=Steve", null).contains("\"value\":" + value), 5);
            JsonObject o = JsonParser.parseString(http("GET", "/api/ec?player=Steve", null)).getAsJsonObject();
            assertEquals(2, o.getAsJsonArray("items").size());
        } finally {
            Game.run("close");
            EnderShare.setShared(false, nt);
            d.enderchest = ec;
            d.ecSlots = slots;
            NetworthData.save();
        }
    }

    // unclaimed items
    @Test
    void claimMenuCountsInNetWorth() {
        NetworthData d = nt.data();
        List<NetworthData.Stack> before = d.unclaimed;
        // Net worth without unclaimed items, so the three claimed ingots can be added on top: 3 ×
        // 48,000 = 144,000.
        long worth = nt.netWorth() - nt.unclaimedValue();
        try {
            Game.run("open Auction Claims|netherite_ingot*3");
            until(() -> nt.unclaimedValue() == 144_000, 3);
            assertEquals(1, d.unclaimed.size());
            assertEquals(worth + 144_000, nt.netWorth());
        } finally {
            Game.run("close");
            d.unclaimed = before;
            NetworthData.save();
        }
    }

    // buy-order tracking (the claim pattern is hidden)
    @Test
    void orderMenuReadsOrdersFromLore() {
        NetworthData d = nt.data();
        List<NetworthData.OrderEntry> before = new ArrayList<>(d.myOrders);
        try {
            Game.run("open Your Orders|diamond*1;lore=Progress: 10/64;lore=Price: 1,100 coins per unit");
            // Escrow counts the units still open: 64 - 10 = 54 units at 1,100 = 59,400, which the
            // dashboard shows as "59.4K" under Orders.
            until(() -> nt.orderEscrowValue() == 54 * 1100, 3);
            NetworthData.OrderEntry o = d.myOrders.get(0);
            assertEquals("Diamond 10/64 @1100 1", o.item + " " + o.done + "/" + o.total + " @" + o.perUnit + " " + d.myOrders.size());
            Game.run("close", "/networth");
            assertTrue(Game.screen().contains("Orders\n59.4K"), Game.screen());
        } finally {
            Game.run("close");
            d.myOrders = before;
            NetworthData.save();
        }
    }

    // trade history (hidden: the price patterns are empty, so nothing is credited)
    @Test
    void pastListingsAreReadWithoutPrices() {
        NetworthData d = nt.data();
        long profit = d.realizedProfit;
        int trades = d.trades.size();
        long start = System.currentTimeMillis();
        try {
            // A sold entry is read, but with empty price patterns nothing is credited: the sync
            // count is 1, not headless, and profit and trade count stay unchanged.
            Game.run("open Past Listings|diamond*4;lore=Type: Sold Item;lore=Created at: 2h ago");
            until(() -> nt.lastSyncAt >= start, 3);
            assertEquals(1, nt.lastSyncCount);
            assertFalse(nt.lastSyncHeadless);
            assertEquals(profit, d.realizedProfit);
            assertEquals(trades, d.trades.size());
        } finally {
            Game.run("close");
        }
    }

    // net worth history and upload (hidden: both wait for the coin balance; the private report is tested in AccountJobsTest)
    @Test
    void publicReportAndHistoryWaitForBalance() throws Exception {
        long coins = nt.coins();
        set(nt, "coins", -1L); // unknown, as the hidden balance read leaves it
        try {
            int points = nt.data().history.size();
            String seen = http("GET", "/api/networth?player=Steve", null);
            MarketConfig.get().netPrivate = false;
            // Made public so that only the unknown balance can be what holds the upload back.
            nt.uploadNow();
            Game.C.waitSeconds(1);
            assertEquals(seen, http("GET", "/api/networth?player=Steve", null));
            assertEquals(points, nt.data().history.size());
        } finally {
            set(nt, "coins", coins);
        }
    }

    // inventory value and Market button
    @Test
    void inventoryShowsValueAndMarketButtonOpensTerminal() {
        try {
            // 2 Netherite Ingots at 48,000 give the 96,000 the inventory overlay must show.
            Game.run("inv netherite_ingot*2");
            until(() -> nt.cachedInventoryValue() == 96_000, 3);
            Game.run("inventory");
            assertTrue(Game.screen().contains("Inventory Value: " + Coins.fmt(96_000)));
            Game.C.clickText("Market");
            Game.C.tick();
            // The Market button must open the market terminal, which is checked by its class name.
            assertEquals("StockScreen", mc.field_1755.getClass().getSimpleName());
        } finally {
            Game.run("close", "inv");
        }
    }

    // net-worth tag in chat
    @Test
    void chatLineGetsSenderWorthFromBoard() throws Exception {
        // A 250 board entry makes the chat line get the "§a✦ 250 §r" prefix; a sender not on the
        // board is left as it was.
        onBoard("OwnerPlayer", 250);
        List<String> out = Game.run("msg [Knight] OwnerPlayer: hi", "msg nobody: hi");
        assertTrue(out.contains("[chat] §a✦ 250 §r[Knight] OwnerPlayer: hi"), out.toString());
        assertTrue(out.contains("[chat] nobody: hi"), out.toString());
    }

    // decorated nameplates (mixin PlayerNameMixin -> Nameplate.decorate): role from flair and worth
    @Test
    void otherPlayersPlateShowsRoleAndWorth() throws Exception {
        onBoard("OwnerPlayer", 250);
        Flair.forcePoll();
        class_746 other = new class_746("OwnerPlayer", java.util.UUID.randomUUID());
        // Polled because flair and board arrive asynchronously; the plate joins the role tag, the
        // name and the worth.
        until(() -> "§6✦ OWNER §rOwnerPlayer §a✦ 250".equals(Nameplate.decorate(other.method_5477(), other).getString()), 5);
    }

    // tablet pose (mixin PlayerModelMixin, fed by usingDetail through presence)
    @Test
    void openModScreenShowsInPresenceUntilClosed() throws Exception {
        // Cleared means neither the backend presence (keyed by name) nor the local map (keyed in
        // lower case) has the player.
        BooleanSupplier cleared = () -> !Game.BACKEND.presence().containsKey("Steve") && !PridaDorClient.usingDetail.containsKey("steve");
        set(AccountJobsTest.mod(), "nextPresencePost", 0L); // the 30 s re-post, so no earlier test's post is the last one
        until(cleared, 10);
        Game.run("/stock");
        // Opening /stock must post "stock" as presence, reach the local map, and be cleared again
        // once the screen closes.
        until(() -> "stock".equals(Game.BACKEND.presence().get("Steve")), 10);
        until(() -> "stock".equals(PridaDorClient.usingDetail.get("steve")), 10);
        Game.run("close");
        until(cleared, 10);
    }

    // presence heartbeat -> Mod Users
    @Test
    void aliveHeartbeatListsPlayerAsModUser() {
        until(() -> http("GET", "/api/modusers", null).contains("\"name\":\"Steve\",\"active\":true"), 5);
    }

    // owned cosmetics and flair sync
    @Test
    void cosmeticsAndFlairAreSynced() {
        // Waits for loyaltyDays to turn non-negative, then checks that an unpaid theme is not
        // owned.
        until(() -> MarketConfig.loyaltyDays >= 0, 5);
        assertFalse(MarketConfig.ownsItem("theme_ocean")); // unpaid
        Flair.forcePoll();
        until(() -> Flair.of("ManagerOne") != null, 5);
        // Looked up in lower case, so the lookup ignores case; element 3 holds the role tag.
        assertEquals("§b✦ MANAGER §r", Flair.of("managerone")[3]);
    }

    // team tracking
    @Test
    void teamRepliesSetAndClearMyTeam() throws Exception {
        String before = TeamTracker.myTeam;
        try {
            List<String> out = Game.run("/team info", "msg Team: Dawnbreakers");
            // The command goes to the server and the reply is shown, as well as being read.
            assertTrue(out.containsAll(List.of("[server] /team info", "[chat] Team: Dawnbreakers")), out.toString());
            assertEquals("Dawnbreakers", TeamTracker.myTeam);
            // Inside the read and hide windows a reply sets the team but prints nothing; other
            // chat still shows.
            long now = System.currentTimeMillis(); // the read window our own silent request opens
            set(TeamTracker.INSTANCE, "readUntil", now + 3000);
            set(TeamTracker.INSTANCE, "hideUntil", now + 3000);
            assertTrue(Game.run("msg Team: Ironclad").isEmpty());
            assertEquals("Ironclad", TeamTracker.myTeam);
            assertTrue(Game.run("msg hello").contains("[chat] hello"));
            // A "not in a team" reply is shown and clears the team.
            out = Game.run("/team", "msg You are not in a team.");
            assertTrue(out.contains("[chat] You are not in a team."), out.toString());
            assertNull(TeamTracker.myTeam);
            set(TeamTracker.INSTANCE, "readUntil", 0L);
            // With the read window closed, a team reply no longer changes myTeam.
            Game.run("msg Team: Ironclad");
            assertNull(TeamTracker.myTeam);
        } finally {
            TeamTracker.myTeam = before;
        }
    }

    // item icons, player faces, theme art
    @Test
    void iconsFacesAndArtAreLoaded() throws Exception {
        Game.run("open Chest|diamond*2;name=Named Gem");
        // A stack looked up by its custom name must keep that name and the diamond item.
        until(() -> "Named Gem".equals(ItemIcons.stackFor("Named Gem").method_7964().getString()), 3);
        assertSame(class_1802.byId("diamond"), ItemIcons.stackFor("Named Gem").method_7909());
        Game.run("close");
        onBoard("OwnerPlayer", 250);
        Game.run("/board");
        // The screen is drawn on each poll so the face is fetched; texture keys use the lower-case
        // name.
        until(() -> { Game.screen(); return texture("head_ownerplayer"); }, 10);
        Game.run("close");
        // The art for a known card loads within 10 s, while an unknown card draws nothing and
        // returns false.
        until(() -> ThemeBg.drawThumb(new class_332(), "card_bundle_starter", 0, 0, 10, 10), 10);
        assertFalse(ThemeBg.drawThumb(new class_332(), "card_nothing", 0, 0, 10, 10));
    }

    // The headless read's sound mute is tested in TrackerRulesTest.headlessReadMutesSoundsUntilShortlyAfterItEnds.

    // ---- helpers

    private boolean texture(String key) {
        // Dynamic textures are registered as pridador:dynamic/<key>.
        return mc.method_1531().stubGet(class_2960.method_60655("pridador", "dynamic/" + key)) != null;
    }

    /** Another client's public report, then the board re-read at once. */
    private void onBoard(String name, long worth) throws Exception {
        // Already on the board with this worth: skipping keeps tests fast and avoids a second
        // report.
        if (Long.valueOf(worth).equals(nt.publicNetworth(name))) return;
        // Report body is name, worth and 0, separated by tabs; the backend answers "ok". Zeroing
        // nextBoardFetch makes the next tick re-read the board.
        assertEquals("ok", http("POST", "/api/networth/report", name + "\t" + worth + "\t0"));
        set(nt, "nextBoardFetch", 0L);
        until(() -> Long.valueOf(worth).equals(nt.publicNetworth(name)), 5);
    }

    /** Moves a ticker's last price in the backend's data file (it re-reads it and streams the change). */
    private static void setLast(String ticker, long last) throws Exception {
        String json = Files.readString(Game.DATA);
        // Replaces only the first "last" number that comes right after this ticker's "ticker" key;
        // if the JSON is laid out differently nothing changes and the waiting test times out.
        Files.writeString(Game.DATA, json.replaceFirst("(\"ticker\":\\s*\"" + ticker + "\",\\s*\"last\":\\s*)\\d+", "$1" + last));
    }

    static String http(String method, String path, String body) {
        try {
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + Game.BACKEND.port() + path));
            // A null body always sends GET, whatever method is given.
            b = body == null ? b.GET() : b.method(method, HttpRequest.BodyPublishers.ofString(body));
            return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception e) {
            // Wrapped unchecked so lambdas passed to until can call it.
            throw new IllegalStateException(e);
        }
    }

    private static void until(BooleanSupplier cond, double seconds) {
        // A time-out becomes an assertion failure with the message "timed out".
        assertTrue(Game.until(cond, seconds), "timed out");
    }
}
