package com.pridador;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/**
 * Persisted local client config, stored as pridador.json in the config directory.
 */
@Environment(EnvType.CLIENT)
public class MarketConfig {
    /**
     * Pretty printing keeps pridador.json readable and hand-editable; Gson reads it back
     * the same either way.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("pridador.json");
    private static MarketConfig INSTANCE;

    /* Values stamped into the jar at build time (the pridador.buildinfo resource). */
    private static final Properties BUILD_INFO = loadBuildInfo();

    /**
     * A missing resource or a failed read leaves the Properties empty, so every buildProp call
     * falls back to its default and class loading never fails here.
     */
    private static Properties loadBuildInfo() {
        Properties p = new Properties();
        try (InputStream in = MarketConfig.class.getResourceAsStream("/pridador.buildinfo")) {
            if (in != null) p.load(in);
        } catch (Exception ignored) {
        }
        return p;
    }

    /** A build property, or the default when it is missing or still an unfilled "$..." placeholder. */
    private static String buildProp(String key, String def) {
        // An unset key reads as "", which the next line treats as missing.
        String v = BUILD_INFO.getProperty(key, "").trim();
        return (v.isEmpty() || v.startsWith("$")) ? def : v;
    }

    /** Default API origin from the build. */
    private static final String DEFAULT  = buildProp("apibase", "https://example.invalid");
    /**
     * Empty when no discovery list was stamped in; callers get "" from discoveryUrls().
     */
    private static final String DISCOVERY = buildProp("discovery", "");

    /** The build's discovery-source list ("" if none was stamped in). */
    public static String discoveryUrls() { return DISCOVERY; }

    /** Identifies this client to the API (X-Market-Key). */
    public static final String API_KEY = buildProp("apikey", "UNSET_BUILD_KEY");

    /** When this build was made (stamped at build time). */
    public static final String BUILT_AT = buildProp("built", "unknown");

    /** Your Minecraft name as the game reports it ("" if unavailable). */
    public static String userName() {
        // Any failure (no session, client not ready) yields "" instead of throwing.
        try { return class_310.method_1551().method_1548().method_1676(); }
        catch (Exception e) { return ""; }
    }

    /** Your Mojang-verified access token for the API ("" = none yet). */
    public String accessToken = "";
    /**
     * Gson can set accessToken to null from a JSON null, so this maps null to "" and callers can
     * call isBlank() without a check.
     */
    public static String token() { String t = get().accessToken; return t == null ? "" : t; }

    /** Owner names, matched case-insensitively. */
    private static final String[] OWNERS = { "OwnerPlayer" };
    public static boolean isOwner(String name) {
        if (name == null) return false;
        for (String o : OWNERS) if (o.equalsIgnoreCase(name)) return true;
        return false;
    }

    /** Beta testers, matched case-insensitively. */
    private static final String[] BETA_TESTERS = {"BetaTester1", "BetaTester2", "BetaTester3", "BetaTester4", "BetaTester5", "BetaTester6", "BetaTester7", "BetaTester8", "BetaTester9", "BetaTester10", "BetaTester11"};
    /**
     * Null never matches, and a name may appear in several lists; roleTag decides which badge
     * wins.
     */
    private static boolean isBeta(String name){ if(name==null)return false; for(String b:BETA_TESTERS) if(b.equalsIgnoreCase(name))return true; return false; }

    /** Donators, matched case-insensitively. */
    private static final String[] DONATORS = {"Donator1", "Donator2", "BetaTester4", "Donator3"};
    private static boolean isDonator(String name){ if(name==null)return false; for(String d:DONATORS) if(d.equalsIgnoreCase(name))return true; return false; }

    /** Hardcoded role badge. Owner is highest priority, then manager, then marketing, then donator, then beta. */
    public static String roleTag(String name) {
        // The checks below run in priority order, so a name in several lists (BetaTester4 is also
        // a donator) gets only the first badge that matches: Donator for BetaTester4.
        if (name == null) return null;
        if (isOwner(name))   return "§6✦ OWNER §r";
        if (name.equalsIgnoreCase("ManagerOne") || name.equalsIgnoreCase("ManagerTwo")) return "§c✦ Manager §r";
        if (name.equalsIgnoreCase("MarketingOne")) return "§d✦ Marketing §r";
        if (isDonator(name)) return "§a✦ Donator §r";
        if (isBeta(name)) return "§3✦ Beta Tester §r";
        return null;
    }

