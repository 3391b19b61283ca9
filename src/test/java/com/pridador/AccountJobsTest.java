/*
 * JUnit tests that drive the whole client through the Game console harness: the privacy and
 * ender-chest settings, Discord linking, referrals, page navigation, server-owned commands, the
 * terms gate, the welcome, the guided tour, the account token, the access poll, the update check
 * and backend discovery. setUp returns each test to the home server with no screen, the tour
 * finished and no server-owned commands. Tests check the market side by calling the backend over
 * HTTP through backend(). For outages they point MarketConfig.localBase at throwaway local
 * servers, and they set private fields of the mod found by mod(). Config, the backend data file
 * and static fields outlive a test, so most tests put them back in finally.
 */
package com.pridador;

import backend.Backend;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.pridador.gui.LeaderboardScreen;
import com.pridador.gui.NetworthScreen;
import com.pridador.gui.SettingsScreen;
import com.pridador.gui.StockScreen;
import com.pridador.gui.TermsScreen;
import com.pridador.gui.Tutorial;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.pridador.ClientRulesTest.call;
import static com.pridador.ClientRulesTest.get;
import static com.pridador.ClientRulesTest.set;
import static com.pridador.Game.until;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** Settings, account, referral and onboarding jobs and the tour, through the mod as the console runs it (team and presence: HomeJobsTest). */
class AccountJobsTest {
    /**
     * One client instance shared by every test, and the only one the console runs.
     */
    private static final class_310 MC = class_310.method_1551();
    /**
     * Shared by backend() and get8080().
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * Runs before each test so a screen, tour or server-owned command left by an earlier test
     * cannot catch this test's input.
     */
    @BeforeEach
    void setUp() {
        Game.home();
        MC.method_1507(null);
        // Marked done here because an active tour swallows clicks, as the tour test shows.
        MarketConfig.get().tutorialDone = true;
        ServerCommands.clear();
        Game.run();
    }

    // net-worth privacy
    @Test
    void privacySettingReportsPrivateAndLookupAndBoardSaySo() throws Exception {
        try {
            MarketConfig.get().netPrivate = false;
            MC.method_1507(new SettingsScreen(null));
            assertTrue(Game.C.clickText("Private")); // the first "Private" is the net-worth choice
            assertTrue(MarketConfig.get().netPrivate);
            // The report is sent in the background, so the lookup is polled for up to five
            // seconds.
            assertTrue(until(() -> backend("/api/networth?player=Steve", null, "").contains("\"private\":true"), 5));
            // Output index before the command, so Game.await matches only lines printed after it.
            int from = size();
            Game.run("/networth Steve");
            assertNotNull(Game.await(from, "keeps their net worth private", 5));
            backend("/api/networth/report", "Alex\t5000\t0", ""); // someone public, so the board has rows
            Game.run("/board");
            assertTrue(until(() -> Game.screen().contains("You're private - not ranked"), 5));
        } finally {
            backend("/api/networth/report", "Alex\t5000\t1", ""); // off the board again
            MarketConfig.get().netPrivate = false;
            MarketConfig.save();
        }
    }

    // share your ender chest
    @Test
    void sharingEnderChestReportsItPrivateWithdrawsItNoTokenSendsNothing() throws Exception {
        // Sharing is only reported with a token, as the empty-token click below shows.
        awaitToken();
        String token = MarketConfig.token();
        try {
            MC.method_1507(new SettingsScreen(null));
            // Last-send marker taken before the click, so the wait below proves a new report went
            // out.
            Object sent = SocialJobsTest.sentAt();
            assertTrue(Game.C.clickText("Shared"));
            assertTrue(MarketConfig.get().shareEnderchest);
            assertTrue(until(() -> !sent.equals(SocialJobsTest.sentAt()), 5)); // this report landed, not an earlier one
            assertTrue(backend("/api/ec?player=Steve", null, "").contains("\"shared\":true"));
            // The second drawn "Private" on the screen.
            clickNth("Private", 1); // the ender-chest row's "Private"
            assertFalse(MarketConfig.get().shareEnderchest);
            assertTrue(until(() -> backend("/api/ec?player=Steve", null, "").contains("\"shared\":false"), 5));
            MarketConfig.get().accessToken = "";
            assertTrue(Game.C.clickText("Shared"));
            // With the token blank the click changes only the local setting. The 700 ms gives a
            // report time to arrive if one had been sent, and the backend must still say false.
            Thread.sleep(700);
            assertTrue(backend("/api/ec?player=Steve", null, "").contains("\"shared\":false"));
        } finally {
            MarketConfig.get().accessToken = token;
            // Resets both the local setting and the backend state for later tests.
            EnderShare.setShared(false, NetworthTracker.INSTANCE);
        }
    }

