package com.pridador;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The in-world nameplate: role/referral tag, flair, the player's own plate (optionally recoloured) and
 * live networth. Your own plate can also show a timed identity preview.
 */
@Environment(EnvType.CLIENT)
public final class Nameplate {

  private Nameplate() {}

  // identity preview — own name only
  private static volatile String pvTag = "";
  private static volatile String pvSpec = "";
  private static volatile long pvUntil = 0;

  /**
   * Wipes both preview parts but still stores the expiry, so previewLive() reads false until a new
   * tag or spec is armed.
   */
  public static void armClear(long until) {
    pvTag = "";
    pvSpec = "";
    pvUntil = until;
  }

  /**
   * Re-arming the tag leaves any armed spec in place and moves the shared expiry for both parts.
   */
  public static void armTag(String tag, long until) {
    pvTag = tag == null ? "" : tag;
    pvUntil = until;
  }

  public static void armSpec(String spec, long until) {
    pvSpec = spec == null ? "" : spec;
    pvUntil = until;
  }

  /**
   * Live only while the clock is before the expiry and at least one part is non-empty; an expiry
   * of 0 is always past.
   */
  public static boolean previewLive() {
    return System.currentTimeMillis() < pvUntil && (!pvTag.isEmpty() || !pvSpec.isEmpty());
  }

  /**
   * Returns 0 when no preview is live, so callers can test the result against zero instead of
   * comparing times.
   */
  public static long previewEndsAt() {
    return previewLive() ? pvUntil : 0L;
  }


  /** Your configured user name, or "You" when none is set. */
  public static String selfName() {
    String n = MarketConfig.userName();
    return n == null || n.isEmpty() ? "You" : n;
  }

  /** The last raw nameplate text seen for your own player, or null. */
  private static volatile net.minecraft.class_2561 selfRaw = null;

  /** Your raw plate: the last one seen, else your player name, else {@link #selfName()}. */
  public static net.minecraft.class_2561 selfPlateSource() {
    net.minecraft.class_2561 r = selfRaw;
    net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
    // The display-name call runs the plate hook, which sets selfRaw as a side effect; selfRaw is
    // read again right after it for that reason.
    if (r == null && mc.field_1724 != null) { mc.field_1724.method_5476(); r = selfRaw; } // asking for the display name fills selfRaw
    if (r != null) return r;
    return mc.field_1724 != null ? mc.field_1724.method_5477() : net.minecraft.class_2561.method_43470(selfName());
  }

  public static net.minecraft.class_2561 decorate(net.minecraft.class_2561 original, net.minecraft.class_1657 who) {
    if (original == null || who == null) return original;
    net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
    // Compared by identity, so only the exact local player object counts as self.
    boolean self = mc.field_1724 == who;
    // Caches the undecorated plate so selfPlateSource() can hand back the raw text later.
    if (self) selfRaw = original;

    long now = System.currentTimeMillis();
    // Same test as previewLive(), but it uses the single now taken above so the countdown and the
    // check agree.
    boolean prev = self && now < pvUntil && (!pvTag.isEmpty() || !pvSpec.isEmpty());
    boolean home = NetworthTracker.INSTANCE.onHome();
    if (!prev && !home) return original; // not on the home server and no preview — plain plate

    // Rounds up to whole seconds with a minimum of 1, so the badge never shows 0s while the
    // preview is live. Example: 1001 ms left gives 2s.
    int secs = prev ? (int) Math.max(1, (pvUntil - now + 999) / 1000) : 0;
    // Off the home server the tags, flair and networth are skipped, so only the preview's own tag
    // and colour are shown.
    if (!home) { // not on the home server → just the live preview, nothing else
      net.minecraft.class_5250 out = net.minecraft.class_2561.method_43473();
      if (!pvTag.isEmpty()) out.method_10852(net.minecraft.class_2561.method_43470(pvTag));
      out.method_10852(pvSpec.isEmpty() ? original : recolourIgn(original, who.method_5477().getString(), pvSpec));
      return out.method_10852(net.minecraft.class_2561.method_43470(" \u00a78preview " + secs + "s"));
    }
    return compose(original, who.method_5477().getString(), self,
        prev ? pvTag : "", prev ? pvSpec : "", secs);
  }