    /** Saved API origin. */
    public String apiBase = DEFAULT;

    /** Local backend base; while set it overrides apiBase. */
    public static volatile String localBase = null;

    /** Where the "Request" button points. Overrides are accepted only for discord.com / discord.gg links. */
    public static volatile String requestUrl = "https://discord.gg/example";
    public static void setRequestUrl(String u) {
        // Null, or anything longer than 200 characters after trimming, is ignored and the current
        // URL stays. Only https links starting with a discord.com/ or discord.gg/ prefix replace
        // it.
        if (u == null) return; u = u.trim(); if (u.length() > 200) return;
        if (u.startsWith("https://discord.com/") || u.startsWith("https://discord.gg/")) requestUrl = u;
    }

    /** The effective API base (localBase if set, else the saved base without trailing slashes). */
    public static String apiBase() {
        // localBase is read once into a local, so a concurrent change cannot make the null check
        // and the return see different values.
        String l = localBase;
        return l != null ? l : get().apiBase.replaceAll("/+$", "");
    }

    /** "buyer" or "seller" — last role selector choice. Defaults to seller. */
    public String role = "seller";

    /** UI scale; reset to 1.0 on load when outside 0.6..1.5. */
    public double guiSize = 1.0;

    /** Color theme id (a stock id from THEMES or an owned theme id). */
    public String theme = "cyan";
    /** Chosen owned background item id. "" => use the theme's own background. */
    public String background = "";
    /** Hex accent for the owned "custom" theme. */
    public String customAccent = "";
    /** Selected click sound id (see SOUNDS). */
    public String clickSound = "click";
    /** Private presence setting. */
    public boolean netPrivate = false;
    /** Opt-in: share your Ender Chest contents. Off by default. */
    public boolean shareEnderchest = false;
    /** Ender Chest command state: consecutive failures and the denied flag. */
    public int ecCmdFails = 0; public boolean ecCmdDenied = false;
    /** Auto-refresh the open Ender Chest. Off by default. */
    public boolean ecAutoRefresh = false;
    /** Terms accepted + first-run tutorial done. */
    public boolean tosAccepted = false; public boolean tutorialDone = false;
    /** Your rank per ticker at the last check, and when that check was. */
    public Map<String, Integer> lastRanks = new HashMap<>();
    /**
     * Epoch milliseconds of the last rank check; 0 means never checked.
     */
    public long lastRanksAt = 0;
    /** Use a 12-hour clock (AM/PM) instead of 24-hour. */
    public boolean use12hTime = false;
    /** Discord DM alerts. */
    public boolean discordAlerts = true;
    /** Your referral count as of the last read (-1 = never read). */
    public int lastReferrals = -1;
    public int onboardResetSeen = 0;
    /** Show networth tags. */
    public boolean showNetworthTags = true;
    /** One-time hint flags. */
    public boolean seenViewAh = false;
    public boolean seenPartners = false;

