package com.pridador;

import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The command names the current server offers; lookups are by lowercase name.
 */
@Environment(EnvType.CLIENT)
public final class ServerCommands {
  private ServerCommands() {}

  private static volatile Set<String> NAMES = Set.of();

  /**
   * The given set is stored as-is, so its contents must already be lowercase for has() to match.
   */
  public static void set(Set<String> names) { NAMES = names == null ? Set.of() : names; }

  public static boolean has(String name) { return name != null && NAMES.contains(name.toLowerCase(Locale.ROOT)); }

  /** Forget all known commands. */
  public static void clear() { NAMES = Set.of(); }
}
