package com.pridador;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_746;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Rules the client's jobs rest on: alerts, the chat tag, shortcuts, our own command echo, request URL, theme try-out, discovery. */
class ClientRulesTest {

    /** Alerts fire once on a crossing (above: last >= target; below: the floor, else last, <= target) and re-arm when the price moves back. */
    @Test
    void alertFiresOnceOnCrossingAndRearms() throws Exception {
        MarketConfig cfg = new MarketConfig();
        // Gem is an above alert at 100 and Ore a below alert at 50; the third argument marks
        // below.
        MarketConfig.Alert up = new MarketConfig.Alert("Gem", 100, false), down = new MarketConfig.Alert("Ore", 50, true);
        cfg.alerts.addAll(List.of(up, down));
        PridaDorClient mod = new PridaDorClient();
        // The queue is held by reference, so its size counts every toast that evaluateAlerts adds.
        ArrayDeque<?> toasts = (ArrayDeque<?>) get(mod, "toastQueue");

        alerts(mod, cfg, Map.of("Gem", new long[]{99, -1}, "Ore", new long[]{40, 60})); // below uses the floor (60), not last
        assertEquals(0, toasts.size());
        // 100 >= 100 counts as a crossing, so exactly one toast fires.
        alerts(mod, cfg, Map.of("Gem", new long[]{100, -1}));
        assertEquals(1, toasts.size());
        // Gem is still above and already triggered, so no second toast fires.
        alerts(mod, cfg, Map.of("Gem", new long[]{150, -1}));
        alerts(mod, cfg, Map.of("Ore", new long[]{70, 60})); // a missing ticker does not re-arm
        assertEquals(1, toasts.size());
        assertTrue(up.triggered);
        alerts(mod, cfg, Map.of("Gem", new long[]{90, -1}));
        assertFalse(up.triggered);
        // Gem fires again after re-arming at 90. Ore's floor of 0 falls back to last, and 50 <= 50
        // fires, so 1 + 2 = 3 toasts.
        alerts(mod, cfg, Map.of("Gem", new long[]{120, -1}, "Ore", new long[]{50, 0})); // re-armed; no floor -> last
        assertEquals(3, toasts.size());
    }

    private static void alerts(PridaDorClient mod, MarketConfig cfg, Map<String, long[]> price) throws Exception {
        call(mod, "evaluateAlerts", class_310.method_1551(), cfg, price);
    }

    /** The chat tag takes the sender part (before a colon at index <= 40) and the earliest known name in it as a whole word, any case. */
    @Test
    void chatTagPicksEarliestWholeWordNameInSender() throws Exception {
        NetworthTracker nt = NetworthTracker.INSTANCE;
        // These are restored in finally because INSTANCE is shared by every test in this JVM.
        Object home = get(nt, "onHome"), board = get(nt, "board"), names = get(nt, "boardNames");
        try {
            set(nt, "onHome", true);
            set(nt, "board", Map.of("bob", 5_000L, "al", 7_000L));
            set(nt, "boardNames", List.of("Al", "Bob"));
            // The tag's worth comes from the board, keyed by lower-case name: bob 5,000 and al
            // 7,000.
            String bob = "§a✦ " + Coins.fmt(5_000) + " §r", al = "§a✦ " + Coins.fmt(7_000) + " §r";
            // The sender part is "[VIP] bOB". "Al" comes after the colon, so it is message text,
            // and Bob is tagged despite the case.
            assertEquals(bob + "[VIP] bOB: hey Al", tag("[VIP] bOB: hey Al"));
            // Both names are in the sender part, and Al comes first, so Al's 7,000 is shown.
            assertEquals(al + "[Al] Bob: hi", tag("[Al] Bob: hi"));
            // Bob2 is not a whole-word match for Bob, but the later Bob is.
            assertEquals(bob + "Bob2 Bob: hi", tag("Bob2 Bob: hi"));
            // 1 + 34 + 1 + 4 = 40 characters sit before the colon, the largest index still read as
            // a sender.
            assertEquals(bob + "[" + "x".repeat(34) + "] Bob: hi", tag("[" + "x".repeat(34) + "] Bob: hi")); // colon at 40
            // These stay untagged: a name inside a longer word, a name joined by an underscore, a
            // line with no colon, and a colon at 41.
            for (String plain : new String[]{"Bobby: hi", "xBob: hi", "Bob_2: hi", "Bob says hi", "[" + "x".repeat(35) + "] Bob: hi"})
                assertEquals(plain, tag(plain));
        } finally {
            set(nt, "onHome", home);
            set(nt, "board", board);
            set(nt, "boardNames", names);
        }
    }