    /** Time pattern (12h if enabled, else 24h). */
    public static String timePattern(){ return get().use12hTime ? "h:mm a" : "HH:mm"; }
    /** Date + time pattern, honouring the clock preference. */
    public static String dateTimePattern(){ return get().use12hTime ? "MMM d, h:mm a" : "MMM d, HH:mm"; }
    /** The GUI size as a screen fraction (0.48 / 0.66 / 0.82). */
    public static double guiFrac() {
        // Sizes map to three fractions: 1.1..1.5 gives 0.82, 0.9..<1.1 gives 0.66, and 0.6..<0.9
        // gives 0.48.
        double g = get().guiSize;
        if (g >= 1.1) return 0.82;
        if (g >= 0.9) return 0.66;
        return 0.48;
    }
    /** The stock theme-colour ids (in picker order). */
    public static final String[] THEMES = { "cyan", "purple", "green", "amber", "pink", "blue", "red" };
    /** Art theme ids. */
    public static final Set<String> ART_THEMES = Set.of("blossom", "goldengalaxy");
    /**
     * The id is lower-cased first, so "Blossom" counts as an art theme.
     */
    public static boolean isArtTheme(String id){ return id != null && ART_THEMES.contains(id.toLowerCase(Locale.ROOT)); }
    /* Server-reported data age (X-Data-Age-Ms header) and when it was read. */
    public static volatile long dataAgeMs = -1;
    private static volatile long dataAgeAt = 0;
    public static void noteDataAge(HttpResponse<?> resp) {
        if (resp == null) return;
        // The age and the time of reading are set together only when the header parses. A
        // non-numeric header is ignored and the previous values remain.
        try { resp.headers().firstValue("X-Data-Age-Ms").ifPresent(v -> { dataAgeMs = Long.parseLong(v.trim()); dataAgeAt = System.currentTimeMillis(); }); } catch (Exception ignored) {}
    }
    /** Live age of the newest data we've seen (grows with wall time since the read), or -1 if never measured. */
    public static long dataAgeNow() {
        // Example: a header of 2000 ms read 500 ms ago gives 2500.
        return (dataAgeMs < 0 || dataAgeAt == 0) ? -1 : dataAgeMs + (System.currentTimeMillis() - dataAgeAt);
    }

    public static final String[] SOUNDS =
        { "click", "thock", "tick", "pop", "marimba", "coin"
        , "soft", "ui", "drip", "pling", "bell", "off" };

    /** User pick of text colour ("auto" = the theme's). */
    public String lineColor = "auto";
    public static final String[] LINE_COLORS = { "auto", "cyan", "green", "purple", "amber", "pink", "blue", "red", "white" };
    /** Resolve lineColor → a packed ARGB int (0 = no override → use the theme's). */
    public static int lineColorValue(String s) { switch (s == null ? "auto" : s.toLowerCase()) {
        case "cyan":   return 0xFF39D0FF; case "green": return 0xFF22E88A; case "purple": return 0xFF9D7BFF;
        case "amber":  return 0xFFFFC23D; case "pink":  return 0xFFFF6FB5; case "blue":   return 0xFF4D8DFF;
        case "red":    return 0xFFFF556E; case "white": return 0xFFFFFFFF; default:      return 0x00000000; } }

    /** An owned theme: accent colour + optional background. */
    @Environment(EnvType.CLIENT)
    public record OwnedTheme(String id, String name, int argb, String bg) {}
    private static volatile Map<String, OwnedTheme> OWNED = Map.of();
    /**
     * Null clears the map. The given map is stored as is, so keys are expected in lower case
     * because lookups lower-case the id.
     */
    public static void setOwnedThemes(Map<String, OwnedTheme> m) { OWNED = (m == null) ? Map.of() : m; }
    /** Loyalty days (-1 = unknown) and whether the loyalty grant was given. */
    public static volatile int loyaltyDays = -1;
    public static volatile boolean loyaltyGranted = false;
    public static Map<String, OwnedTheme> ownedThemes() { return OWNED; }
    /** The theme being tried out if it matches the id, else the owned theme for the id (or null). */
    public static OwnedTheme ownedTheme(String id) { OwnedTheme t = tryTheme; if (id != null && t != null && System.currentTimeMillis() < themeRevertAt && t.id().equalsIgnoreCase(id)) return t; return id == null ? null : OWNED.get(id.toLowerCase(Locale.ROOT)); }

