/*
 * Exercises the social and cosmetic screens, net worth lookups, the player and team boards, ender
 * chest sharing, themes, flair, the shop, settings and partners, through Game commands, checking
 * drawn text, output lines and HTTP reads of the backend. Each test starts at home once the local
 * player's token is there, with the tour turned off, and the flag is put back and the screen
 * closed after. Settings a test changes are read first and restored in finally blocks, then saved.
 * Private fields of NetworthTracker, EnderShare and the mod are read and zeroed through
 * ClientRulesTest's get and set, so fetches run on demand.
 */
package com.pridador;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.class_310;
import net.minecraft.class_320;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.pridador.ClientRulesTest.set;
import static org.junit.jupiter.api.Assertions.*;

/** Look-ups, boards, style, shop, settings, partners; through the console and the backend stand-in. */
class SocialJobsTest {
    /**
     * The same config file MarketJobsTest reads; tests match saved values in its text.
     */
    private static final Path CONFIG = Path.of("run", "config", "pridador.json");
    /**
     * The tour flag as it was before each test, put back by restore().
     */
    private boolean tourDone;

    @BeforeEach
    void home() {
        Game.home();
        AccountJobsTest.awaitToken(); // Steve's own, before a test signs in as another
        tourDone = MarketConfig.get().tutorialDone;
        MarketConfig.get().tutorialDone = true;
    }

    @AfterEach
    void restore() {
        // Puts the tour flag back and closes whatever screen the test left open.
        MarketConfig.get().tutorialDone = tourDone;
        Game.run("close");
    }

    // look up a player's net worth (unknown, public report with rank, private report), and name completion
    @Test
    void networthLookup() throws Exception {
        // The privacy setting before the test; the finally block reports with it again so the
        // backend ends as it started.
        boolean priv = MarketConfig.get().netPrivate;
        int from = Game.C.out.size();
        Game.run("/networth Nobody");
        // Game.await returns the first output line after from that contains the text within the
        // wait, or null.
        assertNotNull(Game.await(from, "No net worth data for §fNobody", 5));
        try {
            report(false);
            from = Game.C.out.size();
            Game.run("/networth Steve");
            String l = Game.await(from, "net worth", 5);
            // The line must name the player, a non-blank amount and rank #1 in parentheses; the
            // null check comes first so a miss prints the line.
            assertTrue(l != null && l.matches(".*Steve's net worth: §a\\S+ §8\\(#1\\)"), l);
            set(NetworthTracker.INSTANCE, "nextBoardFetch", 0L);
            assertTrue(Game.until(() -> NetworthTracker.INSTANCE.publicPlayerNames().contains("Steve"), 2));
            assertTrue(Game.run("tab /networth st").contains("[tab] Steve"));
            // Reporting as private turns the same lookup into the keeps-private message.
            report(true);
            from = Game.C.out.size();
            Game.run("/networth Steve");
            assertNotNull(Game.await(from, "§fSteve §7keeps their net worth private.", 5));
        } finally {
            report(priv);
        }
    }

    // leaderboard and player card
    @Test
    void leaderboardAndCard() throws Exception {
        // A public report puts the local player on the board at rank #1, which the board and card
        // checks rely on.
        report(false);
        Game.run("/board");
        String board = shown();
        assertTrue(board.contains("✦ Leaderboard") && board.contains("Your rank: #1"), board);
        assertTrue(click("Steve"));
        String card = shown();
        assertTrue(card.contains("#1 on the board") && card.contains("Ender chest"), card);
    }

