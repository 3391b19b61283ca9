package com.pridador;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Live price stream — subscribes to the API's {@code /api/stream} (Server-Sent Events) and forwards each
 * event's ticker → {last, floor} map to the consumer.
 *
 * <p>Reconnects forever with a 5 s pause. {@link #sinceLastEvent()} tells how long ago the last event arrived.
 */
@Environment(EnvType.CLIENT)
public final class PriceStream {

  private static final HttpClient HTTP = HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(8)).build();

  private final java.util.function.Consumer<Map<String, long[]>> onTick;
  private volatile long lastEventAt = 0; // ms; 0 = never
  private volatile boolean started = false;

  public PriceStream(java.util.function.Consumer<Map<String, long[]>> onTick) { this.onTick = onTick; }

  /** Ms since the last price event, or Long.MAX_VALUE if none yet. */
  public long sinceLastEvent() { return lastEventAt == 0 ? Long.MAX_VALUE : System.currentTimeMillis() - lastEventAt; }

  public synchronized void start() {
    if (started) return;
    started = true;
    // A daemon thread, so the endless reconnect loop never keeps the game process alive.
    Thread t = new Thread(this::runLoop, "lsm-price-stream");
    t.setDaemon(true);
    t.start();
  }

  private void runLoop() {
    while (true) {
      // Every failure, and a non-200 reply too, waits the same 5 s before the next attempt.
      try { connectOnce(); } catch (Exception ignored) {}
      // An interrupt is the only way this loop exits.
      try { Thread.sleep(5000); } catch (InterruptedException e) { return; }
    }
  }

  /** One connection lifetime: open the stream and parse SSE events until it ends. */
  private void connectOnce() throws Exception {
    String url = MarketConfig.apiBase() + "/api/stream";
    HttpRequest req = HttpRequest.newBuilder(URI.create(url))
        .timeout(Duration.ofMinutes(30))
        .header("ngrok-skip-browser-warning", "true")
        .header("X-Market-Key", MarketConfig.API_KEY)
        .header("X-User", MarketConfig.userName())
        .header("X-Token", MarketConfig.token())
        .header("Accept", "text/event-stream")
        .GET().build();
    HttpResponse<InputStream> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofInputStream());
    // The body is closed so the connection is released before the retry pause.
    if (resp.statusCode() != 200) { resp.body().close(); return; }
    try (BufferedReader r = new BufferedReader(new InputStreamReader(resp.body(), StandardCharsets.UTF_8))) {
      String line;
      StringBuilder data = new StringBuilder();
      while ((line = r.readLine()) != null) {
        if (line.startsWith("data:")) {
          // Several data: lines are joined with no separator, which is fine for JSON spread across
          // lines. Other SSE fields such as event: and id: are ignored.
          data.append(line.substring(5).trim()); // SSE: payload rides on data: lines
        } else if (line.isEmpty() && data.length() > 0) {
          dispatch(data.toString()); // blank line terminates one event
          data.setLength(0);
        }
      }
    }
  }

  private void dispatch(String json) {
    try {
      JsonArray arr = JsonParser.parseString(json).getAsJsonArray();
      Map<String, long[]> prices = new HashMap<>();
      for (JsonElement e : arr) {
        JsonObject o = e.getAsJsonObject();
        // A missing or null floor is stored as -1, so each array is {last, floor-or--1}.
        long floor = o.has("floor") && !o.get("floor").isJsonNull() ? o.get("floor").getAsLong() : -1;
        prices.put(o.get("ticker").getAsString(), new long[]{o.get("last").getAsLong(), floor});
      }
      // Stamped only after the whole event parses, so a bad event does not count as fresh.
      lastEventAt = System.currentTimeMillis();
      onTick.accept(prices);
    } catch (Exception ignored) {} // a malformed event is skipped; the stream stays up
  }
}
