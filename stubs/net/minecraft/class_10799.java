// Stand-in for Minecraft's RenderPipelines (class_10799): the one pipeline constant the mod passes to class_332.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public class class_10799 {
    /** GUI_TEXTURED. */
    public static final RenderPipeline field_56883 = new RenderPipeline();
}
