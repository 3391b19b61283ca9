package com.pridador;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Lets the market backend move without breaking installs. The urls in
 * {@code discoveryUrls} are fetched in order; a proposed base is adopted only
 * if it is https on an allowlisted host and answers GET /health with 200.
 *
 * A discovery url may serve JSON:
 *   {@code {"base":"https://...", "notice":"optional player-facing line"}}
 * …or plain text with just the base on line one.
 */
@Environment(EnvType.CLIENT)
public final class Discovery {
    private Discovery() {}

    /**
     * Redirects are never followed, so a request cannot be carried from the checked host to
     * another one.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build();

    /** The only hosts the client will adopt as a base. Suffix match, so
     *  subdomains are accepted too. */
    private static final String[] ALLOWED_HOSTS = {"market-backend.example", "lifesteal.net"};
    private static boolean hostAllowed(String base) {
        try {
            URI u = URI.create(base);
            if (!"https".equalsIgnoreCase(u.getScheme())) return false;
            String host = u.getHost();
            if (host == null) return false;
            host = host.toLowerCase(Locale.ROOT);
            for (String a : ALLOWED_HOSTS) {
                // The match needs a dot before the suffix: "api.lifesteal.net" is accepted, but
                // "xlifesteal.net" is not.
                if (host.equals(a) || host.endsWith("." + a)) return true;
            }
            return false;
        } catch (Exception e) { return false; }
    }

    // Consecutive failed backend calls; enough of them trigger a discovery run.
    private static final AtomicInteger FAILS = new AtomicInteger();
    private static final int FAILS_TO_REARM = 3;

    /** Earliest time the next discovery run may start. */
    private static volatile long nextAllowed = 0;

    public static void noteOk() { FAILS.set(0); }

    public static void noteFail() {
        // The counter is reset before resolving, so another three failures in a row are needed to
        // trigger the next run. resolve() also enforces its own time floor.
        if (FAILS.incrementAndGet() >= FAILS_TO_REARM) {
            FAILS.set(0);
            resolve(false);
        }
    }
    /** The discovery notice is shown at most once per process. */
    private static volatile boolean noticeShown = false;

    /**
     * Try to resolve the current backend off-thread. Does nothing when no
     * discovery urls are configured; {@code startup} sets the floor before
     * the next run (60s at startup, 10 min otherwise).
     */
    public static void resolve(boolean startup) {
        String urls = MarketConfig.discoveryUrls();
        if (urls == null || urls.isBlank()) return;

        // Don't re-probe inside the floor.
        long now = System.currentTimeMillis();
        if (now < nextAllowed) return;
        // The floor is set before the async work starts, so callers arriving while a run is in
        // flight return early instead of starting a second run.
        nextAllowed = now + (startup ? 60_000 : 600_000);

        CompletableFuture.runAsync(() -> {
            // The urls are tried in the configured order. The first one that yields a usable base
            // ends the loop, so later urls act only as fallbacks.
            for (String u : urls.split(",")) {
                String url = u.trim();
                if (url.isEmpty()) continue;
                try {
                    // no-cache: a stale copy of the discovery file is useless here.
                    HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofSeconds(6))
                        .header("Cache-Control", "no-cache")
                        .header("User-Agent", "PridaDor")
                        .GET().build();
                    HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
                    if (resp.statusCode() != 200 || resp.body() == null || resp.body().isBlank()) continue;

                    String body = resp.body().trim();
                    String base = "";
                    String notice = "";
                    // JSON without "base" leaves the base empty and skips this url. A non-object
                    // or malformed body throws and falls to the next url.
                    if (body.startsWith("{")) {
                        JsonObject o = JsonParser.parseString(body).getAsJsonObject();
                        base = o.has("base") ? o.get("base").getAsString().trim() : "";
                        if (o.has("notice")) notice = o.get("notice").getAsString();
                    } else {
                        base = body.split("\\r?\\n")[0].trim();   // plain-text form
                    }
                    if (base.isEmpty()) continue;
                    base = base.replaceAll("/+$", "");

                    // Never adopt a host outside the allowlist — the client
                    // sends its auth headers to the base.
                    if (!hostAllowed(base)) {
                        System.out.println("[PridaDor] discovery proposed a base outside the allowlist — ignored");
                        continue;
                    }

                    // Already on it → just deliver the notice.
                    if (base.equals(MarketConfig.get().apiBase)) {
                        adoptNotice(notice);
                        // Matching the current base counts as success, and the remaining urls are
                        // not tried.
                        return;
                    }

                    // Must actually answer before we move anyone there.
                    if (!answers(base)) continue;

                    // The config is changed and saved from the async thread.
                    MarketConfig.get().apiBase = base;
                    MarketConfig.save();
                    System.out.println("[PridaDor] backend moved -> " + base
                        + " (via discovery)");
                    adoptNotice(notice);
                    return;
                } catch (Exception e) {
                    // try the next url
                }
            }
        });
    }

    private static boolean answers(String base) {
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(base + "/health"))
                .timeout(Duration.ofSeconds(5)).GET().build();
            return HTTP.send(req, HttpResponse.BodyHandlers.ofString()).statusCode() == 200;
        } catch (Exception e) { return false; }
    }

    /** Notice waiting for a player to be present. */
    private static volatile String pendingNotice = null;

    private static void adoptNotice(String notice) {
        // Only the first non-blank notice in the process is kept. Later ones are dropped even if
        // that first notice is still pending.
        if (notice == null || notice.isBlank() || noticeShown) return;
        noticeShown = true;
        pendingNotice = notice;
        flushNotice();
    }

    /**
     * Post the pending notice to chat once a player is present; otherwise it
     * stays pending for a later call.
     */
    public static void flushNotice() {
        String n = pendingNotice;
        if (n == null) return;
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) return;
        // The notice is cleared before it is scheduled, so repeated calls post it at most once.
        pendingNotice = null;
        mc.execute(() -> {
            // The player is checked again on the client thread, since they may have left between
            // scheduling and running.
            if (mc.field_1724 != null) {
                mc.field_1724.method_7353(class_2561.method_43470("§b[Market] §7" + n), false);
            }
        });
    }
}