    // view a shared ender chest from the card
    @Test
    void sharedEnderChestFromCard() throws Exception {
        boolean shared = MarketConfig.get().shareEnderchest;
        try {
            report(false);
            Object sent = sentAt();
            // The chest share starts withdrawn, so the cache is empty and the chest screen later
            // says not opened yet.
            EnderShare.setShared(false, NetworthTracker.INSTANCE); // also empties the chest cache
            assertTrue(Game.until(() -> !sent.equals(sentAt()), 5)); // withdrawn, so it can't land after the share
            EnderShare.setShared(true, NetworthTracker.INSTANCE);
            // Polls the backend's chest endpoint until it reports the share before the board is
            // opened.
            assertTrue(Game.until(() -> HomeJobsTest.http("GET", "/api/ec?player=Steve", null).contains("\"shared\":true"), 5));
            Game.run("/board");
            shown();
            click("Steve");
            assertTrue(shown().contains("✦ Ender chest"));
            Game.C.clickText("Ender chest");
            assertEquals("EnderChestScreen", open());
            String s = shown();
            assertTrue(s.startsWith("Steve") && s.contains("not opened yet"), s);
        } finally {
            // Restores the sharing setting read at the start.
            EnderShare.setShared(shared, NetworthTracker.INSTANCE);
        }
    }

    // team board and rosters; a late roster of a team left since stays off the one open now
    @Test
    void teamBoardAndRoster() throws Exception {
        Game.run("/board");
        shown();
        Game.C.clickText("Team board");
        String s = shown();
        // A team row is its rank then its name on the next line, followed by the team count.
        assertTrue(s.contains("#1\nDawnbreakers") && s.contains("#2\nIronclad") && s.contains("2 teams"), s);
        assertTrue(click("Dawnbreakers"));
        s = shown();
        assertTrue(s.contains("✦ Dawnbreakers") && s.contains("Leader: Steve") && s.contains("Alex\nmember")
                && s.contains("Kai"), s);

        // The real base URL, restored after the proxy test.
        String base = MarketConfig.localBase;
        AtomicBoolean lateSent = new AtomicBoolean();
        // Port 0 lets the system pick a free port, read back for localBase below.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); // the stand-in, Dawnbreakers 1.5 s late
        // A cached pool lets other requests be served while one handler sleeps.
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.createContext("/", ex -> {
            // Only requests whose query names the first team are held back 1.5 s; every request is
            // then fetched from the real base and returned unchanged.
            boolean late = String.valueOf(ex.getRequestURI().getRawQuery()).contains("Dawnbreakers");
            // If the sleep is interrupted the handler returns without replying.
            try { if (late) Thread.sleep(1500); } catch (InterruptedException e) { return; }
            byte[] b = URI.create(base + ex.getRequestURI()).toURL().openStream().readAllBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
            // Marks the late roster as sent only after its bytes are written.
            if (late) lateSent.set(true);
        });
        slow.start();
        try {
            MarketConfig.localBase = "http://127.0.0.1:" + slow.getAddress().getPort();
            // This key brings back the team board, as the following team click shows.
            Game.run("key 256");
            shown();
            assertTrue(click("Dawnbreakers"));
            Game.run("key 256");
            shown();
            // Opens the second team while the first team's roster is still held by the proxy.
            assertTrue(click("Ironclad"));
            assertTrue(Game.until(() -> Game.screen().contains("Leader: Noor"), 5));
            // Waits for the late roster to go out, then 1 s more for it to reach the client.
            assertTrue(Game.until(lateSent::get, 5));
            Game.C.waitSeconds(1);
            s = Game.screen();
            // The second team's page must survive the late roster: no member of the first team may
            // appear on it.
            assertTrue(s.contains("✦ Ironclad") && s.contains("Leader: Noor") && !s.contains("Kai"), s);
        } finally {
            MarketConfig.localBase = base;
            slow.stop(0);
        }
    }

    // mod users, shown to the owner only
    @Test
    void modUsersForOwnerOnly() {
        class_310 mc = class_310.method_1551();
        class_320 me = mc.method_1548();
        Game.run("/board");
        // Under the normal session the board has no Mod Users entry.
        assertFalse(shown().contains("Mod Users"));
        // Swaps in a session named OwnerPlayer, keeping the other two session values, so the board
        // opens as the owner.
        mc.stubSetSession("OwnerPlayer", me.method_44717(), me.method_1674());
        try {
            Game.run("/board");
        } finally {
            // The original name comes back right after the command, so later tests run as the
            // local player; the board already open keeps its Mod Users entry.
            mc.stubSetSession(me.method_1676(), me.method_44717(), me.method_1674());
        }
        shown();
        assertTrue(Game.C.clickText("Mod Users"));
        String s = shown();
        // The listing shows each user with an online status line.
        assertTrue(s.contains("✦ Mod Users") && s.contains("Steve\nonline"), s);
    }