    // link Discord
    @Test
    void lsmlinkLinksWithAFreshCodeAndCallsAUsedOneInvalid() {
        awaitToken();
        String token = MarketConfig.token();
        try {
            MarketConfig.get().accessToken = ""; // no account on the market yet: refused, code kept
            assertNotNull(say("/lsmlink K7Q2XM", "isn't set up on the market yet"));
        } finally {
            MarketConfig.get().accessToken = token;
        }
        // These two lines depend on order: a fresh code links once, and the same code sent again
        // is refused.
        assertNotNull(say("/lsmlink K7Q2XM", "Discord linked!"));
        assertNotNull(say("/lsmlink K7Q2XM", "invalid or expired"));
    }

    /** /lsmlink: 502/503 and an unreachable backend each get their own line. */
    @Test
    void lsmlinkExplainsOutageAndNoConnection() throws Exception {
        String base = MarketConfig.localBase;
        // An array so the handler reads status[0] on each request. Changing it to 503 takes effect
        // without restarting the server.
        int[] status = {502};
        HttpServer s = serve(status, "no");
        try {
            MarketConfig.localBase = "http://127.0.0.1:" + s.getAddress().getPort();
            assertNotNull(say("/lsmlink ABC123", "Discord bot is offline"));
            status[0] = 503;
            assertNotNull(say("/lsmlink ABC123", "Discord bot is offline"));
            // With the server stopped the port refuses connections, which is the no-connection
            // case.
            s.stop(0);
            assertNotNull(say("/lsmlink ABC123", "Couldn't reach the market server"));
        } finally {
            s.stop(0);
            MarketConfig.localBase = base;
        }
    }

    // credit who invited you
    @Test
    void referralCreditsInviterOnceAndRefusesYourselfLocally() {
        awaitToken();
        int from = size();
        Game.run("/referral Alex");
        // Any of three replies passes, since the backend may already hold a credit for this
        // account from an earlier run.
        String first = awaitAny(from, 5, "thanks for crediting", "Credited §fAlex", "already credited");
        assertNotNull(first);
        assertNotNull(say("/lsmref Bob", "already credited a referrer"));
        from = size();
        // A lowercase spelling of the player's own name is still refused without asking the
        // backend.
        Game.run("/referral steve");
        assertTrue(any(Game.since(from), "can't credit yourself"));
    }

    // your referral status
    @Test
    void referralStatusListsInvitesAndDashboardLineCopiesInvite() {
        int from = size();
        Game.run("/referral");
        List<String> out = Game.since(from);
        assertTrue(any(out, "Invites: "));
        assertTrue(any(out, "[/referral Steve]"));
        Game.run("/networth");
        assertTrue(MC.field_1755 instanceof NetworthScreen);
        from = size();
        // Clicking the dashboard's invite line copies the invite command. The harness prints it as
        // a clipboard line.
        assertTrue(Game.C.clickText("Invites:"));
        assertTrue(Game.since(from).contains("[clipboard] /referral Steve"));
    }

    // page bar and arrow keys
    @Test
    void pageBarClickOpensPageAndArrowsWaitWhileTyping() {
        Game.run("/stock dia");
        Game.run("key 262"); // the search field has text: the arrow stays in it
        assertTrue(MC.field_1755 instanceof StockScreen);
        assertTrue(Game.C.clickText("Board"));
        Game.run();
        assertTrue(MC.field_1755 instanceof LeaderboardScreen);
        // 263 is GLFW's left arrow. With no text field holding it, it steps from the board page
        // back to the net-worth page.
        Game.run("key 263");
        assertTrue(MC.field_1755 instanceof NetworthScreen);
    }

