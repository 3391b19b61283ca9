// Stand-in for Fabric API's ScreenKeyboardEvents: the per-screen after-key-press event.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_11908;
import net.minecraft.class_437;

public final class ScreenKeyboardEvents {
    private ScreenKeyboardEvents() {}

    private static final Map<class_437, Event<AfterKeyPress>> AFTER_KEY = new WeakHashMap<>();

    /**
     * A null screen is accepted here; Fabric API throws for one.
     */
    public static synchronized Event<AfterKeyPress> afterKeyPress(class_437 screen) {
        return AFTER_KEY.computeIfAbsent(screen, s -> new Event<>(ls -> (sc, key) -> {
            for (AfterKeyPress l : ls) l.afterKeyPress(sc, key);
        }));
    }

    static synchronized void stubReset(class_437 screen) {
        AFTER_KEY.remove(screen);
    }

    @FunctionalInterface
    public interface AfterKeyPress {
        void afterKeyPress(class_437 screen, class_11908 key);
    }
}