    // GUI colour theme: the pick is saved; an owned theme is offered only once owned
    @Test
    void themePickSavedOwnedOnlyWhenOwned() throws Exception {
        String theme = MarketConfig.get().theme;
        Map<String, MarketConfig.OwnedTheme> owned = MarketConfig.ownedThemes();
        try {
            MarketConfig.get().theme = "cyan";
            // With no owned themes, the picker must not offer Ocean.
            MarketConfig.setOwnedThemes(Map.of());
            Game.run("/customize");
            shown();
            click("GUI Colour");
            assertFalse(shown().contains("Ocean"));
            assertTrue(click("purple"));
            assertEquals("purple", MarketConfig.get().theme);
            // The (?s) flag lets the pattern span the pretty-printed JSON's lines, and \s* allows
            // any spacing after the colon.
            assertTrue(Files.readString(CONFIG).matches("(?s).*\"theme\":\\s*\"purple\".*"));
            // Owning Ocean now adds it to the picker the next time the page opens.
            MarketConfig.setOwnedThemes(Map.of("theme_ocean", new MarketConfig.OwnedTheme("theme_ocean", "Ocean", 0xFF2F9BD6, "")));
            Game.run("/customize");
            assertTrue(shown().contains("Ocean"));
        } finally {
            MarketConfig.setOwnedThemes(owned);
            MarketConfig.get().theme = theme;
            // Writes the restored theme back to the config file.
            MarketConfig.save();
        }
    }

    // public flair: an owned colour is applied; one the server says you don't own is refused;
    // an earned title, once cleared, is still offered and can be set again
    @Test
    void flairAppliedOrRefused() throws Exception {
        List<MarketConfig.OwnedItem> owned = MarketConfig.ownedItems("nametag");
        // The backend grants only the gold name; the local list also claims the Sunset gradient,
        // which the backend refuses below.
        Game.BACKEND.grant("Steve", "name_gold");
        MarketConfig.setOwnedItems(List.of(new MarketConfig.OwnedItem("name_gold", "nametag", "Gold Name", "FFD34A"),
                new MarketConfig.OwnedItem("grad_sunset", "gradientname", "Sunset", "FF8FBF-FFD34A")));
        try {
            Game.run("/customize");
            shown();
            click("Name");
            shown();
            int from = Game.C.out.size();
            assertTrue(click("Gold"));
            assertNotNull(Game.await(from, "Applied — everyone running the mod sees it.", 5));
            click("Gradient");
            shown();
            from = Game.C.out.size();
            assertTrue(click("Sunset"));
            assertNotNull(Game.await(from, "Couldn't apply — you may not own that", 5));
            click("Name");
            shown();
            from = Game.C.out.size();
            assertTrue(click("None"));
            // Choosing None clears the name colour and is applied like any other choice.
            assertNotNull(Game.await(from, "Applied", 5));
        } finally {
            MarketConfig.setOwnedItems(owned);
        }
        // The data file before the title is added, written back in the finally block.
        String data = Files.readString(Game.DATA);
        PridaDorClient mod = AccountJobsTest.mod();
        try { // Steve earns a title, as the data file's titles give one
            JsonObject d = JsonParser.parseString(data).getAsJsonObject();
            // Gives the local player a title in the data file's titles object.
            d.getAsJsonObject("titles").addProperty("Steve", "role_manager");
            Files.writeString(Game.DATA, d.toString());
            assertTrue(Game.until(() -> { // polled again until the stand-in has re-read its data file
                Flair.forcePoll();
                // Index 4 of the flair array holds the title id.
                return Flair.of("Steve") != null && "role_manager".equals(Flair.of("Steve")[4]);
            }, 5));
            set(mod, "nextCosmeticsCheck", 0L);
            assertTrue(Game.until(() -> MarketConfig.ownedItems("tag").stream().anyMatch(i -> i.id().equals("role_manager")), 5));
            Game.run("/customize");
            shown();
            click("Title");
            shown();
            int from = Game.C.out.size();
            assertTrue(click("None"));
            assertNotNull(Game.await(from, "Applied", 5));
            shown();
            from = Game.C.out.size();
            assertTrue(click("✦ MANAGER")); // still offered once cleared
            assertNotNull(Game.await(from, "Applied", 5));
        } finally {
            Files.writeString(Game.DATA, data);
            // Clears the local player's flair, and the cosmetics check is zeroed again so owned
            // items refresh without the title.
            Flair.set("", null, "none", null);
            set(mod, "nextCosmeticsCheck", 0L);
        }
    }