    // /style, /board fall through to the server (mixin ServerCommandsMixin fills ServerCommands)
    @Test
    void serverOwnedBoardGoesToServerUntilDisconnect() {
        // Marks board as owned by the server, so the client sends the command on instead of
        // opening a screen.
        ServerCommands.set(Set.of("board"));
        int from = size();
        Game.run("/board");
        assertTrue(Game.since(from).contains("[server] /board"));
        assertNull(MC.field_1755);
        Game.run("leave");
        // Leaving the server empties the set, and Game.home() rejoins so later tests start at
        // home.
        assertFalse(ServerCommands.has("board"));
        Game.home();
    }

    // terms gate
    @Test
    void joiningHomeWithoutConsentShowsTermsAndAgreeEnablesReading() throws Exception {
        MarketConfig.get().tosAccepted = false;
        MarketConfig.save();
        Game.run("join example.org");
        // Taken after the first join, so only output from the home join is checked.
        int from = size();
        Game.run("join play.lifesteal.net");
        assertNotNull(Game.await(from, "[screen] TermsScreen", 3));
        // Accurate tracking stays off until the terms are accepted.
        assertFalse(NetworthTracker.accurateEnabled);
        assertTrue(Game.C.clickText("I Don't Agree"));
        from = size();
        Game.run("leave");
        Game.run("join play.lifesteal.net"); // a direct rejoin asks again
        assertNotNull(Game.await(from, "[screen] TermsScreen", 3));
        assertTrue(Game.C.clickText("I Agree"));
        assertTrue(NetworthTracker.accurateEnabled);
        assertNull(MC.field_1755);
        // Read from the config file on disk, proving the choice was saved and not only held in
        // memory.
        assertTrue(saved().get("tosAccepted").getAsBoolean());
    }

    // welcome
    @Test
    void welcomeComesEightSecondsAfterJoiningHome() {
        try {
            MarketConfig.get().tutorialDone = false;
            Game.run("leave");
            int from = size();
            long t0 = System.currentTimeMillis();
            Game.home();
            assertNotNull(Game.await(from, "[Start tour]", 12));
            // 7500 ms leaves half a second of slack under eight seconds.
            assertTrue(System.currentTimeMillis() - t0 >= 7500);
            assertNotNull(Game.await(from, "[Say who invited you]", 1));
        } finally {
            MarketConfig.get().tutorialDone = true;
        }
    }

    // guided tour
    @Test
    void tourStartsOnStockTerminalAndDoneOnDashboardSavesIt() throws Exception {
        try {
            MarketConfig.get().tutorialDone = false;
            Tutorial.step = 0;
            Game.run("/stock"); // what "[Start tour]" runs
            String s = Game.screen();
            assertTrue(s.contains("Search") && s.contains("Skip") && s.contains("Next"), s);
            assertTrue(Game.C.clickText("Partners"));
            assertTrue(MC.field_1755 instanceof StockScreen); // the tour swallows other clicks
            Tutorial.step = 6; // Next through 0-5 is MarketJobsTest's
            Game.run("/networth");
            assertTrue(Game.C.clickText("Done"));
            assertTrue(MarketConfig.get().tutorialDone);
            // call invokes the package-private active() reflectively.
            assertEquals(false, call(Tutorial.class, "active"));
            assertTrue(saved().get("tutorialDone").getAsBoolean());
        } finally {
            MarketConfig.get().tutorialDone = true;
            Tutorial.step = 0;
        }
    }

    /** Tutorial.hit: edges count, just outside does not, null never. */
    @Test
    void tourHitCountsEdgesNotNull() throws Exception {
        int[] r = {10, 20, 30, 40};
        assertEquals(false, call(Tutorial.class, "hit", null, 15.0, 25.0));
        assertEquals(true, call(Tutorial.class, "hit", r, 10.0, 20.0));
        assertEquals(true, call(Tutorial.class, "hit", r, 30.0, 40.0));
        // Just outside each edge counts as a miss: 9.9 is left of x1, and 40.1 below y2.
        assertEquals(false, call(Tutorial.class, "hit", r, 9.9, 25.0));
        assertEquals(false, call(Tutorial.class, "hit", r, 20.0, 40.1));
    }

