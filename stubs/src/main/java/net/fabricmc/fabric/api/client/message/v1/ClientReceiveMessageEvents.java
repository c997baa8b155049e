// Stand-in for the Fabric API: the events for chat and game messages the client receives.
package net.fabricmc.fabric.api.client.message.v1;

import java.time.Instant;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2561;

public final class ClientReceiveMessageEvents {
    public static final Event<Chat> CHAT = new Event<>(listeners -> (message, signedMessage, sender, params, timestamp) ->
            listeners.forEach(l -> l.onReceiveChatMessage(message, signedMessage, sender, params, timestamp)));
    public static final Event<Game> GAME = new Event<>(listeners -> (message, overlay) ->
            listeners.forEach(l -> l.onReceiveGameMessage(message, overlay)));

    public interface Chat {
        /**
         * In this stub the signed message, sender and parameters are typed Object, unlike the
         * Fabric API, which uses the game's types.
         */
        void onReceiveChatMessage(class_2561 message, Object signedMessage, Object sender, Object params, Instant timestamp);
    }

    public interface Game {
        void onReceiveGameMessage(class_2561 message, boolean overlay);
    }
}
