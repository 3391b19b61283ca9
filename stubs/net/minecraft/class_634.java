// Stand-in for Minecraft's ClientPlayNetworkHandler (class_634): the connection to the game server.
// sendChatCommand / sendChatMessage fire Fabric's ClientSendMessageEvents (as Fabric does from here) and
// report server with "/" + command or the chat line. sendPacket keeps the packet.
// Stand-in-only: public constructor; stubPackets() lists the packets sent.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_634 {
    /** The server's command tree (read by ServerCommandsMixin in the game). */
    private CommandDispatcher<class_2172> field_3696 = new CommandDispatcher<>();
    private final List<class_2596<?>> packets = new CopyOnWriteArrayList<>();

    public class_634() {}

    /** sendChatCommand (command without the slash). */
    public void method_45730(String command) {
        ClientSendMessageEvents.COMMAND.invoker().onSendCommandMessage(command);
        // The game also sends a command packet here, but this stub never adds to stubPackets.
        class_310.report("server", "/" + command);
    }

    /** sendChatMessage. */
    public void method_45729(String message) {
        ClientSendMessageEvents.CHAT.invoker().onSendChatMessage(message);
        class_310.report("server", message);
    }

    /** sendPacket. */
    public void method_52787(class_2596<?> packet) {
        packets.add(packet);
    }

    /** onCommandTree (target of ServerCommandsMixin in the game). */
    public void method_11145(class_2641 packet) {
    }

    public List<class_2596<?>> stubPackets() {
        return packets;
    }
}
