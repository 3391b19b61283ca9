// Stand-in for Fabric API's ScreenEvents: after-init (global) and before/after-render (per screen).
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ScreenEvents {
    private ScreenEvents() {}

    public static final Event<AfterInit> AFTER_INIT = new Event<>(ls -> (client, screen, w, h) -> {
        for (AfterInit l : ls) l.afterInit(client, screen, w, h);
    });

    private static final Map<class_437, Event<BeforeRender>> BEFORE = new WeakHashMap<>();
    private static final Map<class_437, Event<AfterRender>> AFTER = new WeakHashMap<>();

    /**
     * A null screen is accepted here and gets its own event, because WeakHashMap allows a null
     * key; Fabric API rejects a null screen with an exception.
     */
    public static synchronized Event<BeforeRender> beforeRender(class_437 screen) {
        return BEFORE.computeIfAbsent(screen, s -> new Event<>(ls -> (sc, ctx, mx, my, dt) -> {
            for (BeforeRender l : ls) l.beforeRender(sc, ctx, mx, my, dt);
        }));
    }

    public static synchronized Event<AfterRender> afterRender(class_437 screen) {
        return AFTER.computeIfAbsent(screen, s -> new Event<>(ls -> (sc, ctx, mx, my, dt) -> {
            for (AfterRender l : ls) l.afterRender(sc, ctx, mx, my, dt);
        }));
    }

    /** Stand-in only: a screen's own events start empty each time it is initialised, as in the game. */
    public static synchronized void stubReset(class_437 screen) {
        BEFORE.remove(screen);
        AFTER.remove(screen);
        ScreenKeyboardEvents.stubReset(screen);
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface BeforeRender {
        void beforeRender(class_437 screen, class_332 ctx, int mouseX, int mouseY, float tickDelta);
    }

    @FunctionalInterface
    public interface AfterRender {
        void afterRender(class_437 screen, class_332 ctx, int mouseX, int mouseY, float tickDelta);
    }
}
