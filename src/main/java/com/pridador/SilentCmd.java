package com.pridador;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/**
 * Sends a command on the client's behalf and remembers it briefly, so the echo of that command can be
 * recognised via {@link #wasSelf} — only if it matches {@link #last} and arrives within 250 ms.
 */
@Environment(EnvType.CLIENT)
public final class SilentCmd {
  private SilentCmd() {}

  private static volatile String last = null;
  private static volatile long at = 0;

  /** Send with the leading slash optional. */
  public static void send(class_310 client, String command) {
    if (client == null || client.field_1724 == null || client.field_1724.field_3944 == null) return;
    // The command is stored and sent without its leading slash.
    String stripped = strip(command);
    last = stripped;
    at = System.currentTimeMillis();
    client.field_1724.field_3944.method_45730(stripped);
  }

  /** True once for the command we just sent — and only within 250 ms of it. */
  public static boolean wasSelf(String command) {
    String l = last;
    if (l == null || command == null) return false;
    // A stale entry is dropped on the first check after 250 ms, even when the command does not
    // match.
    if (System.currentTimeMillis() - at > 250) { last = null; return false; } // stale
    // Compared ignoring case and leading slash; a mismatch keeps the entry so the real echo can
    // still match.
    if (!strip(command).equalsIgnoreCase(l)) return false;
    last = null; // one-shot
    return true;
  }

  private static String strip(String c) {
    String s = c == null ? "" : c.trim();
    return s.startsWith("/") ? s.substring(1).trim() : s;
  }
}
