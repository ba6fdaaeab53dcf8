/*
 * Holds one opened film and its GPU texture. The constructor opens the video stream, whose failure
 * is thrown to the caller, and optionally the sound, whose failure only logs; it then starts
 * decoding against clock. Before begin, clock stays at the start offset, so decoding fills the
 * frame pool from there. After begin, clock follows the audio position, or wall time when there is
 * no sound, and frame uploads decoded frames into the texture on the render device. close stops
 * the sound thread, both streams and the texture.
 */
package eu.privalin.films.film;

import com.mojang.blaze3d.systems.RenderSystem;

import eu.privalin.films.FlowFilms;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.sounds.SoundSource;

/**
 * Couples the video and audio streams to the presentation clock and owns this
 * film's GPU texture.
 */
final class FilmPlayer implements AutoCloseable {

    final FilmRequest req;
    final int quality;
    final VideoStream video;
    final AudioStream audio;
    final Subtitles subA, subB; // two simultaneous languages
    final String langA, langB;

    /**
     * Created lazily by the first frame call, sized to the video.
     */
    private DynamicTexture tex;
    private boolean begun, closed;
    private long beginNanos;
    private final double startAt;
    /**
     * ready uses this time for its 4 s grace period.
     */
    private final long createdNanos = System.nanoTime();
    private Thread pump;
    /**
     * Set by the first successful upload; ready and texture both depend on it.
     */
    private boolean hasFrame;

    FilmPlayer(FilmRequest req, int quality, Path video, Path audio,
               Subtitles subA, String langA, Subtitles subB, String langB,
               double startAt, int workers, int poolBudgetMb) throws IOException {
        this.req = req;
        this.quality = quality;
        this.subA = subA;
        this.subB = subB;
        this.langA = langA;
        this.langB = langB;
        this.startAt = startAt;
        // If the video cannot be opened, the IOException leaves the constructor, and FilmManager
        // treats it as open_error.
        this.video = VideoStream.open(video, workers, poolBudgetMb);
        AudioStream a = null;
        if (audio != null) {
            try {
                a = AudioStream.open(audio, startAt);
            } catch (Throwable t) {
                // Sound could not be opened: play without it.
                FlowFilms.LOG.warn("privalin: film sound unavailable, playing without it ({})", t.toString(), t);
            }
        }
        this.audio = a;
        this.video.start(startAt, this::clock);
    }

    /** Master clock: sound if there is any, wall time after begin otherwise. */
    double clock() {
        if (!begun) return startAt;
        if (audio != null) return audio.position();
        return startAt + (System.nanoTime() - beginNanos) / 1e9;
    }

    double duration() {
        // A missing request duration falls back to the stream's duration; the 0.1 s floor keeps
        // the result above zero.
        return Math.max(req.duration > 0 ? req.duration : video.duration, 0.1);
    }

    /** Enough margin decoded, or it is taking so long that playing is better than freezing. */
    boolean ready() {
        if (video.error() != null) return false; // FilmManager sees the error and falls back
        double waited = (System.nanoTime() - createdNanos) / 1e9;
        // Example: at 24 fps with a pool of 110, min(18, 55) needs 18 frames; with a pool of 4, it
        // needs min(18, 4) = 4.
        int need = (int) Math.min(video.fps * 0.75, Math.max(4, video.poolFrames() / 2));
        // Even after the 4 s grace period, at least one frame must have been uploaded.
        return hasFrame && (video.buffered() >= need || waited > 4.0);
    }

    void begin() {
        if (begun) return;
        begun = true;
        beginNanos = System.nanoTime();
        if (audio != null) {
            audio.start(gain());
            // Feeds the sound device every 15 ms until close sets closed or interrupts the thread;
            // other errors are logged and the loop keeps going.
            pump = new Thread(() -> {
                while (!closed) {
                    try {
                        audio.pump();
                        Thread.sleep(15);
                    } catch (InterruptedException e) {
                        return;
                    } catch (Throwable t) {
                        FlowFilms.LOG.debug("privalin: audio pump: {}", t.toString());
                    }
                }
            }, "PrivaLin film sound");
            // As a daemon thread, it does not keep the JVM alive.
            pump.setDaemon(true);
            pump.start();
        }
    }

    boolean begun() { return begun; }

    static float gain() {
        return Minecraft.getInstance().options.getFinalSoundSourceVolume(SoundSource.MASTER);
    }

    /** Uploads the next decoded frame, if any, to the film texture and updates the sound gain. */
    void frame() {
        if (closed) return;
        if (tex == null) {
            tex = new DynamicTexture(() -> "privalin film " + req.id, video.width, video.height, false);
        }
        var data = video.frameToUpload();
        if (data != null) {
            try {
                RenderSystem.getDevice().createCommandEncoder().writeToTexture(tex.getTexture(), data, 0, 0, 0, 0, video.width, video.height);
                hasFrame = true;
            } finally {
                // Hands the buffer back to the stream even if the upload throws.
                video.uploadDone();
            }
        }
        // Volume is read again on every frame, so changes to the master volume apply during
        // playback.
        if (audio != null && begun) audio.setGain(gain());
    }

    DynamicTexture texture() { return hasFrame ? tex : null; }

    boolean finished() {
        if (!begun) return false;
        // Reaching within 20 ms of the duration ends the film; otherwise, with sound, both the
        // audio and the video must have ended.
        if (clock() >= duration() - 0.02) return true;
        return audio != null ? audio.finished() && video.ended() : video.ended();
    }

    Throwable error() { return video.error(); }

    @Override
    public void close() {
        if (closed) return;
        // close can be called repeatedly; closed also ends the pump loop.
        closed = true;
        if (pump != null) pump.interrupt();
        if (audio != null) audio.close();
        video.close();
        if (tex != null) {
            tex.close();
            tex = null;
        }
    }
}
