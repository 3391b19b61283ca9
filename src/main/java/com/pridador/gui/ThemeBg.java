package com.pridador.gui;

import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class ThemeBg {
    private ThemeBg() {}

    /**
     * Bundled entries are {texture id, width, height}; this map is empty, so every key falls
     * through to downloaded art.
     */
    private static final Map<String, Object[]> BG = Map.of();

    private static final java.net.http.HttpClient HTTP = java.net.http.HttpClient.newBuilder()
        .connectTimeout(java.time.Duration.ofSeconds(5)).build();

    /** A downloaded background: a registered texture plus its native
     *  pixel size (needed to crop by source-space UVs). */
    @Environment(EnvType.CLIENT)
    private record Dyn(class_2960 id, int w, int h) {}
    /**
     * Written from the client thread after decode, read on the render thread; the concurrent map
     * keeps these accesses safe.
     */
    private static final Map<String, Dyn> DYN = new java.util.concurrent.ConcurrentHashMap<>();
    /** key -> next time (ms) a fetch may be (re)tried. 404s, oversized or undecodable art back off 10 min; other attempts 15 s. */
    private static final Map<String, Long> RETRY = new java.util.concurrent.ConcurrentHashMap<>();

    /** Draw the active theme's background stretched to the GUI viewport, or a
     *  flat fill while it's still loading. Draws nothing when no background is active. */
    public static void draw(class_332 ctx, int width, int height) {
        // A null key means no background is active, and nothing is drawn, not even a flat fill.
        String bgKey = com.pridador.MarketConfig.activeBackground();
        if (bgKey == null) {
            return;
        }
        // Keys are lower-cased so lookups, retry entries and texture ids all use one spelling.
        String key = bgKey.toLowerCase(Locale.ROOT);
        // Bundled art first, then downloaded art. Missing both → flat fill.
        Object[] bundled = BG.get(key);
        if (bundled != null) {
            drawStretched(ctx, (class_2960) bundled[0],
                (int) bundled[1], (int) bundled[2], width, height);
            return;
        }
        Dyn d = DYN.get(key);
        if (d != null) {
            drawStretched(ctx, d.id(), d.w(), d.h(), width, height);
            return;
        }
        // Fetch from the server, with backoff so missing art isn't
        // requested every frame.
        long now = System.currentTimeMillis();
        Long next = RETRY.get(key);
        if (next == null || now >= next) {
            // The 15 s window is reserved before the request starts, so frames drawn while it is
            // in flight do not start duplicates; longer backoffs overwrite it.
            RETRY.put(key, now + 15_000L);
            requestArt(key);
        }
        // Same colour as the fill under stretched art, so switching to the loaded art causes no
        // colour flash.
        ctx.method_25294(0, 0, width, height, 0xFF120810);
    }

    /** Draw the key's art INSIDE a rect, aspect-preserving — FIT
     *  (letterboxed, CONTAIN semantics) so the WHOLE picture shows. Returns
     *  false when the art isn't loaded ({@link #drawThumb} kicks the fetch)
     *  so callers can draw their flat fallback instead. */
    public static boolean drawFitted(class_332 ctx, String key, int x, int y, int w, int h) {
        float ar = aspectOf(key);
        // With an unknown aspect the art falls back to cover-fill, which also starts the fetch.
        if (ar <= 0) {
            return drawThumb(ctx, key, x, y, w, h);
        }
        // Fit to width first and fall back to height only on overflow; for example, a 2.0 aspect
        // in 100x80 gives 100x50 centred with a 15 px offset.
        int fw = w, fh = Math.round(w / ar);
        if (fh > h) {
            fh = h;
            fw = Math.round(h * ar);
        }
        return drawThumb(ctx, key, x + (w - fw) / 2, y + (h - fh) / 2, Math.max(1, fw), Math.max(1, fh));
    }

    /** Width/height of the key's art, or 0 when unknown/not yet loaded. */
    public static float aspectOf(String key) {
        if (key == null || key.isEmpty()) return 0;
        String k = key.toLowerCase(Locale.ROOT);
        Object[] b = BG.get(k);
        if (b != null) return (float) (int) b[1] / (int) b[2];
        Dyn d = DYN.get(k);
        return d == null ? 0 : (float) d.w() / d.h();
    }

    /** Cover-FILL a rect with the key's art, CROPPING the overflow
     *  symmetrically (uniform scale — smaller image axis fills exactly,
     *  the other axis overflows by the SAME factor). Starts a fetch and
     *  returns false when not loaded yet. */
    public static boolean drawThumb(class_332 ctx, String key, int x, int y, int w, int h) {
        if (key == null || key.isEmpty()) return false;
        String k = key.toLowerCase(Locale.ROOT);
        Object[] bundled = BG.get(k);
        if (bundled != null) {
            drawCropped(ctx, (class_2960) bundled[0],
                (int) bundled[1], (int) bundled[2], x, y, w, h);
            return true;
        }
        Dyn d = DYN.get(k);
        if (d != null) {
            drawCropped(ctx, d.id(), d.w(), d.h(), x, y, w, h);
            return true;
        }
        long now = System.currentTimeMillis();
        Long next = RETRY.get(k);
        if (next == null || now >= next) {
            RETRY.put(k, now + 15_000L);
            requestArt(k);
        }
        return false;
    }

    private static void drawCropped(class_332 ctx, class_2960 id,
                                    int tw, int th, int x, int y, int w, int h) {
        int srcW = tw, srcH = th;
        // w/h vs tw/th cross-multiplied: whichever axis is more "overfilled"
        // needs the crop.
        if ((long) tw * h > (long) th * w) srcW = Math.max(1, Math.round(th * ((float) w / h)));
        else srcH = Math.max(1, Math.round(tw * ((float) h / w)));
        // The UV offset centres the crop, so equal amounts are trimmed from each side.
        float u = (tw - srcW) / 2f, v = (th - srcH) / 2f;
        ctx.method_25302(class_10799.field_56883, id,
            x, y, u, v, w, h, srcW, srcH, tw, th);
    }

    private static void drawStretched(class_332 ctx, class_2960 id,
                                      int tw, int th, int width, int height) {
        ctx.method_25294(0, 0, width, height, 0xFF120810); // flat fallback under any transparency
        // The full source region maps onto the viewport, so the aspect is not preserved.
        ctx.method_25302(class_10799.field_56883, id,
            0, 0, 0f, 0f, width, height, tw, th, tw, th);
    }

    /** Fetch the art bytes off-thread, then DECODE+REGISTER on the client
     *  thread (the GPU texture must be created there). Fire-and-forget;
     *  failures retry after the backoff. */
    private static void requestArt(String key) {
        java.util.concurrent.CompletableFuture.runAsync(() -> {
            try {
                String url = com.pridador.MarketConfig.apiBase() + "/api/art?key="
                    + java.net.URLEncoder.encode(key, java.nio.charset.StandardCharsets.UTF_8);
                java.net.http.HttpRequest req = java.net.http.HttpRequest
                    .newBuilder(java.net.URI.create(url))
                    .timeout(java.time.Duration.ofSeconds(8))
                    .header("X-Market-Key", com.pridador.MarketConfig.API_KEY)
                    .GET().build();
                java.net.http.HttpResponse<byte[]> resp =
                    HTTP.send(req, java.net.http.HttpResponse.BodyHandlers.ofByteArray());
                // A 404 means the server has no art for this key, so it is not asked again for 10
                // minutes.
                if (resp.statusCode() == 404) {
                    RETRY.put(key, System.currentTimeMillis() + 600_000L); // no art for this key
                    return;
                }
                if (resp.statusCode() != 200 || resp.body() == null || resp.body().length == 0) {
                    return; // retried after the 15 s backoff
                }
                byte[] bytes = resp.body();
                // Never hand oversized images to the renderer.
                if (!com.pridador.gui.Ui.imageWithinBounds(bytes, 4096, 4096)) {
                    RETRY.put(key, System.currentTimeMillis() + 600_000L);
                    return;
                }
                class_310 mc = class_310.method_1551();
                // Decoding and texture registration run on the client thread, and only then is the
                // key published to DYN.
                mc.execute(() -> {
                    try {
                        class_1011 img =
                            class_1011.method_4309(new java.io.ByteArrayInputStream(bytes));
                        class_1043 tex =
                            new class_1043(() -> "lsm_bg_" + key, img);
                        class_2960 id =
                            class_2960.method_60655("pridador",
                                "dynamic/bg_" + key);
                        mc.method_1531().method_4616(id, tex);
                        DYN.put(key, new Dyn(id, img.method_4307(), img.method_4323()));
                    } catch (Exception decodeFail) {
                        RETRY.put(key, System.currentTimeMillis() + 600_000L); // corrupt bytes — don't thrash
                    }
                });
            } catch (Exception ignored) { /* retried after the backoff */ }
        });
    }
}
