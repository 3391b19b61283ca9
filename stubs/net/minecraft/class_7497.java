// Stand-in for Minecraft's ApiServices (class_7497): the game's service clients; only the session service.
package net.minecraft;

import com.mojang.authlib.minecraft.MinecraftSessionService;

public record class_7497(MinecraftSessionService comp_837) {
}
