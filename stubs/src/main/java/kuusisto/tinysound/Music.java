// Stand-in for TinySound: a loaded piece of music, held until unloaded, played on its own thread to the default output.
package kuusisto.tinysound;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.*;

public class Music {
    public static final List<Music> loaded = new CopyOnWriteArrayList<>();
    private final AudioFormat format;
    private final byte[] pcm;
    private volatile double volume = 1.0, pan;
    private volatile boolean playing, done;

    Music(AudioFormat format, byte[] pcm) {
        this.format = format;
        this.pcm = pcm;
        loaded.add(this);
    }

    /**
     * The loop flag is ignored in this stub, so music plays once; in TinySound, true makes it
     * repeat.
     */
    public void play(boolean loop) {
        playing = true;
        done = false;
        new Thread(() -> {
            try (SourceDataLine line = AudioSystem.getSourceDataLine(format)) {
                line.open(format);
                line.start();
                byte[] buf = new byte[4096];
                long started = System.nanoTime(), written = 0;
                for (int pos = 0; pos < pcm.length && playing && TinySound.initialized; pos += buf.length) {
                    int length = Math.min(buf.length, pcm.length - pos);
                    for (int i = 0; i < length; i += 2) {
                        // global and music volume; pan on stereo: -1 left only, 1 right only
                        double gain = TinySound.getGlobalVolume() * volume * (format.getChannels() != 2 ? 1
                                : Math.min(1, (pos + i) % 4 == 0 ? 1 - pan : 1 + pan));
                        int sample = (int) Math.max(-32768, Math.min(32767, gain * (short) ((pcm[pos + i] & 0xff) | (pcm[pos + i + 1] << 8))));
                        buf[i] = (byte) sample;
                        buf[i + 1] = (byte) (sample >> 8);
                    }
                    line.write(buf, 0, length);
                    // in real time, as a sound card plays
                    written += length;
                    Thread.sleep(Math.max(0, (started + (long) (written * 1e9 / format.getFrameRate() / format.getFrameSize()) - System.nanoTime()) / 1_000_000));
                }
                if (playing) {
                    line.drain();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                playing = false;
                done = true;
            }
        }, "TinySound-Music").start();
    }

    public void stop() {
        playing = false;
        done = true;
    }

    public void unload() {
        stop();
        loaded.remove(this);
    }

    public boolean done() {
        return done;
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

    public void setPan(double pan) {
        this.pan = pan;
    }
}
