// Stand-in for the Fabric API: the client's connection events.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

public final class ClientPlayConnectionEvents {
    public static final Event<Disconnect> DISCONNECT =
            new Event<>(listeners -> (handler, client) -> listeners.forEach(l -> l.onPlayDisconnect(handler, client)));

    public interface Disconnect {
        /**
         * In this stub the handler is typed Object, unlike Fabric's client network handler.
         */
        void onPlayDisconnect(Object handler, class_310 client);
    }
}
