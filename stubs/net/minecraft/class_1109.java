// Stand-in for Minecraft's PositionedSoundInstance (class_1109): a UI sound with pitch and volume.
package net.minecraft;

public class class_1109 implements class_1113 {
    private final class_2960 id;
    private final float pitch;
    private final float volume;

    private class_1109(class_2960 id, float pitch, float volume) {
        this.id = id;
        this.pitch = pitch;
        this.volume = volume;
    }

    /** master (UI sound). */
    public static class_1109 method_4757(class_3414 sound, float pitch, float volume) {
        return new class_1109(sound.stubId(), pitch, volume);
    }

    @Override
    public class_2960 method_4775() {
        return id;
    }
}