    /** An owned item: id, type, name and a per-type payload. */
    @Environment(EnvType.CLIENT)
    public record OwnedItem(String id, String type, String name, String payload) {}
    private static volatile List<OwnedItem> OWNED_ITEMS = List.of();
    public static void setOwnedItems(List<OwnedItem> l) { OWNED_ITEMS = (l == null) ? List.of() : l; }
    /**
     * Type matching ignores case, and a null type matches nothing. The result is a fresh list each
     * call.
     */
    public static List<OwnedItem> ownedItems(String type){ List<OwnedItem> out = new ArrayList<>(); for (OwnedItem i: OWNED_ITEMS) if (i.type().equalsIgnoreCase(type)) out.add(i); return out; }
    public static boolean ownsItem(String id){ for (OwnedItem i: OWNED_ITEMS) if (i.id().equalsIgnoreCase(id)) return true; return false; }
    public static boolean ownsType(String type){ return !ownedItems(type).isEmpty(); }
    /** Theme try-out: preview a theme for a while, then auto-revert. */
    private static volatile String themeRevertTo = null; private static volatile long themeRevertAt = 0;
    private static volatile OwnedTheme tryTheme = null;   // the theme being tried, so it can drive the background
    public static void previewThemeFor(String id, String name, String accentHex, long ms) {
        // The original theme is captured only on the first preview, so chained previews still
        // revert to the theme chosen before any of them.
        if (themeRevertTo == null) themeRevertTo = get().theme;
        get().theme = id; themeRevertAt = System.currentTimeMillis() + ms;
        // Remember it so ownedTheme()/activeBackground() use it during the preview
        tryTheme = OWNED.get(id.toLowerCase(Locale.ROOT));
        if (tryTheme == null) {   // not owned: build one from the given accent
            // The accent colour falls back to the default cyan if the hex is null or does not
            // parse. The alpha is forced opaque, so "#FF0000" gives 0xFFFF0000.
            int argb = 0xFF39D0FF; try { argb = 0xFF000000 | (int) Long.parseLong(accentHex.replace("#", "").trim(), 16); } catch (Exception ignored) {}
            tryTheme = new OwnedTheme(id, (name == null || name.isEmpty()) ? id : name, argb, "");
        }
    }
    /** Seconds left on the try-out (0 = not trying). */
    public static int themeTrySecs() { return themeRevertTo == null ? 0 : (int) Math.max(1, (themeRevertAt - System.currentTimeMillis() + 999) / 1000); }
    /** Reverts an expired theme try-out and re-lays out the open screen. */
    public static void tickThemeTry() {
        String back = themeRevertTo;
        if (back != null && System.currentTimeMillis() >= themeRevertAt) {
            // The try-out state is cleared before the theme is restored, so ownedTheme() stops
            // returning the preview right away.
            themeRevertTo = null; tryTheme = null; get().theme = back;
            class_310 mc = class_310.method_1551();
            // The open screen is re-initialised at the current scaled size so it picks up the
            // restored theme. Any failure there is ignored.
            if (mc != null && mc.field_1755 != null && mc.method_22683() != null)
                try { mc.field_1755.method_25410(mc.method_22683().method_4486(), mc.method_22683().method_4502()); } catch (Exception ignored) {}
        }
    }

    // Preview accent: while previewAccentUntil is in the future, a non-zero previewAccent overrides the theme colour
    //  (-1 = rainbow).
    public static volatile int previewAccent = 0;
    public static volatile long previewAccentUntil = 0;

    // Preview background: used instead of the stored background while previewBgUntil is in the future.
    public static volatile String previewBg = null;
    public static volatile long previewBgUntil = 0;

    /** The background for the current theme, or null for the default. */
    public static String activeBackground() {
        long nowP = System.currentTimeMillis();
        // An expired preview falls through to the stored choice without being cleared.
        if (previewBg != null && nowP < previewBgUntil) return previewBg; // an active preview outranks the stored bg
        // Prefer the chosen owned background, else the active theme's own background.
        String id = get().background;
        // Only owned items of type "bg" count. A chosen background that is no longer owned falls
        // through to the theme's own background.
        if (id != null && !id.isEmpty()) for (OwnedItem i : OWNED_ITEMS) if (i.type().equals("bg") && i.id().equalsIgnoreCase(id)) return i.payload();
        OwnedTheme t = ownedTheme(get().theme);
        return (t != null && t.bg() != null && !t.bg().isEmpty()) ? t.bg() : null;
    }

    /**
     * Stock themes come first in picker order, then owned theme ids not already listed, then
     * "custom" if anygui is owned. Duplicates are skipped.
     */
    public static List<String> selectableThemes() {
        List<String> l = new ArrayList<>(Arrays.asList(THEMES));
        // Owned themes are added after the stock palette.
        for (OwnedTheme o : OWNED.values()) if (!l.contains(o.id())) l.add(o.id());
        // Owned "anygui" adds a "custom" theme coloured by customAccent.
        if (ownsType("anygui") && !l.contains("custom")) l.add("custom");
        return l;
    }
    /** Display name for a theme id (so an owned theme reads by its name, not its raw id). */
    public static String themeLabel(String id) { OwnedTheme o = ownedTheme(id); return o != null ? o.name() : (id == null ? "cyan" : id); }

