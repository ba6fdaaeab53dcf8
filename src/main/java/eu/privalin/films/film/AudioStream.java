/*
 * Plays one OGG Vorbis track through OpenAL without decoding it whole. The encoded file sits in
 * native memory, stb_vorbis decodes it a quarter second at a time, and a ring of four buffers
 * stays queued on one source. open() builds the stream and start() primes and plays it; pump()
 * must then be called repeatedly to recycle finished buffers and restart after underruns.
 * position() and finished() report progress from frame counts kept alongside the queue, and
 * close() releases the OpenAL objects and the native memory. Every non-private method except
 * open() and length() is synchronized on the stream, so these steps never interleave.
 */
package eu.privalin.films.film;

import eu.privalin.films.FlowFilms;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Streaming OGG-Vorbis playback. stb_vorbis decodes the file from memory and the decoded PCM goes
 * to a small OpenAL buffer queue, so a long track is never held decoded as a whole.
 */
final class AudioStream implements AutoCloseable {

    /** Number of OpenAL buffers in the queue, each holding a quarter second of audio. */
    private static final int BUFFERS = 4;

    private final ByteBuffer file;       // the whole OGG file
    private final long vorbis;           // stb_vorbis handle, native memory
    private final int channels;
    private final int rate;
    private final int format;
    private final int chunkSamples;      // per channel, per refill (250 ms)
    private final int source;
    private final int[] buffers = new int[BUFFERS];
    /**
     * Mirrors the OpenAL queue in the same FIFO order, so polling here yields the entry of the
     * buffer just unqueued.
     */
    private final ArrayDeque<int[]> queued = new ArrayDeque<>(); // { al buffer id, frames in it }
    private final ShortBuffer pcm;
    private final double startSec;
    private final double lengthSec;
    /**
     * Added to the source's sample offset in position(), since that offset only counts within the
     * buffers still queued.
     */
    private long framesDone;             // frames already drained out of the queue
    private boolean eof;
    private boolean started;
    private boolean closed;
    private boolean paused;

