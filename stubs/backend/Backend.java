// Stand-in for the mod's web backend (MarketConfig.apiBase() + "/api/..."): a small working
// replacement built from how the client calls it. Server-owned data (tickers, market, orders, store,
// partners, teams, version and onboarding flags, staff titles, Discord link codes) comes from a JSON
// data file that is read again when it changes; everything clients post is kept in memory and
// answers the reads. Purchases stay unpaid: only grant(), called from Java, makes anyone own a store item;
// a staff title counts as owned by whoever earned it. /api/link and /api/referral need the caller's token.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Backend {
    private static final long ACTIVE_MS = 60_000;      // alive/presence entries count as current this long
    private static final long HEARTBEAT_MS = 10_000;   // empty stream event, keeps the client's poll quiet
    private static final long DAY = 86_400_000L;
    private static final String NAME_RE = "[A-Za-z0-9_]{3,16}";

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; });
    private final Path dataFile;
    private final Thread watcher;
    private volatile boolean running = true;
    private volatile JsonObject data = new JsonObject();
    private long dataStamp = -1;
    private final SecureRandom random = new SecureRandom();
    private final List<BlockingQueue<String>> streams = new CopyOnWriteArrayList<>();

    // price history per ticker: AH last price and /market ask, [timeMs, price]
    private final Map<String, List<long[]>> lastHistory = new HashMap<>();
    private final Map<String, List<long[]>> askHistory = new HashMap<>();
    // everything posted; keys are lower-cased player names
    private final Map<String, Worth> worth = new HashMap<>();
    private final Map<String, Chest> chests = new HashMap<>();
    private final Map<String, String[]> flair = new HashMap<>();          // {name, color, tagId, roleId or null}
    private final Map<String, Object[]> seen = new HashMap<>();           // {name, firstSeen, lastSeen, Set<Long> days}
    private final Map<String, Object[]> presence = new HashMap<>();       // {name, screenId, at}
    private final Map<String, String> referredBy = new HashMap<>();       // referee -> referrer (display)
    private final Map<String, String> refNames = new HashMap<>();         // referee -> display name
    private final Set<String> linked = new HashSet<>();
    private final Set<String> usedCodes = new HashSet<>();
    private final Map<String, String> nonces = new HashMap<>();           // nonce -> user
    private final Map<String, String> tokens = new HashMap<>();           // token -> user
    private final Map<String, List<String>> alerts = new HashMap<>();     // raw alert body lines
    private final Map<String, Set<String>> owned = new HashMap<>();       // granted item ids (lower-cased)
    private final Map<String, byte[]> pngs = new HashMap<>();

    private static final class Worth { String name; long value; boolean priv; long at; final List<long[]> history = new ArrayList<>(); }
    private static final class Chest { String name; long updated; long value; JsonArray items; }
    private record Reply(int status, String type, byte[] body, long dataAge) {}

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path file = Path.of(args.length > 1 ? args[1] : "stubs/backend/data.json");
        Backend b = start(port, file);
        System.out.println("[backend] listening on http://127.0.0.1:" + b.port() + " with " + file);
    }

    /** Starts the stand-in on 127.0.0.1 (port 0 picks a free one). */
    public static Backend start(int port, Path dataFile) throws IOException {
        return new Backend(port, dataFile);
    }

    private Backend(int port, Path dataFile) throws IOException {
        this.dataFile = dataFile;
        reload();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        watcher = new Thread(this::watch, "backend-watch");
        watcher.setDaemon(true);
        watcher.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        running = false;
        watcher.interrupt();
        for (BlockingQueue<String> q : streams) q.offer("");
        server.stop(0);
        pool.shutdownNow();
    }

    /** Stand-in only: makes a player own a store item (a bundle brings its members). */
    public synchronized void grant(String player, String item) {
        owned.computeIfAbsent(low(player), k -> new HashSet<>()).add(low(item));
    }

    /** Stand-in only: the alert lines last posted for a player (first line "name\tdiscordFlag"). */
    public synchronized List<String> alerts(String player) {
        return List.copyOf(alerts.getOrDefault(low(player), List.of()));
    }

    /** Stand-in only: current presence, name to screen id. */
    public synchronized Map<String, String> presence() {
        Map<String, String> m = new TreeMap<>();
        long now = System.currentTimeMillis();
        for (Object[] p : presence.values()) if (now - (long) p[2] < ACTIVE_MS) m.put((String) p[0], (String) p[1]);
        return m;
    }

    // ---------------------------------------------------------------- data file

    private void watch() {
        while (running) {
            try { Thread.sleep(500); } catch (InterruptedException e) { return; }
            try {
                if (stamp() != dataStamp) {
                    reload();
                    broadcast(prices().toString());
                }
            } catch (Exception e) {
                System.out.println("[backend] data file not read: " + e.getMessage());
            }
        }
    }

    private long stamp() throws IOException {
        return Files.getLastModifiedTime(dataFile).toMillis() * 31 + Files.size(dataFile);
    }

    private synchronized void reload() throws IOException {
        long st = stamp();
        JsonObject d = JsonParser.parseString(Files.readString(dataFile, StandardCharsets.UTF_8)).getAsJsonObject();
        dataStamp = st;
        data = d;
        long now = System.currentTimeMillis();
        for (JsonElement e : arr("tickers")) note(lastHistory, e.getAsJsonObject(), "last", now);
        for (JsonElement e : arr("market")) note(askHistory, e.getAsJsonObject(), "ask", now);
    }

    private static void note(Map<String, List<long[]>> hist, JsonObject o, String key, long now) {
        if (!o.has(key) || o.get(key).isJsonNull()) return;
        long p = o.get(key).getAsLong();
        List<long[]> h = hist.computeIfAbsent(o.get("ticker").getAsString(), k -> new ArrayList<>());
        if (h.isEmpty() || h.get(h.size() - 1)[1] != p) h.add(new long[]{now, p});
    }

    private JsonArray arr(String key) {
        JsonObject d = data;
        return d.has(key) && d.get(key).isJsonArray() ? d.getAsJsonArray(key) : new JsonArray();
    }

    private JsonObject obj(String key) {
        JsonObject d = data;
        return d.has(key) && d.get(key).isJsonObject() ? d.getAsJsonObject(key) : new JsonObject();
    }

    private static String str(JsonObject o, String k, String def) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : def;
    }

    private static long num(JsonObject o, String k, long def) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsLong() : def;
    }

    private static String low(String s) { return s == null ? "" : s.trim().toLowerCase(Locale.ROOT); }

    // ---------------------------------------------------------------- http plumbing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/api/stream")) { stream(ex); return; }
            Reply r;
            try {
                synchronized (this) { r = route(ex.getRequestMethod(), path, q, body, ex.getRequestHeaders()); }
            } catch (Exception e) {
                r = text(500, "error");
            }
            if (r.dataAge >= 0) ex.getResponseHeaders().add("X-Data-Age-Ms", String.valueOf(r.dataAge));
            ex.getResponseHeaders().add("Content-Type", r.type);
            ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
            if (r.body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(r.body); }
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static Reply json(JsonElement e) { return json(e, -1); }
    private static Reply json(JsonElement e, long age) {
        return new Reply(200, "application/json; charset=utf-8", new Gson().toJson(e).getBytes(StandardCharsets.UTF_8), age);
    }
    private static Reply text(int status, String s) {
        return new Reply(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8), -1);
    }

    /** The caller: the owner of a valid X-Token, else the X-User header. */
    private String who(Headers h) {
        String owner = tokens.get(h.getFirst("X-Token") == null ? "" : h.getFirst("X-Token"));
        if (owner != null) return owner;
        String u = h.getFirst("X-User");
        return u == null ? "" : u.trim();
    }

    /** True when the caller's X-Token belongs to its X-User ("market access"). */
    private boolean hasAccess(Headers h) {
        String owner = tokens.get(h.getFirst("X-Token") == null ? "" : h.getFirst("X-Token"));
        return owner != null && owner.equalsIgnoreCase(h.getFirst("X-User") == null ? "" : h.getFirst("X-User").trim());
    }

    private String newSecret() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private void see(String name) {
        if (name == null || name.isBlank()) return;
        long now = System.currentTimeMillis();
        Object[] s = seen.computeIfAbsent(low(name), k -> new Object[]{name.trim(), now, now, new HashSet<Long>()});
        s[0] = name.trim();
        s[2] = now;
        @SuppressWarnings("unchecked") Set<Long> days = (Set<Long>) s[3];
        days.add(now / DAY);
    }

    // ---------------------------------------------------------------- routes

    private Reply route(String method, String path, Map<String, String> q, String body, Headers h) throws IOException {
        boolean post = method.equals("POST");
        switch (path) {
            case "/health": return text(200, "ok");
            case "/api/version": return json(obj("version"));
            case "/api/auth/challenge": {
                String user = q.getOrDefault("user", "").trim();
                if (!user.matches(NAME_RE)) return text(400, "badname");
                String nonce = newSecret();
                nonces.put(nonce, user);
                JsonObject o = new JsonObject();
                o.addProperty("nonce", nonce);
                return json(o);
            }
            case "/api/auth/verify": {
                String user = nonces.remove(body.trim());
                if (!post || user == null) return text(403, "unknown nonce");
                return json(issue(user));
            }
            case "/api/provision": {
                String user = q.getOrDefault("user", "").trim();
                if (!user.matches(NAME_RE)) return text(400, "badname");
                return json(issue(user));
            }
            case "/api/access": return json(access(q.getOrDefault("user", ""), h));
            case "/api/cosmetics": return json(cosmetics(who(h)));
            case "/api/alive": {
                if (!post) return text(405, "POST");
                see(body.trim());
                return text(200, "ok");
            }
            case "/api/presence": {
                if (post) {
                    String[] f = body.split("\t", 2);
                    String name = f[0].trim(), screen = f.length > 1 ? f[1].trim() : "";
                    if (name.isEmpty()) return text(400, "name");
                    if (screen.isEmpty()) presence.remove(low(name));
                    else presence.put(low(name), new Object[]{name, screen, System.currentTimeMillis()});
                    return text(200, "ok");
                }
                JsonObject o = new JsonObject();
                presence().forEach(o::addProperty);
                return json(o);
            }
            case "/api/alerts": {
                if (!post) return text(405, "POST");
                List<String> lines = List.of(body.split("\n"));
                String user = lines.get(0).split("\t")[0].trim();
                if (user.isEmpty()) return text(400, "user");
                alerts.put(low(user), lines);
                return text(200, "ok");
            }
            case "/api/link": {
                if (!post) return text(405, "POST");
                if (!hasAccess(h)) return text(403, "noaccess");
                String[] f = body.split("\t", 2);
                String code = f[0].trim(), ign = f.length > 1 ? f[1].trim() : who(h);
                for (JsonElement c : arr("linkCodes")) {
                    String listed = c.getAsString();
                    if (listed.equalsIgnoreCase(code) && usedCodes.add(low(listed))) {
                        linked.add(low(ign));
                        return text(200, "linked");
                    }
                }
                return text(400, "invalid");
            }
            case "/api/referral": return post ? referral(body.trim(), h) : text(405, "POST");
            case "/api/referral/tags": {
                JsonObject o = new JsonObject();
                Map<String, String> referrers = new TreeMap<>();
                for (String r : referredBy.values()) referrers.put(low(r), r);
                for (String r : referrers.values()) {
                    String tag = tier(refs(r));
                    if (tag != null) o.addProperty(r, tag);
                }
                return json(o);
            }
            case "/api/tickers": return json(arr("tickers"));
            case "/api/market": return json(arr("market"));
            case "/api/market/series": return json(series(q.getOrDefault("ticker", ""), q.getOrDefault("range", "7d")));
            case "/api/orders": return json(orders());
            case "/api/networth/report": return post ? report(body) : text(405, "POST");
            case "/api/networth/top": {
                JsonArray a = new JsonArray();
                List<Worth> board = board();
                for (int i = 0; i < board.size() && i < 100; i++) {
                    JsonObject o = new JsonObject();
                    o.addProperty("rank", i + 1);
                    o.addProperty("name", board.get(i).name);
                    o.addProperty("networth", board.get(i).value);
                    a.add(o);
                }
                return json(a);
            }
            case "/api/networth": {
                Worth w = worth.get(low(q.getOrDefault("player", "")));
                JsonObject o = new JsonObject();
                o.addProperty("found", w != null);
                if (w != null) {
                    o.addProperty("name", w.name);
                    o.addProperty("private", w.priv);
                    if (!w.priv) {
                        o.addProperty("networth", w.value);
                        o.addProperty("rank", board().indexOf(w) + 1);
                    }
                }
                return json(o);
            }
            case "/api/networth/series": {
                Worth w = worth.get(low(q.getOrDefault("user", "")));
                JsonArray pts = new JsonArray();
                if (w != null && !w.priv) for (long[] p : w.history) pts.add(pair(p));
                JsonObject o = new JsonObject();
                o.add("points", pts);
                return json(o, w == null ? 0 : System.currentTimeMillis() - w.at);
            }
            case "/api/ec/report": return post ? ecReport(who(h), body) : text(405, "POST");
            case "/api/ec": {
                Chest c = chests.get(low(q.getOrDefault("player", "")));
                JsonObject o = new JsonObject();
                o.addProperty("shared", c != null);
                if (c != null) {
                    o.addProperty("player", c.name);
                    o.addProperty("updated", c.updated);
                    o.addProperty("value", c.value);
                    o.add("items", c.items);
                }
                return json(o);
            }
            case "/api/flair": return json(flairList());
            case "/api/flair/set": return post ? flairSet(who(h), q) : text(405, "POST");
            case "/api/store": return json(store());
            case "/api/modusers": {
                long now = System.currentTimeMillis();
                List<Object[]> all = new ArrayList<>(seen.values());
                all.sort((a, b) -> Long.compare((long) b[2], (long) a[2]));
                JsonArray users = new JsonArray();
                int active = 0;
                for (Object[] s : all) {
                    boolean on = now - (long) s[2] < ACTIVE_MS;
                    if (on) active++;
                    JsonObject u = new JsonObject();
                    u.addProperty("name", (String) s[0]);
                    u.addProperty("active", on);
                    u.addProperty("lastSeen", (long) s[2]);
                    users.add(u);
                }
                JsonObject o = new JsonObject();
                o.addProperty("total", all.size());
                o.addProperty("activeNow", active);
                o.add("users", users);
                return json(o);
            }
            case "/api/team/top": {
                List<JsonObject> teams = new ArrayList<>();
                for (JsonElement e : arr("teams")) teams.add(team(e.getAsJsonObject(), false));
                teams.sort((a, b) -> Long.compare(b.get("value").getAsLong(), a.get("value").getAsLong()));
                JsonArray a = new JsonArray();
                for (int i = 0; i < teams.size(); i++) { teams.get(i).addProperty("rank", i + 1); a.add(teams.get(i)); }
                return json(a);
            }
            case "/api/team": {
                String name = q.getOrDefault("name", "");
                for (JsonElement e : arr("teams")) {
                    JsonObject t = e.getAsJsonObject();
                    if (str(t, "team", "").equalsIgnoreCase(name)) {
                        JsonObject o = team(t, true);
                        o.addProperty("found", true);
                        return json(o);
                    }
                }
                JsonObject o = new JsonObject();
                o.addProperty("found", false);
                return json(o);
            }
            case "/api/partners": return json(arr("partners"));
            case "/api/avatar": {
                String name = low(q.get("name"));
                return knownNames().contains(name) && !name.isEmpty() ? png(64, 64, 0xFF7F7F7F) : text(404, "unknown");
            }
            case "/api/art": {
                String key = low(q.get("key"));
                return artKeys().contains(key) && !key.isEmpty() ? png(128, 72, 0xFF2A2A30) : text(404, "unknown");
            }
            default: return text(404, "no such route");
        }
    }

    private JsonObject issue(String user) {
        String token = newSecret();
        tokens.put(token, user);
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        return o;
    }

    private JsonObject access(String user, Headers h) {
        JsonObject flags = obj("onboarding");
        JsonObject o = new JsonObject();
        String owner = tokens.get(h.getFirst("X-Token") == null ? "" : h.getFirst("X-Token"));
        if (owner == null) o.add("tokenOwner", JsonNull.INSTANCE); else o.addProperty("tokenOwner", owner);
        o.addProperty("welcome", flags.has("welcome") && flags.get("welcome").getAsBoolean());
        o.addProperty("onboardAlways", flags.has("onboardAlways") && flags.get("onboardAlways").getAsBoolean());
        o.addProperty("onboardReset", num(flags, "onboardReset", 0));
        int refs = refs(user);
        o.addProperty("refs", refs);
        o.addProperty("refTag", tier(refs));
        JsonObject next = nextTier(refs);
        o.addProperty("refNext", next == null ? 0 : next.get("at").getAsInt());
        o.addProperty("refNextTag", next == null ? null : str(next, "tag", null));
        return o;
    }

    /** Referrals a player has that count: credited by someone who has linked Discord. */
    private int refs(String user) {
        int n = 0;
        for (Map.Entry<String, String> e : referredBy.entrySet())
            if (e.getValue().equalsIgnoreCase(user.trim()) && linked.contains(e.getKey())) n++;
        return n;
    }

    /** Tag earned at this many referrals, or null. */
    private String tier(int refs) {
        String tag = null;
        for (JsonElement e : obj("referrals").has("tiers") ? obj("referrals").getAsJsonArray("tiers") : new JsonArray()) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("at").getAsInt() <= refs && refs > 0) tag = str(t, "tag", null);
        }
        return tag;
    }

    private JsonObject nextTier(int refs) {
        for (JsonElement e : obj("referrals").has("tiers") ? obj("referrals").getAsJsonArray("tiers") : new JsonArray()) {
            if (e.getAsJsonObject().get("at").getAsInt() > refs) return e.getAsJsonObject();
        }
        return null;
    }

    private Reply referral(String referrer, Headers h) {
        if (!hasAccess(h)) return text(403, "noaccess");
        String me = who(h);
        if (!referrer.matches(NAME_RE)) return text(200, "badname");
        if (referrer.equalsIgnoreCase(me)) return text(200, "self");
        if (referredBy.containsKey(low(me))) return text(200, "already");
        Object[] s = seen.get(low(me));
        long window = num(obj("referrals"), "windowDays", 7) * DAY;
        if (s != null && System.currentTimeMillis() - (long) s[1] > window) return text(200, "notnew");
        referredBy.put(low(me), referrer);
        refNames.put(low(me), me);
        return text(200, linked.contains(low(me)) ? "ok" : "oklink");
    }

    private Set<String> ownedIds(String player) {
        Set<String> ids = new HashSet<>(owned.getOrDefault(low(player), Set.of()));
        String title = title(player);
        if (title != null) ids.add(low(title)); // an earned title counts as owned; it is not sold
        for (String id : new ArrayList<>(ids)) {
            JsonObject it = item(id);
            if (it != null && str(it, "type", "").equals("bundle"))
                for (String m : str(it, "payload", "").split(",")) if (!m.isBlank()) ids.add(low(m));
        }
        return ids;
    }

    private JsonObject item(String id) {
        JsonObject store = obj("store");
        if (!store.has("items")) return null;
        for (JsonElement e : store.getAsJsonArray("items"))
            if (str(e.getAsJsonObject(), "id", "").equalsIgnoreCase(id)) return e.getAsJsonObject();
        return null;
    }

    private JsonObject cosmetics(String player) {
        JsonArray themes = new JsonArray(), items = new JsonArray();
        for (String id : ownedIds(player)) {
            JsonObject it = item(id);
            if (it == null) continue;
            String type = str(it, "type", "");
            if (type.equals("theme")) {
                JsonObject t = new JsonObject();
                t.addProperty("id", str(it, "id", id));
                t.addProperty("name", str(it, "name", id));
                t.addProperty("hex", str(it, "payload", "FFFFFF"));
                if (it.has("bg")) t.addProperty("bg", str(it, "bg", ""));
                themes.add(t);
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", str(it, "id", id));
            o.addProperty("type", type);
            o.addProperty("name", str(it, "name", id));
            o.addProperty("payload", str(it, "payload", ""));
            items.add(o);
        }
        Object[] s = seen.get(low(player));
        JsonObject loyalty = new JsonObject();
        loyalty.addProperty("days", s == null ? 0 : ((Set<?>) s[3]).size());
        loyalty.addProperty("granted", false);
        JsonObject o = new JsonObject();
        o.add("themes", themes);
        o.add("items", items);
        o.add("loyalty", loyalty);
        return o;
    }

    private JsonObject store() {
        JsonObject src = obj("store");
        JsonObject o = src.deepCopy();
        JsonArray items = new JsonArray();
        for (JsonElement e : src.has("items") ? src.getAsJsonArray("items") : new JsonArray()) {
            JsonObject it = e.getAsJsonObject().deepCopy();
            String id = str(it, "id", "");
            int n = 0;
            for (String p : owned.keySet()) if (ownedIds(p).contains(low(id))) n++;
            it.addProperty("owners", n);
            items.add(it);
        }
        o.add("items", items);
        return o;
    }

    private JsonObject series(String ticker, String range) {
        boolean market = askHistory.containsKey(ticker);
        List<long[]> hist = market ? askHistory.get(ticker) : lastHistory.getOrDefault(ticker, List.of());
        long span = switch (range) { case "1d" -> DAY; case "7d" -> 7 * DAY; case "30d" -> 30 * DAY; default -> Long.MAX_VALUE; };
        long now = System.currentTimeMillis();
        JsonArray pts = new JsonArray();
        long high = Long.MIN_VALUE, low = Long.MAX_VALUE, sum = 0, first = 0, last = 0;
        int n = 0;
        for (long[] p : hist) {
            if (span != Long.MAX_VALUE && now - p[0] > span) continue;
            pts.add(pair(p));
            if (n == 0) first = p[1];
            last = p[1];
            high = Math.max(high, p[1]); low = Math.min(low, p[1]); sum += p[1]; n++;
        }
        JsonObject cur = null;
        for (JsonElement e : arr(market ? "market" : "tickers"))
            if (str(e.getAsJsonObject(), "ticker", "").equals(ticker)) cur = e.getAsJsonObject();
        long ask = cur == null ? 0 : num(cur, market ? "ask" : "last", 0);
        JsonObject o = new JsonObject();
        o.add("points", pts);
        o.addProperty("ask", ask);
        o.addProperty("high", n == 0 ? ask : high);
        o.addProperty("low", n == 0 ? ask : low);
        o.addProperty("avg", n == 0 ? ask : sum / n);
        o.addProperty("chg", n < 2 || first == 0 ? 0.0 : (last - first) * 100.0 / first);
        o.addProperty("supply", cur == null ? -1 : num(cur, "supply", -1));
        o.addProperty("orders", cur == null ? 0 : num(cur, "orders", 0));
        if (!hist.isEmpty()) o.addProperty("updated", hist.get(hist.size() - 1)[0]);
        return o;
    }

    /** Buy orders per ticker: best bid (under "" as the client reads it, and "bid"), demand, count, depth. */
    private JsonArray orders() {
        JsonArray out = new JsonArray();
        for (JsonElement e : arr("orders")) {
            JsonObject src = e.getAsJsonObject();
            Map<Long, Long> depth = new TreeMap<>((a, b) -> Long.compare(b, a));
            long demand = 0;
            int count = 0;
            for (JsonElement oe : src.has("orders") ? src.getAsJsonArray("orders") : new JsonArray()) {
                JsonObject ord = oe.getAsJsonObject();
                long price = num(ord, "price", 0), qty = num(ord, "qty", 0);
                if (price <= 0 || qty <= 0) continue;
                depth.merge(price, qty, Long::sum);
                demand += qty;
                count++;
            }
            JsonObject o = new JsonObject();
            o.addProperty("ticker", str(src, "ticker", ""));
            long best = depth.isEmpty() ? 0 : depth.keySet().iterator().next();
            o.addProperty("", best);
            o.addProperty("bid", best);
            o.addProperty("demand", demand);
            o.addProperty("orders", count);
            o.addProperty("listed", !src.has("listed") || src.get("listed").getAsBoolean());
            if (src.has("material")) o.addProperty("material", str(src, "material", ""));
            JsonArray d = new JsonArray();
            depth.forEach((p, qty) -> { JsonObject r = new JsonObject(); r.addProperty("price", p); r.addProperty("qty", qty); d.add(r); });
            o.add("depth", d);
            out.add(o);
        }
        return out;
    }

    private Reply report(String body) {
        String[] f = body.trim().split("\t");
        if (f.length < 3 || !f[0].matches(NAME_RE)) return text(400, "bad report");
        long v;
        try { v = Long.parseLong(f[1].trim()); } catch (NumberFormatException e) { return text(400, "bad value"); }
        Worth w = worth.computeIfAbsent(low(f[0]), k -> new Worth());
        long now = System.currentTimeMillis();
        w.name = f[0];
        w.value = v;
        w.priv = f[2].trim().equals("1");
        w.at = now;
        w.history.add(new long[]{now, v});
        return text(200, "ok");
    }

    /** Public reports, highest first. */
    private List<Worth> board() {
        List<Worth> l = new ArrayList<>();
        for (Worth w : worth.values()) if (!w.priv) l.add(w);
        l.sort((a, b) -> Long.compare(b.value, a.value));
        return l;
    }

    private Reply ecReport(String player, String body) {
        if (player.isEmpty()) return text(403, "who");
        String[] lines = body.split("\n");
        String[] head = lines[0].split("\t");
        if (head.length < 2 || !head[0].equals("SHARE")) return text(400, "bad report");
        if (!head[1].equals("1")) { chests.remove(low(player)); return text(200, "ok"); }
        Chest c = new Chest();
        c.name = player;
        c.updated = System.currentTimeMillis();
        c.value = head.length > 2 ? Long.parseLong(head[2].trim()) : 0;
        c.items = new JsonArray();
        for (int i = 1; i < lines.length; i++) {
            String[] f = lines[i].split("\t", 6);
            if (f.length < 3) continue;
            JsonObject it = new JsonObject();
            it.addProperty("slot", Integer.parseInt(f[0].trim()));
            it.addProperty("id", f[1]);
            it.addProperty("count", Integer.parseInt(f[2].trim()));
            it.addProperty("ticker", f.length > 3 ? f[3] : "");
            it.addProperty("name", f.length > 4 ? f[4] : "");
            if (f.length > 5) it.addProperty("nbt", f[5]); else it.add("nbt", JsonNull.INSTANCE);
            c.items.add(it);
        }
        chests.put(low(player), c);
        return text(200, "ok");
    }

    /** Staff title item id from the data file, or null. */
    private String title(String player) {
        JsonObject t = obj("titles");
        for (Map.Entry<String, JsonElement> e : t.entrySet())
            if (e.getKey().equalsIgnoreCase(player)) return e.getValue().getAsString();
        return null;
    }

    private JsonObject flairList() {
        Map<String, String[]> all = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : obj("titles").entrySet())
            all.put(low(e.getKey()), new String[]{e.getKey(), "", "", null});
        all.putAll(flair);
        JsonArray a = new JsonArray();
        for (String[] f : all.values()) {
            String roleId = f[3] != null ? f[3] : title(f[0]);
            if (roleId == null || roleId.equals("none")) roleId = "";
            JsonObject tag = f[2].isEmpty() ? null : item(f[2]), role = roleId.isEmpty() ? null : item(roleId);
            JsonObject o = new JsonObject();
            o.addProperty("name", f[0]);
            o.addProperty("color", f[1]);
            o.addProperty("tag", tag == null ? "" : str(tag, "payload", ""));
            o.addProperty("tagId", tag == null ? "" : f[2]);
            o.addProperty("role", role == null ? "" : str(role, "payload", ""));
            o.addProperty("roleId", role == null ? "" : roleId);
            a.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("flair", a);
        return o;
    }

    private Reply flairSet(String player, Map<String, String> q) {
        if (player.isEmpty()) return text(403, "who");
        Set<String> ids = ownedIds(player);
        String[] cur = flair.getOrDefault(low(player), new String[]{player, "", "", null});
        String color = q.getOrDefault("color", "").trim();
        if (!color.isEmpty() && !color.equalsIgnoreCase(cur[1]) && !colorOwned(color, ids)) return text(403, "not owned");
        String tag = q.containsKey("tag") ? q.get("tag").trim() : cur[2];
        if (tag.equals("none")) tag = "";
        if (!tag.isEmpty() && (!ids.contains(low(tag)) || item(tag) == null)) return text(403, "not owned");
        String role = q.containsKey("role") ? q.get("role").trim() : cur[3];
        if ("".equals(role)) role = "none";
        if (role != null && !role.equals("none") && !role.equalsIgnoreCase(title(player)) && !ids.contains(low(role)))
            return text(403, "not owned");
        flair.put(low(player), new String[]{player, color, tag, role});
        return text(200, "ok");
    }

    /** A colour is owned as the payload of an owned nametag/gradient, or through an owned free-pick unlock. */
    private boolean colorOwned(String color, Set<String> ids) {
        String c = color.replace("#", "");
        for (String id : ids) {
            JsonObject it = item(id);
            if (it == null) continue;
            String type = str(it, "type", "");
            if ((type.equals("nametag") || type.equals("gradientname")) && str(it, "payload", "").replace("#", "").equalsIgnoreCase(c)) return true;
            if (type.equals("anytag") && c.matches("[0-9A-Fa-f]{6}")) return true;
            if (type.equals("anygradient") && c.matches("[0-9A-Fa-f]{6}-[0-9A-Fa-f]{6}")) return true;
        }
        return false;
    }

    private JsonObject team(JsonObject t, boolean withMembers) {
        long value = num(t, "spawnerValue", 0);
        int tracked = 0, size = 0;
        JsonArray members = new JsonArray();
        for (JsonElement e : t.has("members") ? t.getAsJsonArray("members") : new JsonArray()) {
            JsonObject m = e.getAsJsonObject();
            Worth w = worth.get(low(str(m, "name", "")));
            size++;
            if (w != null) tracked++;
            if (w != null && !w.priv) value += w.value;
            JsonObject o = new JsonObject();
            o.addProperty("role", str(m, "role", "member"));
            o.addProperty("name", str(m, "name", ""));
            o.addProperty("worth", w == null ? 0 : w.priv ? -1 : w.value);
            o.addProperty("tracked", w != null);
            members.add(o);
        }
        JsonObject o = new JsonObject();
        o.addProperty("team", str(t, "team", ""));
        o.addProperty("leader", str(t, "leader", ""));
        o.addProperty("value", value);
        o.addProperty("spawnerValue", num(t, "spawnerValue", 0));
        o.addProperty("tracked", tracked);
        o.addProperty("size", size);
        o.addProperty("verified", t.has("verified") && t.get("verified").getAsBoolean());
        if (withMembers) o.add("members", members);
        return o;
    }

    private Set<String> knownNames() {
        Set<String> s = new HashSet<>();
        s.addAll(worth.keySet()); s.addAll(seen.keySet()); s.addAll(presence.keySet());
        s.addAll(chests.keySet()); s.addAll(flair.keySet()); s.addAll(refNames.keySet());
        for (String u : tokens.values()) s.add(low(u));
        for (String r : referredBy.values()) s.add(low(r));
        for (String k : obj("titles").keySet()) s.add(low(k));
        for (JsonElement e : arr("teams")) {
            JsonObject t = e.getAsJsonObject();
            s.add(low(str(t, "leader", "")));
            for (JsonElement m : t.has("members") ? t.getAsJsonArray("members") : new JsonArray())
                s.add(low(str(m.getAsJsonObject(), "name", "")));
        }
        return s;
    }

    /** Art keys: listed in the data file, plus background payloads and theme backgrounds of the store. */
    private Set<String> artKeys() {
        Set<String> s = new HashSet<>();
        for (JsonElement e : arr("art")) s.add(low(e.getAsString()));
        JsonObject store = obj("store");
        for (JsonElement e : store.has("items") ? store.getAsJsonArray("items") : new JsonArray()) {
            JsonObject it = e.getAsJsonObject();
            if (str(it, "type", "").equals("bg")) s.add(low(str(it, "payload", "")));
            if (it.has("bg")) s.add(low(str(it, "bg", "")));
        }
        return s;
    }

    private Reply png(int w, int h, int argb) throws IOException {
        String k = w + "x" + h + ":" + argb;
        byte[] b = pngs.get(k);
        if (b == null) {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, argb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            b = out.toByteArray();
            pngs.put(k, b);
        }
        return new Reply(200, "image/png", b, -1);
    }

    private static JsonArray pair(long[] p) {
        JsonArray a = new JsonArray();
        a.add(p[0]);
        a.add(p[1]);
        return a;
    }

    // ---------------------------------------------------------------- price stream

    /** Current prices as the stream sends them: [{ticker, last, floor}]. */
    private synchronized JsonArray prices() {
        JsonArray a = new JsonArray();
        for (JsonElement e : arr("tickers")) {
            JsonObject t = e.getAsJsonObject(), o = new JsonObject();
            o.add("ticker", t.get("ticker"));
            o.add("last", t.get("last"));
            o.add("floor", t.has("floor") ? t.get("floor") : JsonNull.INSTANCE);
            a.add(o);
        }
        return a;
    }

    private void broadcast(String event) {
        for (BlockingQueue<String> q : streams) q.offer(event);
    }

    private void stream(HttpExchange ex) throws IOException {
        BlockingQueue<String> q = new LinkedBlockingQueue<>();
        streams.add(q);
        try {
            ex.getResponseHeaders().add("Content-Type", "text/event-stream; charset=utf-8");
            ex.getResponseHeaders().add("Cache-Control", "no-cache");
            ex.sendResponseHeaders(200, 0);
            OutputStream os = ex.getResponseBody();
            String event = prices().toString();
            while (running) {
                os.write(("data: " + event + "\n\n").getBytes(StandardCharsets.UTF_8));
                os.flush();
                event = q.poll(HEARTBEAT_MS, TimeUnit.MILLISECONDS);
                if (event == null) event = "[]";
                if (event.isEmpty()) break;
            }
        } catch (InterruptedException | IOException ignored) {
            // client gone or server stopping
        } finally {
            streams.remove(q);
            ex.close();
        }
    }
}
