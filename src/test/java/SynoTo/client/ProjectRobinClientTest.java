/*
 * Drives two instances of the mod's client against a local HTTP server and checks the chat lines
 * they post. The first instance starts while the server serves the host list, and the second
 * starts after that endpoint is switched to fail. Both listen on the same static events, so every
 * message reaches both, and the shared chat list gets their replies in start order. Events are
 * fired on the client thread, and results are polled with bounded retries. The shutdown test runs
 * last because it leaves TinySound off.
 */
package SynoTo.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.sun.net.httpserver.*;

import kuusisto.tinysound.*;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.Launcher;
import net.minecraft.*;

import org.junit.jupiter.api.*;

// Two clients hear each event: one fetched ["localhost"], one met a failing API.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProjectRobinClientTest {
    static final String PREFIX = "§8[§b Project Robin §8] ", NOT_OGG = PREFIX + "§cURL must point to a valid, readable, OGG file.";
    static final String STOPPED = PREFIX + "§eStopped playback.";
    /**
     * Only its length is read: if it grows, audio is still reaching the output.
     */
    static final File SOUND_CARD = new File("target/sound.raw");
    static final List<String> chat = class_310.method_1551().field_1705.method_1743().messages;
    /**
     * Read on the server's handler thread; false makes the host list endpoint answer 500.
     */
    static volatile boolean apiUp = true;
    static String base;

    @BeforeAll
    static void startClients() throws Exception {
        byte[] ogg = Files.readAllBytes(Path.of("stubs/songbird/robin.ogg"));
        // Port 0 picks a free port; the URLs use the name localhost, which the served list allows.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            switch (exchange.getRequestURI().getPath()) {
                case "/api/alloweddomains" -> reply(exchange, apiUp ? 200 : 500, "[\"localhost\"]".getBytes());
                case "/robin.ogg" -> reply(exchange, 200, ogg);
                case "/moved.ogg" -> {
                    exchange.getResponseHeaders().add("Location", "/robin.ogg");
                    reply(exchange, 302, new byte[0]);
                }
                // Declares 26 << 20 = 27262976 bytes but sends no body, so the size error has to
                // come from the declared length.
                case "/big.ogg" -> exchange.sendResponseHeaders(200, 26L << 20);
                case "/empty.ogg" -> reply(exchange, 200, new byte[0]);
                case "/noise.ogg" -> reply(exchange, 200, "not audio at all".getBytes());
                default -> reply(exchange, 404, new byte[0]);
            }
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        System.setProperty("projectrobin.domainListUrl", base + "/api/alloweddomains");
        Launcher.start();
        // The first client must hold its list before the endpoint fails, so only the second client
        // meets the 500.
        awaitFetched(base + "/a.mp3");
        apiUp = false;
        Launcher.start();
        awaitFetched("https://www.dropbox.com/a.mp3");
    }

    @BeforeEach
    void clearChat() {
        chat.clear();
    }

    @Test
    void eachClientUsesItsOwnHostList() {
        game("[PLAY] " + base + "/a.mp3");
        chat("[PLAY] https://www.dropbox.com/a.mp3");
        assertEquals(List.of(NOT_OGG, PREFIX + "§cHost not allowed: §elocalhost",
                PREFIX + "§cHost not allowed: §ewww.dropbox.com", NOT_OGG), chat);
    }

    @Test
    void playsToTheEndAndDeletesTheFile() throws Exception {
        SOUND_CARD.delete();
        File played = play();
        // Waits up to about ten seconds for playback to end and remove the file.
        for (int tries = 0; tries < 100 && played.exists(); tries++) Thread.sleep(100);
        assertFalse(played.exists());
        assertTrue(SOUND_CARD.length() > 0, "no audio reached the sound card");
        assertFalse(chat.contains(STOPPED));
    }

    @Test
    void stopAndDisconnectEndPlayback() throws Exception {
        File played = play();
        chat("[STOP]");
        assertStopped(played);
        chat.clear();
        played = play();
        onClient(() -> ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, class_310.method_1551()));
        assertStopped(played);
    }

    static void assertStopped(File played) throws Exception {
        // onClient has already joined the event, so these must hold at once.
        assertTrue(chat.contains(STOPPED) && !played.exists() && Music.loaded.isEmpty());
        Thread.sleep(300);
        long heard = SOUND_CARD.length();
        Thread.sleep(300);
        assertEquals(heard, SOUND_CARD.length(), "still playing");
    }

    @Test
    void refusesBadUrlsAndDownloads() throws Exception {
        chat("[play] not a url");
        // The expected text is the URI parser's message for the space at index 3.
        awaitChat(PREFIX + "§cError: §eIllegal character in path at index 3: not a url");
        // awaitChat looks at every line, so the order of the replies does not matter.
        for (String file : List.of("moved", "missing", "big", "empty", "noise")) game("[PLAY] " + base + "/" + file + ".ogg");
        String failed = PREFIX + "§cDownload/play failed: §e";
        awaitChat(failed + "Redirects are disabled: HTTP 302, Location: /robin.ogg");
        awaitChat(failed + "HTTP error: 404");
        // The limit, 26214400, is 25 << 20.
        awaitChat(failed + "File too large: 27262976 bytes (limit is 26214400)");
        awaitChat(failed + "Downloaded file is empty or failed");
        awaitChat(PREFIX + "§cUnsupported or unreadable audio format: pr_");
    }

    @Test
    void datagenCreatesOnePack() throws Exception {
        assertEquals(1, Launcher.generate().packs.size());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void clientStoppingShutsTinySoundDown() throws Exception {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(class_310.method_1551());
        game("[PLAY] " + base + "/robin.ogg");
        // With TinySound shut down, loadMusic returns null, so even a valid file is reported as
        // unreadable.
        awaitChat(PREFIX + "§cUnsupported or unreadable audio format: pr_");
    }

    static File play() throws Exception {
        game("[PLAY] " + base + "/robin.ogg");
        String playing = awaitChat(PREFIX + "§aNow playing:§r ");
        // The temp file's name is the last word of the now-playing line.
        File file = new File(System.getProperty("java.io.tmpdir"), playing.substring(playing.lastIndexOf(' ') + 1));
        assertTrue(file.exists());
        return file;
    }

    static void reply(HttpExchange exchange, int code, byte[] body) throws java.io.IOException {
        // A length of -1 means no body; 0 would start a chunked one.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    static void game(String text) {
        onClient(() -> ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(class_2561.method_43470(text), false));
    }

    static void chat(String text) {
        onClient(() -> ClientReceiveMessageEvents.CHAT.invoker().onReceiveChatMessage(class_2561.method_43470(text), null, null, null, Instant.now()));
    }

    // events come on the client thread
    static void onClient(Runnable event) {
        // The chat HUD throws when called off the client thread; join waits for the event and
        // rethrows any failure.
        CompletableFuture.runAsync(event, class_310.method_1551().tasks).join();
    }

    // ask until the newest client has its list
    static void awaitFetched(String mp3) throws Exception {
        for (int tries = 0; tries < 100 && !chat.contains(NOT_OGG); tries++) {
            chat.clear();
            game("[PLAY] " + mp3);
            Thread.sleep(100);
        }
        assertTrue(chat.contains(NOT_OGG), "the host list was not taken");
    }

    static String awaitChat(String start) throws Exception {
        // Polls every 100 ms for about ten seconds, and returns the whole line so callers can read
        // past the prefix.
        for (int tries = 0; tries < 100; tries++, Thread.sleep(100)) {
            for (String line : chat) if (line.startsWith(start)) return line;
        }
        throw new AssertionError("the chat never showed " + start + " in " + chat);
    }
}
