// Console example: plays the game's part for the mod on the stand-ins, so a person can run its jobs by hand.
// It makes the session, starts the mod's client entrypoint named in fabric.mod.json, registers its client
// commands, then ticks 20 times a second and runs one line of standard input per tick, each a thing the
// player or the game server does:
//   /command args            the player sends a command (Fabric's command event, client commands, else server)
//   chat <text>              the player says something            msg <text>   a game message arrives
//   join <address> / leave   join a server / disconnect
//   key <code>               a key (GLFW code) to the open screen, else to the key bindings (77 M, 78 N)
//   click <x> <y> [button] / click <text>, type <text>, scroll <x> <y> <amount>, close (Esc)
//   screen                   draws the open screen once and prints each text as "x,y text"
//   inv <item>*<count> ...   fills the player's inventory          inventory    opens it
//   open <title>|<item>*<count>[;name=..][;lore=..]...|...   the server opens a container with those stacks
//                            (each lore= field is one lore line)
//   footer <text>            the tab-list footer                   tab <partial command>   the completions
//   wait <seconds>, quit
// What reaches the player or leaves the client is printed as "[kind] text" (chat, server, screen, toast,
// sound, clipboard, open-url; tab for completions). Tests drive it in-process through start/line/tick/draw.
package console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_1277;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_476;
import net.minecraft.class_490;
import net.minecraft.class_634;
import net.minecraft.class_636;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_7157;
import net.minecraft.class_7497;
import net.minecraft.class_746;
import org.lwjgl.glfw.GLFW;

public final class Console {
    private static Console instance;

    /** Every "[kind] text" line reported since start. */
    public final List<String> out = Collections.synchronizedList(new ArrayList<>());

    private final class_310 mc = class_310.method_1551();
    private final FabricClientCommandSource source = new FabricClientCommandSource() {};
    private int mouseX = -1, mouseY = -1;
    private int syncId = 0;
    private volatile boolean quit;

    private Console() {}

    /** Starts the mod once per JVM as {@code player}; later calls return the same console. */
    public static synchronized Console start(String player) {
        if (instance != null) return instance;
        Console c = new Console();
        class_310.reportSink = (kind, text) -> {
            String l = "[" + kind + "] " + text;
            System.out.println(l);
            c.out.add(l);
        };
        c.mc.stubSetSession(player, UUID.nameUUIDFromBytes(("OfflinePlayer:" + player).getBytes(StandardCharsets.UTF_8)),
                UUID.randomUUID().toString().replace("-", ""));
        c.mc.stubSetApiServices(new class_7497(new MinecraftSessionService()));
        try {
            ((ClientModInitializer) Class.forName(clientEntrypoint()).getDeclaredConstructor().newInstance())
                    .onInitializeClient();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot start the client entrypoint", e);
        }
        // Fired once here, into one lasting dispatcher; Fabric fires it on each join, with a fresh
        // dispatcher.
        ClientCommandRegistrationCallback.EVENT.invoker().register(ClientCommandManager.getActiveDispatcher(), new class_7157());
        instance = c;
        return c;
    }

