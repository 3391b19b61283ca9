package com.pridador;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/** Per-account net-worth bookkeeping, persisted as JSON in the config directory. */
@Environment(EnvType.CLIENT)
public class NetworthData {

  /**
   * Accounts are keyed in one shared JSON map, and every account is written on each save.
   */
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
  private static final Path PATH = FabricLoader.getInstance()
      .getConfigDir().resolve("pridador_networth.json");

  /** A listing this account has up for sale. */
  @Environment(EnvType.CLIENT) public static class Listing { public String item; public int qty; public long price; public long listedAt; public Listing() {}
    public Listing(String item, int qty, long price, long listedAt) { this.item = item; this.qty = qty; this.price = price; this.listedAt = listedAt; } }
  public List<Listing> listings = new ArrayList<>();

  /** Cumulative realized profit and coins spent on this account. */
  public long realizedProfit = 0;
  public long spent = 0;

  /** Net-worth history — {t, value} snapshots. */
  @Environment(EnvType.CLIENT) public static class Snap { public long t; public long value; public Snap() {} public Snap(long t, long v) { this.t = t; this.value = v; } }
  public List<Snap> history = new ArrayList<>();

  /** Last-scanned ender chest contents, one stack per entry. */
  @Environment(EnvType.CLIENT) public static class Stack { public String item; public int qty; public Stack() {} public Stack(String item, int qty) { this.item = item; this.qty = qty; } }
  public List<Stack> enderchest = new ArrayList<>();
  public long enderchestSeenAt = 0;

  /** Ender chest contents by slot, unlike the aggregated {@link #enderchest}. */
  @Environment(EnvType.CLIENT) public static class SlotStack { public int slot; public String id; public int qty; public String ticker; public String name; public String nbt; public SlotStack() {}
    public SlotStack(int slot, String id, int qty, String ticker, String name) { this(slot, id, qty, ticker, name, ""); }
    public SlotStack(int slot, String id, int qty, String ticker, String name, String nbt) { this.slot = slot; this.id = id; this.qty = qty; this.ticker = ticker; this.name = name; this.nbt = nbt; } }
  public List<SlotStack> ecSlots = new ArrayList<>();

  /** A single buy or sell at a price. */
  @Environment(EnvType.CLIENT) public static class Trade { public String item; public long price; public boolean buy; public long t; public Trade() {}
    public Trade(String item, long price, boolean buy, long t) { this.item = item; this.price = price; this.buy = buy; this.t = t; } }
  /** Last-scanned unclaimed items. */
  public List<Stack> unclaimed = new ArrayList<>();
  public long unclaimedSeenAt = 0;
  /** A placed buy order — done/total filled at {@code perUnit} each. */
  @Environment(EnvType.CLIENT) public static class OrderEntry { public String item; public int done; public int total; public long perUnit; public int claim; public long seenAt; public OrderEntry() {}
    public OrderEntry(String item, int done, int total, long perUnit, int claim, long seenAt) { this.item = item; this.done = done; this.total = total; this.perUnit = perUnit; this.claim = claim; this.seenAt = seenAt; }
    /**
     * An order is keyed by item and unit price, so two orders for the same item at the same price
     * share a key.
     */
    public String key() { return item + "|" + perUnit; } }
  public List<OrderEntry> myOrders = new ArrayList<>();
  public long myOrdersSeenAt = 0;

  /** Keys already processed. */
  public List<String> processed = new ArrayList<>();

  /** Recorded trades. */
  public List<Trade> trades = new ArrayList<>();

  private static Map<String, NetworthData> ALL;

  /**
   * Loads lazily once. A missing, empty or unreadable file gives an empty map, and the error is
   * only logged, so a later save overwrites the unreadable file.
   */
  private static void loadAll() {
    if (ALL != null) return;
    ALL = new HashMap<>();
    try {
      if (Files.exists(PATH)) {
        Type type = new TypeToken<Map<String, NetworthData>>(){}.getType();
        Map<String, NetworthData> m = GSON.fromJson(Files.readString(PATH), type);
        if (m != null) ALL = m;
      }
    } catch (Exception e) {
      System.err.println("[PridaDor] networth load failed: " + e);
    }
  }

  /** The stored networth record for an account ("default" when null). Created if new. */
  public static NetworthData forAccount(String account) {
    loadAll();
    // The new record is put into the shared map right away, so the next save() persists it even if
    // nothing was changed.
    NetworthData d = ALL.computeIfAbsent(account == null ? "default" : account, k -> new NetworthData());
    // Gson leaves fields missing from the JSON as null, bypassing the initialisers; these lines
    // refill the lists so callers can rely on non-null.
    if (d.listings == null) d.listings = new ArrayList<>();
    if (d.history == null) d.history = new ArrayList<>();
    if (d.enderchest == null) d.enderchest = new ArrayList<>();
    if (d.ecSlots == null) d.ecSlots = new ArrayList<>();
    if (d.unclaimed == null) d.unclaimed = new ArrayList<>();
    if (d.myOrders == null) d.myOrders = new ArrayList<>();
    if (d.processed == null) d.processed = new ArrayList<>();
    if (d.trades == null) d.trades = new ArrayList<>();
    return d;
  }

  /**
   * Does nothing before any load, so an empty map never replaces the file unread.
   */
  public static void save() {
    if (ALL == null) return;
    try {
      Files.createDirectories(PATH.getParent());
      Files.writeString(PATH, GSON.toJson(ALL));
    } catch (Exception e) {
      System.err.println("[PridaDor] networth save failed: " + e);
    }
  }

  /**
   * Remove the oldest listing whose price equals {@code amount} and return it; null if nothing matched.
   */
  public Listing removeSoldByPrice(long amount) {
    Listing best = null;
    // Matches on exact price only. A tie on listedAt keeps the first one found, and only one
    // listing is removed per call.
    for (Listing l : listings) if (l.price == amount && (best == null || l.listedAt < best.listedAt)) best = l;
    if (best != null) listings.remove(best);
    return best;
  }
}