    private static String tag(String line) throws Exception {
        // The method is private and static, so the Class itself is passed as target.
        return ((class_2561) call(PridaDorClient.class, "decorateChatNetworth", class_2561.method_43470(line))).getString();
    }

    /** A shortcut opens its screen locally, unless the server owns the name (in any case): then it is handed on as unknown. */
    @Test
    void shortcutHandsServerOwnedNameOn() throws Exception {
        CommandDispatcher<FabricClientCommandSource> d = new CommandDispatcher<>();
        int[] opened = {0};
        // The supplier only counts calls; the screen it returns is null.
        call(PridaDorClient.class, "shortcut", d, "style", (Supplier<class_437>) () -> { opened[0]++; return null; });
        FabricClientCommandSource src = new FabricClientCommandSource() {};
        try {
            ServerCommands.set(Set.of("style"));
            assertTrue(ServerCommands.has("STYLE"));
            // The server owns the name (matched in any case), so the local command fails as
            // unknown with a syntax exception.
            assertThrows(CommandSyntaxException.class, () -> d.execute("style", src));
            // Tasks are run before counting, since opening the screen may be deferred to them.
            class_310.method_1551().runTasks();
            assertEquals(0, opened[0]);
            ServerCommands.clear();
            d.execute("style", src);
            class_310.method_1551().runTasks();
            assertEquals(1, opened[0]);
        } finally {
            // The set is cleared even on failure so server-owned names do not leak into later
            // tests.
            ServerCommands.clear();
        }
    }

    /** A command is sent without its slash; its echo is ours once (slash and case ignored), only within 250 ms; another command keeps it armed. */
    @Test
    void ownCommandEchoIsOneShotAndShortLived() throws Exception {
        class_310 mc = class_310.method_1551();
        // The current player is swapped for one whose handler records the command, and put back in
        // finally.
        class_746 prev = mc.field_1724;
        class_746 me = new class_746("Me", UUID.randomUUID());
        String[] sent = {null};
        me.field_3944 = new class_634() { @Override public void method_45730(String command) { sent[0] = command; } }; // no echo to the mod's listeners
        mc.field_1724 = me;
        try {
            SilentCmd.send(mc, "/Bal");
            assertEquals("Bal", sent[0]); // sent without the slash
            // A different command neither matches nor uses up the pending echo.
            assertFalse(SilentCmd.wasSelf("pay x 1"));
            assertTrue(SilentCmd.wasSelf("bal"));
            // The echo is one-shot: the first match used it up.
            assertFalse(SilentCmd.wasSelf("bal"));
            SilentCmd.send(mc, "bal");
            // 300 ms is past the 250 ms window, so the pending echo has expired.
            Thread.sleep(300);
            assertFalse(SilentCmd.wasSelf("/bal"));
        } finally {
            mc.field_1724 = prev;
        }
    }

    /** Only https discord.com/ or discord.gg/ links of at most 200 characters (trimmed) replace the request URL. */
    @Test
    void requestUrlTakesOnlyDiscordLinks() {
        String before = MarketConfig.requestUrl;
        try {
            MarketConfig.setRequestUrl(" https://discord.gg/abc ");
            assertEquals("https://discord.gg/abc", MarketConfig.requestUrl);
            // These are rejected: null, plain http, discord.gg as the prefix of another host,
            // discord.com only in the path, and 20 + 181 = 201 characters.
            for (String bad : new String[]{null, "http://discord.gg/x", "https://discord.gg.evil.com/x",
                    "https://evil.com/https://discord.com/x", "https://discord.com/" + "x".repeat(181)}) {
                MarketConfig.setRequestUrl(bad);
                // A rejected value leaves the previous URL in place.
                assertEquals("https://discord.gg/abc", MarketConfig.requestUrl, bad);
            }
            // 20 + 180 = 200 characters, the longest value accepted.
            String longest = "https://discord.com/" + "x".repeat(180);
            MarketConfig.setRequestUrl(longest);
            assertEquals(longest, MarketConfig.requestUrl);
        } finally {
            MarketConfig.requestUrl = before;
        }
    }

