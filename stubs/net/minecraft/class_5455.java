// Stand-in for Minecraft's DynamicRegistryManager (class_5455): the world's registries; only getOps.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

public class class_5455 {
    public <V> class_6903<V> method_57093(DynamicOps<V> ops) {
        return new class_6903<>(ops);
    }
}
