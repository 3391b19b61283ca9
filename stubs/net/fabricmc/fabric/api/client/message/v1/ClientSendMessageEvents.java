// Stand-in for Fabric API's ClientSendMessageEvents: commands and chat the player sends.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ClientSendMessageEvents {
    private ClientSendMessageEvents() {}

    /**
     * No allow, modify or cancel events, unlike Fabric's.
     */
    public static final Event<Command> COMMAND = new Event<>(ls -> command -> {
        for (Command l : ls) l.onSendCommandMessage(command);
    });

    public static final Event<Chat> CHAT = new Event<>(ls -> message -> {
        for (Chat l : ls) l.onSendChatMessage(message);
    });

    @FunctionalInterface
    public interface Command {
        /** {@code command} comes without the leading slash. */
        void onSendCommandMessage(String command);
    }

    @FunctionalInterface
    public interface Chat {
        void onSendChatMessage(String message);
    }
}
