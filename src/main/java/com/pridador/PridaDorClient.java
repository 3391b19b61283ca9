/*
 * Wires the mod's client side into the game: on startup it loads config, probes for a local
 * backend, starts a price push stream, and registers key binds, chat hooks, screen hooks and
 * client commands. One end-of-tick handler drives a set of throttled pollers, each keeping its own
 * next-due timestamp and talking to the market backend over one shared HTTP client, mostly
 * asynchronously. Replies arrive on HTTP threads, so anything that touches the player, screens,
 * config flags or the toast queue is handed back with execute to run on the client thread.
 * trackJoin rearms the welcome and onboarding flows on each fresh join, and each flow then marks
 * itself done with a flag. Price alerts take prices from the stream or from a fallback poll, run
 * them through evaluateAlerts, and queue toasts that tickAlerts releases one at a time.
 */
package com.pridador;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pridador.gui.AlertToast;
import com.pridador.gui.BuyNowScreen;
import com.pridador.gui.CustomizeScreen;
import com.pridador.gui.ItemIcons;
import com.pridador.gui.LeaderboardScreen;
import com.pridador.gui.MarketScreen;
import com.pridador.gui.NavBar;
import com.pridador.gui.NetworthScreen;
import com.pridador.gui.OrdersNav;
import com.pridador.gui.SellNowScreen;
import com.pridador.gui.ShopScreen;
import com.pridador.gui.StockScreen;
import com.pridador.gui.StyledButton;
import com.pridador.gui.TermsScreen;
import com.pridador.gui.Tutorial;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_339;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_3675;
import net.minecraft.class_368;
import net.minecraft.class_437;
import net.minecraft.class_4597;
import net.minecraft.class_465;
import net.minecraft.class_490;
import net.minecraft.class_5251;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * Client entry point. One instance holds the per-session timers and flags used by the tick
 * pollers. The static volatile fields are read by screens and written from HTTP callback threads.
 */
@Environment(EnvType.CLIENT)
public class PridaDorClient implements ClientModInitializer {

