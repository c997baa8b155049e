// Stand-in for TinySound: loads music through Java Sound (OGG through vorbisspi) as 16-bit PCM and keeps the global volume.
package kuusisto.tinysound;

import java.io.File;

import javax.sound.sampled.*;

public class TinySound {
    static volatile boolean initialized;
    private static volatile double globalVolume = 1.0;

    public static void init() {
        initialized = true;
    }

    public static void shutdown() {
        initialized = false;
    }

    public static void setGlobalVolume(double volume) {
        globalVolume = volume;
    }

    public static double getGlobalVolume() {
        return globalVolume;
    }

    // null when the file can't be read or TinySound isn't initialized
    public static Music loadMusic(File file) {
        if (!initialized) {
            return null;
        }
        try (AudioInputStream in = AudioSystem.getAudioInputStream(file)) {
            AudioFormat source = in.getFormat();
            AudioFormat pcm = new AudioFormat(source.getSampleRate(), 16, source.getChannels(), true, false);
            try (AudioInputStream decoded = AudioSystem.getAudioInputStream(pcm, in)) {
                return new Music(pcm, decoded.readAllBytes());
            }
        } catch (Exception e) {
            return null;
        }
    }
}
