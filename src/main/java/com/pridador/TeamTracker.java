package com.pridador;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Learns the local player's team from the server's team-info reply: now and then through a silent
 * request whose reply lines are hidden, and whenever the player runs a team command themselves
 * (that reply stays visible).
 */
@Environment(EnvType.CLIENT)
public class TeamTracker {

    public static final TeamTracker INSTANCE = new TeamTracker();

    private TeamTracker() {}

    /** The local player's team; null when unknown or in none. */
    public static volatile String myTeam = null;

    // The team-info command sent silently (no slash); its first word marks a player-run team command.
    private static final String TEAM_CMD = "team info";
    // Reply line naming the team: "Team: <name>".
    private static final Pattern TEAM_NAME = Pattern.compile("^\\s*Team(?: name)?:\\s*(\\w+)", Pattern.CASE_INSENSITIVE);
    // Reply when the player has no team.
    private static final Pattern NO_TEAM = Pattern.compile(
            "(?:not|aren't) in a team|must be in a .*team", Pattern.CASE_INSENSITIVE);

    private static final long QUERY_EVERY_MS = 300_000;
    private static final long JOIN_GRACE_MS = 30_000;
    private static final long READ_WINDOW_MS = 3_000;

    private long nextQuery = 0;
    // Reply lines are read until readUntil; those of our own silent request are hidden until hideUntil.
    private volatile long readUntil = 0;
    private volatile long hideUntil = 0;

    /** Sends the silent team request every few minutes when automatic commands are allowed. */
    public void tick(class_310 client, long now) {
        // Off the home server, or with no player, the team is forgotten and the first query waits
        // the grace period, so a fresh join sends nothing for 30 s.
        if (client.field_1724 == null || !NetworthTracker.isHomeServer(client)) {
            myTeam = null;
            nextQuery = now + JOIN_GRACE_MS;
            return;
        }
        // nextQuery only advances once a request goes out, so a refused tick is retried on the
        // next one.
        if (now < nextQuery || !NetworthTracker.INSTANCE.autoCommandsOk(client, now)) return;
        nextQuery = now + QUERY_EVERY_MS;
        // Both windows open together, so lines of this silent reply are read and hidden for the
        // next 3 s.
        readUntil = hideUntil = now + READ_WINDOW_MS;
        NetworthTracker.INSTANCE.markSilentCommand(READ_WINDOW_MS);
        SilentCmd.send(client, TEAM_CMD);
    }

    /** A command the player typed (no slash): a team command opens a visible read window. */
    public void notePlayerRan(String command) {
        String c = command == null ? "" : command.trim().toLowerCase(Locale.ROOT);
        // The first word of TEAM_CMD, so "team" and "team list" match but "teams" does not.
        String word = TEAM_CMD.substring(0, TEAM_CMD.indexOf(' '));
        if (!c.equals(word) && !c.startsWith(word + " ")) return;
        readUntil = System.currentTimeMillis() + READ_WINDOW_MS;
        // Clearing hideUntil keeps the reply to the player's own command visible while it is still
        // read.
        hideUntil = 0;
    }

    /** Reads team replies inside the read window; false hides a reply line of our silent request. */
    public boolean onMessage(class_2561 message) {
        long now = System.currentTimeMillis();
        // Outside a read window, and for null, every message passes untouched.
        if (message == null || now >= readUntil) return true;
        String raw = message.getString();
        Matcher m = TEAM_NAME.matcher(raw);
        if (m.find()) myTeam = m.group(1);
        else if (NO_TEAM.matcher(raw).find()) myTeam = null;
        else return true;
        // Only lines that set or clear the team can be hidden; other lines in the window are
        // always shown.
        return now >= hideUntil;
    }
}
