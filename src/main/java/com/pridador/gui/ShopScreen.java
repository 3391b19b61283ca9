package com.pridador.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pridador.Coins;
import com.pridador.MarketConfig;
import com.pridador.Nameplate;
import com.pridador.NetworthTracker;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_407;
import net.minecraft.class_437;
import net.minecraft.class_490;
import net.minecraft.class_5250;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * The market store: featured bundles on top, then the catalogue one section per
 * category. Clicking a card opens an inspect modal with a live preview, gifting
 * and a buy button.
 */
@Environment(EnvType.CLIENT)
public class ShopScreen extends class_437 {

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5L)).build();

    /** How long picking something live-previews it. */
    private static final long PREVIEW_MS = 8000L;
    /** Longer when the card shows on your nameplate. */
    private static final long PLATE_MS = 12000L;
    private final class_437 parent;

    /** A buyable/giftable cosmetic from the shop catalogue. */
    @Environment(EnvType.CLIENT)
    record StoreItem(String id, String type, String name, String payload, String price,
                     boolean inShop, boolean returning, int owners, String wornBy) {}

    /** A clickable card region, in unscaled gui coordinates. */
    @Environment(EnvType.CLIENT)
    private record Hit(int x1, int y1, int x2, int y2, StoreItem item, boolean isTry) {}

    private int C_ACCENT = 0xFF39D0FF;
    private int C_ACC_DIM = 0x5539D0FF;
    private int C_PANEL  = 0xFF070C18;

    private int px, py, pw, ph, cl, cr, cardW, cardH;
    private int heroH;             // preview band height on each card
    private int featH;
    private int viewTop, viewBot;
    private int bundleH;           // bundle page height
    private double uiScale = 1.0;   // the window fitted to the screen, pivoted about its centre
    private volatile List<StoreItem> store = null;
    private volatile boolean closed = false;
    /** Where the Buy button goes; the store response may override it. */
    private volatile String buyUrl = "https://store.example/shop";
    /** When the weekly stock rotates, epoch ms (0 = unknown) — drives the countdown. */
    private volatile long rotatesAt = 0L;
    private volatile boolean fetched = false;
    private volatile boolean fetchFailed = false;
    private volatile long nextFetchAt = 0L;

    // ---- smooth scroll ----
    private double scrollTarget = 0, scrollPos = 0;
    private long lastAnimMs = System.currentTimeMillis();

    private double effScale = 1.0;
    private final List<Hit> hits = new ArrayList<>();
    private long previewEndsAt = 0L;
    private long previewSpan = PREVIEW_MS;

    /** Cursor in raw screen space — read each frame so the player model's gaze follows it. */
    private float rawMx, rawMy;
    /**
     * Static, so a failed model draw keeps the head fallback for the rest of the session.
     */
    private static boolean modelOff = false;          // model rendering failed; player-head fallback

    /** When the screen opened — drives {@link Ui#openPop}'s ease-in. */
    private final long openedAt = System.currentTimeMillis();

    private StoreItem inspect;
    private int[] inspectFrom;   // {x1,y1,x2,y2} gui-space of the card that opened it
    private long inspectAt, inspectCloseAt;
    private boolean inspectClosing;
    private int[] modalR, btnTryR, btnBuyR, btnGiftR;   // popup geometry, gui-space (also used to hit-test clicks)
    private boolean giftMode = false;
    private class_342 giftField;

    /** Whether the gift username box is taking keystrokes. */
    public boolean typing() {
        return giftMode && giftField != null;
    }

    private String giftName = "";
    private static final String CUR = "$";
    private static final long THEME_TRY_MS = 5000L;

    public ShopScreen(class_437 parent) {
        super(class_2561.method_43470("Shop"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Pick up a nameplate preview that's still running so the countdown bar continues.
        final long nameArmed = Nameplate.previewEndsAt();
        // A positive value means a nameplate preview is still armed from an earlier visit to this
        // screen. Its 12 s span keeps the countdown bar's proportion correct.
        if (nameArmed > 0) {
            previewEndsAt = nameArmed;
            previewSpan = PLATE_MS;
        }
        // Likewise a background/accent preview that's still running.
        final long wash = Math.max(MarketConfig.previewBgUntil, MarketConfig.previewAccentUntil);
        // This only takes over if the background or accent preview runs later than the nameplate
        // one, so the bar always tracks whichever preview ends last.
        if (wash > System.currentTimeMillis() && wash > previewEndsAt) {
            previewEndsAt = wash;
            previewSpan = PREVIEW_MS;
        }
        final int themeAccent = MarketConfig.themeColor(MarketConfig.get().theme);
        C_ACCENT = themeAccent;
        // The same accent hue at alpha 0x55, for dimmed strokes.
        C_ACC_DIM = (themeAccent & 0xFFFFFF) | 0x55000000;
        final int themePanel = 0xFF000000 | (themeAccent & 0xFFFFFF);
        // The panel is a dark base tinted 14% toward the theme colour, with full alpha forced.
        C_PANEL = StyledButton.lerpColor(0xFF080D18, themePanel, 0.14f);

        pw = 560; ph = 320;
        double frac = MarketConfig.guiFrac();
        // The fixed 560×320 layout is scaled up to the configured fraction of the screen, limited
        // by whichever axis is tighter. For example, a 1120×640 screen with frac 0.9 gives
        // min(1008/560, 576/320) = 1.8.
        uiScale = Math.min(field_22789 * frac / pw, field_22790 * frac / ph);
        px = (field_22789 - pw) / 2; py = (field_22790 - ph) / 2;
        cl = px + 12; cr = px + pw - 12;
        // 536 px of inner width, less three 8 px gaps, split four ways: (536 − 24) / 4 = 128 px
        // per card.
        cardW = (cr - cl - 24) / 4; cardH = 104;
        heroH = 68; featH = 58;
        viewTop = py + 40; viewBot = py + ph - 22;
        // The view is 320 − 22 − 40 = 258 px tall, so a bundle page is (int)(258 × 0.86) = 221 px
        // and part of the next page peeks in below it.
        bundleH = (int) ((viewBot - viewTop) * 0.86);

        method_37063(new StyledButton(cr - 56, py + 7, 56, 17,
                Ui.label("Back", C_ACCENT), () -> {
            if (field_22787 != null) field_22787.method_1507(parent);
        }).accent(C_ACCENT));

        // ✿ STYLE — jump to your wardrobe mid-shop.
        method_37063(new StyledButton(cr - 120, py + 7, 60, 17,
                class_2561.method_43470("§d✿ Style"), () -> {
            if (field_22787 != null) field_22787.method_1507(new CustomizeScreen(this));
        })
                .accent(C_ACCENT)
                .tooltip("§dYour wardrobe",
                        "§7Apply everything you own."));

        // The catalogue is fetched once per screen instance. Re-init, for example after a resize,
        // does not fetch it again.
        if (!fetched) { fetched = true; fetchStore(); }
    }

    private List<StoreItem> byType(String t) {
        List<StoreItem> out = new ArrayList<>();
        if (store != null) for (StoreItem s : store) if (s.type().equals(t)) out.add(s);
        return out;
    }

    private List<StoreItem> buyables() {
        List<StoreItem> out = new ArrayList<>();
        if (store != null) for (StoreItem s : store)
            // bundles lead the shop as pages; everything else files into its category below
            if (!s.type().equals("bundle") && s.inShop()) out.add(s);
        return out;
    }

    /** The store entry with the given id, or null — for resolving a bundle's
     *  members back to their own name/payload. */
    private StoreItem find(String id) {
        // Ids from bundle payloads are trimmed and compared ignoring case, so "a, B" resolves the
        // same as "a,b". A member that matches nothing gives null, and every caller skips it.
        if (store != null) for (StoreItem s : store)
            if (s.id().equalsIgnoreCase(id.trim())) return s;
        return null;
    }

    /** The bundle that leads the shop: the one with the biggest saving, else the first. */
    private StoreItem featured() {
        List<StoreItem> bundles = byType("bundle");
        if (bundles.isEmpty()) return null;
        StoreItem best = bundles.get(0);
        double bestSave = -1.0;
        for (StoreItem b : bundles) {
            // Ties keep the earlier bundle, because only a strictly larger saving replaces it. If
            // no bundle has a saving, the first one in catalogue order leads.
            Double s = savings(b);
            if (s != null && s > bestSave) { bestSave = s; best = b; }
        }
        return best;
    }

    /** Pulls the catalogue from /api/store. {@code owners} is how many hold the item. */
    private void fetchStore() {
        HttpRequest req = HttpRequest
                .newBuilder(URI.create(MarketConfig.apiBase() + "/api/store"))
                .timeout(Duration.ofSeconds(8L)).header("X-Market-Key", MarketConfig.API_KEY).GET().build();
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString())
            .whenComplete((resp, err) -> {
                // When err is set, resp is null; the short-circuit keeps statusCode() from being
                // called on it.
                boolean ok = err == null && resp.statusCode() == 200;
                if (ok) {
                    fetchFailed = false;
                    try {
                        // Any parse error below counts as a failed fetch: the catalogue keeps its
                        // previous value (null on first load) and the retry below is scheduled.
                        JsonObject root = JsonParser.parseString(resp.body()).getAsJsonObject();
                        if (root.has("buy")) buyUrl = root.get("buy").getAsString();
                        closed = root.has("closed") && root.get("closed").getAsBoolean();
                        if (root.has("rotatesAt")) rotatesAt = root.get("rotatesAt").getAsLong();
                        List<StoreItem> l = new ArrayList<>();
                        for (JsonElement el : root.getAsJsonArray("items")) {
                            JsonObject o = el.getAsJsonObject();
                            l.add(new StoreItem(o.get("id").getAsString(), o.get("type").getAsString(),
                                    o.get("name").getAsString(),
                                    o.has("payload") ? o.get("payload").getAsString() : "",
                                    o.has("price") ? o.get("price").getAsString() : "",
                                    !o.has("inShop") || o.get("inShop").getAsBoolean(),
                                    o.has("returning") && o.get("returning").getAsBoolean(),
                                    o.has("owners") ? o.get("owners").getAsInt() : 0,
                                    o.has("wornBy") ? o.get("wornBy").getAsString() : ""));
                        }
                        // Bundles sort first, then backgrounds, name colours, tags, gradients, the
                        // any* unlocks and everything else. List.sort is stable, so items of the
                        // same rank keep the order the server sent.
                        l.sort((x, y) -> Integer.compare(rank(x), rank(y)));
                        // The list is fully built and sorted before it is published to the
                        // volatile field, so the render thread never sees a half-filled catalogue.
                        store = l;
                    } catch (Exception e) { ok = false; }
                }
                if (!ok) {
                    fetchFailed = true;
                    // retry on a timer, picked up by the render loop
                    nextFetchAt = System.currentTimeMillis() + 3000;
                    // This runs on the HTTP client's thread. Clearing fetched lets the render
                    // loop, which checks it while the catalogue is still null, start the retry
                    // once nextFetchAt has passed.
                    fetched = false;
                }
            });
    }

    /** "rotates in 2d 4h" style countdown for the weekly reset, or null if unknown. */
    private String rotateIn() {
        long ms = rotatesAt - System.currentTimeMillis();
        // Returns null when the time is unknown (0) or already past, and the headings then omit
        // the countdown.
        if (rotatesAt <= 0 || ms <= 0) return null;
        // Example: 187,200,000 ms gives d = 2 and h = 4, which shows "2d 4h". Under a day it shows
        // hours and minutes; under an hour, minutes only.
        long d = ms / 86_400_000, h = ms / 3_600_000 % 24, min = ms / 60_000 % 60;
        String t = d > 0 ? d + "d " + h + "h" : h > 0 ? h + "h " + min + "m" : min + "m";
        return "§6⌛ rotates in " + t;
    }

    private static int rank(StoreItem s) {
        return switch (s.type()) {
            case "bundle" -> 0; case "bg" -> 1; case "nametag" -> 2; case "tag" -> 3;
            case "gradientname" -> 4; case "anytag", "anygui", "anygradient" -> 5;
            default -> 6; };
    }

    /** TRY: theme cards swap the whole menu to StockScreen for a short preview. */
    private void tryItem(StoreItem s) {
        if (s.type().equals("theme")) {
            // Themes do not use the in-shop preview. They swap the whole menu for THEME_TRY_MS (5
            // s), so the modal and gift form are dropped first.
            MarketConfig.previewThemeFor(s.id(), Ui.strip(s.name()), s.payload(), THEME_TRY_MS);
            inspect = null;
            giftMode = false; giftField = null;
            if (field_22787 != null)
                field_22787.execute(() -> field_22787.method_1507(new StockScreen(null, "")));
            return;
        }
        preview(s);
        closeInspect();
    }

    /** Live-previews the item, arming its nameplate demo. */
    private void preview(StoreItem s) { preview(s, true); }

    /**
     * @param plateDemo when false, don't clear the nameplate first — used for a
     *        bundle's members so each one adds to the same preview.
     */
    private void preview(StoreItem s, boolean plateDemo) {
        long now = System.currentTimeMillis();
        boolean plate = isPlate(s);
        long until = now + (plate ? PLATE_MS : PREVIEW_MS);
        // A new preview only ever extends the countdown, never shortens it, so trying a short item
        // during a longer preview keeps the longer bar.
        if (until > previewEndsAt) { previewEndsAt = until; previewSpan = plate ? PLATE_MS : PREVIEW_MS; }
        // Clear first, then arm below, so an older preview part doesn't linger next to the new one.
        if (plateDemo && plate) Nameplate.armClear(until);

        switch (s.type()) {
            case "theme" -> { MarketConfig.previewAccent = Ui.argb(s.payload(), 0xFFFF8FBF); MarketConfig.previewAccentUntil = until; }
            case "anygui" -> { MarketConfig.previewAccent = -1; MarketConfig.previewAccentUntil = until; }
            case "bg" -> { MarketConfig.previewBg = s.payload(); MarketConfig.previewBgUntil = until; }
            // Members are previewed with plateDemo false, so the plate is not cleared between them
            // and each member's tag and spec build up in one preview.
            case "bundle" -> { for (String m : s.payload().split(",")) { StoreItem it = find(m); if (it != null) preview(it, false); } }
            default -> {   // a name-carrying card: show it above the player's head
                String[] l = plateLook(s);
                if (!l[0].isEmpty()) Nameplate.armTag(l[0], until);
                if (!l[1].isEmpty()) Nameplate.armSpec(l[1], until);
            }
        }
    }

    /** The plate parts a store card puts on your head: [tag, name-spec].
     *  A bundle takes the first tag and the first name spec among its members. */
    private String[] plateLook(StoreItem it) {
        return switch (it.type()) {
            case "tag" -> new String[]{it.payload(), ""};
            // Name specs are stored without '#', matching how the name colour and gradient
            // previews read them.
            case "nametag", "gradientname" -> new String[]{"", it.payload().replace("#", "")};
            case "anytag" -> new String[]{"", "rainbow"};
            case "anygradient" -> new String[]{"", "rainbowgrad"};
            case "bundle" -> {
                String tg = "", sp = "";
                for (String mId : it.payload().split(",")) {
                    StoreItem m = find(mId);
                    if (m == null) continue;
                    String[] l = plateLook(m);
                    // Only the first non-empty tag and spec among the members are kept; later
                    // members cannot overwrite them.
                    if (tg.isEmpty()) tg = l[0];
                    if (sp.isEmpty()) sp = l[1];
                }
                yield new String[]{tg, sp};
            }
            default -> new String[]{"", ""};
        };
    }

    /** Whether a card's preview shows on your nameplate. */
    private boolean isPlate(StoreItem it) {
        String[] l = plateLook(it);
        return !l[0].isEmpty() || !l[1].isEmpty();
    }

    /**
     * Buy (or gift) via the store link — explains in chat which username to enter,
     * then asks for confirmation before opening the link.
     */
    private void buy(StoreItem s) {
        if (field_22787 == null) return;
        // A gift may be for something you already own yourself.
        boolean gift = giftMode && !giftName.isBlank();
        // Buying something you already own does nothing, but a gift with a recipient typed in
        // passes this check.
        if (!gift && MarketConfig.ownsItem(s.id())) return;
        if (field_22787.field_1724 != null) {
            String me = field_22787.method_1548() != null
                    ? field_22787.method_1548().method_1676() : "your username";
            field_22787.field_1724.method_7353(class_2561.method_43470(gift
                    ? "§d[Shop] §7Gifting §f" + Ui.strip(s.name()) + " §7to §b" + giftName.trim()
                            + "\n§7At checkout enter §b" + giftName.trim() + "§7 as the username —"
                            + " §fnot your own§7 — or it unlocks on your account instead."
                            + " It arrives within a minute."
                    : "§d[Shop] §7Buying §f" + Ui.strip(s.name())
                    + "\n§7At checkout enter your exact username §b" + me
                    + "§7. It unlocks automatically within a minute — no ticket needed."), false);
        }
        // The link is opened only after the player confirms, and this screen is restored either
        // way, so the shop state survives.
        field_22787.method_1507(new class_407(ok -> {
            if (ok) class_156.method_668().method_670(buyUrl);
            field_22787.method_1507(this);
        }, buyUrl, true));
    }

    // ── coordinate mapping (scaled window) ──
    private double toGuiX(double x) { return (x - field_22789 / 2.0) / uiScale + field_22789 / 2.0; }
    private double toGuiY(double y) { return (y - field_22790 / 2.0) / uiScale + field_22790 / 2.0; }

    /** Convert a layout (gui-space) coordinate into on-screen space using this
     *  frame's scale — for renderers that draw in screen space. */
    private int toScreenX(double gx) { return (int) Math.round(field_22789 / 2.0 + (gx - field_22789 / 2.0) * effScale); }
    private int toScreenY(double gy) { return (int) Math.round(field_22790 / 2.0 + (gy - field_22790 / 2.0) * effScale); }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // Returning true consumes the wheel event, so nothing behind the modal scrolls.
        if (inspect != null) return true;   // a modal owns the wheel; don't scroll behind it
        double gy = toGuiY(mouseY), gx = toGuiX(mouseX);
        if (gx >= px && gx <= px + pw && gy >= py && gy <= py + ph) {
            // Each wheel notch moves the target 64 px. The smoothing in the render loop carries
            // the position there.
            scrollTarget = clampScroll(scrollTarget - vertical * 64);
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (giftMode && inspect != null) {
            if (input.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {   // escape leaves gift mode, not the modal
                giftMode = false; giftName = ""; giftField = null; return true;
            }
            // Enter only sends once a name is typed. The modal is cleared before buy() switches
            // screens.
            if (input.comp_4795() == 257 && !giftName.isBlank()) {   // enter sends it
                StoreItem s = inspect; inspect = null; buy(s); return true;
            }
            // The field's text is copied back after every key, so giftName always matches the box.
            if (giftField != null && giftField.method_25404(input)) { giftName = giftField.method_1882(); return true; }
        }
        // Esc closes the modal first; only with no modal open does it leave the screen.
        if (input.comp_4795() == GLFW.GLFW_KEY_ESCAPE && inspect != null) {
            closeInspect(); return true;
        }
        return super.method_25404(input);
    }

    @Override
    public boolean method_25400(class_11905 input) {
        // While gifting, every typed character feeds the username field.
        if (giftMode && inspect != null) {
            if (giftField != null) { giftField.method_25400(input); giftName = giftField.method_1882(); }
            return true;
        }
        return super.method_25400(input);
    }

    @Override
    public void method_25419() { Ui.escBack(field_22787, parent); }

    private double clampScroll(double s) {
        int viewH = viewBot - viewTop;
        return Math.max(0, Math.min(s, Math.max(0, contentHeight() - viewH)));
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // The nav bar is checked before the closed veil, so it still works while the shop is
        // closed.
        if (NavBar.click(click.comp_4798(), click.comp_4799(), this)) return true;
        if (closed) return true;   // nothing beneath a COMING SOON overlay is clickable
        double gx = toGuiX(click.comp_4798()), gy = toGuiY(click.comp_4799());
        if (inspect != null) {
            // Mid-close: swallow everything so a click can't punch through the dissolving card.
            if (inspectClosing) return true;
            // btnTryR and the other button rects are null until the zoom has nearly finished, so
            // these tests fail while the modal grows.
            if (in(btnTryR, gx, gy)) { tryItem(inspect); return true; }
            if (btnGiftR != null && in(btnGiftR, gx, gy)) {
                // Toggling either way clears the typed name.
                giftMode = !giftMode; giftName = "";
                // Entering gift mode opens a focused username box.
                if (giftMode) {
                    giftField = new class_342(field_22793, 0, 0, 10, 12, class_2561.method_43470("IGN"));
                    giftField.method_1880(16);
                    giftField.method_1858(false);
                    giftField.method_1888(true);
                    giftField.method_25365(true);
                    method_25395(null);   // no focused child: keys reach the box through this screen
                } else giftField = null;
                return true;
            }
            if (btnBuyR != null && in(btnBuyR, gx, gy)) {
                StoreItem s = inspect; inspect = null; buy(s); return true;
            }
            // Clicking outside the modal closes it; a click on its own body does nothing.
            if (modalR == null || !in(modalR, gx, gy)) { closeInspect(); return true; }
            return true;
        }
        // Clicks outside the scroll view go to the widgets with the position converted into gui
        // space.
        if (gy < viewTop || gy > viewBot) { return super.method_25402(new class_11909(gx, gy, click.comp_4800()), doubled); }
        // REQUEST A CUSTOM COSMETIC — opens the ticket link.
        if (in(requestRow, gx, gy)) { StyledButton.playClick(); openDiscord(); return true; }
        // Hit rects are rebuilt every frame by the draw calls, so they always match the scroll
        // position that was last drawn.
        for (Hit hb : hits) {
            if (gx >= hb.x1() && gx <= hb.x2() && gy >= hb.y1() && gy <= hb.y2()) {
                openInspect(hb.item(), hb.x1(), hb.y1(), hb.x2(), hb.y2());
                return true;
            }
        }
        return super.method_25402(new class_11909(gx, gy, click.comp_4800()), doubled);
    }

    /**
     * A null rect never matches, which is how hidden or disabled buttons are left out.
     */
    private static boolean in(int[] r, double x, double y) {
        return r != null && x >= r[0] && y >= r[1] && x <= r[2] && y <= r[3];
    }

    /** Open the modal, growing out of the rect of the card that was clicked. */
    private void openInspect(StoreItem it, int x1, int y1, int x2, int y2) {
        inspect = it; inspectFrom = new int[]{x1, y1, x2, y2};
        inspectAt = System.currentTimeMillis(); inspectClosing = false;
        // Reopening always starts the grow animation from zero.
        giftMode = false; giftName = "";   // a stale gift form never greets the next modal
    }
    /** Start the modal shrinking back into its card; {@link #drawInspect} drops it once that lands. */
    private void closeInspect() { if (inspect != null && !inspectClosing) { inspectClosing = true; inspectCloseAt = System.currentTimeMillis(); } }

    // ── layout totals: mirror render so the scroll range matches what's drawn
    private int contentHeight() {
        // This must follow renderInner's layout step for step, or the scroll range and the
        // scrollbar will disagree with what is drawn. If you change a height or gap there, change
        // it here too.
        if (store == null) return 0;
        int h = 0;
        List<StoreItem> bundles = byType("bundle");
        h += bundles.size() * (bundleH + 10);   // bundle page + gap each
        h += 56;
        List<StoreItem> items = buyables();
        // 14 is the heading advance and 24 is room for the "you own every item" line, matching the
        // empty branch in renderInner.
        if (items.isEmpty()) return h + 14 + 24;
        for (String[] cat : CATEGORIES) {
            // Empty categories add nothing, the same as the continue in renderInner. Each shown
            // category adds a 16 px heading plus rows of cardH + 8.
            int n = inCategory(items, cat[0]).size();
            if (n > 0) h += 16 + rowsOf(n) * (cardH + 8);
        }
        return h;
    }

    /** Category buckets, in display order. "unlock" gathers the any* cards. */
    private static final String[][] CATEGORIES = {
        {"theme", "GUI THEMES"}, {"nametag", "NAME COLOURS"}, {"gradientname", "GRADIENT NAMES"},
        {"tag", "TAGS"}, {"bg", "BACKGROUNDS"}, {"unlock", "UNLOCKS"},
    };

    /** Height of the request-a-cosmetic row. */
    private static final int REQUEST_H = 46;

    private List<StoreItem> inCategory(List<StoreItem> items, String key) {
        List<StoreItem> out = new ArrayList<>();
        for (StoreItem s : items) {
            boolean match = key.equals("unlock") ? s.type().startsWith("any")
                                                 : s.type().equals(key);
            if (match) out.add(s);
        }
        return out;
    }

    /**
     * Ceiling division for a four-wide grid: 1 to 4 items take 1 row, 5 items take 2, and 0 items
     * take 0.
     */
    private static int rowsOf(int n) { return (n + 3) / 4; }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        ThemeBg.draw(ctx, field_22789, field_22790);

        int mx = (int) Math.round(toGuiX(mouseX));
        int my = (int) Math.round(toGuiY(mouseY));
        this.rawMx = mouseX; this.rawMy = mouseY;
        // ── animation step: smooth scroll, with a capped delta ──
        long nowMs = System.currentTimeMillis();
        // The step is capped at 100 ms so a stalled frame cannot throw the scroll across the page
        // in a single jump.
        double dt = Math.min(100, nowMs - lastAnimMs);
        lastAnimMs = nowMs;
        // Re-clamped every frame because contentHeight grows from 0 once the catalogue arrives,
        // and shrinks as items become owned and leave the shop.
        scrollTarget = clampScroll(scrollTarget);                   // re-clamp (content grew on fetch)
        // Exponential approach with an 80 ms time constant. At about 16 ms per frame each step
        // covers 1 − e^−0.2 ≈ 18% of the remaining distance, whatever the frame rate.
        scrollPos += (scrollTarget - scrollPos) * (1 - Math.exp(-dt / 80));
        // Snap once within a quarter pixel, so the position reaches the target instead of
        // approaching it forever.
        if (Math.abs(scrollPos - scrollTarget) < 0.25) scrollPos = scrollTarget;

        // everything drawn inside is in GUI space, scaled about the screen centre
        Matrix3x2fStack m = ctx.method_51448();
        float cxp = field_22789 / 2f, cyp = field_22790 / 2f;
        effScale = uiScale * Ui.openPop(openedAt);
        m.pushMatrix();
        m.translate(cxp, cyp);
        m.scale((float) effScale, (float) effScale);
        m.translate(-cxp, -cyp);
        try { renderInner(ctx, mx, my, delta); }
        finally { m.popMatrix(); }
        NavBar.draw(ctx, field_22793, "shop", field_22789, field_22790, px, py, pw, uiScale);
    }

    private void renderInner(class_332 ctx, int mx, int my, float delta) {
        // Keep the true pointer for the modal's own buttons, then park it off-panel
        // while a modal is open so nothing behind it answers to hover.
        final int stageMx = mx, stageMy = my;
        // The modal's own buttons use stageMx and stageMy; everything behind it gets the parked
        // pointer.
        if (inspect != null) { mx = -9999; my = -9999; }
        hits.clear();
        Ui.panel(ctx, field_22793, px, py, pw, ph, C_PANEL, C_ACCENT,
                "\u2726 Shop", "§7cosmetics & flair");

        if (store == null) {
            // skeleton cards while loading
            Ui.shimmerCard(ctx, cl, viewTop + 4, cr - cl, featH);
            for (int i = 0; i < 4; i++) Ui.shimmerCard(ctx, cl + i * (cardW + 8), viewTop + featH + 24, cardW, cardH);
            // flat bottom hint band
            ctx.method_25294(px + 1, py + ph - 20, px + pw - 1, py + ph - 1, 0x50000000);
            // This polls during loading: it is true on the first frame after a failure's
            // three-second delay.
            if (!fetched && System.currentTimeMillis() >= nextFetchAt) { fetched = true; fetchStore(); }
            ctx.method_27534(field_22793, class_2561.method_43470(fetchFailed
                    ? "§7couldn't reach the store §8— retrying…" : "§8fetching the catalogue…"), px + pw / 2, py + ph - 15, 0xFFFFFFFF);
            super.method_25394(ctx, mx, my, delta);
            return;
        }

        // ── scrollable catalogue (clipped between the header and the bottom band) ──
        ctx.method_44379(px + 1, viewTop, px + pw - 1, viewBot);
        try {
        int y = viewTop + 4 - (int) Math.round(scrollPos);

        // ── bundles first: the featured one, then the rest, one page each ──
        List<StoreItem> bundles = byType("bundle");
        StoreItem feat = featured();
        List<StoreItem> ordered = new ArrayList<>();
        if (feat != null) ordered.add(feat);
        // Compared by identity, so the featured bundle is not drawn twice.
        for (StoreItem b : bundles) if (b != feat) ordered.add(b);
        for (StoreItem b : ordered) {
            drawBundlePage(ctx, b, cl, y, cr - cl, bundleH, mx, my);
            y += bundleH + 10;
        }

        // ── CATEGORIES — the catalogue, one section per bucket ──
        List<StoreItem> items = buyables();
        if (items.isEmpty()) {
            Ui.sectionHead(ctx, field_22793, cl, y, cr, "§7THIS WEEK'S STOCK", rotateIn(), C_ACCENT);
            y += 14;
            ctx.method_27534(field_22793, class_2561.method_43470("§a✓ §7you own every single item — bundles above"),
                    px + pw / 2, y + 8, 0xFFFFFFFF);
        } else {
            boolean firstCat = true;
            for (String[] cat : CATEGORIES) {
                List<StoreItem> group = inCategory(items, cat[0]);
                if (group.isEmpty()) continue;
                // the rotation countdown rides only the first heading
                Ui.sectionHead(ctx, field_22793, cl, y, cr, "§7" + cat[1],
                        firstCat ? rotateIn() : null, C_ACCENT);
                firstCat = false;
                y += 16;
                for (int i = 0; i < group.size(); i++)
                    drawCard(ctx, group.get(i), cl + (i % 4) * (cardW + 8), y + (i / 4) * (cardH + 8), mx, my);
                y += rowsOf(group.size()) * (cardH + 8);
            }
        }
        // ── REQUEST A CUSTOM COSMETIC ──
        drawRequestRow(ctx, cl, y, cr - cl, mx, my);
        } finally { ctx.method_44380(); }   // close the content scissor

        // ── scrollbar (only when the catalogue overflows) ──
        int viewH = viewBot - viewTop;
        int contentH = contentHeight();
        if (contentH > viewH) {
            ctx.method_25294(cr + 6, viewTop, cr + 8, viewBot, 0x28000000);
            // The thumb's share of the track equals the view's share of the content, with a 16 px
            // minimum. For example, with a 258 px view over 1032 px of content, 258 × 258 / 1032 =
            // 64 px.
            int thumbH = Math.max(16, viewH * viewH / contentH);
            // The scroll fraction 0..1 maps onto the track space left over. The divisor is
            // positive because this branch needs contentH > viewH.
            int thumbY = viewTop + (int) Math.round((viewH - thumbH) * (scrollPos / (contentH - viewH)));
            ctx.method_25294(cr + 6, thumbY, cr + 8, thumbY + thumbH, 0xCC000000 | (C_ACCENT & 0xFFFFFF));
        }

        // ── bottom hint band ──
        ctx.method_25294(px + 1, py + ph - 20, px + pw - 1, py + ph - 1, 0x50000000);
        ctx.method_25294(px + 1, py + ph - 20, px + pw - 1, py + ph - 19, 0x22FFFFFF);
        // While a nameplate preview is live, show what's above your head instead of the hint.
        long now = System.currentTimeMillis();
        if (field_22787 != null && field_22787.field_1724 != null && Nameplate.previewLive()) {
            // fitText keeps a very long display name inside the panel
            class_2561 t = Ui.fitText(field_22793, field_22787.field_1724.method_5476(), pw - 130);
            ctx.method_27534(field_22793, class_2561.method_43470("§8above your head:  ").method_27661().method_10852(t),
                    px + pw / 2, py + ph - 15, 0xFFFFFFFF);
        } else {
            String hint = "§8click anything to §finspect §8·  §7▶ try it live  ·  §6buy it";
            // Loyalty progress: open the market on 5 days to earn a free name colour.
            if (!MarketConfig.loyaltyGranted && MarketConfig.loyaltyDays >= 0) {
                // The result is clamped at zero so the count never goes negative past five days.
                int left = Math.max(0, 5 - MarketConfig.loyaltyDays);
                hint = "§7Open the market for §f" + left + " more day"
                        + (left == 1 ? "" : "s") + " §7to earn a §afree name colour §8(" + MarketConfig.loyaltyDays + "/5)";
            } else if (MarketConfig.loyaltyGranted)
                hint = "§a✓ You earned the free name colour §8— apply it in Style";
            ctx.method_27534(field_22793, class_2561.method_43470(hint), px + pw / 2, py + ph - 15, 0xFFFFFFFF);
        }

        // preview countdown strip — shrinks as the preview runs out
        if (now < previewEndsAt) {
            // The bar width is proportional to the time remaining. With pw = 560, half of the span
            // left gives 558 / 2 = 279 px.
            int barW = (int) ((double) ((pw - 2) * Math.max(0L, previewEndsAt - now)) / previewSpan);
            Ui.hGrad(ctx, px + 1, py + ph - 1, px + 1 + barW, py + ph,
                     0xFF000000 | (C_ACCENT & 0xFFFFFF), 0x66000000 | (C_ACCENT & 0xFFFFFF), 6);
        }

        super.method_25394(ctx, mx, my, delta);
        // ── the inspect modal: the clicked card zooms out to a full window ──
        drawInspect(ctx, stageMx, stageMy);
        // ── "COMING SOON": the store is switched off — the showcase stays visible, nothing can be bought.
        if (closed) drawClosed(ctx);
    }

    /** Out-cubic ease for the modal zoom — the card decelerates into place. */
    private static double easeOut(double t) { t = Math.max(0, Math.min(1, t)); return 1 - Math.pow(1 - t, 3); }

    /** The COMING SOON veil over the whole panel. */
    private void drawClosed(class_332 ctx) {
        ctx.method_25294(px, py, px + pw, py + ph, 0xE60A0F18);
        for (int i = 0; i < 3; i++) ctx.method_25296(px, py, px + pw, py + ph, 0x300A0F18, 0x600A0F18);
        int cx = px + pw / 2, cy = py + ph / 2;
        Ui.radialGlow(ctx, cx, cy, Math.min(pw, ph) / 3, C_ACCENT, 34);
        Matrix3x2fStack m = ctx.method_51448();
        m.pushMatrix();
        m.translate(cx, cy);
        m.scale(2f, 2f);
        m.translate(-cx, -cy);
        ctx.method_27534(field_22793, class_2561.method_43470("§fCOMING SOON"), cx, cy - 4, 0xFFFFFFFF);
        m.popMatrix();
    }

    /** The inspect modal. It grows out of the card you clicked and shrinks back into
     *  it when dismissed: a preview on the left, name and details on the right, and
     *  the Try / Gift / Buy buttons along the bottom. mx/my are the pointer in gui space. */
    private void drawInspect(class_332 ctx, int mx, int my) {
        if (inspect == null) return;
        long now = System.currentTimeMillis();
        double t;
        // Opening takes 170 ms and closing takes 150 ms. Closing runs the same ease backward, so
        // the card shrinks back into its source rect.
        if (!inspectClosing) t = easeOut((now - inspectAt) / 170.0);
        else {
            double tc = (now - inspectCloseAt) / 150.0;
            if (tc >= 1.0) {
                inspect = null;
                // The rects are cleared with the modal so no click can hit a button that is gone.
                btnGiftR = null; btnBuyR = null; btnTryR = null; modalR = null;
                return;
            }
            t = 1.0 - easeOut(tc);
        }
        // The dimming alpha follows the zoom, up to 154 (0x9A) when fully open.
        ctx.method_25294(px, py, px + pw, py + ph, (int) (154.0 * t) << 24);   // dim the shop behind
        boolean armsPlate = isPlate(inspect);
        boolean plate = armsPlate && !inspect.type().equals("bundle");
        boolean wideArt = !plate && (inspect.type().equals("theme") || inspect.type().equals("bundle"));
        // Target sizes: bundles 200 px tall, plate cards 440×140, themes 532×152, others 400×152.
        int th = inspect.type().equals("bundle") ? 200 : plate ? 140 : 152;
        int tw = plate ? 440 : wideArt ? 532 : 400;
        int tx = px + (pw - tw) / 2, ty = py + (ph - th) / 2;
        // Each corner interpolates from the clicked card's rect to the centred target by t.
        int x1 = (int) Math.round(inspectFrom[0] + (tx - inspectFrom[0]) * t);
        int y1 = (int) Math.round(inspectFrom[1] + (ty - inspectFrom[1]) * t);
        int x2 = (int) Math.round(inspectFrom[2] + (tx + tw - inspectFrom[2]) * t);
        int y2 = (int) Math.round(inspectFrom[3] + (ty + th - inspectFrom[3]) * t);
        int tier = tierColor(inspect);
        StyledButton.roundFill(ctx, x1 + 3, y1 + 4, x2 - x1, y2 - y1, 0x66000000);
        StyledButton.roundFill(ctx, x1, y1, x2 - x1, y2 - y1, 0xFF090D14);
        StyledButton.roundBorder(ctx, x1, y1, x2 - x1, y2 - y1, 0xFF000000 | (tier & 0xFFFFFF));
        // The body rect is kept even during the zoom, so a click inside it does not close the
        // modal.
        modalR = new int[]{x1, y1, x2, y2};
        // contents only once the zoom has nearly landed
        if (t < 0.92) { btnGiftR = null; btnBuyR = null; btnTryR = null; return; }

        boolean owned = MarketConfig.ownsItem(inspect.id());
        int heroW = plate ? 200 : wideArt ? 264 : 132;
        if (plate) drawNameplateStage(ctx, inspect, x1, y1, heroW, y2 - y1 - 1);
        else drawHero(ctx, inspect, x1, y1, heroW, y2 - y1 - 1);
        ctx.method_25294(x1 + heroW, y1 + 1, x1 + heroW + 1, y2 - 1, 0x28FFFFFF);

        int rx = x1 + heroW + 10, rw = x2 - 10 - rx;
        String disp = inspect.type().startsWith("any") ? Ui.strip(inspect.name())
                : Ui.shortName(inspect.name(), inspect.type());
        String[] lines = twoLines(disp, rw);
        int nameCol = itemColour(inspect);
        ctx.method_27535(field_22793, class_2561.method_43470("§l" + lines[0]), rx, y1 + 10, nameCol);
        int cy = y1 + 24;
        if (!lines[1].isEmpty()) {
            ctx.method_27535(field_22793, class_2561.method_43470("§l" + lines[1]), rx, cy, nameCol);
            cy += 14;
        }
        String meta = inspect.owners() > 0
                ? "§7" + inspect.owners() + (inspect.owners() == 1 ? " owner" : " owners") : "";
        if (!meta.isEmpty()) {
            ctx.method_27535(field_22793, class_2561.method_43470(meta), rx, cy, 0xFFFFFFFF);
            cy += 15;
        } else cy += 4;

        // bundles list their members, in two columns when they don't fit one
        if (inspect.type().equals("bundle")) {
            String save = savingsLabel(inspect);
            if (save != null) { Ui.savePill(ctx, field_22793, rx, cy, "§a" + save); cy += 14; }
            List<StoreItem> mem = new ArrayList<>();
            for (String mId : inspect.payload().split(",")) {
                StoreItem itm = find(mId);
                if (itm != null) mem.add(itm);
            }
            ctx.method_27535(field_22793, class_2561.method_43470("§7you get all " + mem.size() + ":"), rx, cy, 0xFFFFFFFF);
            cy += 11;
            // As many 11 px rows as fit above the button strip, at least one. Members beyond two
            // columns are summarised as "+N more".
            int rowsPer = Math.max(1, (y2 - 30 - cy) / 11);
            int cols = mem.size() > rowsPer ? 2 : 1;
            int colW = rw / cols;
            int maxShow = rowsPer * cols;
            for (int i = 0; i < Math.min(mem.size(), maxShow); i++) {
                StoreItem itm = mem.get(i);
                // Members fill column by column: index i goes to column i / rowsPer and row i %
                // rowsPer.
                int memX = rx + i / rowsPer * colW, memY = cy + i % rowsPer * 11;
                drawMiniSwatch(ctx, itm, memX, memY);
                String nm = Ui.fit(field_22793, memberLabel(itm), colW - 16);
                ctx.method_27535(field_22793, class_2561.method_43470("§f" + nm), memX + 13, memY + 1, 0xFFFFFFFF);
            }
            if (mem.size() > maxShow)
                ctx.method_27535(field_22793, class_2561.method_43470("§8+" + (mem.size() - maxShow) + " more"),
                        rx, cy + rowsPer * 11, 0xFFFFFFFF);
        }

        // ── buttons: Try, Gift, Buy ──
        int byy = y2 - 25;
        // Bundles get no Try button, and the Gift button then moves to the left edge.
        boolean canTry = !inspect.type().equals("bundle");
        String tryLbl = inspect.type().equals("theme") ? "▶ Try 5s"
                : "▶ Try " + (armsPlate ? PLATE_MS : PREVIEW_MS) / 1000L + "s";
        int tryW = canTry ? field_22793.method_1727(tryLbl) + 14 : 0;
        if (canTry) {
            btnTryR = new int[]{rx, byy, rx + tryW, byy + 17};
            boolean hovT = in(btnTryR, mx, my);
            StyledButton.roundFill(ctx, rx, byy, tryW, 17, hovT ? 0x50FFFFFF : 0x2AFFFFFF);
            StyledButton.roundBorder(ctx, rx, byy, tryW, 17, hovT ? 0xCCFFFFFF : 0x55FFFFFF);
            ctx.method_27535(field_22793, class_2561.method_43470("§f" + tryLbl), rx + 7, byy + 5, 0xFFFFFFFF);
        } else btnTryR = null;

        String gl = giftMode ? "\ud83c\udf81 Gifting" : "\ud83c\udf81 Gift";
        int giftW = field_22793.method_1727(gl) + 14;
        int giftX = canTry ? rx + tryW + 8 : rx;
        btnGiftR = new int[]{giftX, byy, giftX + giftW, byy + 17};
        boolean hovG = in(btnGiftR, mx, my);
        StyledButton.roundFill(ctx, giftX, byy, giftW, 17, giftMode ? 0x66D46BFF : hovG ? 0x50D46BFF : 0x2AD46BFF);
        StyledButton.roundBorder(ctx, giftX, byy, giftW, 17, !giftMode && !hovG ? 0x88D46BFF : 0xFFE09BFF);
        ctx.method_27535(field_22793, class_2561.method_43470("§d" + gl), giftX + 7, byy + 5, 0xFFFFFFFF);

        // Owned items still show Buy in gift mode, since a gift is for someone else.
        boolean canBuy = !owned || giftMode;
        if (canBuy) {
            String pl = (giftMode ? "Gift " : "Buy ") + (inspect.price().isEmpty() ? "" : "$" + inspect.price());
            int buyW = field_22793.method_1727(pl) + 16;
            int bx = giftX + giftW + 8;
            btnBuyR = new int[]{bx, byy, bx + buyW, byy + 17};
            boolean hovB = in(btnBuyR, mx, my);
            boolean ready = !giftMode || !giftName.isBlank();   // a gift needs a recipient first
            int fill = ready ? (hovB ? 0x66FFA132 : 0x3AFFA132) : 0x18FFA132;
            StyledButton.roundFill(ctx, bx, byy, buyW, 17, fill);
            StyledButton.roundBorder(ctx, bx, byy, buyW, 17, ready ? (hovB ? 0xFFFFC46B : 0xAAFFA132) : 0x55FFA132);
            ctx.method_27535(field_22793, class_2561.method_43470((ready ? "§6" : "§8") + pl), bx + 8, byy + 5, 0xFFFFFFFF);
            // Drawn dimmed but not clickable until a recipient is typed. A click then lands on the
            // modal body and does nothing.
            if (!ready) btnBuyR = null;
        } else {
            btnBuyR = null;
            ctx.method_27535(field_22793, class_2561.method_43470("§a✓ Owned"), giftX + giftW + 10, byy + 5, 0xFFFFFFFF);
        }

        // ── gift recipient box, above the buttons ──
        if (giftMode) {
            int fy = byy - 22;
            StyledButton.roundFill(ctx, rx, fy, x2 - 10 - rx, 18, 0xFF0A0F18);
            StyledButton.roundBorder(ctx, rx, fy, x2 - 10 - rx, 18, 0x88D46BFF);
            String lead = "§d\ud83c\udf81 §7to: ";
            ctx.method_27535(field_22793, class_2561.method_43470(lead), rx + 6, fy + 5, 0xFFFFFFFF);
            if (giftField != null) {
                int lw = field_22793.method_1727(Ui.strip(lead)) + 8;
                // The field's position and width are reset every frame from the modal's current
                // geometry. It is created at 0,0 with width 10.
                giftField.method_46421(rx + lw);
                giftField.method_46419(fy + 5);
                giftField.method_25358(Math.max(24, x2 - 10 - rx - lw - 6));
                giftField.method_25394(ctx, mx, my, 0f);
                if (giftField.method_1882().isEmpty())
                    ctx.method_27535(field_22793, class_2561.method_43470("§8type their exact IGN…"), rx + lw, fy + 5, 0xFFFFFFFF);
            }
        }
    }

    /** A full-width bundle page: the bundle's art in the middle with its tags and
     *  name colours hung around it on tilted chips, the name and savings top-left
     *  and the price (or owned tick) top-right. The whole page opens the modal. */
    private void drawBundlePage(class_332 ctx, StoreItem b, int x, int y, int barW, int barH, int mx, int my) {
        boolean hov = mx >= x && mx < x + barW && my >= y && my < y + barH;
        boolean owned = MarketConfig.ownsItem(b.id());

        // Resolve the members to what they show: every tag, name colour, gradient and a theme/art.
        List<String> tags = new ArrayList<>();
        List<String> colours = new ArrayList<>();
        List<String> grads = new ArrayList<>();
        String themeArt = null, accent = null;
        for (String mId : b.payload().split(",")) {
            StoreItem it = find(mId);
            if (it == null) continue;
            switch (it.type()) {
                case "tag" -> tags.add(it.payload().trim());
                case "nametag" -> colours.add(it.payload().replace("#", ""));
                case "anytag" -> colours.add("rainbow");
                case "gradientname" -> grads.add(it.payload().replace("#", ""));
                case "anygradient" -> grads.add("rainbowgrad");
                case "theme" -> { if (accent == null) accent = it.payload();
                                  if (themeArt == null) themeArt = "card_" + it.id().toLowerCase(Locale.ROOT); }
                case "anygui" -> { if (accent == null) accent = "rainbow"; }
                default -> { }
            }
        }
        // If no member sets an accent, the screen accent is used. A rainbow accent uses the first
        // rainbow colour.
        int acc = accent == null ? C_ACCENT : "rainbow".equals(accent) ? Ui.rainbowPair()[0] : Ui.argb(accent, C_ACCENT);

        String me = field_22787 != null && field_22787.method_1548() != null
                ? field_22787.method_1548().method_1676() : "You";   // your name wears the bundle's colours

        Ui.card(ctx, x, y, barW, barH, hov ? (0xFF000000 | (acc & 0xFFFFFF)) : 0x33FFFFFF);
        ctx.method_25296(x + 1, y + 1, x + barW - 1, y + barH - 1, 0xFF0C121D, 0xFF06080F);
        Ui.radialGlow(ctx, x + barW / 2, y + barH / 2, Math.max(60, barW / 3), acc, 30);
        // Seeding with the id hash keeps each bundle's star pattern the same from frame to frame.
        Ui.starDrift(ctx, x + 2, y + 2, barW - 4, barH - 4, b.id().hashCode(), 14, acc);

        // Name top-left; a green savings pill under it.
        ctx.method_27535(field_22793, class_2561.method_43470("§f§l" + Ui.fit(field_22793, Ui.strip(b.name()), barW - 150)),
                x + 10, y + 8, 0xFFFFFFFF);
        String save = savingsLabel(b);
        if (save != null) Ui.savePill(ctx, field_22793, x + 10, y + 21, "§a" + save);

        // Right side: the OWNED tick or the price.
        String chip = owned ? "§a✓ Owned" : (b.price().isEmpty() ? "§6Buy" : "§6$" + b.price());
        int chipW = field_22793.method_1727(Ui.strip(chip)) + 16;
        StyledButton.roundFill(ctx, x + barW - chipW - 10, y + 7, chipW, 17, owned ? 0x3320C060 : 0x33FFA132);
        StyledButton.roundBorder(ctx, x + barW - chipW - 10, y + 7, chipW, 17, owned ? 0x8820C060 : 0x99FFA132);
        ctx.method_27535(field_22793, class_2561.method_43470(chip), x + barW - chipW - 2, y + 12, 0xFFFFFFFF);

        // CENTER: the bundle's own art (or its theme's), sized to its own aspect and
        // capped at half the page height.
        String ownArt = "card_" + b.id().toLowerCase(Locale.ROOT);
        float ar = ThemeBg.aspectOf(ownArt);
        if (ar <= 0 && themeArt != null) ar = ThemeBg.aspectOf(themeArt);
        // If neither image reports a positive aspect ratio, 1.74 is used.
        if (ar <= 0) ar = 1.74f;
        // The art is 44% of the page width at its own aspect, limited to half the page height. For
        // example, with barW 536 and ar 1.74, 235×135 exceeds maxH 110, so it becomes 191×110.
        int aw = (int) (barW * 0.44f), ah = Math.round(aw / ar);
        int maxH = (int) (barH * 0.5f);
        if (ah > maxH) { ah = maxH; aw = Math.round(ah * ar); }
        int ax = x + (barW - aw) / 2, ay = y + (barH - ah) / 2 + 4;
        // The first tag chip is drawn only when some art was actually drawn.
        if ((ThemeBg.drawThumb(ctx, ownArt, ax, ay, aw, ah) || (themeArt != null && ThemeBg.drawThumb(ctx, themeArt, ax, ay, aw, ah)))
                && !tags.isEmpty())
            drawTiltedTag(ctx, x + 42, y + 38, tags.get(0), -7f);
        if (!colours.isEmpty()) drawTiltedName(ctx, x + barW - 150, y + 44, me, colours.get(0), 6f);
        if (!grads.isEmpty()) drawTiltedName(ctx, x + barW / 2 - 45, y + barH - 30, me, grads.get(0), -4f);
        // up to two more tags and two more gradients around the edges
        if (tags.size() > 1) drawTiltedTag(ctx, x + 24, y + barH - 48, tags.get(1), 6f);
        if (grads.size() > 1) drawTiltedName(ctx, x + barW - 152, y + barH - 54, me, grads.get(1), -6f);
        if (tags.size() > 2) drawTiltedTag(ctx, x + barW / 2 - 12, y + 30, tags.get(2), 4f);
        if (grads.size() > 2) drawTiltedName(ctx, x + 28, y + 74, me, grads.get(2), 5f);

        hits.add(new Hit(x, y, x + barW, y + barH, b, false));   // whole page is clickable
    }

    /** A tilted photo frame — soft shadow, dark frost, accent border. */
    private void drawPhotoFrame(class_332 ctx, int x, int y, int w, int h, int accent, float deg) {
        Matrix3x2fStack m = ctx.method_51448();
        m.pushMatrix();
        float cxp = x + w / 2f, cyp = y + h / 2f;
        m.translate(cxp, cyp);
        m.rotate((float) Math.toRadians(deg));
        m.translate(-cxp, -cyp);
        StyledButton.roundFill(ctx, x + 3, y + 4, w, h, 0x77000000);
        StyledButton.roundFill(ctx, x, y, w, h, 0xFF0B111B);
        ctx.method_25296(x + 1, y + 1, x + w - 1, y + h - 1, 0x14FFFFFF, 0x00000000);  // glassy sheen
        StyledButton.roundBorder(ctx, x, y, w, h, 0xFF000000 | (accent & 0xFFFFFF));
        StyledButton.roundBorder(ctx, x + 3, y + 3, w - 6, h - 6, 0x22FFFFFF);
        m.popMatrix();
    }

    /** A tilted tag chip — shadow, dark panel, the tag scaled up. */
    private void drawTiltedTag(class_332 ctx, int x, int y, String tag, float deg) {
        // Reset codes are removed in either letter case before the glyph is measured and scaled.
        String glyph = tag.replaceAll("(?i)§r", "").trim();
        float s = 1.45f * Ui.tagScale(glyph);
        int gw = (int) Math.ceil(field_22793.method_1727(Ui.strip(glyph)) * s);
        int tw = gw + 18, th = (int) (8 * s) + 10;
        Matrix3x2fStack m = ctx.method_51448();
        m.pushMatrix();
        float cxp = x + tw / 2f, cyp = y + th / 2f;
        m.translate(cxp, cyp);
        m.rotate((float) Math.toRadians(deg));
        m.translate(-cxp, -cyp);
        StyledButton.roundFill(ctx, x + 2, y + 3, tw, th, 0x66000000);
        StyledButton.roundFill(ctx, x, y, tw, th, 0xE60A0F18);
        StyledButton.roundBorder(ctx, x, y, tw, th, 0x33FFFFFF);
        // The text origin is moved to the chip's centre inside the rotated frame, so the scaled
        // glyph stays centred and tilted with the chip.
        m.translate(cxp, cyp);
        m.scale(s, s);
        ctx.method_27534(field_22793, class_2561.method_43470(glyph), 0, -4, 0xFFFFFFFF);
        m.popMatrix();
    }

    /** A tilted chip showing a name in the given colour spec. */
    private void drawTiltedName(class_332 ctx, int x, int y, String name, String colourSpec, float deg) {
        class_2561 t = Ui.colouredName(name, colourSpec);
        int tw = field_22793.method_27525(t) + 14, th = 15;
        Matrix3x2fStack m = ctx.method_51448();
        m.pushMatrix();
        float cxp = x + tw / 2f, cyp = y + th / 2f;
        m.translate(cxp, cyp);
        m.rotate((float) Math.toRadians(deg));
        m.translate(-cxp, -cyp);
        StyledButton.roundFill(ctx, x + 2, y + 3, tw, th, 0x66000000);
        StyledButton.roundFill(ctx, x, y, tw, th, 0xE60A0F18);
        StyledButton.roundBorder(ctx, x, y, tw, th, 0x33FFFFFF);
        ctx.method_27535(field_22793, t, x + 7, y + 4, 0xFFFFFFFF);
        m.popMatrix();
    }

    /** A bundle's card showcase — the bundle's art (or a mock GUI) in the middle,
     *  its tags as text along the top, its name colours as swatches top-right and
     *  its gradients as full-width bars along the bottom. */
    private void drawBundleShowcase(class_332 ctx, StoreItem b, int x, int y, int barW, int h) {
        List<String> tags = new ArrayList<>();
        List<String> colours = new ArrayList<>();   // name colours (incl anytag)
        List<String> grads = new ArrayList<>();     // gradients (incl anygradient)
        String art = null, accent = null;
        for (String mId : b.payload().split(",")) {
            StoreItem it = find(mId);
            if (it == null) continue;
            switch (it.type()) {
                case "tag" -> tags.add(it.payload().trim());
                case "nametag" -> colours.add(it.payload().replace("#", ""));
                case "anytag" -> colours.add("rainbow");
                case "gradientname" -> grads.add(it.payload().replace("#", ""));
                case "anygradient" -> grads.add("rainbowgrad");
                case "theme" -> { if (accent == null) accent = it.payload();
                                  if (art == null) art = "card_" + it.id().toLowerCase(Locale.ROOT); }
                case "bg" -> { if (art == null) art = it.payload(); }
                case "anygui" -> { if (accent == null) accent = "rainbow"; }
                default -> { }
            }
        }
        int acc = accent == null ? C_ACCENT : "rainbow".equals(accent) ? Ui.rainbowPair()[0] : Ui.argb(accent, C_ACCENT);
        boolean hasTop = !tags.isEmpty() || !colours.isEmpty();
        boolean hasBot = !grads.isEmpty();
        // The bands only take space when they have content, with minimums of 14 and 12 px. The art
        // gets whatever height is left.
        int topH = hasTop ? Math.max(14, h / 5) : 0;
        int botH = hasBot ? Math.max(12, h / 6) : 0;
        int midY = y + topH, midH = h - topH - botH;

        // Middle: the bundle's own art, else its theme/background art, else a mock GUI.
        String ownArt = "card_" + b.id().toLowerCase(Locale.ROOT);
        boolean drew = ThemeBg.drawThumb(ctx, ownArt, x + 1, midY, barW - 2, midH)
                    || (art != null && ThemeBg.drawThumb(ctx, art, x + 1, midY, barW - 2, midH));
        if (!drew) drawMiniGui(ctx, x + 1, midY, barW - 2, midH, acc);
        ctx.method_25296(x + 1, midY + midH - 8, x + barW - 1, midY + midH, 0x00000000, 0x77000000);  // fade to the text band

        // ── top band: tags left-to-right, the name-colour chips right-aligned ──
        if (hasTop) {
            ctx.method_25294(x + 1, y + 1, x + barW - 1, y + topH, 0xCC070B12);
            int half = barW / 2;
            if (!tags.isEmpty()) {
                int tx = x + 5;
                for (String g : tags) {
                    // Tags stop at the middle of the card, leaving the right half for the colour
                    // chips.
                    if (tx > x + half - 10) break;
                    ctx.method_27535(field_22793, class_2561.method_43470(g), tx, y + (topH - 8) / 2, 0xFFFFFFFF);
                    tx += field_22793.method_1727(Ui.strip(g)) + 3;
                }
            }
            if (!colours.isEmpty()) {
                // Up to six 8 px chips with 2 px gaps, aligned to the right edge.
                int sw = 8, gap = 2, cxr = x + barW - 5 - Math.min(colours.size(), 6) * (sw + gap);
                for (int i = 0; i < Math.min(colours.size(), 6); i++) {
                    int swY = y + (topH - sw) / 2;
                    if ("rainbow".equals(colours.get(i))) { int[] rb = Ui.rainbowPair(); Ui.gradStrip(ctx, cxr, swY, sw, sw, rb[0], rb[1]); }
                    else Ui.chip(ctx, cxr, swY, sw, Ui.argb(colours.get(i), 0xFF8899AA));
                    cxr += sw + gap;
                }
            }
            ctx.method_25294(x + 1, y + topH, x + barW - 1, y + topH + 1, (acc & 0xFFFFFF) | 0x55000000);
        }
        // ── bottom band: up to three gradients, full-width bars ──
        if (hasBot) {
            int by = y + h - botH;
            ctx.method_25294(x + 1, by, x + barW - 1, y + h, 0xCC070B12);
            // The gradient bars share the band. n is at least 1 here because this branch needs a
            // non-empty list.
            int n = Math.min(grads.size(), 3), sh = Math.max(3, (botH - 4) / n);
            int gy = by + 2;
            for (int i = 0; i < n; i++) {
                String g = grads.get(i);
                int c1, c2;
                if ("rainbow".equals(g)) { int[] rb = Ui.rainbowPair(); c1 = rb[0]; c2 = rb[1]; }
                else { String[] p = g.split("-", 2); c1 = Ui.argb(p[0], 0xFFFF8FBF); c2 = Ui.argb(p.length > 1 ? p[1] : p[0], 0xFFFFD34A); }
                Ui.hGrad(ctx, x + 4, gy, x + barW - 4, gy + sh, c1, c2, 3);
                gy += sh + 1;
            }
        }
    }

    /** One catalogue card: a preview band on top, then the name, the type and the
     *  price (or owned tick) below it. */
    private void drawCard(class_332 ctx, StoreItem it, int x, int y, int mx, int my) {
        boolean hov = mx >= x && mx < x + cardW && my >= y && my < y + cardH;
        int tier = tierColor(it);
        boolean owned = MarketConfig.ownsItem(it.id());

        Ui.card(ctx, x, y, cardW, cardH, hov ? (0xFF000000 | (tier & 0xFFFFFF)) : 0x24FFFFFF);
        // the preview band per card type
        if (it.type().equals("bundle")) drawBundleShowcase(ctx, it, x, y, cardW, heroH); else drawHero(ctx, it, x, y, cardW, heroH);
        // hover: the preview brightens
        if (hov) ctx.method_25294(x + 1, y + 1, x + cardW - 1, y + heroH, 0x10FFFFFF);
        // faint top glassy line
        ctx.method_25294(x + 2, y + 1, x + cardW - 2, y + 2, 0x1EFFFFFF);
        if (hov) StyledButton.roundBorder(ctx, x - 1, y - 1, cardW + 2, cardH + 2, 0x55000000 | (tier & 0xFFFFFF));

        // ── info band below the preview ──
        ctx.method_25294(x + 1, y + heroH, x + cardW - 1, y + heroH + 2, 0xFF000000 | (tier & 0xFFFFFF));   // accent rule
        ctx.method_25294(x + 1, y + heroH + 2, x + cardW - 1, y + cardH - 1, 0xFF0A0E14);

        // name — unlocks keep their full name; other cards shorten by their type
        String disp = it.type().startsWith("any") ? Ui.strip(it.name()) : Ui.shortName(it.name(), it.type());
        String[] lines = twoLines(disp, cardW - 12);
        ctx.method_27535(field_22793, class_2561.method_43470("§f" + lines[0]), x + 6, y + heroH + 7, 0xFFFFFFFF);
        if (!lines[1].isEmpty())
            ctx.method_27535(field_22793, class_2561.method_43470("§7" + lines[1]), x + 6, y + heroH + 17, 0xFFFFFFFF);

        // bottom row: type label left, price (or owned) right; bundles strike through the full price
        String tl = "§8" + typeLabel(it.type());
        ctx.method_27535(field_22793, class_2561.method_43470(tl), x + 6, y + cardH - 12, 0xFFFFFFFF);
        // The struck-through figure is the members' full price, rebuilt as saving + bundle price.
        // For example, a $10 bundle saving $5 shows "$15" crossed out next to $10.
        String pr = owned ? "§a✓"
                          : (it.type().equals("bundle") && savings(it) != null
                              ? "§8§m" + fmtMoney(savings(it) + parsePrice(it.price())) + "§r §6" + (it.price().isEmpty() ? "Buy" : "$" + it.price())
                              : (it.price().isEmpty() ? "§6Buy" : "§6$" + it.price()));
        ctx.method_27535(field_22793, class_2561.method_43470(pr),
                x + cardW - 6 - Ui.widthNoCodes(field_22793, pr), y + cardH - 12, 0xFFFFFFFF);

        // BACK badge for returning items
        if (it.returning()) {
            int bw = field_22793.method_1727("BACK") + 8;
            StyledButton.roundFill(ctx, x + cardW - bw - 4, y + 4, bw, 11, 0xD0161006);
            StyledButton.roundBorder(ctx, x + cardW - bw - 4, y + 4, bw, 11, 0xCCFFA132);
            ctx.method_27535(field_22793, class_2561.method_43470("§6BACK"), x + cardW - bw, y + 6, 0xFFFFFFFF);
        }

        hits.add(new Hit(x, y, x + cardW, y + cardH, it, false));   // whole card opens the modal
    }

    /**
     * A missing or non-numeric price counts as 0 instead of failing the draw.
     */
    private static double parsePrice(String p) { try { return Double.parseDouble(p.trim()); } catch (Exception e) { return 0; } }
    private static String fmtMoney(double v) {
        // Whole amounts print without decimals: 12.0 prints "$12" and 12.5 prints "$12.50".
        return "$" + (v == Math.floor(v) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.2f", v));
    }

    /** A small per-item colour/type chip for the bundle member list. */
    private void drawMiniSwatch(class_332 ctx, StoreItem it, int x, int y) {
        switch (it.type()) {
            case "nametag", "theme" -> Ui.chip(ctx, x, y, 9, Ui.argb(it.payload(), 0xFF8899AA));
            case "gradientname" -> {
                String[] p = it.payload().replace("#", "").split("-", 2);
                Ui.gradStrip(ctx, x, y, 9, 9, Ui.argb(p[0], 0xFFFF8FBF), Ui.argb(p.length > 1 ? p[1] : p[0], 0xFFFFD34A));
            }
            case "anytag", "anygui", "anygradient" -> {
                int[] rb = Ui.rainbowPair(); Ui.gradStrip(ctx, x, y, 9, 9, rb[0], rb[1]); }
            case "bg" -> { if (!ThemeBg.drawThumb(ctx, it.payload(), x, y, 9, 9))
                    ctx.method_25294(x, y, x + 9, y + 9, 0xFF3B4B63); }   // load failed → grey chip
            case "tag" -> {                                            // mini tag in its first colour code
                String raw = it.payload(), vis = Ui.strip(raw).trim();
                int ci = raw.indexOf('§');
                String code = (ci >= 0 && ci + 1 < raw.length()) ? raw.substring(ci, ci + 2) : "";
                int gw = field_22793.method_1727(vis);
                ctx.method_27535(field_22793, class_2561.method_43470(code + vis), x + Math.max(0, (9 - gw) / 2), y + 1, 0xFFFFFFFF);
            }
            default -> Ui.chip(ctx, x, y, 9, 0xFF8899AA);
        }
    }

    /** The modal's stage for nameplate cards: your player model (or head as a
     *  fallback) with the previewed plate composed above it. */
    private void drawNameplateStage(class_332 ctx, StoreItem it, int x, int y, int w, int hh) {
        ctx.method_25296(x + 1, y + 1, x + w - 1, y + hh, 0xFF141A2B, 0xFF05070E);
        Ui.radialGlow(ctx, x + w / 2, y + hh / 2 + 8, Math.min(w / 2 - 6, 44), tierColor(it), 48);
        Ui.starDrift(ctx, x + 2, y + 2, w - 4, hh - 4, it.id().hashCode(), 8, tierColor(it));
        ctx.method_25296(x + 1, y + 1, x + w - 1, y + hh, 0x33000000, 0x88000000);
        int mw = 52, mh = 60;
        int groundY = y + hh / 2 + (mh + 10) / 2;
        Ui.radialGlow(ctx, x + w / 2, groundY, 30, 0xFF000000, 74);   // floor shadow
        boolean drew = false;
        // The model needs both a player and a world. After a single failure the static flag
        // switches it off for every later shop screen.
        if (!modelOff && field_22787 != null && field_22787.field_1724 != null && field_22787.field_1687 != null) {
            int gx1 = x + w / 2 - mw / 2;
            try {
                // the entity renderer takes screen coordinates
                class_490.method_2486(ctx, toScreenX(gx1), toScreenY(groundY - mh), toScreenX(gx1 + mw),
                        toScreenY(groundY), Math.max(1, (int) Math.round(30.0 * effScale)), 0.0625f, rawMx, rawMy,
                        field_22787.field_1724);
                drew = true;
            } catch (Throwable t) {
                modelOff = true;
            }
        }
        // The head is used when the model is off, unavailable or failed this frame.
        if (!drew) PlayerHeads.draw(ctx, Nameplate.selfName(), x + w / 2 - 16, groundY - 44, 32);
        String[] look = plateLook(it);
        class_2561 plate = Nameplate.compose(Nameplate.selfPlateSource(), Nameplate.selfName(), true, look[0], look[1], 0);
        int ptw = Math.max(1, field_22793.method_27525(plate));
        // The plate scales down to fit the stage with 12 px to spare, but never up. The width is
        // at least 1, so the division is safe.
        float s = Math.min(1f, (float) (w - 12) / ptw);
        int plateY = groundY - mh - 10;
        Matrix3x2fStack m = ctx.method_51448();
        m.pushMatrix();
        m.translate(x + w / 2f, plateY);
        m.scale(s, s);
        ctx.method_25294(-ptw / 2 - 2, -2, ptw / 2 + 2, 10, 0x40000000);
        ctx.method_27535(field_22793, plate, -ptw / 2, 0, 0xFFFFFFFF);
        m.popMatrix();
    }

    /** A card's preview band: the item's own card art when there is one, otherwise
     *  a stylised scene per type (background thumb, colour wash, name sample, …). */
    private void drawHero(class_332 ctx, StoreItem it, int x, int y, int w, int hh) {
        int hy2 = y + hh;
        // name-carrying cards always show the live name sample, never card art
        boolean previewOnly = switch (it.type()) {
            case "nametag", "gradientname", "tag", "anytag", "anygradient" -> true;
            default -> false;
        };
        boolean fit = it.type().equals("bundle");
        // Name-carrying types skip card art and always show the live name sample.
        if (!previewOnly && (fit
                ? ThemeBg.drawFitted(ctx, "card_" + it.id().toLowerCase(Locale.ROOT), x + 1, y + 1, w - 2, hh - 1)
                : ThemeBg.drawThumb(ctx, "card_" + it.id().toLowerCase(Locale.ROOT), x + 1, y + 1, w - 2, hh - 1))) {
            Ui.hGrad(ctx, x + 1, y + 1, x + 1 + (w - 2) * 2 / 3, hy2, 0x24FFFFFF, 0, 3);
            ctx.method_25296(x + 1, hy2 - 8, x + w - 1, hy2, 0, 0x55000000);
            return;
        }
        switch (it.type()) {
            case "bg" -> { if (!ThemeBg.drawThumb(ctx, it.payload(), x + 1, y + 1, w - 2, hh - 1))
                    ctx.method_25294(x + 1, y + 1, x + w - 1, hy2, 0xFF3B4B63); }
            case "theme" -> drawColourWash(ctx, x, y, w, hh, Ui.argb(it.payload(), 0xFF8899AA), it.id().hashCode());
            case "anygui" -> {
                int[] rb = Ui.rainbowPair();
                Ui.hGrad(ctx, x + 1, y + 1, x + w - 1, hy2, rb[0] & 0xFFFFFF | 0xCC000000,
                        rb[1] & 0xFFFFFF | 0xCC000000, 3);
                Ui.starDrift(ctx, x + 2, y + 2, w - 4, hh - 4, 7, 8, rb[1]);
            }
            case "nametag", "gradientname" -> drawNameScene(ctx, x, y, w, hh, it.payload().replace("#", ""), "");
            case "anytag" -> drawNameScene(ctx, x, y, w, hh, "rainbow", "");
            case "anygradient" -> drawNameScene(ctx, x, y, w, hh, "rainbowgrad", "");
            case "tag" -> drawNameScene(ctx, x, y, w, hh, null, it.payload().trim());
            case "bundle" -> {
                String[] lk = bundleLook(it);
                // A bundle with no art of its own shows its first background member, then a dark
                // gradient.
                boolean art = lk[2] != null && ThemeBg.drawThumb(ctx, lk[2], x + 1, y + 1, w - 2, hh - 1);
                if (!art) ctx.method_25296(x + 1, y + 1, x + w - 1, hy2, 0xFF171126, 0xFF08060E);
                ctx.method_25296(x + 1, y + 1, x + w - 1, hy2, 0x55000000, 0x99000000);
                if (!art) {
                    Ui.radialGlow(ctx, x + w / 2, y + hh / 2, Math.min(w / 2 - 6, 34), 0xFFFFA132, 38);
                    Ui.starDrift(ctx, x + 2, y + 2, w - 4, hh - 4, it.id().hashCode(), 8,
                            lk[3] != null ? ("rainbow".equals(lk[3]) ? Ui.rainbowPair()[0] : Ui.argb(lk[3], 0xFFFFA132))
                                    : 0xFFFFA132);
                }
                // If the bundle has neither a name spec nor a tag, it shows the mock window only
                // when there is an accent.
                if (lk[0] == null && lk[1].isEmpty()) {
                    if (lk[3] != null)
                        drawMiniGui(ctx, x, y, w, hh, "rainbow".equals(lk[3]) ? Ui.rainbowPair()[0] : Ui.argb(lk[3], 0xFFFFD34A));
                } else drawNameSample(ctx, x, y, w, hh, lk[0], lk[1]);
                // This counts raw payload entries, including ids that do not resolve.
                ctx.method_27535(field_22793, class_2561.method_43470("§7" + it.payload().split(",").length + " items"),
                        x + 5, y + 4, 0xFFFFFFFF);
            }
            default -> ctx.method_25294(x + 1, y + 1, x + w - 1, hy2, 0xFF23304A);
        }
        Ui.hGrad(ctx, x + 1, y + 1, x + 1 + (w - 2) * 2 / 3, hy2, 0x24FFFFFF, 0, 3);
        ctx.method_25296(x + 1, hy2 - 8, x + w - 1, hy2, 0, 0x55000000);
    }

    /** The pulsing "request a custom cosmetic" row at the end of the catalogue. */
    private void drawRequestRow(class_332 ctx, int x, int y, int w, int mx, int my) {
        int h = REQUEST_H;
        boolean hov = mx >= x && mx < x + w && my >= y && my < y + h;
        // The pulse runs 0..1 over a 2.6 s sine cycle and drives the fill, glow and border alpha.
        float pulse = 0.5f + 0.5f * (float) Math.sin(System.currentTimeMillis() % 2600L / 2600.0 * Math.PI * 2.0);
        int aFill = hov ? 82 : (int) (44f + 16f * pulse);
        // The alpha is shifted into the top byte of a fixed RGB.
        StyledButton.roundFill(ctx, x, y, w, h, aFill << 24 | 0x5865F2);
        Ui.hGrad(ctx, x + 2, y + 2, x + w - 2, y + h - 2, 0x005865F2, (hov ? 74 : 42) << 24 | 0x7B86FF, 3);
        Ui.radialGlow(ctx, x + 24, y + 23, 26, 0x005865F2, hov ? 88 : (int) (38f + 26f * pulse));
        Ui.starDrift(ctx, x + 2, y + 2, w - 4, 42, 91, 7, 0x009AA2FF);
        StyledButton.roundBorder(ctx, x, y, w, h,
                (hov ? 255 : 160 + (int) (64f * pulse)) << 24 | (hov ? 0x9AA2FF : 0x7B86FF));
        ctx.method_27535(field_22793, class_2561.method_43470("§9§l✦"), x + 20, y + 15, 0xFFFFFFFF);
        ctx.method_27535(field_22793, class_2561.method_43470("§f§lREQUEST A CUSTOM COSMETIC"), x + 36, y + 9, 0xFFFFFFFF);
        ctx.method_27535(field_22793,
                class_2561.method_43470("§7Make a §fticket §7in our Discord — your own tag, name colour or gradient"),
                x + 36, y + 21, 0xFFFFFFFF);
        ctx.method_27535(field_22793, class_2561.method_43470("§8§oanything that isn't on the shelf, we can make"),
                x + 36, y + 32, 0xFFFFFFFF);
        String pill = "§f✎ OPEN A TICKET" + (hov ? " §f→" : "");
        int pillW = field_22793.method_1727(Ui.strip(pill)) + 16;
        int pillX = x + w - 12 - pillW, pillY = y + 23 - 9;
        StyledButton.roundFill(ctx, pillX, pillY, pillW, 18, hov ? 0xFF5865F2 : 0xCC454FC7);
        StyledButton.roundBorder(ctx, pillX, pillY, pillW, 18, hov ? 0xFFCFD4FF : 0x995865F2);
        ctx.method_27535(field_22793, class_2561.method_43470(pill), pillX + 8, pillY + 5, 0xFFFFFFFF);
        // Set only while drawing, so before the first frame this is null and the click test skips
        // it.
        requestRow = new int[]{x, y, x + w, y + h};
    }

    private int[] requestRow = null;   // gui-space rect of the request row, for clicks

    /** Opens the ticket link after the usual link confirmation. */
    private void openDiscord() {
        if (field_22787 == null) return;
        String url = MarketConfig.requestUrl;
        field_22787.method_1507(new class_407(ok -> {
            if (ok) class_156.method_668().method_670(url);
            field_22787.method_1507(this);
        }, url, true));
    }

    /** A theme card's preview: a wash of its accent colour with glow and stars. */
    private static void drawColourWash(class_332 ctx, int x, int y, int w, int h, int colour, int seed) {
        int c = colour & 0xFFFFFF;
        ctx.method_25296(x + 1, y + 1, x + w - 1, y + h, 0xFF0A0E16, 0xFF06080F);
        Ui.hGrad(ctx, x + 1, y + 1, x + w - 1, y + h, 0x33000000 | c, 0xCC000000 | c, 3);
        Ui.radialGlow(ctx, x + w / 2, y + h / 2, Math.min(w / 2 - 4, 40), colour, 58);
        Ui.starDrift(ctx, x + 2, y + 2, w - 4, h - 4, seed, 9, colour);
        Ui.scanlines(ctx, x + 1, y + 1, x + w - 1, y + h);
    }

    private void drawNameScene(class_332 ctx, int x, int y, int w, int h, String spec, String tag) {
        // tag = a code-prefixed tag drawn before the name in its own colours
        ctx.method_25296(x + 1, y + 1, x + w - 1, y + h, 0xFF0D121D, 0xFF06080F);
        Ui.radialGlow(ctx, x + w / 2, y + h / 2 - 2, Math.min(w / 2 - 6, 34), specGlow(spec), 46);
        Ui.starDrift(ctx, x + 2, y + 2, w - 4, h - 4, (spec + "|" + tag).hashCode(), 9, specGlow(spec));
        drawNameSample(ctx, x, y, w, h, spec, tag);
        Ui.scanlines(ctx, x + 1, y + 1, x + w - 1, y + h);
    }

    /** A representative glow colour for a name spec (rainbow's first colour, a gradient's
     *  first stop). */
    private static int specGlow(String spec) {
        if (spec == null || spec.isEmpty()) return 0xFFC89B4A;
        if (spec.startsWith("rainbow")) return Ui.rainbowPair()[0];
        String head = spec.contains("-") ? spec.split("-", 2)[0] : spec;
        return Ui.argb(head, 0xFF8899AA);
    }

    /** Your name (with an optional tag) drawn large and centred in the given colour spec. */
    private void drawNameSample(class_332 ctx, int x, int y, int w, int h, String spec, String tag) {
        String me = field_22787 != null && field_22787.field_1724 != null
                ? field_22787.field_1724.method_5477().getString() : "Steve";
        class_5250 t = class_2561.method_43473();
        if (tag != null && !tag.isEmpty()) t.method_10852(class_2561.method_43470(tag));
        t.method_10852(Ui.colouredName(me, spec));
        int textWidth = Math.max(1, field_22793.method_27525(t));
        // Scaled to fit the width less 14 px, up to 1.35 times.
        float s = Math.min(1.35f, (float) (w - 14) / textWidth);
        Matrix3x2fStack m = ctx.method_51448();
        m.pushMatrix();
        m.translate(x + w / 2f, y + h / 2f - 3);
        m.scale(s, s);
        ctx.method_27534(field_22793, t, 0, -4, 0xFFFFFFFF);
        m.popMatrix();
        // Net worth under the name, only when net-worth tags are on and not private.
        if (MarketConfig.get().showNetworthTags && !MarketConfig.get().netPrivate) {
            long nw = NetworthTracker.INSTANCE.netWorth();
            if (nw > 0)
                ctx.method_27534(field_22793, class_2561.method_43470("§a✦ " + Coins.fmt(nw)),
                        x + w / 2, y + h / 2 + 8, 0xFFFFFFFF);
        }
    }

    /** What a bundle's hero previews: {name spec, tag, background, accent}, each
     *  from the first member that carries it (null / empty when none does). */
    private String[] bundleLook(StoreItem b) {
        String spec = null, tag = "", bg = null, accent = null;
        for (String mId : b.payload().split(",")) {
            StoreItem it = find(mId);
            if (it == null) continue;
            switch (it.type()) {
                case "nametag", "gradientname" -> { if (spec == null) spec = it.payload().replace("#", ""); }
                case "anytag" -> { if (spec == null) spec = "rainbow"; }
                case "anygradient" -> { if (spec == null) spec = "rainbowgrad"; }
                case "tag" -> { if (tag.isEmpty()) tag = it.payload().trim(); }
                case "bg" -> { if (bg == null) bg = it.payload(); }
                case "theme" -> { if (accent == null) accent = it.payload(); }
                case "anygui" -> { if (accent == null) accent = "rainbow"; }
                default -> { }
            }
        }
        return new String[]{spec, tag, bg, accent};
    }

    /** A mock GUI window in the accent colour — title bar, two buttons and a small
     *  stepped graph over a starfield — for items that recolour the menus. */
    static void drawMiniGui(class_332 ctx, int x, int y, int w, int h, int accent) {
        ctx.method_25296(x + 1, y + 1, x + w - 1, y + h, 0xFF0D121D, 0xFF06080F);
        Ui.radialGlow(ctx, x + w / 2, y + h / 2, Math.min(w / 2 - 6, 34), accent, 42);
        Ui.starDrift(ctx, x + 2, y + 2, w - 4, h - 4, accent, 7, accent);

        int gx = x + 9, gy = y + 7, gw = w - 18, gh = h - 14;          // the window
        StyledButton.roundFill(ctx, gx, gy, gw, gh, 0xFF0B111B);
        StyledButton.roundBorder(ctx, gx, gy, gw, gh, accent);
        ctx.method_25294(gx + 1, gy + 1, gx + gw - 1, gy + 8, 0xFF141820);   // title bar
        ctx.method_25294(gx + 1, gy + 8, gx + gw - 1, gy + 9, accent);       // accent rail
        ctx.method_25294(gx + 3, gy + 3, gx + 3 + Math.min(26, gw / 3), gy + 6, accent);
        // two "menu" buttons under the bar
        int bw = Math.max(10, gw / 4);
        StyledButton.roundBorder(ctx, gx + 4, gy + 12, bw, 7, accent);
        StyledButton.roundBorder(ctx, gx + 7 + bw, gy + 12, bw, 7, accent & 0xFFFFFF | 0x66000000);

        // a small stepped line graph along the bottom
        int base = gy + gh - 5;
        // Fixed heights in pixels above the base line for the graph's steps.
        int[] ys = {7, 11, 5, 9, 3, 8, 2};
        int seg = Math.max(2, (gw - 12) / (ys.length - 1));
        for (int i = 0; i < ys.length - 1; i++) {
            int xa = gx + 6 + i * seg, xb = Math.min(gx + gw - 6, xa + seg);
            int ya = base - ys[i], yb = base - ys[i + 1];
            ctx.method_25294(xa, Math.min(ya, yb), xa + 1, Math.max(ya, yb) + 1, accent);   // vertical step
            ctx.method_25294(xa, yb, xb, yb + 1, accent);                   // horizontal step
        }
        Ui.scanlines(ctx, x + 1, y + 1, x + w - 1, y + h);
    }

    // ──────────────── card meta ────────────────

    /** A bundle member's label: its short name plus the item kind, unless the name already ends in it. */
    private static String memberLabel(StoreItem it) {
        if (it.type().startsWith("any")) return Ui.strip(it.name());
        String base = Ui.shortName(it.name(), it.type());
        String kind = switch (it.type()) {
            case "nametag" -> "Name Colour";
            case "gradientname" -> "Gradient";
            case "tag" -> "Tag";
            case "theme" -> "GUI Theme";
            case "bg" -> "Background";
            default -> "";
        };
        if (kind.isEmpty()) return base;
        // The kind is only appended if the name does not already end with it, ignoring case.
        // "Ocean Background" stays as it is, while "Ocean" becomes "Ocean (Background)".
        return base.toLowerCase(Locale.ROOT).endsWith(kind.toLowerCase(Locale.ROOT))
                ? base : base + " (" + kind + ")";
    }

    /** The item's own colour for its name in the modal: a colour's hex, a gradient's
     *  first stop, rainbow's first colour, a tag's first colour code; otherwise the tier colour. */
    private static int itemColour(StoreItem it) {
        String p = it.payload() == null ? "" : it.payload().replace("#", "").trim();
        switch (it.type()) {
            case "nametag", "theme" -> {
                // A payload that is not a 6-digit hex code falls through to the tier colour below.
                if (p.matches("(?i)[0-9a-f]{6}")) return 0xFF000000 | Integer.parseInt(p, 16);
            }
            case "gradientname" -> {
                String[] q = p.split("-");
                if (q.length > 0 && q[0].matches("(?i)[0-9a-f]{6}"))
                    return 0xFF000000 | Integer.parseInt(q[0], 16);
            }
            case "anytag", "anygradient", "anygui" -> { return Ui.rainbowPair()[0]; }
            case "tag" -> {
                int i = p.indexOf('§');
                if (i >= 0 && i + 1 < p.length()) {
                    // The colour of the tag's first formatting code. Non-colour codes return no
                    // colour and fall back to the tier.
                    class_124 fm = class_124.method_544(p.charAt(i + 1));
                    if (fm != null && fm.method_532() != null) return 0xFF000000 | fm.method_532().intValue();
                }
            }
            default -> { }
        }
        return tierColor(it);   // flat tier fallback
    }

    private static int tierColor(StoreItem it) {
        return switch (it.type()) {
            case "bundle" -> 0xFFFFA132;            // orange
            case "anytag", "anygui", "anygradient" -> 0xFFB945F5;     // purple
            case "gradientname","bg" -> 0xFF37B5F9; // blue
            default -> 0xFF2FC286;                  // green
        };
    }

    /** Money a bundle saves: bundle {@code price} vs. the sum of its members' individual
     *  {@code price}s. Null when prices are missing or there's no saving. */
    private Double savings(StoreItem b) {
        try {
            if (b.price().isEmpty()) return null;
            double sum = 0;
            for (String m : b.payload().split(",")) {
                StoreItem it = find(m);
                // One missing or unpriced member means no saving is claimed for the whole bundle.
                if (it == null || it.price().isEmpty()) return null;   // unpriced member → no honest figure
                sum += Double.parseDouble(it.price());
            }
            // A non-numeric price throws and is caught below, which also gives null.
            double save = sum - Double.parseDouble(b.price());
            // A zero or negative difference counts as no saving, so no pill is shown.
            return save > 0 ? save : null;
        } catch (Exception e) { return null; }
    }

    private String savingsLabel(StoreItem b) {
        Double s = savings(b);
        if (s == null) return null;
        // Same format as fmtMoney: whole numbers without decimals, otherwise two places.
        return "save $" + (s == Math.floor(s) ? String.valueOf(s.longValue())
                : String.format(Locale.ROOT, "%.2f", s));
    }

    /** Split a name into up to two lines that each fit {@code maxW} (word-wrap, with an
     *  ellipsis on either line if it still overflows). */
    private String[] twoLines(String n, int maxW) {
        if (field_22793.method_1727(n) <= maxW) return new String[]{n, ""};
        String[] words = n.split(" ");
        StringBuilder l1 = new StringBuilder(); int i = 0;
        for (; i < words.length; i++) {
            String cand = l1.isEmpty() ? words[i] : l1 + " " + words[i];
            // The first word is always taken even if it alone is too wide. The ellipsis loop below
            // then shortens it.
            if (field_22793.method_1727(cand) > maxW && !l1.isEmpty()) break;
            l1 = new StringBuilder(cand);
        }
        String line1 = l1.toString();
        while (field_22793.method_1727(line1) > maxW && line1.length() > 2) line1 = line1.substring(0, line1.length() - 2) + "…";
        // Words not used on line one all go on line two, which may be empty.
        String line2 = String.join(" ", Arrays.copyOfRange(words, i, words.length));
        while (field_22793.method_1727(line2) > maxW && line2.length() > 2) line2 = line2.substring(0, line2.length() - 2) + "…";
        return new String[]{line1, line2};
    }

    private static String typeLabel(String t) {
        return switch (t) {
            case "theme" -> "GUI";
            case "bg" -> "BG";
            case "nametag" -> "NAME";
            case "tag" -> "TAG";
            case "gradientname" -> "GRADIENT";
            case "anytag", "anygui", "anygradient" -> "UNLOCK";
            case "bundle" -> "BUNDLE";
            // An unknown type shows its own name in upper case.
            default -> t.toUpperCase(Locale.ROOT);
        };
    }
}
