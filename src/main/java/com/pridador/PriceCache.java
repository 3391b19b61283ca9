package com.pridador;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Last-known price per normalised ticker, persisted across sessions. Freshness is stamped on {@link #put}
 * and checked on {@link #get}: entries older than {@link #MAX_AGE_MS} read as missing.
 */
@Environment(EnvType.CLIENT)
public final class PriceCache {

  private PriceCache() {}

  /** One week. */
  public static final long MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000;

  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
  private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("pridador_pricecache.json");
  /**
   * The arrays hold {price, lastSeen ms}; put and get both depend on this order.
   */
  private static Map<String, long[]> ALL; // norm → {price, lastSeen}
  private static boolean dirty = false;

  private static void load() {
    if (ALL != null) return;
    ALL = new HashMap<>();
    try {
      if (Files.exists(PATH)) {
        Type t = new TypeToken<Map<String, long[]>>() {}.getType();
        Map<String, long[]> m = GSON.fromJson(Files.readString(PATH), t);
        if (m != null) ALL = m;
      }
    } catch (Exception e) { System.err.println("[PridaDor] price cache load failed: " + e); }
  }

  /** Record/refresh a price. Stamps freshness. No-op for a blank ticker or a non-positive price. */
  public static synchronized void put(String normTicker, long price, long now) {
    if (normTicker == null || normTicker.isEmpty() || price <= 0) return;
    load();
    long[] cur = ALL.get(normTicker);
    // A changed price replaces the array; an equal price only moves its timestamp, which keeps it
    // from expiring.
    if (cur == null || cur[0] != price) {
      ALL.put(normTicker, new long[]{price, now});
    } else {
      cur[1] = now; // unchanged price — just refresh the seen-at
    }
    dirty = true;
  }

  /**
   * Last-known price for a ticker if it's still within {@link #MAX_AGE_MS} of {@code now}, else -1.
   */
  public static synchronized long get(String normTicker, long now) {
    if (normTicker == null) return -1;
    load();
    long[] v = ALL.get(normTicker);
    if (v == null) return -1;
    // Entries older than the limit read as missing but stay in the map and in the file.
    if (now - v[1] > MAX_AGE_MS) return -1; // too old
    return v[0];
  }

  /** Flush to disk if dirty. */
  public static synchronized void save() {
    if (ALL == null || !dirty) return;
    try {
      Files.createDirectories(PATH.getParent());
      Files.writeString(PATH, GSON.toJson(ALL));
      // The dirty flag is cleared only after a write succeeds, so a failed save is tried again on
      // the next call.
      dirty = false;
    } catch (Exception e) { System.err.println("[PridaDor] price cache save failed: " + e); }
  }
}