    // account token: challenge, sign-in join with the nonce, verify, token saved; a failed try backs off; provisioned when the sign-in refuses, also for a dropped token of another account
    @Test
    void homeWithoutTokenGetsVerifiedTokenElseProvisioned() throws Exception {
        // Found through its tick listener, so private fields can be set with set().
        PridaDorClient mod = mod();
        MinecraftSessionService svc = MC.method_73361().comp_837();
        try {
            int joins = svc.joins().size();
            MarketConfig.get().accessToken = "";
            set(mod, "provisionTried", false);
            awaitToken();
            // Exactly one sign-in join per token fetch, made with the local player's profile id.
            assertEquals(joins + 1, svc.joins().size());
            assertEquals(MC.method_1548().method_44717(), svc.joins().get(joins).profileId());
            assertEquals(MarketConfig.token(), saved().get("accessToken").getAsString());
            // The backend names the local player as the token's owner.
            assertTrue(backend("/api/access?user=Steve", null, MarketConfig.token()).contains("\"tokenOwner\":\"Steve\""));

            // a challenge answered without a nonce backs off instead of asking again each tick
            AtomicInteger challenges = new AtomicInteger();
            // Port 0 takes any free port. Every path answers "{}", so a challenge never carries a
            // nonce.
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            s.createContext("/", ex -> {
                if (ex.getRequestURI().getPath().equals("/api/auth/challenge")) challenges.incrementAndGet();
                ex.sendResponseHeaders(200, 2);
                ex.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
                ex.close();
            });
            s.start();
            String base = MarketConfig.localBase, token = MarketConfig.token();
            try {
                MarketConfig.localBase = "http://127.0.0.1:" + s.getAddress().getPort();
                MarketConfig.get().accessToken = "";
                set(MojangAuth.class, "nextAttempt", 0L);
                set(mod, "provisionTried", false);
                // nextAttempt was cleared above, so the first challenge comes at once. One second
                // later there must still be just one, because a failed try backs off.
                assertTrue(until(() -> challenges.get() > 0, 5));
                Game.C.waitSeconds(1);
                assertEquals(1, challenges.get());
            } finally {
                // The finally also clears nextAttempt and fails, so the sign-ins below are not
                // held back.
                s.stop(0);
                MarketConfig.localBase = base;
                MarketConfig.get().accessToken = token;
                set(MojangAuth.class, "nextAttempt", 0L);
                set(MojangAuth.class, "fails", 0);
            }

            // With sign-in refused, the client must provision a token and set
            // MojangAuth.unverifiable.
            svc.setFailure(new AuthenticationException("refused"));
            MarketConfig.get().accessToken = "";
            set(mod, "provisionTried", false);
            awaitToken();
            assertTrue(MojangAuth.unverifiable);
            // The recorded join count does not grow past joins + 1 while sign-in is refused.
            assertEquals(joins + 1, svc.joins().size());
            assertTrue(backend("/api/access?user=Steve", null, MarketConfig.token()).contains("\"tokenOwner\":\"Steve\""));

            // another account's token is dropped by the access poll and, Mojang still refusing, provisioned again
            String alex = JsonParser.parseString(backend("/api/provision?user=Alex", null, ""))
                    .getAsJsonObject().get("token").getAsString();
            // Another account's token, provisioned through the backend, stands in the config until
            // the access poll drops it.
            MarketConfig.get().accessToken = alex;
            Game.run();
            set(mod, "nextAccessCheck", 0L);
            // Done only when a non-blank token other than the planted one is in place.
            assertTrue(until(() -> !MarketConfig.token().isBlank() && !MarketConfig.token().equals(alex), 10));
            assertTrue(backend("/api/access?user=Steve", null, MarketConfig.token()).contains("\"tokenOwner\":\"Steve\""));
        } finally {
            // Restores normal sign-in so later tests are not refused.
            svc.setFailure(null);
            MojangAuth.unverifiable = false;
        }
    }

