// Stand-in for Minecraft's MinecraftClient (class_310): the client singleton, its screen and its parts.
//
// Stand-in-only hooks (for the console and tests):
//   static report(kind, text) / static reportSink  every report goes through report(); by default it prints
//                                                  "[kind] text"; replace reportSink to capture. Kinds: chat,
//                                                  server, screen, toast, sound, clipboard, open-url.
//   field_1724 player, field_1687 world, field_1761 interaction manager
//                                                  public fields, null until the console sets them
//                                                  (field_1705, the in-game hud, is made at start).
//   stubSetSession(name, uuid, token)              the session method_1548 returns (null until set).
//   stubSetServer(class_642)                       the server entry method_1558 returns (null = not joined).
//   stubSetApiServices(class_7497)                 what method_73361 returns.
//   runTasks()                                     runs the work queued with execute(); call it every tick.
//   stubTick()                                     one client tick: runTasks, the screen's tick, END_CLIENT_TICK.
//   stubRender(mouseX, mouseY)                     renders the open screen (with Fabric's before/after render
//                                                  events) into a new recording class_332 and returns it
//                                                  (null when no screen is open); see class_332.drawn/stubLines.
//   stubClick(x, y, button), stubKey(key), stubType(text), stubScroll(x, y, amount)
//                                                  input to the open screen (stubKey also fires Fabric's
//                                                  afterKeyPress for the screen); false when nothing took it.
//   method_22683().stubSetSize(w, h)               the scaled window size (480x270 by default).
//   field_1774.stubClipboard()                     the last clipboard text.
//   new class_476(handler, title), new class_490(handler), new class_408(text)
//                                                  a container screen, the inventory, the chat screen to open.
//   class_304.stubPress()/stubKeyCode()            key bindings (pressed outside screens).
//   Opening a screen (method_1507) reports screen with its simple class name (none when closed); the toast
//   manager reports toast, the sound manager sound, the keyboard clipboard, class_156 open-url.
package net.minecraft;

import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();

    /** Stand-in only: where report() sends everything. */
    public static volatile BiConsumer<String, String> reportSink = (kind, text) -> System.out.println("[" + kind + "] " + text);

    /** player. */
    public volatile class_746 field_1724;
    /** world. */
    public volatile class_638 field_1687;
    /** currentScreen. */
    public volatile class_437 field_1755;
    /** inGameHud. */
    public class_329 field_1705 = new class_329();
    /** interactionManager. */
    public class_636 field_1761;
    /** textRenderer. */
    public final class_327 field_1772 = new class_327();
    /** keyboard. */
    public final class_309 field_1774 = new class_309();

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_1041 window = new class_1041(480, 270);
    private final class_374 toastManager = new class_374();
    private final class_1060 textureManager = new class_1060();
    private final class_1144 soundManager = new class_1144();
    private volatile class_320 session;
    private volatile class_642 serverEntry;
    private volatile class_7497 apiServices;

    /** getInstance. */
    public static class_310 method_1551() {
        return INSTANCE;
    }

    /** Stand-in only: sends one report to reportSink. */
    public static void report(String kind, String text) {
        reportSink.accept(kind, text);
    }

    /** Queues work for the next tick (runTasks). */
    public void execute(Runnable task) {
        // Always queued, even on the client thread, where Minecraft's execute runs the task at
        // once.
        tasks.add(task);
    }

    /** Stand-in only: runs the queued work. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** setScreen: removes the old screen, inits the new one at the window's scaled size, fires AFTER_INIT. */
    public void method_1507(class_437 screen) {
        class_437 old = field_1755;
        if (old != null) old.method_25432();
        // A null screen stays null here; Minecraft opens the title screen when no world is loaded.
        field_1755 = screen;
        report("screen", screen == null ? "none" : screen.getClass().getSimpleName());
        if (screen != null) {
            int w = window.method_4486(), h = window.method_4502();
            ScreenEvents.stubReset(screen);
            screen.method_25423(this, w, h);
            ScreenEvents.AFTER_INIT.invoker().afterInit(this, screen, w, h);
        }
    }

    /** getSession. */
    public class_320 method_1548() {
        // Null until stubSetSession, unlike Minecraft, where a session always exists.
        return session;
    }

    /** getCurrentServerEntry. */
    public class_642 method_1558() {
        return serverEntry;
    }

    /** getToastManager. */
    public class_374 method_1566() {
        return toastManager;
    }

    /** getTextureManager. */
    public class_1060 method_1531() {
        return textureManager;
    }

    /** getSoundManager. */
    public class_1144 method_1483() {
        return soundManager;
    }

    /** getWindow. */
    public class_1041 method_22683() {
        return window;
    }

    /** API services (session service). */
    public class_7497 method_73361() {
        return apiServices;
    }

    /** Stand-in only: sets the session. */
    public void stubSetSession(String name, UUID uuid, String accessToken) {
        session = new class_320(name, uuid, accessToken);
    }

    /** Stand-in only: sets the current server entry (null = not on a server). */
    public void stubSetServer(class_642 entry) {
        serverEntry = entry;
    }

    /** Stand-in only: sets the API services. */
    public void stubSetApiServices(class_7497 services) {
        apiServices = services;
    }

    /** Stand-in only: one client tick. */
    public void stubTick() {
        runTasks();
        class_437 screen = field_1755;
        if (screen != null) screen.method_25393();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Stand-in only: renders the open screen into a new recording draw context. */
    public class_332 stubRender(int mouseX, int mouseY) {
        class_437 screen = field_1755;
        if (screen == null) return null;
        class_332 ctx = new class_332();
        ScreenEvents.beforeRender(screen).invoker().beforeRender(screen, ctx, mouseX, mouseY, 0f);
        screen.method_25394(ctx, mouseX, mouseY, 0f);
        ScreenEvents.afterRender(screen).invoker().afterRender(screen, ctx, mouseX, mouseY, 0f);
        return ctx;
    }

    /** Stand-in only: a mouse click (press then release) on the open screen. */
    public boolean stubClick(double x, double y, int button) {
        class_437 screen = field_1755;
        if (screen == null) return false;
        class_11909 click = new class_11909(x, y, new class_11910(button, 0));
        boolean taken = screen.method_25402(click, false);
        screen.method_25406(click);
        return taken;
    }

    /** Stand-in only: a key press on the open screen, then Fabric's afterKeyPress. */
    public boolean stubKey(int key) {
        class_437 screen = field_1755;
        if (screen == null) return false;
        class_11908 input = new class_11908(key, 0, 0);
        boolean taken = screen.method_25404(input);
        ScreenKeyboardEvents.afterKeyPress(screen).invoker().afterKeyPress(screen, input);
        return taken;
    }

    /** Stand-in only: types each character of the text into the open screen. */
    public boolean stubType(String text) {
        boolean taken = false;
        for (int cp : text.codePoints().toArray()) {
            class_437 screen = field_1755;
            if (screen == null) break;
            taken |= screen.method_25400(new class_11905(cp, 0));
        }
        return taken;
    }

    /** Stand-in only: a wheel turn over a point of the open screen (positive = up). */
    public boolean stubScroll(double x, double y, double amount) {
        class_437 screen = field_1755;
        return screen != null && screen.method_25401(x, y, 0, amount);
    }
}
