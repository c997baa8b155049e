// Stand-in for the Fabric loader and the game's start: calls the entrypoints in fabric.mod.json, then fires an event on
// the client thread for each line of input; its end stops the client. -Dfabric-api.datagen runs data generation instead.
package net.fabricmc.loader;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.*;

import com.github.cliftonlabs.json_simple.*;

import net.fabricmc.api.*;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.datagen.v1.*;
import net.minecraft.*;

public class Launcher {
    public static void main(String[] args) throws Exception {
        if (System.getProperty("fabric-api.datagen") != null) {
            System.out.println("Data generation: " + generate().packs.size() + " pack(s) created");
            return;
        }
        start();
        class_310 client = class_310.method_1551();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.strip().split(" ", 2);
            class_2561 text = class_2561.method_43470(words.length > 1 ? words[1] : "");
            client.execute(() -> {
                switch (words[0]) {
                    case "chat" -> ClientReceiveMessageEvents.CHAT.invoker().onReceiveChatMessage(text, null, null, null, Instant.now());
                    case "game" -> ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(text, false);
                    case "disconnect" -> ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, client);
                    default -> System.out.println("Type: chat <text> | game <text> | disconnect");
                }
            });
        }
        client.tasks.submit(() -> ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client)).get();
        System.exit(0);
    }

    public static void start() throws Exception {
        for (Object mod : entrypoints("main")) {
            ((ModInitializer) mod).onInitialize();
        }
        for (Object mod : entrypoints("client")) {
            ((ClientModInitializer) mod).onInitializeClient();
        }
    }

    /**
     * Only calls the datagen entrypoints on a fresh generator and returns it. Nothing is run or
     * written, unlike Fabric's data generation, which runs the providers and writes their output.
     */
    public static FabricDataGenerator generate() throws Exception {
        FabricDataGenerator generator = new FabricDataGenerator();
        for (Object mod : entrypoints("fabric-datagen")) {
            ((DataGeneratorEntrypoint) mod).onInitializeDataGenerator(generator);
        }
        return generator;
    }

    private static List<Object> entrypoints(String kind) throws Exception {
        JsonObject mod = (JsonObject) Jsoner.deserialize(new InputStreamReader(
                Launcher.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8));
        List<Object> created = new ArrayList<>();
        for (Object name : (JsonArray) ((JsonObject) mod.get("entrypoints")).getOrDefault(kind, new JsonArray())) {
            // Each entry must be a class name string with a no-argument constructor. The Fabric
            // loader also accepts objects with an adapter and value, and method or field
            // references.
            created.add(Class.forName((String) name).getDeclaredConstructor().newInstance());
        }
        return created;
    }
}
