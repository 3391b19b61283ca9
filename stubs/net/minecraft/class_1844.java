// Stand-in for Minecraft's PotionContentsComponent (class_1844): which potion an item holds.
// Stand-in-only: public constructor, potion(), stubName(item).
package net.minecraft;

public record class_1844(class_1842 potion) {
    /** createStack: a stack of item carrying the potion. */
    public static class_1799 method_57400(class_1935 item, class_6880<class_1842> potion) {
        return new class_1799(item).stubSet(class_9334.POTION_CONTENTS, new class_1844(potion.comp_349()));
    }

    /** The stack name for item holding this potion, e.g. "Splash Potion of Swiftness". */
    public String stubName(class_1792 item) {
        String base = item == class_1802.field_8087 ? "Arrow" : item.method_63680().getString();
        return base + " of " + potion.stubName();
    }
}
