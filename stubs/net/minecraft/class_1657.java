// Stand-in for Minecraft's PlayerEntity (class_1657): a named player with an inventory, its own menu
// (field_7498) and the menu it has open (field_7512, the own menu when none is open).
// sendMessage reports chat; playSound goes through the client's sound manager (reports sound).
// Stand-in-only: stubUuid().
package net.minecraft;

import java.util.UUID;

public abstract class class_1657 extends class_1309 {
    private final String name;
    private final UUID uuid;
    private final class_1661 inventory = new class_1661();
    /** playerScreenHandler. */
    public final class_1723 field_7498 = new class_1723(inventory);
    /** currentScreenHandler. */
    public class_1703 field_7512 = field_7498;

    protected class_1657(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public UUID stubUuid() {
        return uuid;
    }

    /** getName. */
    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    /** getDisplayName (the nameplate text; PlayerNameMixin decorates it in the game). */
    public class_2561 method_5476() {
        return method_5477();
    }

    /** sendMessage: shown in the chat hud (or the action bar when overlay). */
    public void method_7353(class_2561 message, boolean overlay) {
        // The overlay flag is ignored, so action-bar messages are reported as chat too, unlike the
        // game.
        class_310.report("chat", message.getString());
    }

    /** getInventory. */
    public class_1661 method_31548() {
        return inventory;
    }

    /** playSound. */
    public void method_5783(class_3414 sound, float volume, float pitch) {
        class_310.method_1551().method_1483().method_4873(class_1109.method_4757(sound, pitch, volume));
    }
}