    /** entrypoints.client[0] of /fabric.mod.json (a class name, or an object with "value"). */
    private static String clientEntrypoint() {
        try (InputStream in = Console.class.getResourceAsStream("/fabric.mod.json")) {
            if (in == null) throw new IllegalStateException("fabric.mod.json is not on the classpath");
            JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonElement e = mod.getAsJsonObject("entrypoints").getAsJsonArray("client").get(0);
            return e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One client tick: queued work, END_CLIENT_TICK, the open screen's tick. */
    public synchronized void tick() {
        mc.stubTick();
    }

    /** Ticks at 20 per second in real time. */
    public void waitSeconds(double seconds) {
        long next = System.nanoTime();
        for (long i = Math.round(seconds * 20); i > 0; i--) {
            tick();
            next += 50_000_000L;
            long ms = (next - System.nanoTime()) / 1_000_000L;
            if (ms > 0) {
                try {
                    Thread.sleep(ms);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Draws the open screen once (with the before/after render events); empty when no screen is open. */
    public synchronized List<class_332.Drawn> draw() {
        class_332 ctx = mc.stubRender(mouseX, mouseY);
        return ctx == null ? List.of() : ctx.drawn;
    }

    /** Clicks the centre of the first drawn text containing {@code text}; false if none is drawn. */
    public synchronized boolean clickText(String text) {
        for (class_332.Drawn d : draw()) {
            if (!d.text().toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) continue;
            click(d.x() + mc.field_1772.method_1727(d.text()) / 2, d.y() + 4, 0);
            return true;
        }
        return false;
    }

    private void click(int x, int y, int button) {
        mouseX = x;
        mouseY = y;
        mc.stubClick(x, y, button);
    }

    /** True once a "quit" line has run. */
    public boolean quitting() {
        return quit;
    }

    /** Runs one input line (see the top of this file). */
    public synchronized void line(String line) {
        String s = line.strip();
        if (s.isEmpty() || s.startsWith("#")) return;
        if (s.startsWith("/")) {
            command(s.substring(1));
            return;
        }
        int sp = s.indexOf(' ');
        String verb = sp < 0 ? s : s.substring(0, sp);
        String arg = sp < 0 ? "" : s.substring(sp + 1).strip();
        String[] a = arg.isEmpty() ? new String[0] : arg.split("\\s+");
        switch (verb) {
            case "chat" -> {
                if (joined()) mc.field_1724.field_3944.method_45729(arg);
            }
            case "msg" -> gameMessage(arg);
            case "join" -> join(arg);
            case "leave" -> leave();
            case "key" -> key(Integer.parseInt(arg));
            case "click" -> {
                if (a.length >= 2 && a[0].matches("-?\\d+") && a[1].matches("-?\\d+")) {
                    click(Integer.parseInt(a[0]), Integer.parseInt(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : 0);
                } else if (!clickText(arg)) {
                    System.out.println("(no text \"" + arg + "\" on the screen)");
                }
            }
            case "type" -> mc.stubType(arg);
            case "scroll" -> mc.stubScroll(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]));
            case "close" -> mc.stubKey(GLFW.GLFW_KEY_ESCAPE);
            case "screen" -> {
                if (mc.field_1755 == null) System.out.println("(no screen)");
                for (class_332.Drawn d : draw()) System.out.println(d.x() + "," + d.y() + " " + d.text());
            }
            case "inv" -> fillInventory(a);
            case "inventory" -> {
                if (joined()) mc.method_1507(new class_490(mc.field_1724.field_7498));
            }
            case "open" -> openContainer(arg);
            case "footer" -> mc.field_1705.method_1750().stubSetFooter(class_2561.method_43470(arg));
            case "tab" -> {
                String raw = line.stripLeading(); // a trailing space asks for the next word
                String partial = raw.length() > 4 ? raw.substring(4) : "";
                if (partial.startsWith("/")) partial = partial.substring(1);
                // Completes from the client commands only; the game also offers the server's
                // commands.
                for (String c : ClientCommandManager.getActiveDispatcher().complete(partial, source)) class_310.report("tab", c);
            }
            case "wait" -> waitSeconds(Double.parseDouble(arg));
            case "quit" -> quit = true;
            default -> System.out.println("(unknown line: " + s + ")");
        }
    }

    /** The player sends a command: Fabric's event, the client commands, else the server. */
    private void command(String cmd) {
        ClientSendMessageEvents.COMMAND.invoker().onSendCommandMessage(cmd);
        CommandDispatcher<FabricClientCommandSource> d = ClientCommandManager.getActiveDispatcher();
        try {
            d.execute(cmd, source);
        } catch (CommandSyntaxException e) {
            if (e.getType() != CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand()) {
                class_310.report("chat", e.getMessage());
            } else if (joined()) {
                class_310.report("server", "/" + cmd); // the event already fired above
            }
        }
    }

    /** A game message from the server: allow, modify, receive, then shown in chat. */
    private void gameMessage(String text) {
        class_2561 msg = class_2561.method_43470(text);
        // Overlay is always false here; the game passes true for action-bar messages.
        if (!ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(msg, false)) return;
        msg = ClientReceiveMessageEvents.MODIFY_GAME.invoker().modifyReceivedGameMessage(msg, false);
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(msg, false);
        class_310.report("chat", msg.getString());
    }

    private void join(String address) {
        if (mc.field_1724 != null) leave();
        if (mc.field_1755 != null) mc.method_1507(null);
        mc.stubSetServer(new class_642(address, address));
        mc.field_1687 = new class_638();
        mc.field_1761 = new class_636();
        // No join event fires here, unlike the game.
        mc.field_1724 = new class_746(mc.method_1548().method_1676(), mc.method_1548().method_44717());
    }

    private void leave() {
        class_746 p = mc.field_1724;
        class_634 handler = p == null ? null : p.field_3944;
        // Fires even when not joined, with a null handler then; the game fires it only for a live
        // connection.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, mc);
        if (mc.field_1755 != null) mc.method_1507(null);
        mc.field_1724 = null;
        mc.field_1687 = null;
        mc.field_1761 = null;
        mc.stubSetServer(null);
    }

    private void key(int code) {
        if (mc.field_1755 != null) {
            mc.stubKey(code);
            return;
        }
        for (class_304 kb : KeyBindingHelper.registered()) if (kb.stubKeyCode() == code) kb.stubPress();
    }

    private void fillInventory(String[] specs) {
        if (!joined()) return;
        class_1661 inv = mc.field_1724.method_31548();
        for (int i = 0; i < inv.method_5439(); i++) inv.stubSet(i, i < specs.length ? stack(specs[i]) : class_1799.field_8037);
    }

    private void openContainer(String spec) {
        if (!joined()) return;
        String[] parts = spec.split("\\|", -1);
        int n = parts.length - 1;
        class_1277 container = new class_1277(Math.max(1, Math.min(6, (n + 8) / 9)) * 9);
        for (int i = 0; i < n && i < container.method_5439(); i++) container.stubSet(i, stack(parts[i + 1]));
        class_1703 handler = class_1703.stubChest(++syncId, container, mc.field_1724.method_31548());
        mc.field_1724.field_7512 = handler;
        mc.method_1507(new class_476(handler, class_2561.method_43470(parts[0].strip())));
    }

    /** {@code item*count[;name=..][;lore=..]...}, one lore line per lore= field; blank or "air" is an empty slot. */
    private static class_1799 stack(String spec) {
        String[] f = spec.strip().split(";");
        if (f[0].isBlank() || f[0].strip().equals("air")) return class_1799.field_8037;
        int star = f[0].lastIndexOf('*');
        String id = star < 0 ? f[0] : f[0].substring(0, star);
        int count = star < 0 ? 1 : Integer.parseInt(f[0].substring(star + 1).strip());
        class_1799 st = new class_1799(class_1802.byId(id.strip()), count);
        List<String> lore = new ArrayList<>();
        for (int i = 1; i < f.length; i++) {
            if (f[i].startsWith("name=")) st.stubName(f[i].substring(5));
            else if (f[i].startsWith("lore=")) lore.add(f[i].substring(5));
        }
        return lore.isEmpty() ? st : st.stubLore(lore.toArray(new String[0]));
    }

    private boolean joined() {
        if (mc.field_1724 != null && mc.field_1724.field_3944 != null) return true;
        System.out.println("(not on a server: join <address> first)");
        return false;
    }

    /** Player name as args[0]; stdin lines one per tick, 20 ticks a second; quit or end of input exits. */
    public static void main(String[] args) throws InterruptedException {
        Console c = start(args.length > 0 ? args[0] : "Steve");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        String eof = new String("quit"); // end-of-input marker, told apart by identity from a typed "quit"
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (IOException ignored) {
            }
            lines.add(eof);
        }, "console-input");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (!c.quitting()) {
            String l = lines.poll();
            try {
                if (l == eof) c.quit = true;
                else if (l != null) c.line(l);
                c.tick();
            } catch (RuntimeException e) {
                System.out.println("(error: " + e + ")");
                e.printStackTrace();
            }
            next += 50_000_000L;
            long ms = (next - System.nanoTime()) / 1_000_000L;
            if (ms > 0) Thread.sleep(ms);
        }
        System.exit(0);
    }
}
