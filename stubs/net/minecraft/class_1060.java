// Stand-in for Minecraft's TextureManager (class_1060): remembers registered textures by id.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new ConcurrentHashMap<>();

    /** registerTexture. */
    public void method_4616(class_2960 id, class_1044 texture) {
        textures.put(id, texture);
    }

    /** Stand-in only: the texture registered under an id, or null. */
    public class_1044 stubGet(class_2960 id) {
        return textures.get(id);
    }
}