    // access poll: "New referral!" for a newly counted referral; an onboarding reset re-arms terms, tour and welcome
    @Test
    void accessPollAnnouncesReferralAndOnboardingResetRearms() throws Exception {
        PridaDorClient mod = mod();
        // Backend data saved so the finally can undo the onboarding edit below.
        String data = Files.readString(Game.DATA);
        try {
            // With no baseline, the first poll only records one. Waiting for it keeps the referral
            // below from being missed as already counted.
            PridaDorClient.refNextAt = -1;
            set(mod, "nextAccessCheck", 0L);
            assertTrue(until(() -> PridaDorClient.refNextAt >= 0, 5)); // a poll before the referral sets the baseline
            String alex = JsonParser.parseString(backend("/api/provision?user=Alex", null, ""))
                    .getAsJsonObject().get("token").getAsString();
            // The other account links with a code and then credits the local player, so the next
            // poll sees one more referral.
            backend("/api/link", "P4DN8R\tAlex", alex);
            assertEquals("ok", backend("/api/referral", "Steve", alex));
            // One past the last reset the client saw, so the poll treats it as new.
            int epoch = MarketConfig.get().onboardResetSeen + 1;
            editData(d -> d.getAsJsonObject("onboarding").addProperty("onboardReset", epoch));
            // Waits until the backend serves the edited file before forcing the poll.
            assertTrue(until(() -> backend("/api/access?user=Steve", null, "").contains("\"onboardReset\":" + epoch), 5));
            int from = size();
            set(mod, "nextAccessCheck", 0L);
            assertNotNull(Game.await(from, "New referral!", 5));
            assertNotNull(Game.await(from, "[screen] TermsScreen", 3));
            assertFalse(MarketConfig.get().tutorialDone);
            assertFalse(saved().get("tosAccepted").getAsBoolean());
            assertTrue(!(boolean) get(mod, "welcomed") || any(Game.since(from), "[Start tour]")); // welcome re-armed or shown
        } finally {
            Files.writeString(Game.DATA, data);
            // Agrees if the re-armed terms screen is still open, so later tests are not blocked.
            if (MC.field_1755 instanceof TermsScreen) Game.C.clickText("I Agree");
            MarketConfig.get().tutorialDone = true;
            MarketConfig.save();
        }
    }

    // update check
    @Test
    void otherVersionGetsDownloadLinkAndStockBanner() throws Exception {
        PridaDorClient mod = mod();
        String data = Files.readString(Game.DATA);
        try {
            // A version that differs from the client's, so the check reports an update.
            editData(d -> d.getAsJsonObject("version").addProperty("version", "9.9.9"));
            assertTrue(until(() -> backend("/api/version", null, "").contains("9.9.9"), 5));
            int from = size();
            set(mod, "updateChecked", false);
            assertNotNull(Game.await(from, "[Download v9.9.9]", 5));
            Game.run("/stock");
            assertTrue(Game.screen().contains("Update v9.9.9 available - Download"));
        } finally {
            Files.writeString(Game.DATA, data);
            // The update flags are static, so they are cleared here or later stock screens would
            // still show the banner.
            PridaDorClient.updateAvailable = false;
            PridaDorClient.updateVersion = "";
            PridaDorClient.updateUrl = "";
        }
    }

    // find the backend: a fresh start adopts a backend on 127.0.0.1:8080 and reads the build's discovery list
    @Test
    void startupProbeAdoptsLocalBackendAndReadsDiscoveryList() throws Exception {
        Backend local = null;
        try {
            // Throws IOException when port 8080 is already bound.
            local = Backend.start(8080, Path.of("stubs", "backend", "data.json"));
        } catch (IOException e) { // taken: fine if a backend stand-in (run by hand) holds it
            // Skips rather than fails, unless what holds the port answers with "stable".
            assumeTrue(get8080().contains("stable"), "port 8080 is taken");
        }
        // The discovery answer names a base and a notice. The notice must appear as a market chat
        // line.
        HttpServer disc = serve(new int[]{200}, "{\"base\":\"https://market-backend.example\",\"notice\":\"Moved in\"}");
        Path dir = Files.createTempDirectory("discovery");
        Process p = null;
        try {
            // The temp dir is both the head of the child's class path and its working directory,
            // so its pridador.buildinfo is the one the child reads.
            Files.writeString(dir.resolve("pridador.buildinfo"), "apibase=https://market-backend.example\n"
                    + "discovery=http://127.0.0.1:" + disc.getAddress().getPort() + "/d\n");
            Path out = dir.resolve("out.txt");
            p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", dir + File.pathSeparator + System.getProperty("java.class.path"), "console.Console", "Steve")
                    .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
            // The script waits, joins a non-home server, looks up an unknown player, waits and
            // quits. The lookup reply proves the local backend answered, not the base in the build
            // file.
            p.getOutputStream().write("wait 1.5\njoin example.org\n/networth Nobody_Here\nwait 2\nquit\n".getBytes(StandardCharsets.UTF_8));
            p.getOutputStream().close();
            // Fails if the child runs past 40 seconds.
            assertTrue(p.waitFor(40, TimeUnit.SECONDS));
            String o = Files.readString(out);
            assertTrue(o.contains("backend detected on this machine"), o);
            assertTrue(o.contains("No net worth data for §fNobody_Here"), o);
            assertTrue(o.contains("[chat] §b[Market] §7Moved in"), o);
        } finally {
            // Kills the child if it is still running after a failed assertion.
            if (p != null) p.destroyForcibly();
            if (local != null) local.stop();
            disc.stop(0);
        }
    }

