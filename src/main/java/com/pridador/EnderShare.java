package com.pridador;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/** "Enderchest share": when enabled, the ender-chest contents read from an
 *  opened chest are reported to the server, and other players' shared chests
 *  can be fetched. */
@Environment(EnvType.CLIENT)
public final class EnderShare {
    private EnderShare() {}

    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5)).build();
    private static volatile long lastSentAt = 0;
    /**
     * lastBody and lastSentAt change only on a 200 reply. A failed report is therefore not
     * deduplicated and goes out again on the next call.
     */
    private static volatile String lastBody = "";

    @Environment(EnvType.CLIENT)
    public record Slot(int slot, String id, int count, String ticker, String name, String nbt) {}
    @Environment(EnvType.CLIENT)
    public record Chest(boolean shared, String player, long updated, long value, List<Slot> items) {}

    /**
     * Each entry holds {Chest, fetch time in ms}. Entries are keyed by the lowercased player name.
     */
    private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<>(); // name -> {Chest, time}
    private static final long CACHE_MS = 30_000;
    private static final long HEARTBEAT_MS = 60_000;

    /** The wire format is tab-separated lines, so tabs and newlines in the NBT
     *  string would split one slot record. */
    private static String oneLineNbt(String s) { return s.replace('\t', ' ').replace('\n', ' '); }

    /** True until a report has been accepted by the server this process. */
    public static boolean neverSent() { return lastSentAt == 0; }

    /** Report our ender-chest contents as tracked from the last read. With no
     *  slots read yet the value is reported as 0. */
    public static void publish(NetworthTracker nt) {
        if (!MarketConfig.get().shareEnderchest) return;
        NetworthData d = nt.data();
        // The value in the header is 0 until slots have been read, whatever the tracker would
        // report. Negative values are clamped to 0.
        boolean haveSlots = d.ecSlots != null && !d.ecSlots.isEmpty();
        // Header line: share flag and the chest value; one line per slot follows.
        StringBuilder sb = new StringBuilder("SHARE\t1\t")
            .append(haveSlots ? Math.max(0, nt.enderchestValue()) : 0).append('\n');
        // Slots with no item id are left out. A count below 1 is sent as 1.
        if (d.ecSlots != null) for (NetworthData.SlotStack s : d.ecSlots) {
            if (s == null || s.id == null || s.id.isBlank()) continue;
            sb.append(s.slot).append('\t').append(s.id).append('\t')
              .append(Math.max(1, s.qty)).append('\t')
              .append(s.ticker == null ? "" : s.ticker).append('\t')
              .append(s.name == null ? "" : s.name).append('\t')
              .append(s.nbt == null ? "" : oneLineNbt(s.nbt)).append('\n');
        }
        send(sb.toString());
    }

    /** Turns sharing on or off. Turning it on publishes right away; with no
     *  read yet, a chat line explains what's missing. */
    public static void setShared(boolean on, NetworthTracker nt) {
        MarketConfig.get().shareEnderchest = on;
        MarketConfig.save();
        // Clearing lastBody means the toggle's report is sent even if it matches the last one
        // inside the heartbeat window.
        lastBody = "";
        if (!on) {
            // Turning sharing off sends only the header with flag 0 and drops every cached chest.
            send("SHARE\t0\n");
            CACHE.clear();
            return;
        }
        publish(nt);
        NetworthData d = nt.data();
        // This check runs after publish, which has already reported value 0 when no slots have
        // been read.
        if (d.ecSlots == null || d.ecSlots.isEmpty()) {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(
                "§b[Market] §7Open an ender chest once §8(or /ec if your rank has it) §7and it'll show on your card."), false);
        }
    }

    private static void send(String body) {
        // An unchanged body is re-sent only after the heartbeat interval.
        if (body.equals(lastBody) && System.currentTimeMillis() - lastSentAt < HEARTBEAT_MS) return;
        // Without a token nothing is sent, so neverSent() stays true.
        if (MarketConfig.token().isBlank()) return;
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(MarketConfig.apiBase() + "/api/ec/report"))
                .timeout(Duration.ofSeconds(8))
                .header("X-Market-Key", MarketConfig.API_KEY)
                .header("X-User", MarketConfig.userName())
                .header("X-Token", MarketConfig.token())
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build();
            HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((resp, err) -> {
                if (err == null && resp.statusCode() == 200) {
                    lastSentAt = System.currentTimeMillis();
                    lastBody = body;
                }
            });
        } catch (Exception ignored) {}
    }

    /** Fetch a player's shared chest. Never blocks the client thread; callback
     *  delivered via client.execute. null = fetch error (distinct from
     *  shared=false). */
    public static void fetch(String player, Consumer<Chest> done) {
        // A null player becomes the empty name, both for the cache key and in the query.
        String key = player == null ? "" : player.toLowerCase(java.util.Locale.ROOT);
        Object[] c = CACHE.get(key);
        class_310 mc = class_310.method_1551();
        // Only successful replies are cached (including shared=false), so errors are fetched again
        // on the next call.
        if (c != null && System.currentTimeMillis() - (long) c[1] < CACHE_MS) {
            mc.execute(() -> done.accept((Chest) c[0]));
            return;
        }
        String url = MarketConfig.apiBase() + "/api/ec?player="
            + URLEncoder.encode(player == null ? "" : player, StandardCharsets.UTF_8);
        HttpRequest req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(8))
            .header("X-Market-Key", MarketConfig.API_KEY)
            .header("X-User", MarketConfig.userName())
            .header("X-Token", MarketConfig.token()).GET().build();
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((resp, err) -> {
            Chest out;
            try {
                if (err != null || resp.statusCode() != 200) { out = null; }
                else {
                    JsonObject o = JsonParser.parseString(resp.body()).getAsJsonObject();
                    // A reply missing "shared", "player", "updated" or "value", or any item field
                    // read with get(), throws. It is then delivered as null, like a network error.
                    if (!o.get("shared").getAsBoolean()) out = new Chest(false, player, 0, 0, List.of());
                    else {
                        List<Slot> items = new ArrayList<>();
                        for (JsonElement el : o.getAsJsonArray("items")) {
                            JsonObject i = el.getAsJsonObject();
                            items.add(new Slot(i.get("slot").getAsInt(), i.get("id").getAsString(),
                                i.get("count").getAsInt(),
                                i.has("ticker") ? i.get("ticker").getAsString() : "",
                                i.has("name") ? i.get("name").getAsString() : "",
                                // NBT string; empty when absent or null.
                                i.has("nbt") && !i.get("nbt").isJsonNull() ? i.get("nbt").getAsString() : ""));
                        }
                        out = new Chest(true, o.get("player").getAsString(),
                            o.get("updated").getAsLong(), o.get("value").getAsLong(), items);
                    }
                    CACHE.put(key, new Object[]{ out, System.currentTimeMillis() });
                }
            } catch (Exception e) { out = null; }
            Chest fin = out;
            // The callback always runs on the client thread, on hit, success and failure alike.
            mc.execute(() -> done.accept(fin));
        });
    }
}