    /** A theme try-out shows its accent until it expires, then reverts to the theme chosen before any chained try-out. */
    @Test
    void themeTryOutRevertsToThemeBeforeIt() {
        MarketConfig cfg = MarketConfig.get();
        String original = cfg.theme;
        try {
            // This is a 60-second try-out; the accent comes back as ARGB with full alpha.
            MarketConfig.previewThemeFor("rt_one", "One", "#FF0000", 60_000);
            assertEquals(0xFFFF0000, MarketConfig.themeColor("rt_one"));
            // The try-out has not expired, so the tick keeps its theme.
            MarketConfig.tickThemeTry();
            assertEquals("rt_one", cfg.theme);
            // A try-out started during another one keeps the theme from before the first as its
            // revert target.
            MarketConfig.previewThemeFor("rt_two", "Two", "#00FF00", -1); // chained, already over
            MarketConfig.tickThemeTry();
            assertEquals(original, cfg.theme);
            assertEquals(0, MarketConfig.themeTrySecs());
            // A tried theme is not recorded as owned.
            assertNull(MarketConfig.ownedTheme("rt_two"));
        } finally {
            // This ends any try-out so later tests see the theme they started with.
            MarketConfig.previewThemeFor(original, null, null, -1);
            MarketConfig.tickThemeTry();
        }
    }

    /** A config that doesn't parse (a hand-edit slip) is kept aside before the defaults are written over it. */
    @Test
    void unreadableConfigIsKeptAside() throws Exception {
        // The path is relative to the working directory: the same run/config folder Game clears at
        // start-up.
        Path file = Path.of("run", "config", "pridador.json"), bad = file.resolveSibling("pridador.json.bad");
        MarketConfig.save();
        // A string where a number belongs keeps the text valid JSON but fails when bound to the
        // config.
        String good = Files.readString(file), slip = good.replaceFirst("\"guiSize\": [0-9.]+", "\"guiSize\": \"big\"");
        // This guards against the pattern not matching, which would let the test pass with no slip
        // at all.
        assertNotEquals(good, slip);
        try {
            Files.writeString(file, slip);
            MarketConfig.load();
            // The .bad copy holds exactly the text that failed.
            assertEquals(slip, Files.readString(bad));
        } finally {
            // The good file is restored and reloaded so later tests read a valid config, and the
            // .bad copy is removed.
            Files.writeString(file, good);
            MarketConfig.load();
            Files.deleteIfExists(bad);
        }
    }

    /** Discovery adopts only https bases on an allowlisted host or a subdomain of one. */
    @Test
    void discoveryTakesOnlyAllowlistedHttpsHosts() throws Exception {
        // The host match ignores case and path, and a subdomain such as API. is allowed.
        for (String ok : new String[]{"https://lifesteal.net", "https://API.Lifesteal.net/v1", "https://market-backend.example"})
            assertEquals(true, call(Discovery.class, "hostAllowed", ok), ok);
        // These are rejected: plain http, a name that only ends in the host text, the host as the
        // prefix of another domain, the host only in the path, the host as user info before @, and
        // text that isn't a URL.
        for (String bad : new String[]{"http://lifesteal.net", "https://xlifesteal.net", "https://lifesteal.net.evil.com",
                "https://evil.com/lifesteal.net", "https://lifesteal.net@evil.com", "not a url"})
            assertEquals(false, call(Discovery.class, "hostAllowed", bad), bad);
    }

    // Reflection, for private members with no lighter non-private way in (a Class target means static).
    static Object call(Object target, String name, Object... args) throws Exception {
        // A Class target selects static members, which are invoked with a null receiver.
        Class<?> c = target instanceof Class<?> k ? k : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            // Methods are matched by name and parameter count only, and the first declared match
            // wins, so overloads with equal arity are not told apart.
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            m.setAccessible(true);
            try {
                return m.invoke(target instanceof Class ? null : target, args);
            } catch (InvocationTargetException e) {
                // The method's own exception is rethrown so assertThrows sees its real type; an
                // Error cause stays wrapped.
                throw e.getCause() instanceof Exception x ? x : e;
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    private static Field field(Object target, String name) throws Exception {
        // Only fields declared on the exact class are found, not inherited ones.
        Field f = (target instanceof Class<?> k ? k : target.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