    // cosmetics shop and Try: a theme's Try previews it on the stock terminal
    @Test
    void shopTryThemePreviewsOnStock() {
        Game.run("/lsmshop");
        String s = shown();
        assertTrue(s.contains("✦ Shop") && s.contains("GUI THEMES") && s.contains("Starter Bundle"), s);
        // Scrolls the shop at the window centre to bring the theme rows into view.
        Game.run("scroll 240 135 -2");
        shown();
        assertTrue(click("Ocean"));
        assertTrue(shown().contains("▶ Try 5s"));
        Game.C.clickText("Try 5s");
        Game.C.waitSeconds(0.2);
        // Try leaves the shop for the stock terminal with the theme applied for the preview.
        assertEquals("StockScreen", open());
        assertEquals("theme_ocean", MarketConfig.get().theme);
        assertTrue(Game.screen().contains("Theme preview: 5s left"));
        // Waits up to 7 s for the 5 s preview to end and the theme to change back.
        assertTrue(Game.until(() -> !"theme_ocean".equals(MarketConfig.get().theme), 7)); // the preview reverts
    }

    // buy, gift or request a cosmetic
    @Test
    void shopBuyGiftAndRequest() {
        Game.run("/lsmshop");
        shown();
        assertTrue(click("Starter Bundle"));
        shown();
        int from = Game.C.out.size();
        Game.C.clickText("Buy $2.99");
        // Buy opens a confirmation screen whose class is class_407, with the player's exact name
        // in its text.
        assertEquals("class_407", open());
        assertTrue(String.join("\n", Game.since(from)).contains("Buying §fStarter Bundle\n§7At checkout enter your exact username §bSteve"));
        Game.C.clickText("Yes");
        // Yes opens the checkout link and returns to the shop.
        assertTrue(Game.since(from).contains("[open-url] https://store.example/shop"));
        assertEquals("ShopScreen", open());

        click("Starter Bundle");
        shown();
        Game.C.clickText("Gift");
        from = Game.C.out.size();
        // Types the recipient and presses key 257 to submit before the confirmation.
        Game.run("type Alex", "key 257");
        assertTrue(String.join("\n", Game.since(from)).contains("Gifting §fStarter Bundle §7to §bAlex"));
        Game.C.clickText("No");
        // No must not open a link.
        assertFalse(String.join("\n", Game.since(from)).contains("open-url"));

        // from is not moved here, so the last check covers everything since the gift began, the
        // ticket link included.
        Game.run("scroll 240 135 -20");
        shown();
        Game.C.clickText("OPEN A TICKET");
        Game.C.clickText("Yes");
        assertTrue(Game.since(from).contains("[open-url] " + MarketConfig.requestUrl));
    }

    // settings from the gear on the stock terminal: a choice is saved
    @Test
    void settingsFromGearSaved() throws Exception {
        boolean h12 = MarketConfig.get().use12hTime;
        try {
            // Starts from 24-hour time so choosing 12-hour is a visible change.
            MarketConfig.get().use12hTime = false;
            Game.run("/stock");
            shown();
            // Worked example for clickGui: at uiScale 0.9, panel point (348, -10) maps to window
            // point (337, 5).
            clickGui(348, -10); // the gear, left of Partners (panel 420x320 centred)
            assertEquals("SettingsScreen", open());
            assertTrue(shown().contains("⚙ Settings"));
            assertTrue(click("12-hour"));
            assertTrue(MarketConfig.get().use12hTime);
            assertTrue(Files.readString(CONFIG).matches("(?s).*\"use12hTime\":\\s*true.*"));
        } finally {
            MarketConfig.get().use12hTime = h12;
            MarketConfig.save();
        }
    }