  /**
   * Build the nameplate. Parts, in order: tag, referral tag, flair tag, the original plate (recoloured when a
   * name colour applies), live networth. previewSecs > 0 appends the expiry badge.
   */
  public static net.minecraft.class_2561 compose(net.minecraft.class_2561 original, String name, boolean self,
                                                 String ovTag, String ovSpec, int previewSecs) {
    // A null plate passes through unchanged, which lets decorate forward whatever it was given.
    if (original == null) return original;
    NetworthTracker nt = NetworthTracker.INSTANCE;
    // When flair is loaded it owns role tags; this is the fallback until then.
    String tag = Flair.loaded() ? null : MarketConfig.roleTag(name);
    String refTag = nt.referralTag(name);
    String[] fl = Flair.of(name);
    // Flair arrays are read as {name colour, flair tag, ?, role tag}; an empty string in a slot
    // counts as absent.
    String flairTag = fl != null && !fl[1].isEmpty() ? fl[1] : null;
    // A role from flair replaces the config role tag.
    String roleTag = fl != null && fl.length > 3 && !fl[3].isEmpty() ? fl[3] : null;
    if (roleTag != null) tag = roleTag;
    String nameColor = fl != null && !fl[0].isEmpty() ? fl[0] : null;
    // The live preview overrides the saved flair.
    if (ovTag != null && !ovTag.isEmpty()) flairTag = ovTag;
    if (ovSpec != null && !ovSpec.isEmpty()) nameColor = ovSpec;
    String worth = null;
    if (MarketConfig.get().showNetworthTags) {
      // Your own worth comes from the local tracker unless it is set private or is non-positive;
      // other players' worth comes from their published figure.
      Long nw = self
          ? (MarketConfig.get().netPrivate || nt.netWorth() <= 0 ? null : nt.netWorth())
          : nt.publicNetworth(name);
      if (nw != null && nw > 0) worth = " \u00a7a\u2726 " + Coins.fmt(nw);
    }
    // When nothing would be added, the original plate object is returned as-is, not a copy.
    if (tag == null && refTag == null && worth == null && flairTag == null && nameColor == null
        && roleTag == null && previewSecs <= 0) return original;
    net.minecraft.class_5250 out = net.minecraft.class_2561.method_43473();
    if (tag != null) out.method_10852(net.minecraft.class_2561.method_43470(tag));
    if (refTag != null) out.method_10852(net.minecraft.class_2561.method_43470(refTag));
    if (flairTag != null) out.method_10852(net.minecraft.class_2561.method_43470(flairTag));
    if (nameColor != null) out.method_10852(recolourIgn(original, name, nameColor));
    else out.method_10852(original);
    if (worth != null) out.method_10852(net.minecraft.class_2561.method_43470(worth));
    if (previewSecs > 0) out.method_10852(net.minecraft.class_2561.method_43470(" \u00a78preview " + previewSecs + "s"));
    return out;
  }