    // ---- helpers

    private static int size() { return Game.C.out.size(); }

    /**
     * Substring match, so colour codes around the text do not matter.
     */
    private static boolean any(List<String> lines, String text) {
        return lines.stream().anyMatch(l -> l.contains(text));
    }

    /** Runs a console line and waits for an output line containing text. */
    private static String say(String line, String text) {
        int from = size();
        Game.run(line);
        return Game.await(from, text, 5);
    }

    /**
     * Polls every 50 ms until the deadline and returns the first line holding any of the texts.
     * do-while checks once even when seconds is 0. Returns null on timeout.
     */
    private static String awaitAny(int from, double seconds, String... texts) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            for (String l : Game.since(from)) for (String t : texts) if (l.contains(t)) return l;
            Game.C.waitSeconds(0.05);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /**
     * Up to ten seconds, since the token is fetched in the background after joining home.
     */
    static void awaitToken() {
        assertTrue(until(() -> !MarketConfig.token().isBlank(), 10));
    }

    /** Clicks the n-th (from 0) drawn text containing text. */
    private static void clickNth(String text, int n) {
        // Scans the drawn texts in draw order. The post-decrement lets n matches pass first: n=1
        // clicks the second. The click lands mid-width and 4 pixels below the text's y.
        for (class_332.Drawn d : Game.C.draw()) {
            if (d.text().contains(text) && n-- == 0) {
                Game.C.line("click " + (d.x() + MC.field_1772.method_1727(d.text()) / 2) + " " + (d.y() + 4));
                return;
            }
        }
        fail("no " + text);
    }

    /**
     * Rewrites the whole data file with the edited JSON.
     */
    private static void editData(Consumer<JsonObject> edit) throws IOException {
        JsonObject d = JsonParser.parseString(Files.readString(Game.DATA)).getAsJsonObject();
        edit.accept(d);
        Files.writeString(Game.DATA, d.toString());
    }

    /**
     * Reads the saved config from disk rather than MarketConfig's in-memory copy.
     */
    private static JsonObject saved() throws IOException {
        return JsonParser.parseString(Files.readString(Path.of("run", "config", "pridador.json"))).getAsJsonObject();
    }

    /** A request to the backend stand-in as another client would send it (GET when body is null). */
    private static String backend(String path, String body, String token) {
        try {
            // X-Token is sent on every request. Callers pass "" for none.
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(MarketConfig.localBase + path)).header("X-Token", token);
            if (body != null) {
                // Referral and link posts are sent as the second account, all other posts as the
                // local player.
                String user = path.equals("/api/referral") || path.equals("/api/link") ? "Alex" : "Steve";
                b.header("X-User", user).POST(HttpRequest.BodyPublishers.ofString(body));
            }
            return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception e) {
            // Any failure gives "", so a polling until() just tries again.
            return "";
        }
    }

    /**
     * Same swallow-to-empty rule as backend(), used to see what answers on port 8080.
     */
    private static String get8080() {
        try {
            return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080/api/version")).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception e) {
            return "";
        }
    }

    /** A local HTTP server answering every request with status[0] and body. */
    private static HttpServer serve(int[] status, String body) throws IOException {
        // Port 0 picks a free port. The status is read from status[0] on each request.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status[0], b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        s.start();
        return s;
    }

    /** The mod instance, from its tick listener. */
    static PridaDorClient mod() throws Exception {
        // Reads the private listener list of the tick event and checks every field of each
        // listener for the mod instance. Throws if no listener holds it.
        List<?> ls = (List<?>) get(ClientTickEvents.END_CLIENT_TICK, "listeners");
        for (Object l : ls) for (Field f : l.getClass().getDeclaredFields()) {
            f.setAccessible(true);
            if (f.get(l) instanceof PridaDorClient m) return m;
        }
        throw new IllegalStateException("mod not found");
    }
}