    private AudioStream(Path path, double startAt) throws IOException {
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
            long size = channel.size();
            // The whole file must fit in one native buffer for stb_vorbis_open_memory; anything
            // over 256 MiB is refused before allocating.
            if (size > 256 * 1024 * 1024) throw new IOException("audio too large");
            file = MemoryUtil.memAlloc((int) size);
            while (file.hasRemaining() && channel.read(file) > 0) {
                // keep reading until the buffer is full or the channel runs dry
            }
            file.flip();
        }
        long handle;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer error = stack.mallocInt(1);
            handle = STBVorbis.stb_vorbis_open_memory(file, error, null);
            if (handle == 0) {
                MemoryUtil.memFree(file);
                throw new IOException("not an OGG Vorbis file (stb error " + error.get(0) + ")");
            }
            STBVorbisInfo info = STBVorbisInfo.malloc(stack);
            STBVorbis.stb_vorbis_get_info(handle, info);
            channels = info.channels();
            rate = info.sample_rate();
        }
        vorbis = handle;
        if (channels != 1 && channels != 2) {
            // pcm is still unassigned here, so freeNative() skips it and frees only the decoder
            // and the file.
            freeNative();
            throw new IOException("unsupported channel count " + channels);
        }
        format = channels == 1 ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16;
        // Length in seconds from the total frame count; for example, 2,646,000 frames at 44100 Hz
        // is 60 s.
        lengthSec = (double) STBVorbis.stb_vorbis_stream_length_in_samples(vorbis) / rate;

        // The start is clamped to 0..length and seeked to as a frame index; for example, 12.5 s at
        // 48000 Hz is frame 600000.
        double from = Math.max(0.0D, Math.min(startAt, lengthSec));
        if (from > 0.0D) {
            STBVorbis.stb_vorbis_seek(vorbis, (int) Math.round(from * rate));
        }
        startSec = from;
        // A quarter second per chunk; for example, 12000 frames at 48000 Hz, so a stereo pcm
        // buffer holds 24000 shorts.
        chunkSamples = rate / 4;
        pcm = MemoryUtil.memAllocShort(chunkSamples * channels);

        source = AL10.alGenSources();
        if (AL10.alGetError() != AL10.AL_NO_ERROR || source == 0) {
            freeNative();
            throw new IOException("OpenAL is not available");
        }
        AL10.alGenBuffers(buffers);
        // A relative source at the listener's origin with no rolloff keeps the volume independent
        // of where the player stands.
        AL10.alSourcei(source, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE); // always this player
        AL10.alSource3f(source, AL10.AL_POSITION, 0.0F, 0.0F, 0.0F);
        AL10.alSourcef(source, AL10.AL_ROLLOFF_FACTOR, 0.0F);         // no distance attenuation
        AL10.alSourcei(source, AL10.AL_LOOPING, AL10.AL_FALSE);
    }

    static AudioStream open(Path path, double startAt) throws IOException {
        return new AudioStream(path, startAt);
    }

    double length() {
        return lengthSec;
    }

    /** Decodes one chunk into the given buffer; 0 means the file ran out. */
    private int fill(int buffer) {
        pcm.clear();
        int read = STBVorbis.stb_vorbis_get_samples_short_interleaved(vorbis, channels, pcm);
        if (read <= 0) {
            eof = true;
            return 0;
        }
        // Limiting to the frames actually decoded keeps a short final chunk from uploading stale
        // samples left in pcm.
        pcm.limit(read * channels);
        AL10.alBufferData(buffer, format, pcm, rate);
        return read;
    }

    /** Primes the queue and starts playing. */
    synchronized void start(float gain) {
        if (closed || started) return;
        for (int buffer : buffers) {
            int frames = fill(buffer);
            // A track shorter than one second queues fewer buffers; fill() has already set eof.
            if (frames == 0) break;
            AL10.alSourceQueueBuffers(source, buffer);
            queued.add(new int[] {buffer, frames});
        }
        AL10.alSourcef(source, AL10.AL_GAIN, gain);
        AL10.alSourcePlay(source);
        started = true;
    }

    /** Refills the buffers that finished playing. */
    synchronized void pump() {
        if (closed || !started) return;
        // Counts buffers the source has fully played. Each is unqueued and its frames are credited
        // to framesDone; until eof it is refilled and queued again at the back.
        int done = AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED);
        for (int i = 0; i < done; i++) {
            int buffer = AL10.alSourceUnqueueBuffers(source);
            int[] entry = queued.poll();
            if (entry != null) framesDone += entry[1];
            // After eof, finished buffers are not requeued, so queued drains to empty and
            // finished() turns true.
            if (!eof) {
                int frames = fill(buffer);
                if (frames > 0) {
                    AL10.alSourceQueueBuffers(source, buffer);
                    queued.add(new int[] {buffer, frames});
                }
            }
        }
        // Restart after an underrun: the source stopped while buffers are still queued.
        if (!paused && !queued.isEmpty() && AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING) {
            AL10.alSourcePlay(source);
        }
    }

    synchronized void setGain(float gain) {
        if (!closed) AL10.alSourcef(source, AL10.AL_GAIN, gain);
    }

    /** Pauses or resumes the source. */
    synchronized void pause(boolean on) {
        if (closed || !started || on == paused) return;
        paused = on;
        if (on) AL10.alSourcePause(source);
        else AL10.alSourcePlay(source);
    }

    /** Absolute position inside the recording, in seconds. */
    synchronized double position() {
        // Once closed, the source is gone, so only whole drained buffers count.
        if (closed) return startSec + (double) framesDone / rate;
        // AL_SAMPLE_OFFSET counts from the start of the oldest queued buffer; for example,
        // startSec 10, framesDone 96000 and offset 6000 at 48000 Hz give 12.125 s.
        int playing = started ? AL10.alGetSourcei(source, AL11.AL_SAMPLE_OFFSET) : 0;
        return startSec + (double) (framesDone + playing) / rate;
    }

    /** The whole recording was heard, or the stream is closed. */
    synchronized boolean finished() {
        return (started && eof && queued.isEmpty()) || closed;
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        try {
            AL10.alSourceStop(source);
            // Detaching the queued buffers from the source first lets alDeleteBuffers delete them.
            AL10.alSourcei(source, AL10.AL_BUFFER, 0);
            AL10.alDeleteSources(source);
            AL10.alDeleteBuffers(buffers);
        } catch (Throwable t) {
            FlowFilms.LOG.debug("privalin: audio close: {}", t.toString());
        }
        freeNative();
    }

    private void freeNative() {
        if (vorbis != 0) STBVorbis.stb_vorbis_close(vorbis);
        if (pcm != null) MemoryUtil.memFree(pcm);
        MemoryUtil.memFree(file);
    }
}