  /**
   * Recolour the player-name part of a plate, keeping every other part in its original style. The name is
   * found as the last occurrence in the flattened plate text, since it may span several styled runs; runs
   * are replayed with only the name's characters recoloured.
   */
  public static net.minecraft.class_2561 recolourIgn(net.minecraft.class_2561 original, String ign, String spec) {
    java.util.List<Object[]> runs = new java.util.ArrayList<>(); // {string, originalStyle}
    original.method_27658((style, str) -> { runs.add(new Object[]{str, style}); return java.util.Optional.empty(); },
        net.minecraft.class_2583.field_24360);
    StringBuilder flat = new StringBuilder();
    for (Object[] r : runs) flat.append((String) r[0]);
    // lastIndexOf is used so a prefix earlier in the plate that happens to contain the name is not
    // recoloured by mistake.
    int at = flat.lastIndexOf(ign);
    if (at < 0) return original; // name not found → leave the plate alone
    int end = at + ign.length();
    int n = ign.length();
    net.minecraft.class_5250 out = net.minecraft.class_2561.method_43473();
    int pos = 0;
    for (Object[] r : runs) {
      String s = (String) r[0];
      net.minecraft.class_2583 st = (net.minecraft.class_2583) r[1];
      int runStart = pos, runEnd = pos + s.length();
      pos = runEnd;
      // Overlap of this run with the name range [at, end); an empty overlap means the run is
      // copied with its style unchanged.
      int ovStart = Math.max(at, runStart), ovEnd = Math.min(end, runEnd);
      if (ovStart >= ovEnd) { out.method_10852(net.minecraft.class_2561.method_43470(s).method_10862(st)); continue; }
      if (runStart < ovStart) // the part ahead of the name, unchanged
        out.method_10852(net.minecraft.class_2561.method_43470(s.substring(0, ovStart - runStart)).method_10862(st));
      if (!perLetter(spec)) {
        // One colour for the whole name: recolour the overlapping slice in one piece.
        out.method_10852(net.minecraft.class_2561.method_43470(s.substring(ovStart - runStart, ovEnd - runStart))
            .method_10862(st.method_27703(net.minecraft.class_5251.method_27717(colourAt(spec, 0, n)))));
      } else {
        // Per-letter colours: emit each character of the name as its own run.
        for (int i = ovStart; i < ovEnd; i++) {
          // The index is counted from the start of the name, not the run, so a gradient continues
          // across style boundaries.
          int rgb = colourAt(spec, i - at, n);
          out.method_10852(net.minecraft.class_2561.method_43470(String.valueOf(s.charAt(i - runStart)))
              .method_10862(st.method_27703(net.minecraft.class_5251.method_27717(rgb))));
        }
      }
      if (runEnd > ovEnd) // the tail past the name, unchanged
        out.method_10852(net.minecraft.class_2561.method_43470(s.substring(ovEnd - runStart)).method_10862(st));
    }
    return out;
  }

  /** Colour of character {@code i} of {@code n} for a spec: {@code rainbow} (whole name cycles one hue over time),
   *  {@code rainbowgrad} (the cycling hue plus a 0→0.6 spread across the letters), {@code #rgb} (solid), or two
   *  hex stops joined by {@code -} ({@code #FF69B4-#5BCEFA}), interpolated across {@code n} characters in RGB.
   *  Anything unparsable is white. */
  public static int colourAt(String spec, int i, int n) {
    // Any parse failure, and a null spec, falls into the catch and gives white.
    try {
      long now = System.currentTimeMillis();
      if ("rainbow".equals(spec)) {
        // The hue goes around once every 3000 ms, so every character shares the colour for the
        // current instant.
        return MarketConfig.hsv((now % 3000L) / 3000f, 0.6f, 1f) & 0xFFFFFF;
      }
      if ("rainbowgrad".equals(spec)) {
        float base = (now % 3000L) / 3000f;
        // Letters spread across 0.6 of the hue wheel on top of the moving base. Example: n=5, i=4
        // gives base+0.48.
        return MarketConfig.hsv((base + 0.6f * i / Math.max(1, n)) % 1f, 0.6f, 1f) & 0xFFFFFF;
      }
      String s = spec.replace("#", "");
      if (s.contains("-")) { // two-stop gradient, linear in RGB
        String[] p = s.split("-", 2);
        int c1 = (int) Long.parseLong(p[0].trim(), 16) & 0xFFFFFF, c2 = (int) Long.parseLong(p[1].trim(), 16) & 0xFFFFFF;
        // A name of one character gets the first stop. Otherwise t runs from 0 to 1, so the last
        // character is exactly c2.
        float t = n <= 1 ? 0f : (float) i / (n - 1);
        int r = lerp(c1 >> 16 & 0xFF, c2 >> 16 & 0xFF, t), g = lerp(c1 >> 8 & 0xFF, c2 >> 8 & 0xFF, t), b = lerp(c1 & 0xFF, c2 & 0xFF, t);
        return (r << 16) | (g << 8) | b;
      }
      return (int) Long.parseLong(s, 16) & 0xFFFFFF;
    } catch (Exception e) { return 0xFFFFFF; }
  }

  /** A spec that paints each character differently (rainbowgrad or a gradient); a solid colour or plain
   *  rainbow keeps the whole-slice recolour. */
  public static boolean perLetter(String spec) {
    // Only these specs change colour from letter to letter; the check must match the branches in
    // colourAt.
    return spec != null && (spec.equals("rainbowgrad") || spec.replace("#", "").contains("-"));
  }

  private static int lerp(int a, int b, float t) { return Math.round(a + (b - a) * t); }
}