    /**
     * Shared by every request in this class. Only the connect phase is capped here at 6s; each
     * request sets its own overall timeout on top of that.
     */
    static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(6))
            .build();

    // --- live price alerts ---
    private long nextAlertCheck = 0;
    /**
     * Set before a ticker poll is sent and cleared in its callback, so at most one poll is in
     * flight. It is volatile because that callback runs off the client thread.
     */
    private volatile boolean alertFetching = false;
    /**
     * Each entry is a two-slot array holding the toast to show and the alert's sound name, which
     * is looked up through alertSound when the toast is released. It is only touched on the client
     * thread, because evaluateAlerts is always run through execute.
     */
    private final ArrayDeque<Object[]> toastQueue = new ArrayDeque<>(); // {AlertToast, sound}
    /**
     * Earliest time the next queued toast may be shown. tickAlerts pushes it 5900ms ahead after
     * each release.
     */
    private long nextToastAt = 0;

    // realtime price push
    private PriceStream priceStream;
    /** bumps when a fresh price push arrives. */
    public static volatile long DATA_VERSION = 0;

    /**
     * Deadline for re-posting our own presence even when nothing changed; it is set 30s ahead on
     * each post.
     */
    private long nextPresencePost = 0;
    /**
     * Deadline for the next fetch of every player's presence, five seconds apart.
     */
    private long nextPresencePoll = 0;
    /**
     * Starts at 0, so the first home-server tick posts alive at once and also runs the one-time
     * alert sync.
     */
    private long nextAlive = 0;        // presence + persisted-alert re-sync
    /**
     * Last name-plus-screen string that was posted. It is reset to empty when leaving the home
     * server, so the first tick back always posts.
     */
    private String lastPostedTuple = "";
    /** lowercased name -> nav id of the mod screen that player has open (presence poll). */
    public static final Map<String, String> usingDetail = new ConcurrentHashMap<>();

    /**
     * Set before the update request goes out, so only one is in flight. The failure path clears it
     * again once a backoff is arranged; success leaves it set for the rest of the session.
     */
    private volatile boolean updateChecked = false;
    /**
     * Deadline for the next access-flag poll, moved 30s ahead before each request.
     */
    private long nextAccessCheck = 0;
    /**
     * Same guard pattern as updateChecked, used for the provisioning fallback. checkAccess clears
     * it when the stored token turns out to belong to another account.
     */
    private volatile boolean provisionTried = false;

    /**
     * Wall-clock times before which a failed update check or provision attempt may not be retried.
     */
    private volatile long nextUpdateRetry = 0;
    private volatile long nextProvisionRetry = 0;
    /**
     * Consecutive failure counts that feed backoff. The update count resets on success; the
     * provision count is never reset.
     */
    private volatile int updateFails = 0;
    private volatile int provisionFails = 0;
    private static final long RETRY_BASE_MS = 5_000;
    private static final long RETRY_MAX_MS = 300_000;
    /**
     * Doubles the wait per failure, with the shift capped at 6. For example, 0 fails give 5000ms,
     * 1 gives 10000ms, 5 gives 160000ms, and 6 or more would give 320000ms, which is clipped to
     * the 300000ms ceiling.
     */
    private static long backoff(int fails) {
        return Math.min(RETRY_MAX_MS, RETRY_BASE_MS << Math.min(fails, 6));
    }

    /**
     * Limits syncAlerts to one call per launch from tickPresence; it is never reset.
     */
    private boolean alertsSynced = false;
    /**
     * True once the welcome has been shown or skipped for this join. trackJoin, applyAlwaysOnboard
     * and an onboarding reset epoch set it back to false.
     */
    private boolean welcomed = false;
    /**
     * A value of 0 means the 8s delay has not started yet; maybeWelcome arms it on its first
     * eligible tick.
     */
    private long welcomeAt = 0;           // when the pending welcome may be shown
    public static volatile boolean forceWelcome = false; // server flag: welcome even after the tour
    /**
     * Referral tag from the latest access poll, or null when the server sends none;
     * showReferralStatus displays it.
     */
    public static volatile String refTagNow = null;
    /**
     * Stays 0 when the server sends no milestone, which hides the progress line in
     * showReferralStatus.
     */
    public static volatile int refNextAt = 0;     // next unlock milestone (this account)
    public static volatile String refNextTag = null;
    private static volatile boolean onboardAlways = false; // server flag: tour on every join
    /**
     * Makes applyAlwaysOnboard act once per join; trackJoin clears it.
     */
    private boolean onboardApplied = false;
    /**
     * Whether a player existed on the previous tick; trackJoin compares against it to spot the
     * moment of joining.
     */
    private boolean inGame = false;

    /**
     * Written by checkForUpdate from an HTTP thread and read elsewhere. The three update fields
     * are only set when the reply differs from the running version or announces.
     */
    public static volatile boolean updateAvailable = false;
    public static volatile String updateVersion = "";
    public static volatile String updateUrl = "";

    @Override
    public void onInitializeClient() {
        // Config must be loaded first, because the probe below and every later request read the
        // API key and base URL from it.
        MarketConfig.load();
        ModSounds.register();
        Discovery.resolve(true); // find the backend immediately
        // hard probe: if a backend is listening right here, use it.
        HTTP.sendAsync(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080/api/version"))
                        .timeout(Duration.ofMillis(700))
                        .header("X-Market-Key", MarketConfig.API_KEY).GET().build(),
                HttpResponse.BodyHandlers.ofString())
                .whenComplete((r, e) -> {
                    // Accepts the local backend only on a 200 reply whose body contains "stable".
                    // Any error, the 700ms timeout or any other reply leaves the discovered base
                    // untouched.
                    if (e == null && r.statusCode() == 200 && r.body() != null && r.body().contains("stable")) {
                        MarketConfig.localBase = "http://127.0.0.1:8080";
                        System.out.println("[PridaDor] backend detected on this machine - using 127.0.0.1 directly");
                    }
                });
        // The stream callback bumps the version counter for anything watching it. It then defers
        // the alert check to the client thread, where the toast queue and the alerts' triggered
        // flags are otherwise handled.
        priceStream = new PriceStream(prices -> {
            DATA_VERSION++;
            class_310 cl = class_310.method_1551();
            cl.execute(() -> {
                MarketConfig cfg = MarketConfig.get();
                // With no player or no alerts there is nothing to evaluate, and this push's prices
                // are dropped.
                if (cl.field_1724 == null || cfg.alerts.isEmpty()) return;
                evaluateAlerts(cl, cfg, prices);
            });
        });
        priceStream.start();

        // key binds, grouped under our own category (M opens the terminal, N the net-worth screen)
        class_304.class_11900 kc = class_304.class_11900.method_74698(class_2960.method_60655("pridador", "main"));
        class_304 openKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.pridador.open", class_3675.class_307.field_1668, GLFW.GLFW_KEY_M, kc));
        class_304 netKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.pridador.networth", class_3675.class_307.field_1668, GLFW.GLFW_KEY_N, kc));
        // Runs every client tick, and each poller throttles itself with timestamps. Order matters
        // where one step feeds another: trackJoin runs before the welcome and onboarding flows it
        // rearms in the same tick.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Drains every queued press so that presses made while a screen is open do not pile
            // up. The terminal only opens when no screen is showing.
            while (openKey.method_1436()) {
                if (client.field_1755 == null) {
                    client.method_1507(new StockScreen(null, ""));
                }
            }
            // N - instant net-worth screen (no command round-trip)
            while (netKey.method_1436()) {
                // Same draining as above: presses made while another screen is up are consumed
                // without effect.
                if (client.field_1755 == null) client.method_1507(new NetworthScreen(null));
            }
            MarketConfig.tickThemeTry();
            Discovery.flushNotice();
            trackJoin(client);           // a fresh join rearms the welcome flow
            rememberOpenContainer(client); // remember icons of items in the open container
            // The trackers get the player state each tick; the team tracker and orders nav also
            // receive the current millisecond clock.
            NetworthTracker.INSTANCE.tick(client);
            TeamTracker.INSTANCE.tick(client, System.currentTimeMillis());
            OrdersNav.tick(client, System.currentTimeMillis());
            tickAlerts(client);
            tickPresence(client);
            // The update check, access poll, onboarding, cosmetics and welcome steps each return
            // early off the home server or without a player.
            checkForUpdate(client);
            checkAccess(client);
            applyAlwaysOnboard(client);
            checkCosmetics(client);
            Flair.poll(client, System.currentTimeMillis());
            maybeWelcome(client);
            // Provisioning runs last, after the access poll may have cleared a foreign token and
            // reset its guard.
            maybeProvision(client);
            // ToS is a hard gate on the home server
            if (NetworthTracker.INSTANCE.pendingTos
                    && client.field_1755 == null && client.field_1724 != null
                    && NetworthTracker.isHomeServer(client)) {
                // Reopened on every tick that finds no screen open while the ToS is pending, so
                // closing it without accepting brings it straight back.
                client.method_1507(new TermsScreen());
            }
        });

        // forget the server's command list on disconnect
        ClientPlayConnectionEvents.DISCONNECT.register(
                (h, c) -> ServerCommands.clear());

        // feed chat into the net-worth tracker
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Overlay messages are not fed to the tracker; only normal game chat text is.
            if (!overlay) NetworthTracker.INSTANCE.onChat(message.getString());
        });
        // commands/chat the player sent -> trackers
        ClientSendMessageEvents.COMMAND.register(c -> {
            if (SilentCmd.wasSelf(c)) return; // a command we sent ourselves
            // Counts player-sent commands; ordinary chat is counted through the CHAT hook below as
            // well.
            NetworthTracker.INSTANCE.notePlayerSent();
            TeamTracker.INSTANCE.notePlayerRan(c);
        });
        ClientSendMessageEvents.CHAT.register(c ->
                NetworthTracker.INSTANCE.notePlayerSent());
        // the trackers may swallow game messages (overlay messages always pass)
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> overlay
                || (TeamTracker.INSTANCE.onMessage(message) && NetworthTracker.INSTANCE.allowMessage(message.getString())));
        // net-worth chat tag (home server only)
        ClientReceiveMessageEvents.MODIFY_GAME.register((message, overlay) ->
                overlay ? message : decorateChatNetworth(message));

        // arrow keys browse the hub-menu screens
        ScreenEvents.AFTER_INIT.register((mc, scr, w, h) -> {
            // Only screens that the nav bar recognises get the arrow handler; other screens return
            // before any listener is added.
            if (NavBar.idOf(scr) == null) return;
            ScreenKeyboardEvents.afterKeyPress(scr).register((sc, key) -> {
                class_364 focused = sc.method_25399();
                // Arrows stay with a focused text field that holds text, so its cursor can still
                // move. An empty field does not block navigation.
                if (focused instanceof class_342 t && !t.method_1882().isEmpty()) return;
                if (sc instanceof ShopScreen s && s.typing()) return;
                // Right steps +1 and left steps -1 through the nav bar's order.
                if (key.comp_4795() == GLFW.GLFW_KEY_RIGHT) NavBar.arrow(sc, +1);
                else if (key.comp_4795() == GLFW.GLFW_KEY_LEFT) NavBar.arrow(sc, -1);
            });
        });

        // opening your inventory / ender chest on the home server shows its total value.
        // On the inventory we also dock a "Market" button to reopen the stock terminal.
        ScreenEvents.AFTER_INIT.register((client, scr, w, h) -> {
            // A null screen or title yields an empty string, which makes ec false.
            String title = scr == null || scr.method_25440() == null ? "" : scr.method_25440().getString().toLowerCase();
            // Matched on title text, so only a handled container screen whose lowercased title
            // contains "ender chest" qualifies.
            boolean ec = title.contains("ender chest") && scr instanceof class_465;
            boolean inv = scr instanceof class_490;
            if (inv) {
                try {
                    // Created at 0,0; the listener below sets the real position and width before
                    // every frame.
                    StyledButton mkt = new StyledButton(0, 0, 82, 20, class_2561.method_43470("Market"),
                            () -> client.method_1507(new StockScreen(null, ""))).accent(0xFF4D8DFF).glass();
                    Screens.getButtons(scr).add(mkt);
                    // sit under a "vote" button when there is one, else beside the inventory panel
                    ScreenEvents.beforeRender(scr).register((s2, ctx, mx, my, dt) -> {
                        // Looks for the first other clickable widget whose label contains "vote",
                        // skipping the market button itself.
                        class_339 vote = null;
                        for (class_364 el : s2.method_25396()) {
                            if (el == mkt || !(el instanceof class_339 cw)) continue;
                            String lbl = cw.method_25369() == null ? "" : cw.method_25369().getString();
                            if (lbl.toLowerCase(Locale.ROOT).contains("vote")) {
                                vote = cw;
                                break;
                            }
                        }
                        // When a vote button exists, the market button copies its width and sits
                        // 6px below its bottom edge.
                        if (vote != null) {
                            mkt.method_25358(vote.method_25368());
                            mkt.method_48229(vote.method_46426(), vote.method_46427() + vote.method_25364() + 6);
                            return;
                        }
                        // Otherwise a 176 by 166 area is centred. For example, a 400-wide screen
                        // gives panelX 112, so the button lands at x 293 with width 94.
                        int panelX = (s2.field_22789 - 176) / 2;
                        int panelY = (s2.field_22790 - 166) / 2;
                        mkt.method_25358(94);
                        mkt.method_48229(panelX + 181, panelY + 82);
                    });
                } catch (Exception ignored) {}
            }
            // Only the ender chest and the player inventory get the value line; every other screen
            // stops here.
            if (!ec && !inv) return;
            ScreenEvents.afterRender(scr).register((s2, ctx, mx, my, dt) -> {
                // Checked on every frame, so the line disappears when off the home server or
                // without a player.
                if (!NetworthTracker.INSTANCE.onHome() || client.field_1724 == null) return;
                String s = ec ? "§6✦ Ender Chest: §f" + Coins.fmt(NetworthTracker.INSTANCE.enderchestValue())
                              : "§6✦ Inventory Value: §f" + Coins.fmt(NetworthTracker.INSTANCE.cachedInventoryValue());
                class_327 tr = client.field_1772;
                int tw = tr.method_27525(class_2561.method_43470(s));
                // Right-aligned with an 8px margin at y 6, using the measured width of the text
                // itself.
                ctx.method_27535(tr, class_2561.method_43470(s), s2.field_22789 - tw - 8, 6, -1);
            });
        });

        // client-side commands
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            // The link code is taken as a single word; the whole flow lives in linkDiscord.
            dispatcher.register(ClientCommandManager.literal("lsmlink")
                    .then(ClientCommandManager.argument("code", StringArgumentType.word())
                            .executes(ctx -> {
                                String code = StringArgumentType.getString(ctx, "code").trim();
                                linkDiscord(code);
                                return 1;
                            })));
            // /referral <them> credits the inviter; "/referral" alone shows YOUR invites + the next tag.
            for (String ref : new String[]{"referral", "lsmref"}) {
                // Each alias gets two branches: with a name it credits a referrer, and with no
                // argument it prints status.
                dispatcher.register(ClientCommandManager.literal(ref)
                        .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                .executes(ctx -> {
                                    creditReferrer(StringArgumentType.getString(ctx, "player").trim());
                                    return 1;
                                }))
                        .executes(ctx -> { showReferralStatus(); return 1; }));
            }
            // /sellnow - opens the express sell screen
            dispatcher.register(ClientCommandManager.literal("sellnow")
                    .executes(ctx -> {
                        // Screens are opened through execute, so the switch runs as a later task
                        // on the client thread rather than inside the command callback; the other
                        // commands below do the same.
                        class_310 cl = class_310.method_1551();
                        cl.execute(() -> cl.method_1507(new SellNowScreen(null)));
                        return 1;
                    }));
            // /buynow [item] - opens the express buy screen
            dispatcher.register(ClientCommandManager.literal("buynow")
                    .then(ClientCommandManager.argument("item", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // The greedy argument keeps spaces, so multi-word item names pass
                                // through whole.
                                String q = StringArgumentType.getString(ctx, "item").trim();
                                class_310 cl = class_310.method_1551();
                                cl.execute(() -> cl.method_1507(new BuyNowScreen(null, q)));
                                return 1;
                            }))
                    .executes(ctx -> {
                        class_310 cl = class_310.method_1551();
                        cl.execute(() -> cl.method_1507(new BuyNowScreen(null, "")));
                        return 1;
                    }));
            // /lsmarket /marketgui /prices - the price browser
            for (String mk : new String[]{"lsmarket", "marketgui", "prices"}) {
                dispatcher.register(ClientCommandManager.literal(mk)
                        .executes(ctx -> {
                            class_310 cl = class_310.method_1551();
                            cl.execute(() -> cl.method_1507(new MarketScreen(null)));
                            return 1;
                        }));
            }
            // /customize /wardrobe - the customize screen
            for (String cz : new String[]{"customize", "wardrobe"}) {
                dispatcher.register(ClientCommandManager.literal(cz)
                        .executes(ctx -> {
                            class_310 cl = class_310.method_1551();
                            cl.execute(() -> cl.method_1507(new CustomizeScreen(null)));
                            return 1;
                        }));
            }
            // /lsmshop /themeshop /lsmthemes - the theme shop
            for (String sh : new String[]{"lsmshop", "themeshop", "lsmthemes"}) {
                dispatcher.register(ClientCommandManager.literal(sh)
                        .executes(ctx -> {
                            class_310 cl = class_310.method_1551();
                            cl.execute(() -> cl.method_1507(new ShopScreen(null)));
                            return 1;
                        }));
            }
            // /stock [item] opens the stock terminal, optionally with a search query
            {
                dispatcher.register(ClientCommandManager.literal("stock")
                        .then(ClientCommandManager.argument("item", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    String q = StringArgumentType.getString(ctx, "item").trim();
                                    // tolerate quotes around multi-word items: "cooked beef"
                                    if (q.length() >= 2 && q.startsWith("\"") && q.endsWith("\"")) {
                                        q = q.substring(1, q.length() - 1).trim();
                                    }
                                    // Copied into a final local because q may be reassigned above,
                                    // and the lambda needs an effectively final value.
                                    final String query = q;
                                    class_310 cl = class_310.method_1551();
                                    cl.execute(() -> cl.method_1507(new StockScreen(null, query)));
                                    return 1;
                                }))
                        .executes(ctx -> {
                            class_310 cl = class_310.method_1551();
                            cl.execute(() -> cl.method_1507(new StockScreen(null, "")));
                            return 1;
                        }));
            }
            // /networth [player] - look up a player's net worth, or open your own net-worth screen
            dispatcher.register(ClientCommandManager.literal("networth")
                    .then(ClientCommandManager.argument("player", StringArgumentType.word())
                            .suggests((ctx, b) -> {
                                // Suggests public names whose lowercase form starts with the text
                                // typed so far.
                                for (String n : NetworthTracker.INSTANCE.publicPlayerNames())
                                    if (n.toLowerCase().startsWith(b.getRemainingLowerCase())) b.suggest(n);
                                return b.buildFuture();
                            })
                            .executes(ctx -> {
                                // The lookup is asynchronous and reports its result in chat.
                                lookupNetworth(StringArgumentType.getString(ctx, "player"));
                                return 1;
                            }))
                    .executes(ctx -> {
                        class_310 cl = class_310.method_1551();
                        cl.execute(() -> cl.method_1507(new NetworthScreen(null)));
                        return 1;
                    }));
            // opened locally unless the server has claimed the command name
            shortcut(dispatcher, "style", () -> new CustomizeScreen(null));
            shortcut(dispatcher, "board", () -> new LeaderboardScreen(null));
        });
    }

    // Registers a client command that, unless the server also owns it, opens a local GUI.
    private static void shortcut(CommandDispatcher<FabricClientCommandSource> dispatcher,
                                 String name, Supplier<class_437> screen) {
        // Ownership is checked when the command runs, not at registration, so a server command
        // list learned later still takes precedence.
        dispatcher.register(ClientCommandManager.literal(name).executes(ctx -> {
            // Throwing the unknown-command error, rather than returning, leaves the command
            // unhandled on the client side.
            if (serverOwns(name)) throw passToServer();
            class_310 cl = class_310.method_1551();
            cl.execute(() -> cl.method_1507(screen.get()));
            return 1;
        }));
    }

    private static boolean serverOwns(String name) {
        // Reads the server command list, which the disconnect hook clears.
        return ServerCommands.has(name);
    }

    // An unknown-command error hands the command on to the server.
    private static CommandSyntaxException passToServer() {
        // A fresh exception is built from Brigadier's built-in exception types on each call.
        return CommandSyntaxException.BUILT_IN_EXCEPTIONS
                .dispatcherUnknownCommand().create();
    }

    /** fallback when Mojang verification isn't possible: ask the server for an access token. */
    private void maybeProvision(class_310 client) {
        // Runs only in-game on the home server, and only while no attempt is in flight or has
        // finished.
        if (provisionTried || client.field_1724 == null || !NetworthTracker.isHomeServer(client)) return;
        // An existing token ends the fallback for this session.
        if (!MarketConfig.token().isBlank()) { provisionTried = true; return; }
        // Mojang verification is tried first; the server fallback only runs when that reports the
        // account unverifiable.
        MojangAuth.ensureToken(client);
        if (!MojangAuth.unverifiable) return;
        if (System.currentTimeMillis() < nextProvisionRetry) return; // backing off a failure
        // Marked before sending so later ticks do not start a second request while this one is
        // pending.
        provisionTried = true;
        String ign = client.method_1548().method_1676();
        String url = MarketConfig.apiBase() + "/api/provision?user="
                + URLEncoder.encode(ign, StandardCharsets.UTF_8);
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(8))
                .header("X-Market-Key", MarketConfig.API_KEY)
                .GET().build();
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((resp, err) -> {
            // On a network error or non-200 reply, the next attempt is scheduled by backoff and
            // the guard is cleared so the tick retries. For example, the third failure
            // (provisionFails 2) waits 20000ms.
            if (err != null || resp.statusCode() != 200) { // retry later
                nextProvisionRetry = System.currentTimeMillis() + backoff(provisionFails++);
                provisionTried = false; return;
            }
            try {
                // A 200 reply with a blank, missing or unparsable token leaves provisionTried set,
                // so no further attempt happens this session.
                String t = JsonParser.parseString(resp.body()).getAsJsonObject()
                        .get("token").getAsString();
                // Saved to config; later requests send it through MarketConfig.token() as X-Token.
                if (t != null && !t.isBlank()) { MarketConfig.get().accessToken = t; MarketConfig.save(); }
            } catch (Exception ignored) {}
        });
    }

    /** fetch the themes and items this player owns, plus the loyalty status, once a minute. */
    private long nextCosmeticsCheck = 0;
    /**
     * Throttled to once per minute. The deadline moves before the request, so a failure also waits
     * the full minute.
     */
    private void checkCosmetics(class_310 client) {
        if (client.field_1724 == null || !NetworthTracker.isHomeServer(client)) return;
        long now = System.currentTimeMillis();
        if (now < nextCosmeticsCheck) return;
        nextCosmeticsCheck = now + 60_000L;
        String url = MarketConfig.apiBase() + "/api/cosmetics";
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(8))
                .header("X-Market-Key", MarketConfig.API_KEY)
                .header("X-User", MarketConfig.userName())
                .header("X-Token", MarketConfig.token())
                .GET().build();
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((resp, err) -> {
            if (err != null || resp.statusCode() != 200) return; // next check retries
            try {
                JsonObject root = JsonParser.parseString(resp.body()).getAsJsonObject();
                JsonArray arr = root.getAsJsonArray("themes");
                Map<String, MarketConfig.OwnedTheme> m = new HashMap<>();
                // Themes are keyed by lowercase id, so ids that differ only in case overwrite one
                // another.
                for (JsonElement el : arr) {
                    JsonObject o = el.getAsJsonObject();
                    String id = o.get("id").getAsString();
                    String name = o.has("name") ? o.get("name").getAsString() : id;
                    // Colours are hex with an optional '#'. Six digits get an opaque alpha:
                    // "#FF8800" parses to 0xFF8800 and becomes 0xFFFF8800. Eight digits are used
                    // as given, with the int cast keeping the low 32 bits.
                    String hex = o.get("hex").getAsString().replace("#", "").trim();
                    long v = Long.parseLong(hex, 16);
                    int argb = hex.length() > 6 ? (int) v : (0xFF000000 | (int) v); // accept alpha too
                    String bg = o.has("bg") ? o.get("bg").getAsString() : "";
                    m.put(id.toLowerCase(Locale.ROOT),
                            new MarketConfig.OwnedTheme(id, name, argb, bg));
                }
                // The theme map is replaced whole on each reply, so a theme no longer listed drops
                // out.
                MarketConfig.setOwnedThemes(m);
                // Items and loyalty are only replaced when their keys are present; absent keys
                // keep the previous values.
                if (root.has("items")) { // non-theme cosmetics
                    List<MarketConfig.OwnedItem> items = new ArrayList<>();
                    for (JsonElement el : root.getAsJsonArray("items")) {
                        JsonObject o = el.getAsJsonObject();
                        // id and type are required. A missing one throws into the catch below and
                        // skips everything after it, including the loyalty block.
                        items.add(new MarketConfig.OwnedItem(o.get("id").getAsString(),
                                o.get("type").getAsString(),
                                o.has("name") ? o.get("name").getAsString() : o.get("id").getAsString(),
                                o.has("payload") ? o.get("payload").getAsString() : ""));
                    }
                    MarketConfig.setOwnedItems(items);
                }
                if (root.has("loyalty")) {
                    JsonObject lo = root.getAsJsonObject("loyalty");
                    // Both loyalty fields are read from the nested object; a missing one throws
                    // and leaves the earlier one already written.
                    MarketConfig.loyaltyDays = lo.get("days").getAsInt();
                    MarketConfig.loyaltyGranted = lo.get("granted").getAsBoolean();
                }
            } catch (Exception ignored) {}
        });
    }

    /** polls the access flags every 30s and announces a newly counted referral in chat. */
    private void checkAccess(class_310 client) {
        if (client.field_1724 == null || !NetworthTracker.isHomeServer(client)) return;
        long now = System.currentTimeMillis();
        if (now < nextAccessCheck) return; // ~every 30s
        // Moved before sending, so a failed poll also waits 30s.
        nextAccessCheck = now + 30_000L;
        String ign = client.method_1548().method_1676();
        String url = MarketConfig.apiBase() + "/api/access?user=" + URLEncoder.encode(ign, StandardCharsets.UTF_8);
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(8))
                .header("X-Market-Key", MarketConfig.API_KEY)
                .header("X-Token", MarketConfig.token())
                .GET().build();
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((resp, err) -> {
            if (err != null || resp.statusCode() != 200) return;
            try {
                JsonObject obj = JsonParser.parseString(resp.body()).getAsJsonObject();
                // a token issued to another account is dropped and re-verified
                if (obj.has("tokenOwner") && !obj.get("tokenOwner").isJsonNull()) {
                    // Compared case-insensitively with the current account name. On a mismatch the
                    // stored token is cleared, provisioning is re-armed and Mojang verification
                    // starts again.
                    String tokenOwner = obj.get("tokenOwner").getAsString();
                    if (!tokenOwner.equalsIgnoreCase(ign)) {
                        System.out.println("[PridaDor] this token belongs to " + tokenOwner + ", not "
                                + ign + " - re-verifying with Mojang");
                        MarketConfig.get().accessToken = "";
                        MarketConfig.save();
                        provisionTried = false; // the tick keeps trying, and provisions if Mojang refuses
                        MojangAuth.ensureToken(class_310.method_1551());
                    }
                }
                // These flags default to false or 0 when the reply leaves them out, so a missing
                // key turns a previously set flag off.
                forceWelcome = obj.has("welcome") && obj.get("welcome").getAsBoolean();
                onboardAlways = obj.has("onboardAlways") && obj.get("onboardAlways").getAsBoolean();
                refNextAt = obj.has("refNext") ? obj.get("refNext").getAsInt() : 0;
                refNextTag = obj.has("refNextTag") && !obj.get("refNextTag").isJsonNull()
                        ? obj.get("refNextTag").getAsString() : null;
                // a newer reset epoch re-arms the ToS, the tour and the welcome, on the game thread
                if (obj.has("onboardReset")) {
                    // The epoch is read here but compared on the client thread, so config and the
                    // welcome flag only change there. Equal or lower epochs are ignored, which
                    // makes repeated replies harmless.
                    int epoch = obj.get("onboardReset").getAsInt();
                    class_310.method_1551().execute(() -> {
                        if (epoch > MarketConfig.get().onboardResetSeen) {
                            MarketConfig.get().onboardResetSeen = epoch;
                            MarketConfig.get().tosAccepted = false;
                            MarketConfig.get().tutorialDone = false;
                            MarketConfig.save();
                            NetworthTracker.INSTANCE.pendingTos = true;
                            welcomed = false; // re-arm the first-run welcome flow
                        }
                    });
                }
                if (obj.has("refs")) {
                    int refs = obj.get("refs").getAsInt();
                    String tag = obj.has("refTag") && !obj.get("refTag").isJsonNull()
                            ? obj.get("refTag").getAsString() : null;
                    // Overwritten on every poll that carries refs, and set to null when the tag is
                    // absent.
                    refTagNow = tag;
                    // a negative stored count means no baseline yet; after that, any increase is a fresh referral
                    int last = MarketConfig.get().lastReferrals;
                    // For example, with no baseline (-1) and 3 refs, no message is shown and 3 is
                    // stored. A later reply of 4 prints that you have 4 invited friends linked.
                    if (last >= 0 && refs > last) {
                        String tier = tag != null ? "  §7You're now " + tag.trim() : "";
                        String msg = "§b[Market] §fNew referral! §7You have §f" + refs
                                + "§7 invited friend" + (refs == 1 ? "" : "s") + " linked." + tier;
                        class_310 mc = class_310.method_1551();
                        mc.execute(() -> { if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(msg), false); });
                    }
                    // Saved only when the count changes; a drop in count also moves the baseline,
                    // without a message.
                    if (refs != last) { MarketConfig.get().lastReferrals = refs; MarketConfig.save(); }
                }
            } catch (Exception ignored) {}
        });
    }

    /** remembers the icons of every item in an open container on the home server. */
    private long nextRemember = 0;
    /**
     * The screen seen at the last scan; a different screen forces an immediate rescan.
     */
    private class_437 lastRememberScreen = null;

    private void rememberOpenContainer(class_310 client) {
        // rescan at most every 500ms unless the screen changed
        long now = System.currentTimeMillis();
        // Ticks within 500ms are skipped only when the screen is unchanged, so opening or closing
        // a screen rescans at once.
        if (client.field_1755 == lastRememberScreen && now < nextRemember) return;
        lastRememberScreen = client.field_1755;
        nextRemember = now + 500L;
        // The timer and screen are recorded before this check, so off-home ticks still follow the
        // 500ms pace.
        if (client.field_1724 == null || !NetworthTracker.INSTANCE.onHome()) return;
        if (client.field_1755 instanceof class_465<?> hs) {
            try {
                // Walks every slot of the open handled screen and skips empty stacks. Each
                // non-empty stack is stored under the ticker the net-worth tracker gives it.
                for (class_1735 slot : hs.method_17577().field_7761) {
                    class_1799 st = slot.method_7677();
                    if (st != null && !st.method_7960()) {
                        ItemIcons.remember(NetworthTracker.INSTANCE.itemTicker(st), st);
                    }
                }
            } catch (Exception ignored) {}
        }
    }

    // Rearm the welcome flow on every join.
    private void trackJoin(class_310 client) {
        // Acts only on a change of in-game state, so it does work once per join and once per
        // leave.
        boolean inGameNow = client.field_1724 != null;
        if (inGameNow == inGame) return;
        inGame = inGameNow;
        if (!inGameNow) return;
        // The reset happens on joining only; leaving just records the new state.
        welcomed = false; welcomeAt = 0; onboardApplied = false;
    }

    /** when the server flags it, the tour and ToS run again on every join. */
    private void applyAlwaysOnboard(class_310 client) {
        // Needs the server flag, a player, the home server and no earlier application during this
        // join.
        if (!onboardAlways || onboardApplied || client.field_1724 == null
                || !NetworthTracker.isHomeServer(client)) return;
        onboardApplied = true;
        MarketConfig.get().tutorialDone = false;
        MarketConfig.get().tosAccepted = false;
        // The tour restarts from its first step, and the pending ToS brings up the terms screen
        // from the tick handler.
        Tutorial.step = 0;
        NetworthTracker.INSTANCE.pendingTos = true;
        welcomed = false; welcomeAt = 0; // let the welcome flow run again
    }

    /** first join: clickable welcome with a tour link and a referral prompt. */
    private void maybeWelcome(class_310 client) {
        if (welcomed || client.field_1724 == null || !NetworthTracker.isHomeServer(client)) return;
        // With the tour done and no server override, the welcome is skipped for this join without
        // any message.
        if (MarketConfig.get().tutorialDone && !forceWelcome) { welcomed = true; return; }
        // wait 8s after joining before greeting
        long now = System.currentTimeMillis();
        // The first eligible tick only starts the 8s timer; the message goes out on a later tick.
        if (welcomeAt == 0) { welcomeAt = now + 8000; return; }
        if (now < welcomeAt) return;
        welcomed = true;
        long nw = NetworthTracker.INSTANCE.netWorth();
        // Net worth is only mentioned when it is positive.
        String worth = nw > 0 ? " We already tracked your net worth: §a" + Coins.fmt(nw) + "§7." : "";
        // Clicking runs /stock; hovering shows the tour hint.
        class_2561 tour = class_2561.method_43470(" §b§n[Start tour]").method_10862(class_2583.field_24360
                .method_10958(new class_2558.class_10609("/stock"))
                .method_10949(new class_2568.class_10613(
                        class_2561.method_43470("§7Opens /stock and starts a 30-second tour"))));
        client.field_1724.method_7353(class_2561.method_43470(
                "§b[Lifesteal Market] §fWelcome, §e" + client.method_1548().method_1676()
                        + "§f!§7" + worth).method_10852(tour), false);
        // direct referral credit
        class_2561 credit = class_2561.method_43470("§b§n[Say who invited you]").method_10862(class_2583.field_24360
                .method_10958(new class_2558.class_10610("/referral "))
                .method_10949(new class_2568.class_10613(
                        class_2561.method_43470("§7Type their name after the command.\n§8They earn a nametag tag — you keep everything."))));
        // The second line offers the referral command; its hover text asks the player to type the
        // name after it.
        client.field_1724.method_7353(class_2561.method_43470("§b[Lifesteal Market] §7A friend told you about the mod? ")
                .method_10852(credit), false);
    }

    private void checkForUpdate(class_310 client) {
        // Runs once per session after a success. As with provisioning, a failure clears the guard
        // only after setting a backoff.
        if (updateChecked || client.field_1724 == null || !NetworthTracker.isHomeServer(client)) return;
        if (System.currentTimeMillis() < nextUpdateRetry) return; // backing off a failure
        updateChecked = true;
        // Falls back to "1.0.0" when the mod container is not found.
        String cur = FabricLoader.getInstance()
                .getModContainer("pridador")
                .map(m -> m.getMetadata().getVersion().getFriendlyString())
                .orElse("1.0.0");
        String ign = client.method_1548().method_1676();
        String base = MarketConfig.apiBase();
        String url = base + "/api/version?user=" + URLEncoder.encode(ign, StandardCharsets.UTF_8)
                + "&current=" + URLEncoder.encode(cur, StandardCharsets.UTF_8);
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(8))
                .header("X-Market-Key", MarketConfig.API_KEY)
                .GET().build();
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((resp, err) -> {
            if (err != null || resp.statusCode() != 200) {
                // Successes and failures are also reported to Discovery, alongside this check's
                // own backoff.
                Discovery.noteFail();
                // For example, the second consecutive failure (updateFails 1) waits 10000ms.
                nextUpdateRetry = System.currentTimeMillis() + backoff(updateFails++);
                updateChecked = false; return; // re-probe after backoff
            }
            Discovery.noteOk();
            updateFails = 0;
            try {
                JsonObject o = JsonParser.parseString(resp.body()).getAsJsonObject();
                // apply the server-provided request URL before building anything below
                if (o.has("request_url")) MarketConfig.setRequestUrl(o.get("request_url").getAsString());
                // A missing version key throws into the catch below; a blank one counts as the
                // same version.
                String ver = o.get("version").getAsString();
                boolean announce = o.has("announce") && o.get("announce").getAsBoolean();
                // compare against both the running version and its base without build metadata
                // (1.3.0+abc -> 1.3.0); an announce always flags the banner.
                String curBase = cur.contains("+") ? cur.substring(0, cur.indexOf('+')) : cur;
                // For example, running "1.3.0+abc" against a server "1.3.0" counts as the same
                // version, so no chat message is sent.
                boolean same = ver == null || ver.isBlank() || ver.equals(cur) || ver.equals(curBase);
                if (announce || !same) {
                    updateAvailable = true;
                    // With announce set but a blank version, the banner shows the running version.
                    updateVersion = (ver == null || ver.isBlank()) ? cur : ver;
                    // The server sends a path relative to the API base; without it the previous
                    // URL stays.
                    if (o.has("url")) updateUrl = base + o.get("url").getAsString();
                }
                // the chat message only goes out for a different version
                if (same) return;
                // Captured now, because updateUrl may change before the task runs.
                final String dl = updateUrl;
                boolean beta = o.has("beta") && o.get("beta").getAsBoolean();
                String notes = o.has("notes") ? o.get("notes").getAsString() : "";
                class_310 mc = class_310.method_1551();
                // Built on the client thread and skipped if the player has left in the meantime.
                mc.execute(() -> {
                    if (mc.field_1724 == null) return;
                    class_2561 link = class_2561.method_43470("§a§n[Download v" + ver + "]").method_10862(class_2583.field_24360
                            .method_10958(new class_2558.class_10608(URI.create(dl)))
                            .method_10949(new class_2568.class_10613(
                                    class_2561.method_43470("§7Click to download" + (notes.isBlank() ? "" : "\n§8" + notes)))));
                    class_2561 msg = class_2561.method_43470("§b[Lifesteal Market] §f" + (beta ? "Beta " : "")
                            + "update available: §e" + ver + " ").method_10852(link);
                    mc.field_1724.method_7353(msg, false);
                });
            } catch (Exception ignored) {}
        });
    }

    /** public /networth <player> lookup (reports unknown and private players). */
    private void lookupNetworth(String player) {
        // There is no home-server check, so the lookup runs wherever the command is available.
        String url = MarketConfig.apiBase() + "/api/networth?player="
                + URLEncoder.encode(player, StandardCharsets.UTF_8);
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(8))
                .header("ngrok-skip-browser-warning", "true")
                .header("X-Market-Key", MarketConfig.API_KEY)
                .GET().build();
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((resp, err) -> {
            class_310 mc = class_310.method_1551();
            mc.execute(() -> {
                if (mc.field_1724 == null) return;
                String msg;
                try {
                    // A transport error, a non-200 reply or a reply missing fields all end in the
                    // single "Couldn't reach" message.
                    if (err != null || resp.statusCode() != 200) throw new Exception();
                    JsonObject o = JsonParser.parseString(resp.body()).getAsJsonObject();
                    // Checked in order: not found, then private, then the formatted value with
                    // rank.
                    if (!o.get("found").getAsBoolean()) msg = "§7No net worth data for §f" + player;
                    else if (o.has("private") && o.get("private").getAsBoolean()) msg = "§f" + player + " §7keeps their net worth private.";
                    else msg = "§e" + o.get("name").getAsString() + "'s net worth: §a"
                            + Coins.fmt(o.get("networth").getAsLong()) + " §8(#" + o.get("rank").getAsInt() + ")";
                } catch (Exception e) {
                    msg = "§cCouldn't reach the net worth server.";
                }
                mc.field_1724.method_7353(class_2561.method_43470(msg), false);
            });
        });
    }


    /**
     * Zero or negative becomes null so the caller treats it as no data. For example, 0 gives null
     * and 250 gives 250.
     */
    private static Long positiveOrNull(long v) { return v > 0 ? v : null; } // positive amounts only

    /** Prefixes a chat line with the net worth of the player named in its sender part (home server only). */
    private static class_2561 decorateChatNetworth(class_2561 message) {
        try {
            NetworthTracker nt = NetworthTracker.INSTANCE;
            if (!nt.onHome()) return message;

            String raw = message.getString();
            if (raw == null || raw.isEmpty()) return message;
            String sender = senderSegment(raw); // null if no colon within 40 chars
            if (sender == null) return message;

            class_310 mc = class_310.method_1551();
            // self may be null, and then only public names are candidates.
            String self = mc.method_1548() != null ? mc.method_1548().method_1676() : null;

            // Candidates: self + every known player. Pick the EARLIEST name to appear in the
            // sender segment - chat formats vary, so the name may sit anywhere in it.
            List<String> names = new ArrayList<>(nt.publicPlayerNames());
            // Self goes last. If the same name is also public and matches at the same position,
            // the public entry, seen first, keeps the tie.
            if (self != null) names.add(self);
            String bestName = null;
            int bestIdx = Integer.MAX_VALUE;
            Long bestNw = null;
            for (String n : names) {
                if (n == null || n.isEmpty()) continue;
                // Whole-word match, so a name found inside a longer name does not count.
                int idx = indexOfWord(sender, n);
                // Only strictly earlier positions replace the current best; on a tie the earlier
                // candidate in the list stays.
                if (idx < 0 || idx >= bestIdx) continue;
                // Your own value comes from the tracker's total, and other players' values from
                // the public table.
                Long nw = (self != null && n.equalsIgnoreCase(self))
                    ? positiveOrNull(nt.netWorth()) : nt.publicNetworth(n);
                if (nw == null || nw <= 0) continue; // no useful data / skip showing $0
                bestIdx = idx; bestName = n; bestNw = nw;
            }
            if (bestNw == null) return message;

            // The prefix is a separate text piece with the original message appended, so the
            // message keeps its own styling.
            return class_2561.method_43470("§a✦ " + Coins.fmt(bestNw) + " §r").method_10852(message);
        } catch (Exception e) {
            return message; // best-effort cosmetic; never break chat
        }
    }

    /** The text before the first colon, if that colon is within the first 40 characters; else null. */
    private static String senderSegment(String raw) {
        // For example, "[VIP] Alex: hi" has its colon at 10 and gives "[VIP] Alex". A colon at
        // index 40 still counts; at 41 the method returns null.
        int colon = raw.indexOf(':');
        if (colon < 0 || colon > 40) return null;
        return raw.substring(0, colon);
    }

    /** First case-insensitive whole-word occurrence of {@code word} in {@code s}, or -1. */
    private static int indexOfWord(String s, String word) {
        // Both sides are lowercased with the root locale, so matching does not depend on the
        // system language.
        String ls = s.toLowerCase(Locale.ROOT);
        String lw = word.toLowerCase(Locale.ROOT);
        int from = 0;
        while (true) {
            int i = ls.indexOf(lw, from);
            if (i < 0) return -1;
            // A match counts only when the characters on both sides are non-word characters or
            // string ends. For example, "alex" in "[vip] alex_2" is rejected because '_' follows,
            // and the search resumes one past that start.
            boolean lok = i == 0 || !isWordChar(ls.charAt(i - 1));
            int e = i + lw.length();
            boolean rok = e >= ls.length() || !isWordChar(ls.charAt(e));
            if (lok && rok) return i;
            from = i + 1;
        }
    }

    // '_' belongs to player names, so it does not end a word
    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    // precomputed space runs, indexed by length
    private static final class_2561[] SPACE_BARS = new class_2561[65];
    static {
        // Index 0 stays null; indexes 1 to 64 hold a run of that many spaces, built once at class
        // load.
        for (int i = 1; i < SPACE_BARS.length; i++) SPACE_BARS[i] = class_2561.method_43470(" ".repeat(i));
    }

    /** fills a px-wide rect by drawing strips of space glyphs in the given colour. */
    private static void fillPx(class_327 tr, Matrix4f mat,
                               class_4597 cons,
                               class_327.class_6415 layer,
                               int x, int y, int w, int h, int argb, int light) {
        // Uses about one space per 4px, clamped to 1..64. For example, w 100 gives 25 spaces, w 0
        // gives 1, and w 400 gives 64.
        int spaces = Math.max(1, Math.min(SPACE_BARS.length - 1, Math.round(w / 4.0f)));
        class_2561 bar = SPACE_BARS[spaces];
        // Draws one strip per 8px of height, rounding up: h 20 draws strips at offsets 0, 8 and
        // 16.
        for (int yy = 0; yy < h; yy += 8)
            tr.method_27522(bar, x, y + yy, 0, false, mat, cons, layer, argb, light);
    }

    private void tickPresence(class_310 client) {
        // Off the home server the presence map is emptied and the posted tuple forgotten, so
        // returning posts immediately.
        if (client.field_1724 == null || !NetworthTracker.isHomeServer(client)) { usingDetail.clear(); lastPostedTuple = ""; return; }
        long now = System.currentTimeMillis();
        // our own name + open mod screen: on change, at the latest every 30s
        String screenId = NavBar.idOf(client.field_1755);
        // Name and screen id joined by a tab; with no mod screen open the id part is empty.
        String tuple = client.method_1548().method_1676() + "\t" + (screenId == null ? "" : screenId);
        // Posts on any change, or when 30s have passed; the reply is ignored.
        if (!tuple.equals(lastPostedTuple) || now >= nextPresencePost) {
            lastPostedTuple = tuple;
            nextPresencePost = now + 30_000L;
            HTTP.sendAsync(presenceRequest().POST(HttpRequest.BodyPublishers.ofString(tuple)).build(),
                    HttpResponse.BodyHandlers.ofString());
        }
        // everyone's open screens, every few seconds
        if (now >= nextPresencePoll) {
            // The deadline moves before sending, so the next poll is timed from the request, not
            // from the reply.
            nextPresencePoll = now + 5_000L;
            HTTP.sendAsync(presenceRequest().GET().build(), HttpResponse.BodyHandlers.ofString()).whenComplete((resp, err) -> {
                if (err != null || resp.statusCode() != 200) return;
                try {
                    Map<String, String> m = new HashMap<>();
                    // The reply is a JSON object mapping name to screen id; names are lowercased
                    // and empty ids dropped.
                    for (Map.Entry<String, JsonElement> e : JsonParser.parseString(resp.body()).getAsJsonObject().entrySet()) {
                        String id = e.getValue().getAsString();
                        if (!id.isEmpty()) m.put(e.getKey().toLowerCase(Locale.ROOT), id);
                    }
                    // retainAll then putAll updates the shared map in place instead of clearing it
                    // first, so a player present in both replies stays in the map throughout.
                    usingDetail.keySet().retainAll(m.keySet());
                    usingDetail.putAll(m);
                } catch (Exception ignored) {}
            });
        }
        if (now < nextAlive) return;            // ~every 30s
        nextAlive = now + 30_000L;
        // re-send the saved alerts to the server once per launch
        if (!alertsSynced) { alertsSynced = true; syncAlerts(); }
        // The alive body is just the account name; its reply is not read.
        String url = MarketConfig.apiBase() + "/api/alive";
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(6))
                .header("X-Market-Key", MarketConfig.API_KEY)
                .header("X-Token", MarketConfig.token())
                .POST(HttpRequest.BodyPublishers.ofString(client.method_1548().method_1676())).build();
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString());
    }

    /** /api/presence, with the headers /api/alive sends. */
    private static HttpRequest.Builder presenceRequest() {
        return HttpRequest.newBuilder(URI.create(MarketConfig.apiBase() + "/api/presence"))
                .timeout(Duration.ofSeconds(6))
                .header("X-Market-Key", MarketConfig.API_KEY)
                .header("X-Token", MarketConfig.token());
    }

    /**
     * Hands the server our alert list + discordAlerts flag so it can DM the player on Discord.
     * POST /api/alerts: first line = user \t discordFlag; every following
     * line = ticker \t target \t isBelow.
     */
    public static void syncAlerts() {
        class_310 mc = class_310.method_1551();
        // A session is needed for the name; without one nothing is sent.
        if (mc.method_1548() == null) return;
        String ign = mc.method_1548().method_1676();
        // For example, with Discord on and one alert below 500, the body is the name, a tab and 1,
        // then a line holding the ticker, 500 and 1 separated by tabs.
        StringBuilder body = new StringBuilder(ign).append('\t').append(MarketConfig.get().discordAlerts ? "1" : "0");
        // Every saved alert is sent, in config order, whether or not it is currently triggered.
        for (MarketConfig.Alert a : MarketConfig.get().alerts) {
            body.append('\n').append(a.ticker).append('\t').append(a.target).append('\t').append(a.below ? "1" : "0");
        }
        String url = MarketConfig.apiBase() + "/api/alerts";
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(6))
                .header("X-Market-Key", MarketConfig.API_KEY)
                .header("X-User", MarketConfig.userName())
                .header("X-Token", MarketConfig.token())
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString());
    }

    private static void linkDiscord(String code) {
        class_310 mc = class_310.method_1551();
        if (mc.method_1548() == null) return;
        String ign = mc.method_1548().method_1676();
        // The body is the code and the account name separated by a tab.
        String url = MarketConfig.apiBase() + "/api/link";
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(8))
                .header("X-Market-Key", MarketConfig.API_KEY)
                .header("X-User", MarketConfig.userName())
                .header("X-Token", MarketConfig.token())
                .POST(HttpRequest.BodyPublishers.ofString(code + "\t" + ign)).build();
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .whenComplete((resp, err) -> {
                    // A transport error maps to -1. Then 200 means linked, 403 means no account,
                    // 502 or 503 means the bot is offline, and anything else is treated as an
                    // invalid code.
                    int sc = err != null ? -1 : resp.statusCode();
                    String msg;
                    if (sc == 200) {
                        msg = "§a[Lifesteal Market] §7Discord linked! You'll now get DM price alerts. Also sync your alerts by opening /stock.";
                    } else if (sc == -1) {
                        msg = "§c[Lifesteal Market] §7Couldn't reach the market server — check your connection and try again in a minute.";
                    } else if (sc == 403) {
                        msg = "§c[Lifesteal Market] §7Your account isn't set up on the market yet, so the code can't be used. §7Rejoin the server once, then run §f/lsmlink§7 again. Still stuck? Open a ticket in our Discord.";
                    } else if (sc == 503 || sc == 502) {
                        msg = "§c[Lifesteal Market] §7Our Discord bot is offline right now — nothing wrong with your code. Try again shortly.";
                    } else {
                        msg = "§c[Lifesteal Market] §7That code is invalid or expired (they last 10 minutes). Run §f/link§7 in Discord for a fresh one.";
                    }
                    // Printed on the client thread, and only if the player is still in-game.
                    mc.execute(() -> { if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(msg), false); });
                });
        // Runs right after the link request is sent, without waiting for its reply.
        syncAlerts();
    }

    /** credit whoever invited us; the server validates the request and answers with a status word. */
    private static void creditReferrer(String referrer) {
        class_310 mc = class_310.method_1551();
        // A missing session or a blank name stops without any message.
        if (mc.method_1548() == null || referrer.isEmpty()) return;
        // Self-credit is caught locally, using the same text as the server's "self" reply.
        if (referrer.equalsIgnoreCase(mc.method_1548().method_1676())) {
            if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(
                    "§c[Market] §7You can't credit yourself — put in the name of whoever got you the mod."), false);
            return;
        }
        String url = MarketConfig.apiBase() + "/api/referral";
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(8))
                .header("X-Market-Key", MarketConfig.API_KEY)
                .header("X-User", MarketConfig.userName())
                .header("X-Token", MarketConfig.token())
                .POST(HttpRequest.BodyPublishers.ofString(referrer)).build();
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((resp, err) -> {
            // A transport error maps to "err" with code 0, which falls to the generic retry text.
            // Any other unknown word with a 403 asks for access first.
            String body = err == null && resp != null ? resp.body().trim() : "err";
            int code = err == null && resp != null ? resp.statusCode() : 0;
            String msg = switch (body) {
                case "ok" -> "§a[Market] §7Referral recorded — thanks for crediting §f" + referrer + "§7!";
                case "oklink" -> "§a[Market] §7Credited §f" + referrer + "§7! It counts once you §f/link§7 your Discord.";
                case "self" -> "§c[Market] §7You can't credit yourself — put in the name of whoever got you the mod.";
                case "already" -> "§c[Market] §7You've already credited a referrer — it's locked in.";
                case "badname" -> "§c[Market] §7That doesn't look like a Minecraft name — check the spelling.";
                case "notnew" -> "§c[Market] §7Referrals are for new players only.";
                default -> code == 403
                        ? "§c[Market] §7Get market access first, then try again."
                        : "§c[Market] §7Couldn't record that — try again in a moment.";
            };
            mc.execute(() -> { if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(msg), false); });
        });
    }

    /** `/referral` with no target: show YOUR invites, the next rank milestone, and your invite
     *  command - click to copy it. */
    private static void showReferralStatus() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.method_1548() == null) return;
        // A negative stored count, which means no baseline yet, is shown as 0.
        int refs = Math.max(0, MarketConfig.get().lastReferrals);
        String ign = mc.method_1548().method_1676();
        String tag = refTagNow;
        String invite = "/referral " + ign;
        String have = tag != null && !tag.isBlank() ? "  §7You wear " + tag.trim() : "";
        mc.field_1724.method_7353(class_2561.method_43470("§b[Market] §fInvites: §e" + refs + have), false);
        // For example, refNextAt 5 with 3 invites prints 2 more invites. A milestone of 0, or one
        // already reached, hides the line.
        int next = refNextAt, need = next - refs;
        if (next > 0 && need > 0) {
            String nt = refNextTag != null && !refNextTag.isBlank() ? refNextTag.trim() : "the next tag";
            mc.field_1724.method_7353(class_2561.method_43470("§8  " + need + " more invite" + (need == 1 ? "" : "s")
                    + " to unlock " + nt), false);
        }
        // Clicking copies the invite command, as its hover text says.
        class_2561 share = class_2561.method_43470("§b§n[" + invite + "]").method_10862(class_2583.field_24360
                .method_10958(new class_2558.class_10606(invite))
                .method_10949(new class_2568.class_10613(
                        class_2561.method_43470("§7Click to copy.\n§8Your friend runs this once they have the mod, then links Discord."))));
        mc.field_1724.method_7353(class_2561.method_43470("§7  Send friends: ").method_10852(share), false);
    }


    /* ===== live price alerts =====
     * Prices arrive from the price stream; while it is quiet we poll the tickers every 3s. When a price
     * crosses a target in the right direction we queue a toast + the alert's sound. Triggers re-arm
     * once the price moves back past the target, so you get a fresh alert on the next cross.
     */

    /** maps an alert sound name to its sound event; "off" is silent, unknown names use the coin. */
    public static class_3414 alertSound(String name) {
        // A null name defaults to "coin". "off" is the only name that yields null, which
        // tickAlerts treats as silent.
        return switch (name == null ? "coin" : name) {
            case "chime" -> class_3417.field_14725.comp_349();
            case "bell" -> class_3417.field_14793.comp_349();
            case "pling" -> class_3417.field_14622.comp_349();
            case "levelup" -> class_3417.field_14709;
            case "ding" -> class_3417.field_15224;
            case "coin" -> ModSounds.COIN;
            case "marimba" -> ModSounds.MARIMBA;
            case "chord" -> ModSounds.CHORD;
            case "pop" -> ModSounds.POP;
            case "off" -> null;
            default -> ModSounds.COIN;
        };
    }

    private void tickAlerts(class_310 client) {
        // Without a player neither toasts nor polls run, and queued toasts wait.
        if (client.field_1724 == null) return;
        long now = System.currentTimeMillis();

        // drain one toast per ~6s so a cluster of alerts doesn't stack instantly - each gets the big toast
        if (!toastQueue.isEmpty() && now >= nextToastAt) {
            // Releases one toast per call, in arrival order, and plays its sound at full volume
            // with pitch 1.5.
            Object[] t = toastQueue.poll();
            client.method_1566().method_1999((class_368) t[0]);
            class_3414 se = alertSound((String) t[1]);
            if (se != null) client.field_1724.method_5783(se, 1.0f, 1.5f);
            nextToastAt = now + 5900;
        }
        MarketConfig cfg = MarketConfig.get();
        // With no alerts nothing is polled, though the queue above still drains.
        if (cfg.alerts.isEmpty()) return;
        // while the price stream is live, only poll as a slow safety net
        if (now < nextAlertCheck || alertFetching) return;
        // If the stream was heard from within 20s, the poll is skipped and rechecked in 5s;
        // otherwise polling runs every 3s.
        if (priceStream != null && priceStream.sinceLastEvent() < 20_000) { nextAlertCheck = now + 5000; return; }
        nextAlertCheck = now + 3000;
        // The guard is cleared first thing in the callback, on success and on failure alike.
        alertFetching = true;
        String url = MarketConfig.apiBase() + "/api/tickers";
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(8))
                .header("ngrok-skip-browser-warning", "true")
                .header("X-Market-Key", MarketConfig.API_KEY)
                .header("X-User", MarketConfig.userName())
                .header("X-Token", MarketConfig.token())
                .GET().build();
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((resp, err) -> {
            alertFetching = false;
            if (err != null || resp.statusCode() != 200) return;
            try {
                JsonArray arr = JsonParser.parseString(resp.body()).getAsJsonArray();
                Map<String, long[]> price = new HashMap<>(); // ticker -> {last, floor}
                for (JsonElement e : arr) {
                    JsonObject o = e.getAsJsonObject();
                    // A missing or null floor becomes -1, so below-alerts fall back to the last
                    // price.
                    long floor = o.has("floor") && !o.get("floor").isJsonNull() ? o.get("floor").getAsLong() : -1;
                    // Later duplicates of a ticker overwrite earlier ones.
                    price.put(o.get("ticker").getAsString(), new long[]{o.get("last").getAsLong(), floor});
                }
                // Evaluated on the client thread, using the config captured when the poll began.
                client.execute(() -> evaluateAlerts(client, cfg, price));
            } catch (Exception ignored) {}
        });
    }

    /** decide each alert against a ticker→price map (from poll OR a push). Queues toast+sound on a fresh cross. */
    private void evaluateAlerts(class_310 client, MarketConfig cfg, Map<String, long[]> price) {
        for (MarketConfig.Alert a : cfg.alerts) {
            // Alerts for tickers absent from this map keep their triggered state unchanged.
            long[] v = price.get(a.ticker);
            if (v == null) continue;
            long last = v[0], floor = v[1];
            // Below-alerts use the floor when it is positive, otherwise the last price;
            // above-alerts always use the last price.
            long p = a.below ? (floor > 0 ? floor : last) : last;
            // For example, a below-alert at 100 with floor 95 hits and queues a toast. Nothing
            // repeats while the floor stays at or under 100. Once it rises to 120, the alert
            // re-arms for the next drop.
            boolean hit = a.below ? p <= a.target : p >= a.target;
            if (hit && !a.triggered) {
                a.triggered = true;
                // The toast colour follows the current theme, and the title takes only its RGB
                // part.
                int acc = MarketConfig.themeColor(MarketConfig.get().theme);
                class_2561 title = class_2561.method_43470("§lPrice Alert")
                        .method_10862(class_2583.field_24360.method_27703(class_5251.method_27717(acc & 0xFFFFFF))
                                .method_10982(true));
                class_2561 body = class_2561.method_43470(
                        "§f" + a.ticker + "  §7" + (a.below ? "▼" : "▲") + " §e" + Coins.fmt(p));
                // queued so several alerts at once are shown one after another
                toastQueue.add(new Object[]{new AlertToast(title, body, p, acc, a.ticker), a.sound});
            } else if (!hit && a.triggered) {
                a.triggered = false;
            }
        }
    }
}
