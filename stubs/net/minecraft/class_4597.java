// Stand-in for Minecraft's VertexConsumerProvider (class_4597): only a parameter type.
package net.minecraft;

public interface class_4597 {
}
