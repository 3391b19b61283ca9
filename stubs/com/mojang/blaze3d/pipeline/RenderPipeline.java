// Stand-in for blaze3d's RenderPipeline: only a type for class_10799's constants and class_332.method_25302.
package com.mojang.blaze3d.pipeline;

public class RenderPipeline {
}
