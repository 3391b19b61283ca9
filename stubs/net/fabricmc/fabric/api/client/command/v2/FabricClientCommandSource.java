// Stand-in for Fabric API's FabricClientCommandSource: the source type of client commands.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_2172;

/**
 * No sendFeedback, sendError or getClient here, unlike Fabric's.
 */
public interface FabricClientCommandSource extends class_2172 {
}
