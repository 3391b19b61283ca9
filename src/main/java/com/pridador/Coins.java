package com.pridador;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** One shared number format: rounds at K / M / B instead of printing the raw
 *  long, keeps two decimals under ten-thousand ("1.23K") and one from there
 *  up to a million ("12.5K"). Negative values print as "-". */
@Environment(EnvType.CLIENT)
public final class Coins {
    private Coins() {}

    public static String fmt(long v) {
        if (v < 0) return "-";
        if (v >= 1_000_000_000L) return String.format(Locale.ROOT, "%.2fB", v / 1_000_000_000.0);
        if (v >= 1_000_000L)     return String.format(Locale.ROOT, "%.2fM", v / 1_000_000.0);
        // From ten thousand up, one decimal is kept: 12345 prints as "12.3K".
        if (v >= 10_000L)        return String.format(Locale.ROOT, "%.1fK", v / 1_000.0);
        // Below ten thousand, two decimals are kept: 1234 prints as "1.23K".
        if (v >= 1_000L)         return String.format(Locale.ROOT, "%.2fK", v / 1_000.0);
        // Values from 0 to 999 print as the plain number.
        return String.valueOf(v);
    }
}
