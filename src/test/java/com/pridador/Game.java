package com.pridador;

import backend.Backend;
import console.Console;
import net.minecraft.class_332;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Test fixture: the mod started once per JVM through the console (as the game starts it),
 * against a backend stand-in on a free port with its own copy of the sample data.
 */
public final class Game {
    public static final Backend BACKEND;
    public static final Path DATA;
    public static final Console C;

    static {
        try {
            Path cfg = Path.of("run", "config");
            // Files are deleted before their folders (reverse order), so each JVM starts from an
            // empty config.
            if (Files.exists(cfg)) try (Stream<Path> s = Files.walk(cfg)) {
                s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
            // The tests edit a temp copy, so the sample file stays as it is.
            DATA = Files.createTempFile("data", ".json");
            Files.copy(Path.of("stubs", "backend", "data.json"), DATA, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            // Port 0 lets the OS choose a free port.
            BACKEND = Backend.start(0, DATA);
            C = Console.start("Steve");
            String base = "http://127.0.0.1:" + BACKEND.port();
            MarketConfig.localBase = base;
            Thread.sleep(800); // the start-up probe of 127.0.0.1:8080 has given up by now
            // The value is set again after the pause so it holds once the start-up probe has given
            // up.
            MarketConfig.localBase = base;
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Game() {}

    /** Runs console lines and returns the output lines they produced. */
    public static List<String> run(String... lines) {
        // The output index is taken before the lines run, so only their own output is returned.
        int from = C.out.size();
        for (String l : lines) C.line(l);
        // A single tick after all the lines lets their queued work run.
        C.tick();
        return since(from);
    }

    /** Ticks until an output line (from index {@code from} on) contains {@code text}; returns it, or null. */
    public static String await(int from, String text, double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            // Each pass rescans from the start index, so a line printed between passes is still
            // found.
            for (String l : since(from)) if (l.contains(text)) return l;
            C.waitSeconds(0.05);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Ticks until the condition holds; false when it still does not after {@code seconds}. */
    public static boolean until(java.util.function.BooleanSupplier c, double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            C.waitSeconds(0.05);
        }
        return true;
    }

    public static List<String> since(int from) {
        synchronized (C.out) {
            // The copy is taken under the lock, and from is clamped so an index past the end
            // yields an empty list.
            return new ArrayList<>(C.out.subList(Math.min(from, C.out.size()), C.out.size()));
        }
    }

    /** The open screen drawn once, its texts joined by newlines. */
    public static String screen() {
        return C.draw().stream().map(class_332.Drawn::text).collect(Collectors.joining("\n"));
    }

    /** Joins the home server and gets past the terms screen. */
    public static void home() {
        // The server is joined only when not already home, so repeated calls do not rejoin.
        if (!NetworthTracker.isHomeServer(net.minecraft.class_310.method_1551())) run("join play.lifesteal.net");
        C.waitSeconds(0.2);
        // The terms screen is clicked only when it is actually open.
        if (net.minecraft.class_310.method_1551().field_1755 instanceof com.pridador.gui.TermsScreen) C.clickText("I Agree");
        C.tick();
    }
}
