// Stand-in for Fabric API's KeyBindingHelper: registers key bindings (kept in a list the console reads).
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    private KeyBindingHelper() {}

    private static final List<class_304> REGISTERED = new CopyOnWriteArrayList<>();

    public static class_304 registerKeyBinding(class_304 binding) {
        // A binding registered twice is accepted here; Fabric throws for it.
        REGISTERED.add(binding);
        return binding;
    }

    /** Stand-in only: every binding registered so far. */
    public static List<class_304> registered() {
        return REGISTERED;
    }
}
