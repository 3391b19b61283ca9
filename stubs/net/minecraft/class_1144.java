// Stand-in for Minecraft's SoundManager (class_1144): playing a sound reports sound with its id.
package net.minecraft;

public class class_1144 {
    /** play. */
    public class_1140.class_11518 method_4873(class_1113 sound) {
        class_310.report("sound", String.valueOf(sound.method_4775()));
        return class_1140.class_11518.STARTED;
    }
}
