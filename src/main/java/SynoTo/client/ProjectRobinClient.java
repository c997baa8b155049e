/*
 * Client entrypoint that plays OGG audio on request from incoming chat and game messages. On start
 * it sets up TinySound, registers shutdown and disconnect hooks, fetches the allowed-host list on
 * a background thread, and listens for "[STOP]" and "[PLAY] <url>" messages. A PLAY request is
 * checked against the host list and for a .ogg path, then downloaded to a size-capped temp file on
 * its own thread and handed to TinySound, while a monitor thread deletes the file once playback
 * ends. The host list is shared between the fetch thread and the message handlers, and the current
 * track and its file are swapped only under the instance lock in playAudio and stopAudio.
 */
package SynoTo.client;

import com.github.cliftonlabs.json_simple.JsonArray;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import kuusisto.tinysound.Music;
import kuusisto.tinysound.TinySound;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5250;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public class ProjectRobinClient implements ClientModInitializer {

    public static final Logger LOGGER = LoggerFactory.getLogger("ProjectRobin");

    // API that we use to grab current alloweddomains
    private static final String DOMAIN_LIST_URL = System.getProperty("projectrobin.domainListUrl", "https://api.songbird.example/api/alloweddomains");
    /**
     * Written only by the fetch thread and read by every PLAY request; copy-on-write lets those
     * reads run without locking. It stays empty until the fetch finishes, so a PLAY that arrives
     * earlier is refused as "Host not allowed".
     */
    private final List<String> allowedDomains = new CopyOnWriteArrayList<>();

    // 25 MiB limit... just in case
    private static final long MAX_DOWNLOAD_SIZE = 25 * 1024 * 1024;

    //Wooo Tinysound for audio
    private Music currentMusic;
    /**
     * Temp file behind currentMusic; the two are set together in playAudio and cleared together in
     * stopAudio. The playback monitor compares against it to decide whether it may still delete
     * its own file.
     */
    private File currentMusicFile;

    @Override
    public void onInitializeClient() {
        LOGGER.info("i used the jar to destroy the jar from the jar because of the jar who failed to jar from jars");
        LOGGER.info("Welcome to the Project Robin!");
        LOGGER.warn("[UNSTABLE RELEASE] This release of Project Robin is in BETA, and is not completely finished. Please expect bugs, issues, and incompatibilities. Please report bugs at Project Furina: https://songbird.example/");
        LOGGER.info("Starting Project Robin, please standby.");

        // TinySound must be initialised before any loadMusic call in playAudio; 0.7 is the global
        // level, separate from the per-track volume of 1.0 set at play time.
        TinySound.init();
        LOGGER.info("TinySound initialized.");
        TinySound.setGlobalVolume(0.7);
        LOGGER.info("Global volume set to: {}", TinySound.getGlobalVolume());

        // Mixers are only logged for diagnosis; nothing below selects one.
        var mixers = AudioSystem.getMixerInfo();
        LOGGER.info("Available mixers:");
        for (var mixerInfo : mixers) {
            LOGGER.info("  Mixer: {} - {}", mixerInfo.getName(), mixerInfo.getDescription());
        }

        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            TinySound.shutdown();
            LOGGER.info("TinySound has shutdown successfully.");
        });

        // Runs asynchronously, so the message listeners registered next can fire before the host
        // list is filled.
        fetchWhitelistAsync();

        // Register both chat and game message receive events to catch [PLAY]/[STOP] anywhere
        ClientReceiveMessageEvents.CHAT.register((message, signedMsg, sender, params, timestamp) ->
                process(message.getString())
        );
        // The overlay flag is ignored, so overlay game messages are parsed for commands just like
        // normal ones.
        ClientReceiveMessageEvents.GAME.register((message, overlay) ->
                process(message.getString())
        );

        // Stopping here also deletes the current temp file, so nothing keeps playing or stays on
        // disk after leaving a world or server.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            LOGGER.info("Disconnected from world/server, stopping audio.");
            stopAudio();
        });

        LOGGER.info("Successfully setup Project Robin on the Client. Yippee!!");
    }

    // Handles "[STOP]" and "[PLAY] <url>" messages
    private void process(String raw) {
        raw = raw.trim();
        if (raw.equalsIgnoreCase("[STOP]")) {
            stopAudio();
        } else if (raw.toUpperCase().startsWith("[PLAY] ")) {
            handlePlayUrl(raw.substring(7).trim());
        }
    }

    // Fetches the allowed hostnames in the background, falling back to defaults on failure
    private void fetchWhitelistAsync() {
        new Thread(() -> {
            try {
                URL url = URI.create(DOMAIN_LIST_URL).toURL();
                try (InputStream in = url.openStream();
                     Scanner scanner = new Scanner(in, StandardCharsets.UTF_8)) {
                    // The "\\A" delimiter makes next() return the whole response as one token; an
                    // empty body cannot yield an array, so it ends in the catch and the defaults
                    // are used.
                    scanner.useDelimiter("\\A");
                    String text = scanner.hasNext() ? scanner.next() : "";
                    // A top-level value that is not a JSON array fails this cast and falls back to
                    // the defaults; entries are lowercased so they match the lowercased host in
                    // handlePlayUrl.
                    JsonArray arr = (JsonArray) Jsoner.deserialize(text);
                    for (Object el : arr) {
                        allowedDomains.add(el.toString().toLowerCase());
                    }
                    LOGGER.info("Hostname whitelist fetched: {}", allowedDomains);
                }
            } catch (Exception e) {
                allowedDomains.addAll(List.of(
                        "cdn.songbird.example",
                        "www.dropbox.com",
                        "us-east-1.tixte.net"
                ));
                LOGGER.warn("Failed to fetch whitelisted hostnames. Falling back to default: {}", allowedDomains);
            }
        }, "FetchWhitelist").start();
    }

    private void handlePlayUrl(String urlStr) {
        try {
            // A malformed string or one without a protocol throws here and is reported through the
            // catch below instead of being played.
            URL url = URI.create(urlStr).toURL();
            // Hosts must match an entry exactly, so a subdomain of a listed host is refused.
            String host = url.getHost().toLowerCase();

            if (!allowedDomains.contains(host)) {
                notifyClient("&8[&b Project Robin &8] &cHost not allowed: &e" + host);
                return;
            }

            String path = url.getPath();
            boolean isOgg = path != null && path.toLowerCase().endsWith(".ogg");

            if (!isOgg) {
                notifyClient("&8[&b Project Robin &8] &cURL must point to a valid, readable, OGG file.");
                return;
            }

            // The current track is stopped before the download starts, so it ends even if the new
            // download later fails.
            stopAudio();
            notifyClient("&8[&b Project Robin &8] &eDownloading audio, please wait.");
            startDownloadAndPlay(url);

        } catch (Exception e) {
            e.printStackTrace();
            notifyClient("&8[&b Project Robin &8] &cError: &e" + e.getMessage());
        }
    }

    private void startDownloadAndPlay(URL url) {
        // Downloading and loading run on their own thread so the message callback returns at once.
        new Thread(() -> {
            File tmp = null;
            try {
                tmp = downloadToTempFile(url);
                LOGGER.info("Downloaded file: {}, size={} bytes", tmp.getAbsolutePath(), tmp.length());
                // Format inspection is only logged; a failure here does not stop the attempt to
                // play.
                try (AudioInputStream ais = AudioSystem.getAudioInputStream(tmp)) {
                    LOGGER.info("File format: {}", ais.getFormat());
                } catch (Exception ex) {
                    LOGGER.info("Cannot inspect format: {}", ex.getMessage());
                }
                playAudio(tmp);
            } catch (Exception e) {
                e.printStackTrace();
                notifyClient("&8[&b Project Robin &8] &cDownload/play failed: &e" + e.getMessage());
                // Cleanup is needed only when the download or playAudio throws; playAudio deletes
                // the file itself on its own handled failures.
                if (tmp != null && tmp.exists()) {
                    try { Files.delete(tmp.toPath()); } catch (Exception ignored) {}
                }
            }
        }, "DownloadAndPlay").start();
    }
    private File downloadToTempFile(URL url) throws Exception {
        // Open connection and disable automatic redirects
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
        conn.setRequestProperty("User-Agent", "ProjectRobinClient/1.0");
        // With redirects off, the bytes can only come from the host that passed the allowed-host
        // check.
        conn.setInstanceFollowRedirects(false);
        conn.connect();

        // Reject redirects
        int code = conn.getResponseCode();
        if (code >= 300 && code < 400) {
            String location = conn.getHeaderField("Location");
            conn.disconnect();
            throw new Exception("Redirects are disabled: HTTP " + code + (location != null ? ", Location: " + location : ""));
        }

        if (code != 200) {
            conn.disconnect();
            throw new Exception("HTTP error: " + code);
        }

        // Check MAX_DOWNLOAD size
        long contentLength = conn.getContentLengthLong();
        // An unknown length is reported as -1 and passes this check, so the read loop below is
        // what enforces the 26,214,400-byte cap in that case.
        if (contentLength > MAX_DOWNLOAD_SIZE)
        {
            conn.disconnect();
            throw new Exception("File too large: " + contentLength + " bytes (limit is " + MAX_DOWNLOAD_SIZE + ")");
        }

        // Determine file extension from original URL path
        String path = url.getPath();
        // The suffix is taken from the path's last dot, so "/music/Song.OGG" gives ".ogg"; ".ogg"
        // is kept when there is no dot or the dot is the last character.
        String suffix = ".ogg";
        int idx = path.lastIndexOf('.');
        if (idx >= 0 && idx < path.length() - 1) {
            suffix = path.substring(idx).toLowerCase();
        }

        File tmp = File.createTempFile("pr_", suffix);
        boolean success = false;

        try (InputStream in = conn.getInputStream();
             java.io.FileOutputStream out = new java.io.FileOutputStream(tmp)) {

            byte[] buf = new byte[8192];
            int len;
            long totalRead = 0;

            // The running total is checked before each write, so the file never exceeds the cap:
            // exactly 26,214,400 bytes is accepted, one byte more throws.
            while ((len = in.read(buf)) != -1) {
                totalRead += len;

                // enforce MAX_DOWNLOAD again during the actual download
                if (totalRead > MAX_DOWNLOAD_SIZE)
                    throw new Exception("Download exceeded limit of " + MAX_DOWNLOAD_SIZE + " bytes");

                out.write(buf, 0, len);
            }

            success = true;
        } catch (Exception e) {
            // Cleanup partial file on error
            if (tmp.exists()) tmp.delete();
            throw e;
        } finally {
            conn.disconnect();
        }

        // checks, just in case
        long size = tmp.length();
        // A 200 response with an empty body leaves size 0, so the file is deleted and the request
        // fails instead of being played.
        if (success && size > 0) {
            // this second limit check shouldn't really happen given first contentLength check, but fail-safe.
            if (size > MAX_DOWNLOAD_SIZE) {
                tmp.delete();
                throw new Exception("Downloaded file too large: " + size + " bytes");
            }
            return tmp;
        } else {
            if (tmp.exists()) tmp.delete();
            throw new Exception("Downloaded file is empty or failed");
        }
    }

    private void playAudio(File f) {
        try
        {
            LOGGER.info("Loading: {}", f.getAbsolutePath());
            Music music = TinySound.loadMusic(f);
            LOGGER.info("loadMusic returned: {}", (music != null));

            // A null result is treated as an unreadable format: the user is told and the temp file
            // removed, with no track change.
            if (music == null) {
                notifyClient("&8[&b Project Robin &8] &cUnsupported or unreadable audio format: " + f.getName());
                if (f.exists()) {
                    try { Files.delete(f.toPath()); } catch (Exception ignored) {}
                }
                return;
            }

            // Holding the lock makes stopping the old track and installing the new one a single
            // step against stopAudio; stopAudio is synchronized on the same object and the lock is
            // reentrant, so calling it here stops any track that began during this download.
            synchronized (this) {
                stopAudio();
                currentMusic = music;
                currentMusicFile = f;

                music.setVolume(1.0);
                music.setPan(0.0);

                // false plays the track once without looping, which lets the monitor below see it
                // finish.
                music.play(false);
            }
            LOGGER.info("Called play(false). done()={}", music.done());

            // Poll until playback finishes, then delete the file
            new Thread(() -> {
                // Checks every 500 ms until TinySound reports the track done.
                while (!music.done()) {
                    try { Thread.sleep(500); } catch (InterruptedException ignored) {}
                }
                LOGGER.info("Playback done, deleting file: {}", f.getName());
                // The file is deleted only if it is still the current one; when stopAudio or a
                // newer track already took over, that path has deleted it. After a natural end
                // currentMusicFile still names the deleted file, so a later stopAudio skips the
                // delete.
                if (currentMusicFile != null && currentMusicFile.equals(f) && f.exists()) {
                    try { Files.delete(f.toPath()); } catch (Exception ignored) {}
                }
            }, "PlaybackMonitor").start();

            // The name shown is the generated temp file name, not the original URL.
            notifyClient("&8[&b Project Robin &8] &aNow playing:&r " + f.getName());

        } catch (Exception e) {
            e.printStackTrace();
            notifyClient("&8[&b Project Robin &8] &cPlayback error:&r " + e.getMessage());
            // Any failure while loading or starting playback also removes the downloaded file.
            if (f.exists()) {
                try { Files.delete(f.toPath()); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Does nothing when no track is loaded, so "Stopped playback." appears only when a track was
     * actually set; it is called from [STOP], disconnect, handlePlayUrl and playAudio.
     */
    private synchronized void stopAudio() {
        if (currentMusic != null) {
            LOGGER.info("Stopping and deleting file.");
            currentMusic.stop();
            currentMusic.unload();
            currentMusic = null;
            if (currentMusicFile != null && currentMusicFile.exists()) {
                try { Files.delete(currentMusicFile.toPath()); } catch (Exception ignored) {}
            }
            currentMusicFile = null;
            notifyClient("&8[&b Project Robin &8] &eStopped playback.");
        }
    }

    private void notifyClient(String legacyMsg) {
        // Called from the download and monitor threads as well, so the chat call is deferred
        // through client.execute instead of being made directly.
        class_310 client = class_310.method_1551();
        client.execute(() -> client
                .field_1705
                .method_1743()
                .method_1812(parseLegacy(legacyMsg)));
    }

    /**
     * Each "&x" pair selects the style for x when method_544 knows the code, otherwise the pair is
     * dropped with the style unchanged; every other character becomes its own component in the
     * current style. "&cHi" gives "H" and "i" styled by 'c', and a lone trailing "&" is kept as
     * text.
     */
    private class_2561 parseLegacy(String msg) {
        class_5250 out = class_2561.method_43470("");
        class_124 current = class_124.field_1070; // RESET
        for (int i = 0; i < msg.length(); i++) {
            char c = msg.charAt(i);
            if (c == '&' && i + 1 < msg.length()) {
                char code = Character.toLowerCase(msg.charAt(++i));
                class_124 f = class_124.method_544(code);
                if (f != null) current = f;
            } else {
                out.method_10852(class_2561.method_43470(String.valueOf(c)).method_27692(current));
            }
        }
        return out;
    }
}
