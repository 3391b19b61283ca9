package com.pridador.gui;

import com.pridador.MarketConfig;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

/** Fetches a player's head image from the server's /api/avatar endpoint and turns
 *  it into a dynamic texture, so lists can show actual faces instead of a generic
 *  icon. Per-name in-memory cache; callers get a placeholder frame until the
 *  texture arrives. */
@Environment(EnvType.CLIENT)
final class PlayerHeads {
    private PlayerHeads() {}
    private static final HttpClient HTTP =
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    @Environment(EnvType.CLIENT)
    private record Head(class_2960 id, int size) {}
    /** lowercased name -> loaded head. */
    private static final Map<String, Head> LOADED = new ConcurrentHashMap<>();
    /** lowercased name -> earliest time the next fetch may start, so a missing
     *  head isn't re-requested every frame. */
    private static final Map<String, Long> RETRY = new ConcurrentHashMap<>();

    /** Draw the player's head at (x,y) with side s, or a small empty frame while it loads. */
    static boolean draw(class_332 ctx, String name, int x, int y, int s) {
        if (name == null || name.isEmpty()) return false;
        // Lowercasing makes the cache and retry keys case-insensitive, so "Steve" and "steve"
        // share one texture.
        String key = name.toLowerCase(Locale.ROOT);
        Head h = LOADED.get(key);
        if (h != null) {
            ctx.method_25302(class_10799.field_56883, h.id(),
                    x, y, 0f, 0f, s, s, h.size(), h.size(), h.size(), h.size());
            return true;
        }
        long now = System.currentTimeMillis();
        Long next = RETRY.get(key);
        // Both maps are concurrent because the async fetch writes RETRY off the main thread.
        if (next == null || now >= next) {
            // Pessimistic lock: the NEXT attempt waits a minute even if this one
            // fails, so a missing head can never become a request per frame.
            RETRY.put(key, now + 60_000);
            fetch(key, name);
        }
        ctx.method_25294(x, y, x + s, y + s, 0x33000000);
        StyledButton.roundBorder(ctx, x, y, s, s, 0x22FFFFFF);
        return false;
    }

    private static void fetch(String key, String name) {
        CompletableFuture.runAsync(() -> {
            try {
                String url = MarketConfig.apiBase() + "/api/avatar?name="
                        + URLEncoder.encode(name, StandardCharsets.UTF_8);
                HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofSeconds(8))
                        .header("X-Market-Key", MarketConfig.API_KEY).GET().build();
                HttpResponse<byte[]> resp =
                        HTTP.send(req, HttpResponse.BodyHandlers.ofByteArray());
                // A failed request leaves the 60s delay in place, so a retry happens at most once
                // a minute.
                if (resp.statusCode() != 200 || resp.body() == null || resp.body().length == 0) return; // retried once the RETRY delay passes
                byte[] bytes = resp.body();
                // Reject oversized images before decoding them on the main thread.
                if (!Ui.imageWithinBounds(bytes, 512, 512)) {
                    // Oversized images are put on a 10-minute delay instead of one minute.
                    RETRY.put(key, System.currentTimeMillis() + 600_000);
                    return;
                }
                class_310 mc = class_310.method_1551();
                // Texture creation and registration are posted to the client thread via execute.
                mc.execute(() -> {
                    try {
                        class_1011 img = class_1011.method_4309(new ByteArrayInputStream(bytes));
                        class_1043 tex =
                                new class_1043(() -> "lsm_head_" + key, img);
                        // Characters outside [a-z0-9_] become '_' so the key forms a valid
                        // identifier path. Names that differ only in those characters share one
                        // id.
                        class_2960 id = class_2960.method_60655("pridador", "dynamic/head_" + key.replaceAll("[^a-z0-9_]", "_"));
                        mc.method_1531().method_4616(id, tex);
                        // The texture size comes from the image width, and draw() treats it as
                        // square.
                        LOADED.put(key, new Head(id, img.method_4307()));
                    } catch (Exception decodeFail) {
                        // Not a decodable image -> don't re-try it often either.
                        RETRY.put(key, System.currentTimeMillis() + 600_000);
                    }
                });
            } catch (Exception ignored) {}
        });
    }
}
