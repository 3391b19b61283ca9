// Stand-in for Minecraft's ScoreboardDisplaySlot (class_8646): where an objective is shown; only the sidebar.
package net.minecraft;

public enum class_8646 {
    /** SIDEBAR. */
    field_45157
}
