// Stand-in for Minecraft's DataComponentTypes (class_9334): the item components the mod reads.
// Stand-in-only: CUSTOM_NAME (the stack's own name) and POTION_CONTENTS, set on stacks through
// class_1799.stubSet; field_50072 is the gear marker (max damage: present on tools and armour).
package net.minecraft;

public final class class_9334 {
    private class_9334() {}

    public static final class_9331<class_9288> field_49622 = new class_9331<>("minecraft:container");
    public static final class_9331<class_9290> field_49632 = new class_9331<>("minecraft:lore");
    public static final class_9331<Integer> field_50072 = new class_9331<>("minecraft:max_damage");
    public static final class_9331<class_2561> CUSTOM_NAME = new class_9331<>("minecraft:custom_name");
    public static final class_9331<class_1844> POTION_CONTENTS = new class_9331<>("minecraft:potion_contents");
}
