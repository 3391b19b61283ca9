// Stand-in for Minecraft's SoundEvents (class_3417): the vanilla sounds the mod plays.
package net.minecraft;

public class class_3417 {
    /** note block chime. */
    public static final class_6880<class_3414> field_14725 = holder("block.note_block.chime");
    /** note block bell. */
    public static final class_6880<class_3414> field_14793 = holder("block.note_block.bell");
    /** note block pling. */
    public static final class_6880<class_3414> field_14622 = holder("block.note_block.pling");
    /** UI button click. */
    public static final class_6880<class_3414> field_15015 = holder("ui.button.click");
    /** player level-up. */
    public static final class_3414 field_14709 = sound("entity.player.levelup");
    /** ding. */
    public static final class_3414 field_15224 = sound("entity.arrow.hit_player");

    private static class_3414 sound(String path) {
        return class_3414.method_47908(class_2960.method_60655("minecraft", path));
    }

    private static class_6880<class_3414> holder(String path) {
        return new class_6880.class_6883<>(sound(path));
    }
}