    /** Opaque ARGB colour from hue, saturation and value (each 0..1). */
    public static int hsv(float h, float s, float v) {
        // i is the hue sector 0..5 and f is the position within it. h=1 wraps to sector 0, which
        // is red.
        int i = (int) (h * 6) % 6; float f = h * 6 - (int) (h * 6);
        float p = v * (1 - s), q = v * (1 - f * s), t = v * (1 - (1 - f) * s), r, g, b;
        switch (i) { case 0: r = v; g = t; b = p; break; case 1: r = q; g = v; b = p; break; case 2: r = p; g = v; b = t; break;
            case 3: r = p; g = q; b = v; break; case 4: r = t; g = p; b = v; break; default: r = v; g = p; b = q; }
        // Channels are truncated, not rounded: v=1 gives 255, and 0.5 gives 127.
        return 0xFF000000 | ((int)(r*255) << 16) | ((int)(g*255) << 8) | (int)(b*255);
    }

    /** The accent color for a theme id. */
    public static int themeColor(String t) {
        // An active preview accent wins. -1 = rainbow (hue cycles every 3s).
        long nowP = System.currentTimeMillis();
        // Any non-zero previewAccent, including -1, overrides the theme until previewAccentUntil.
        if (nowP < previewAccentUntil && previewAccent != 0)
            return previewAccent == -1 ? hsv(((nowP % 3000) / 3000f), 0.6f, 1f) : previewAccent;
        // "custom" = anygui owned: the user's chosen hex, fully opaque
        if ("custom".equalsIgnoreCase(t) && ownsType("anygui")) {
            // A customAccent that does not parse (for example "") falls through to the owned theme
            // and then the stock palette.
            try { return 0xFF000000 | (int) Long.parseLong(get().customAccent.replace("#", ""), 16); } catch (Exception ignored) {}
        }
        // Owned theme next.
        OwnedTheme o = ownedTheme(t);
        if (o != null) return o.argb();
        // Unknown or null ids fall to cyan.
        return switch (t == null ? "" : t.toLowerCase()) {
            case "purple" -> 0xFF9D7BFF;
            case "green"  -> 0xFF22E88A;
            case "amber"  -> 0xFFFFC23D;
            case "pink"   -> 0xFFFF6FB5;
            case "blue"   -> 0xFF4D8DFF;
            case "red"    -> 0xFFFF556E;
            default       -> 0xFF39D0FF;
        };
    }


    /** Two ARGB stops derived from an owned theme's colour (blended toward white),
     *  or null if the id isn't an owned theme. */
    public static int[] themeBackground(String t) {
        OwnedTheme o = ownedTheme(t);
        if (o == null) return null;
        int a = o.argb();
        // Each channel moves t of the way toward white: 0x00 becomes 168 at 0.66 and 61 at 0.24.
        // Alpha stays 255.
        return new int[]{ blend(a, 0xFFFFFFFF, 0.66f), blend(a, 0xFFFFFFFF, 0.24f) };
    }
    static int blend(int a, int b, float t) {
        int aa=(a>>>24)&255, ar=(a>>16)&255, ag=(a>>8)&255, ab=a&255;
        int ba=(b>>>24)&255, br=(b>>16)&255, bg=(b>>8)&255, bb=b&255;
        int ra=Math.round(aa+(ba-aa)*t), rr=Math.round(ar+(br-ar)*t), rg=Math.round(ag+(bg-ag)*t), rb=Math.round(ab+(bb-ab)*t);
        return (ra<<24)|(rr<<16)|(rg<<8)|rb;
    }

    /** Favourite tickers. */
    public List<String> favorites = new ArrayList<>();

    /** Price alert sounds. */
    public static final String[] ALERT_SOUNDS = {
            "coin", "chord", "marimba", "pop",
            "pling", "bell", "chime", "ding", "levelup", "off" };

