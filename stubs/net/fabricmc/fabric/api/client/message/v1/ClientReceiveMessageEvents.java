// Stand-in for Fabric API's ClientReceiveMessageEvents: game messages arriving (allow, modify, receive).
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2561;

/**
 * Game messages only. Fabric API also has chat events such as ALLOW_CHAT and CHAT, and
 * GAME_CANCELED, which this stub lacks.
 */
public final class ClientReceiveMessageEvents {
    private ClientReceiveMessageEvents() {}

    public static final Event<AllowGame> ALLOW_GAME = new Event<>(ls -> (message, overlay) -> {
        for (AllowGame l : ls) if (!l.allowReceiveGameMessage(message, overlay)) return false;
        return true;
    });

    public static final Event<ModifyGame> MODIFY_GAME = new Event<>(ls -> (message, overlay) -> {
        for (ModifyGame l : ls) message = l.modifyReceivedGameMessage(message, overlay);
        return message;
    });

    public static final Event<Game> GAME = new Event<>(ls -> (message, overlay) -> {
        for (Game l : ls) l.onReceiveGameMessage(message, overlay);
    });

    @FunctionalInterface
    public interface AllowGame {
        boolean allowReceiveGameMessage(class_2561 message, boolean overlay);
    }

    @FunctionalInterface
    public interface ModifyGame {
        class_2561 modifyReceivedGameMessage(class_2561 message, boolean overlay);
    }

    @FunctionalInterface
    public interface Game {
        void onReceiveGameMessage(class_2561 message, boolean overlay);
    }
}