    // partnerships from the stock terminal; Join opens the partner's link after confirming
    @Test
    void partnershipsFromStock() {
        boolean seen = MarketConfig.get().seenPartners;
        try {
            MarketConfig.get().seenPartners = false;
            Game.run("/stock");
            // An unseen partners page shows a NEW badge under its button; clicking marks it seen.
            assertTrue(shown().contains("Partners\nNEW"));
            assertTrue(click("Partners"));
            assertTrue(MarketConfig.get().seenPartners);
            String s = shown();
            assertTrue(s.contains("Example Guild\nFriendly traders, weekly auctions.") && s.contains("Map Archive"), s);
            int from = Game.C.out.size();
            Game.C.clickText("Join");
            Game.C.clickText("Yes");
            assertTrue(Game.since(from).contains("[open-url] https://guild.example"));
            // After the link opens, the partners page stays open.
            assertEquals("PartnershipsScreen", open());
        } finally {
            MarketConfig.get().seenPartners = seen;
            MarketConfig.save();
        }
    }

    // ---- helpers ----

    /** Steve's net worth reported (the balance read rests on emptied literals, so the coins are set for the report). */
    private static void report(boolean priv) throws Exception {
        // Waits for the price table so the upload carries a priced net worth.
        assertTrue(Game.until(() -> !NetworthTracker.INSTANCE.prices().isEmpty(), 5));
        Object coins = ClientRulesTest.get(NetworthTracker.INSTANCE, "coins");
        // A negative coin value is replaced by 5,000 for the upload; the original is put back
        // after the backend confirms.
        if ((long) coins < 0) set(NetworthTracker.INSTANCE, "coins", 5_000L);
        MarketConfig.get().netPrivate = priv;
        NetworthTracker.INSTANCE.uploadNow();
        // Polls the backend until its privacy flag equals the one uploaded.
        assertTrue(Game.until(() -> HomeJobsTest.http("GET", "/api/networth?player=Steve", null).contains("\"private\":" + priv), 5));
        set(NetworthTracker.INSTANCE, "coins", coins);
    }

    /** When the backend last accepted an ender-chest report. */
    static Object sentAt() {
        try {
            // Reads EnderShare's static lastSentAt; checked exceptions are wrapped so the call
            // fits inside Game.until lambdas.
            return ClientRulesTest.get(EnderShare.class, "lastSentAt");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The open screen once its data has landed and its rows have faded in (scrolling eases per frame). */
    private static String shown() {
        // Waits 0.4 s, then draws eight frames 0.1 s apart so scrolling eases and rows finish
        // fading in before the text is read.
        Game.C.waitSeconds(0.4);
        for (int i = 0; i < 8; i++) {
            Game.C.draw();
            Game.C.waitSeconds(0.1);
        }
        return Game.screen();
    }

    private static String open() {
        Object s = class_310.method_1551().field_1755;
        // The simple class name of the open screen, or "none" when no screen is set.
        return s == null ? "none" : s.getClass().getSimpleName();
    }

    /** Clicks the centre of the first drawn text equal to {@code text}. */
    private static boolean click(String text) {
        for (var d : Game.C.draw())
            if (d.text().strip().equals(text)) {
                // Clicks half the measured width of the unstripped text from its left edge, and 4
                // pixels below its top.
                Game.run("click " + (d.x() + class_310.method_1551().field_1772.method_1727(d.text()) / 2) + " " + (d.y() + 4));
                return true;
            }
        return false;
    }

    /** Clicks a panel point of the open screen, mapped through its scale about the 480x270 window centre. */
    private static void clickGui(int gx, int gy) throws Exception {
        Object s = class_310.method_1551().field_1755;
        // Reads the open screen's private uiScale by reflection; a screen without that field makes
        // this throw.
        Field f = s.getClass().getDeclaredField("uiScale");
        f.setAccessible(true);
        double u = (double) f.get(s);
        // Scales the point's offset from the centre (240, 135) by uiScale and rounds to whole
        // pixels.
        Game.run("click " + (int) Math.round(240 + (gx - 240) * u) + " " + (int) Math.round(135 + (gy - 135) * u));
    }
}