    /** A price alert for a ticker: a target price and whether it watches below or above it. */
    @Environment(EnvType.CLIENT)
    public static class Alert {
        public String ticker; public long target; public boolean below;
        /**
         * transient keeps Gson from saving or loading it, so every alert starts untriggered after
         * a load.
         */
        public transient boolean triggered; // not persisted
        public String sound = "pling"; // alert sound id
        public Alert() {}
        public Alert(String t, long target, boolean below) { this.ticker = t; this.target = target; this.below = below; }
        public Alert(String t, long target, boolean below, String sound) { this(t, target, below); this.sound = sound; }
    }
    /** Your alerts. */
    public List<Alert> alerts = new ArrayList<>();
    /** The first alert for the ticker, or null. */
    public Alert findAlert(String t) {
        // This throws if a saved alert has a null ticker.
        for (Alert a : alerts) if (a.ticker.equalsIgnoreCase(t)) return a;
        return null;
    }

    public boolean isBuyer() { return "buyer".equalsIgnoreCase(role); }

    public boolean isFav(String t) {
        return favorites.stream().anyMatch(f -> f.equalsIgnoreCase(t));
    }

    /** Add or remove a ticker from the favourites. */
    public void toggleFav(String t) {
        // Removes every case-insensitive match, so duplicates differing only in case all go. Each
        // toggle saves the file immediately.
        if (isFav(t)) favorites.removeIf(f -> f.equalsIgnoreCase(t));
        else favorites.add(t);
        save();
    }

    public static MarketConfig get() {
        // Lazy loading without a lock, so the first call is expected from a single thread.
        if (INSTANCE == null) load();
        return INSTANCE;
    }

    public static void load() {
        try {
            if (Files.exists(PATH)) {
                // Gson may return null for an empty file. Fields missing from the JSON keep their
                // field initialisers because Gson instantiates the class.
                INSTANCE = GSON.fromJson(Files.readString(PATH), MarketConfig.class);
            }
        } catch (Exception e) {
            System.err.println("[PridaDor] config load failed: " + e);
            // The unreadable file is kept aside, as the defaults are written over it below.
            try { Files.copy(PATH, PATH.resolveSibling("pridador.json.bad"), StandardCopyOption.REPLACE_EXISTING); } catch (Exception ignored) {}
        }
        if (INSTANCE == null) INSTANCE = new MarketConfig();
        if (INSTANCE.favorites == null) INSTANCE.favorites = new ArrayList<>();
        if (INSTANCE.alerts == null) INSTANCE.alerts = new ArrayList<>();
        if (INSTANCE.role == null || INSTANCE.role.isBlank()) INSTANCE.role = "seller";
        // An out-of-range guiSize, such as 0 from a hand-edited file, is reset to 1.0.
        if (INSTANCE.guiSize < 0.6 || INSTANCE.guiSize > 1.5) INSTANCE.guiSize = 1.0;
        if (INSTANCE.theme == null || INSTANCE.theme.isBlank()) INSTANCE.theme = "cyan";
        if (INSTANCE.clickSound == null || INSTANCE.clickSound.isBlank()) INSTANCE.clickSound = "click";
        // Reset a missing or local/tunnel dev base back to DEFAULT.
        String b = INSTANCE.apiBase;
        // A blank or local/tunnel host is replaced with the build default. localBase is the
        // runtime override for these.
        if (b == null || b.isBlank() || b.contains("localhost") || b.contains("127.0.0.1")
                || b.contains("trycloudflare.com") || b.contains("ngrok")) INSTANCE.apiBase = DEFAULT;
        // The normalised config is written back at once, so repaired values persist.
        save();
    }

    public static void save() {
        try {
            Files.createDirectories(PATH.getParent());
            // The whole file is rewritten on every save. A failure is logged and the in-memory
            // state is kept.
            // A theme being tried out is saved as the theme it reverts to.
            JsonObject json = GSON.toJsonTree(INSTANCE).getAsJsonObject();
            String back = themeRevertTo;
            if (back != null) json.addProperty("theme", back);
            Files.writeString(PATH, GSON.toJson(json));
        } catch (Exception e) {
            System.err.println("[PridaDor] config save failed: " + e);
        }
    }
}
