/*
 * Plays an H.264 video track from an MP4 file by decoding it on background threads, for a caller
 * that polls for RGBA frames on its own loop. The constructor reads the track metadata and
 * keyframe index, then allocates a pool of YUV frame buffers and three native RGBA slots. start
 * launches the decoder workers and one converter. Workers claim GOPs through an atomic counter,
 * borrow buffers from the free deque and publish decoded frames into a map keyed by frame number;
 * the converter drains that map in frame order into slots. The caller alternates frameToUpload and
 * uploadDone, and close stops the threads and frees the slots.
 */
package eu.privalin.films.film;

import eu.privalin.films.FlowFilms;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.DoubleSupplier;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.io.model.Frame;
import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.SeekableDemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.lwjgl.system.MemoryUtil;

/**
 * A video that plays straight from the .mp4, decoded on the fly.
 *
 * <p>Work is split into three stages:
 * <ul>
 *   <li>decoder threads each claim the next GOP and decode it into frames taken
 *       from a shared pool;</li>
 *   <li>one <b>converter</b> thread turns decoded frames into RGBA slots in
 *       playback order, dropping the frames the clock has already passed;</li>
 *   <li>the main loop picks the newest slot that is due through
 *       {@link #frameToUpload} and uploads it.</li>
 * </ul>
 */
final class VideoStream implements AutoCloseable {

    /**
     * Converted frames ready for upload. Pixel data never changes once a slot is
     * published, so the main loop can hand it straight to GL.
     */
    private static final int SLOTS = 3;

    final int width;
    final int height;
    final double fps;
    final double duration;
    final int totalFrames;

    /**
     * Decoded planes are padded up to a multiple of 16 in each direction, so 1920x1080 becomes
     * 1920x1088.
     */
    private final int padW;
    private final int padH;
    private final Path path;
    /** GOP start frames, ascending (index 0 is always 0). */
    private final int[] gopStart;

    /**
     * workers is at least 1; poolSize is the number of YUV buffers in the shared pool, fixed at
     * construction.
     */
    private final int workers;
    private final int poolSize;

    // ---- frame recycling + completion hand-off (decoders ↔ converter) -------
    private final ArrayDeque<byte[][]> free = new ArrayDeque<>();
    /** Decoded frames waiting to be converted, keyed by frame number. */
    private final ConcurrentHashMap<Integer, byte[][]> decoded = new ConcurrentHashMap<>();
    /**
     * Guards the free deque and is the monitor that decoders and the converter wait and notify on;
     * reserve is how many pooled buffers later GOPs must leave for the GOP holding the playhead.
     */
    private final Object lock = new Object();
    private final int reserve = 3;

    // ---- decoder pool -------------------------------------------------------
    /** Next GOP a worker claims. */
    private final AtomicInteger nextGop = new AtomicInteger();
    /** Lowest frame still wanted; decoded frames below it are dropped. */
    private volatile int minNeeded;

    // ---- lifecycle ----------------------------------------------------------
    private final List<Thread> threads = new ArrayList<>();
    /**
     * Read by every thread as its stop signal; error keeps only the first failure, because
     * compareAndSet ignores later ones.
     */
    private volatile boolean closed;
    private final AtomicReference<Throwable> error = new AtomicReference<>();

    // ---- converted slots ----------------------------------------------------
    private final ByteBuffer[] slotBuf = new ByteBuffer[SLOTS];
    /**
     * Slot state is read and written only while holding the slotBuf monitor. A slot can be filled
     * only when it is neither ready nor busy, and -1 in slotFrame marks a slot that has never held
     * a frame.
     */
    private final int[] slotFrame = new int[SLOTS];
    private final boolean[] slotReady = new boolean[SLOTS];
    private final boolean[] slotBusy = new boolean[SLOTS];
    /** Frame currently on screen (already uploaded). */
    private int shown = -1;

    /**
     * Reports 0 until start installs the real clock.
     */
    private DoubleSupplier clock = () -> 0;

    // ---- stats ----------------------------------------------------------------
    final AtomicInteger dropped = new AtomicInteger();
    /** Frames actually uploaded to the GPU — shown, as opposed to only converted. */
    final AtomicInteger shownCount = new AtomicInteger();
    /** Decoder time accumulated across all threads. */
    private final LongAdder decodeNanos = new LongAdder();
    /**
     * Count of frames passed through the decoder, paired with decodeNanos to measure the rate;
     * workerLoop also uses it as a warm-up gate.
     */
    private final LongAdder decodeFrames = new LongAdder();
    /** GOPs abandoned because the decoders couldn't keep up — see {@code workerLoop}. */
    final AtomicInteger skippedGops = new AtomicInteger();
    /** Decode rate assumed until one has been measured. */
    volatile double guessFps;

    /**
     * The metadata channel is closed before any buffers are allocated. fps is frames over
     * duration, for example 300 frames over 10.0 s gives 30; an empty or zero-length track falls
     * back to 30.
     */
    private VideoStream(Path path, int requestedWorkers, int poolFrames) throws IOException {
        guessFps = 15.0;
        this.path = path;
        try (SeekableByteChannel ch = NIOUtils.readableChannel(path.toFile())) {
            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(ch);
            List<DemuxerTrack> tracks = demuxer.getVideoTracks();
            if (tracks.isEmpty()) throw new IOException("no video track");
            DemuxerTrackMeta meta = tracks.get(0).getMeta();
            if (meta.getCodec() != Codec.H264) {
                throw new IOException("video is not H.264: " + meta.getCodec());
            }
            Size size = meta.getVideoCodecMeta().getSize();
            this.width = size.getWidth();
            this.height = size.getHeight();
            this.totalFrames = meta.getTotalFrames();
            this.duration = meta.getTotalDuration();
            this.fps = totalFrames > 0 && duration > 0 ? totalFrames / duration : 30.0;
            int[] sf = meta.getSeekFrames();
            if (sf == null || sf.length == 0 || sf[0] != 0) {
                // GOP seeking needs a keyframe index that starts at frame 0.
                throw new IOException("video has no keyframe index");
            }
            // The seek index is copied so that gopStart cannot change after construction.
            this.gopStart = sf.clone();
        }

        // Frames larger than 3840x2160 are rejected before the pool is sized from them.
        if (width <= 0 || height <= 0 || width > 3840 || height > 2160) {
            throw new IOException("bad video size " + width + "x" + height);
        }

        this.padW = (width + 15) & ~15;
        this.padH = (height + 15) & ~15;

        this.workers = Math.max(1, requestedWorkers);
        this.poolSize = poolFrames;

        // Each pooled frame holds one full padded Y plane plus two quarter-size chroma planes
        // (4:2:0); at 1920x1088 that is 2,088,960 bytes plus 522,240 bytes twice.
        for (int i = 0; i < poolSize; i++) {
            free.add(new byte[][]{
                    new byte[padW * padH],
                    new byte[(padW * padH) / 4],
                    new byte[(padW * padH) / 4]
            });
        }
        // Slots are native, unpadded RGBA of width*height*4 bytes, allocated outside the Java heap
        // and freed only in close.
        for (int i = 0; i < SLOTS; i++) {
            slotBuf[i] = MemoryUtil.memAlloc(width * height * 4);
            slotFrame[i] = -1;
        }
    }

    /** Opens the video with a frame pool sized from {@code budgetMb} megabytes. */
    static VideoStream open(Path path, int workers, int budgetMb) throws IOException {
        // Probe the frame size to turn the memory budget into a frame count.
        int frameBytes;
        try (SeekableByteChannel ch = NIOUtils.readableChannel(path.toFile())) {
            List<DemuxerTrack> tracks = MP4Demuxer.createMP4Demuxer(ch).getVideoTracks();
            if (tracks.isEmpty()) throw new IOException("no video track");
            Size size = tracks.get(0).getMeta().getVideoCodecMeta().getSize();
            int pw = (size.getWidth() + 15) & ~15;
            int ph = (size.getHeight() + 15) & ~15;
            // Bytes per YUV 4:2:0 frame at the padded size: 1920x1088 gives 3,133,440.
            frameBytes = pw * ph * 3 / 2;
        }
        // The pool size is clamped to 12..120 frames; a 256 MB budget at 3,133,440 bytes per frame
        // gives 85 frames.
        int poolFrames = Math.max(12, Math.min(120, (int) (budgetMb * 1024L * 1024L / Math.max(1, frameBytes))));
        return new VideoStream(path, workers, poolFrames);
    }

    /** Frame pool size — callers budget (and display) memory from this. */
    int poolFrames() {
        return poolSize;
    }

    Throwable error() {
        return error.get();
    }

    // ---- control ------------------------------------------------------------

    /** Begins decoding at {@code seconds}; {@code clock} reports the current time. */
    void start(double seconds, DoubleSupplier clock) {
        this.clock = clock;
        // The start frame is clamped into the track, so 12.5 s at 24 fps gives frame 300. Decoding
        // begins at the GOP containing that frame, because only a keyframe can start a decode.
        int start = Math.max(0, Math.min(totalFrames - 1, (int) Math.floor(seconds * fps)));
        this.minNeeded = start;
        nextGop.set(gopIndexOf(start));
        // Decoders run one step below normal priority, while the converter keeps normal priority.
        // Every thread is built before any is started.
        for (int i = 0; i < workers; i++) {
            Thread t = new Thread(this::workerLoop, "PrivaLin film decoder " + (i + 1));
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY - 1);
            threads.add(t);
        }
        Thread conv = new Thread(this::convertLoop, "PrivaLin film convert");
        conv.setDaemon(true);
        threads.add(conv);
        for (Thread t : threads) t.start();
    }

    /**
     * Binary search for the last GOP whose first frame is at or before frame: with gopStart {0,
     * 48, 96}, frame 60 gives 1. Since gopStart[0] is 0, any non-negative frame finds at least GOP
     * 0.
     */
    private int gopIndexOf(int frame) {
        int lo = 0;
        int hi = gopStart.length - 1;
        int ans = 0;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (gopStart[mid] <= frame) {
                ans = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return ans;
    }

    /**
     * Exclusive end frame; the last GOP runs to totalFrames.
     */
    private int gopEnd(int gop) {
        return gop + 1 < gopStart.length ? gopStart[gop + 1] : totalFrames;
    }

    private static H264Decoder newDecoder(ByteBuffer codecPrivate) {
        H264Decoder decoder = H264Decoder.createH264DecoderFromCodecPrivate(codecPrivate);
        // jcodec runs its own thread pool inside each decoder; every worker already
        // has a decoder of its own, so switch that off and shut the pool down.
        try {
            Field threaded = H264Decoder.class.getDeclaredField("threaded");
            threaded.setAccessible(true);
            threaded.setBoolean(decoder, false);
            Field pool = H264Decoder.class.getDeclaredField("tp");
            pool.setAccessible(true);
            Object created = pool.get(decoder);
            // Shutting down the decoder's own pool keeps idle pool threads from lingering for each
            // worker's decoder.
            if (created instanceof ExecutorService es) es.shutdownNow();
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // jcodec changed shape: decoding still works, with its own threading.
        }
        return decoder;
    }

    // ---- decode workers -----------------------------------------------------

    private void workerLoop() {
        // Each worker opens its own channel, demuxer and decoder, because seek position and
        // decoder state cannot be shared between threads.
        try (SeekableByteChannel ch = NIOUtils.readableChannel(path.toFile())) {
            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(ch);
            SeekableDemuxerTrack track = (SeekableDemuxerTrack) demuxer.getVideoTracks().get(0);
            H264Decoder decoder = newDecoder(track.getMeta().getCodecPrivate());
            while (!closed) {
                // Every GOP index is claimed by exactly one worker; the worker exits once the
                // index runs past the last GOP.
                int gop = this.nextGop.getAndIncrement();
                if (gop >= gopStart.length) return;
                int first = gopStart[gop];
                int end = gopEnd(gop);
                if (end <= minNeeded) continue; // wholly behind the playhead — not worth it

                // Skip a GOP that can't be decoded before its last frame is due (plus
                // a quarter second). Only once the decode rate has been measured, and
                // never the final GOP.
                double perf = decodeFpsPerThread();
                // With perf 20 fps, clock 10.0 s and GOP frames 240..288 at 24 fps, 10 + 48/20 =
                // 12.4 exceeds 288/24 + 0.25 = 12.25, so the GOP is skipped. At 60 fps it gives
                // 10.8, and the GOP is decoded.
                if (decodeFrames.sum() > 20
                        && clock.getAsDouble() + (end - first) / (perf > 0 ? perf : guessFps)
                                > end / fps + 0.25
                        && gop + 1 < gopStart.length) {
                    skippedGops.incrementAndGet();
                    continue;
                }

                // The first frame of a GOP is a keyframe from the seek index, so the decoder can
                // start from it without earlier frames.
                if (!track.gotoFrame(first)) {
                    throw new IOException("seek failed at frame " + first);
                }
                for (int f = first; f < end && !closed; f++) {
                    Packet pkt = track.nextFrame();
                    if (pkt == null) break;
                    // Frames before the playhead pass false, so acquire never holds them back for
                    // the reserve.
                    byte[][] frame = acquire(gop, f >= minNeeded);
                    if (frame == null) return; // closing
                    long t0 = System.nanoTime();
                    // The decoder writes the picture into the pooled planes; a null result means
                    // no picture was produced for this packet.
                    Frame out = decoder.decodeFrame(pkt.getData(), frame);
                    decodeNanos.add(System.nanoTime() - t0);
                    decodeFrames.increment();
                    // Frames behind the playhead are still decoded so later frames
                    // predict correctly, but their buffers go straight back.
                    if (out == null || f < minNeeded || closed) {
                        release(frame);
                        continue;
                    }
                    // The frame is published before the notify, and the notify happens under lock,
                    // so the converter's containsKey check under lock cannot miss it.
                    decoded.put(f, frame);
                    // The converter may have swept past f since the check above; take it back.
                    if (f < minNeeded && decoded.remove(f, frame)) release(frame);
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }
            }
        } catch (Throwable t) {
            // Failures after close are expected, since close interrupts threads and their
            // channels, so they are not recorded.
            if (!closed) {
                error.compareAndSet(null, t);
                FlowFilms.LOG.warn("privalin: film decoder stopped: {}", t.toString());
            }
        }
    }

    /** Blocks for a buffer. Later GOPs may never take the last {@code reserve} frames for the playhead. */
    private byte[][] acquire(int gop, boolean forPlayhead) throws InterruptedException {
        synchronized (lock) {
            for (;;) {
                if (closed) return null;
                // A frame counts as a later GOP only if it is wanted and lies past the playhead's
                // GOP. With reserve 3 and three free buffers, such a frame waits, leaving those
                // buffers for the GOP being played.
                boolean laterGop = gop > gopIndexOf(minNeeded) && forPlayhead;
                if (free.isEmpty() || (laterGop && free.size() <= reserve)) {
                    // The timed wait also rechecks closed and a moved playhead in case no notify
                    // arrives.
                    lock.wait(20L);
                    continue;
                }
                return free.poll();
            }
        }
    }

    private void release(byte[][] frame) {
        synchronized (lock) {
            free.add(frame);
            // Wake decoders waiting for a buffer.
            lock.notifyAll();
        }
    }

    /** Moves the playhead forward: decoded frames it jumped over go back to the pool. */
    private void advanceTo(int newMin) {
        if (newMin <= minNeeded) return;
        int old = minNeeded;
        minNeeded = newMin;
        for (int f = old; f < newMin; f++) {
            byte[][] dead = decoded.remove(f);
            if (dead != null) release(dead);
        }
    }

    // ---- benchmark ----------------------------------------------------------

    /** Single-thread decode throughput in frames per second. */
    static double benchmark(Path path, int frames) throws IOException {
        // Decodes the file from its first frame into one reused buffer, on the calling thread.
        try (SeekableByteChannel ch = NIOUtils.readableChannel(path.toFile())) {
            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(ch);
            SeekableDemuxerTrack track = (SeekableDemuxerTrack) demuxer.getVideoTracks().get(0);
            Size size = track.getMeta().getVideoCodecMeta().getSize();
            int pw = (size.getWidth() + 15) & ~15;
            int ph = (size.getHeight() + 15) & ~15;
            byte[][] buf = {new byte[pw * ph], new byte[pw * ph / 4], new byte[pw * ph / 4]};
            H264Decoder dec = newDecoder(track.getMeta().getCodecPrivate());
            int n = 0;
            long t0 = 0;
            Packet pkt;
            while (n < frames && (pkt = track.nextFrame()) != null) {
                // The first three frames are excluded from timing; 50 timed frames in 2 s give 25
                // fps, and three or fewer decoded frames give 0.
                if (n == 3) t0 = System.nanoTime(); // skip warmup
                dec.decodeFrame(pkt.getData(), buf);
                n++;
            }
            return n > 3 ? (n - 3) / ((System.nanoTime() - t0) / 1e9) : 0;
        }
    }

    /** Average decode rate of one worker, from the time spent in the decoder. */
    double decodeFpsPerThread() {
        long ns = decodeNanos.sum();
        return ns > 0 ? decodeFrames.sum() / (ns / 1e9) : 0;
    }

    int frameAt(double seconds) {
        // 1e-6 absorbs rounding error in the multiplication.
        return (int) Math.floor(seconds * fps + 1e-6);
    }

    // ---- converter ----------------------------------------------------------

    /**
     * Converts decoded frames into RGBA slots in playback order, skipping ahead
     * when the clock has already passed them.
     */
    private void convertLoop() {
        // next is the frame to convert, starting at the playhead set by start.
        int next = minNeeded;
        try {
            while (!closed) {
                int want = frameAt(clock.getAsDouble());
                // When the clock has moved past next, every skipped frame is counted as dropped:
                // next 100 with want 104 adds 4.
                if (next < want) {
                    dropped.addAndGet(want - next);
                    next = want;
                }
                // Past the end there is nothing to convert, so the thread idles until close.
                if (next >= totalFrames) { Thread.sleep(20); continue; }

                // Keeps minNeeded at the converter's position, so decoders stop keeping frames it
                // has passed.
                advanceTo(next);

                // Stay at most two frames ahead of the playhead.
                if (next > want + 2) {
                    Thread.sleep(4);
                    continue;
                }
                byte[][] frame = decoded.get(next);
                if (frame == null) {
                    // containsKey is rechecked under lock because decoders put and notify while
                    // holding it.
                    synchronized (lock) {
                        if (!decoded.containsKey(next) && !closed) {
                            lock.wait(8);
                        }
                    }
                    continue;
                }

                // Conversion runs without the slotBuf monitor; a slot that is neither ready nor
                // busy is never read by frameToUpload.
                int slot = freeSlot();
                if (slot < 0) {
                    Thread.sleep(3);
                    continue;
                }
                convert(frame, slotBuf[slot]);
                // The frame number and the ready flag are published together under the monitor,
                // after the pixels are written.
                synchronized (slotBuf) {
                    slotFrame[slot] = next;
                    slotReady[slot] = true;
                }
                // After conversion the YUV buffer is no longer needed, so it goes back to the pool
                // at once.
                decoded.remove(next);
                release(frame);
                next++;
            }
        } catch (InterruptedException ignored) {
            // close() interrupts a sleeping converter.
        } catch (Throwable t) {
            if (!closed) {
                error.compareAndSet(null, t);
                FlowFilms.LOG.warn("privalin: film converter stopped: {}", t.toString());
            }
        }
    }

    /** A slot we may fill: neither waiting to be shown nor being uploaded. */
    private int freeSlot() {
        synchronized (slotBuf) {
            for (int s = 0; s < SLOTS; s++) {
                if (!slotReady[s] && !slotBusy[s]) return s;
            }
            return -1;
        }
    }

    // Limited-range YUV to RGB lookup tables in 10-bit fixed point; CLIP clamps
    // to 0..255 with an offset of 384.
    private static final int[] Y = new int[256];
    private static final int[] RV = new int[256];
    private static final int[] GU = new int[256];
    private static final int[] GV = new int[256];
    private static final int[] BU = new int[256];
    private static final byte[] CLIP = new byte[1024];
    static {
        for (int i = 0; i < 256; i++) {
            Y[i] = (int) Math.round((i - 16) * 1.164383 * 1024.0);
            int v = i - 128;
            RV[i] = (int) Math.round(1.792741 * v * 1024.0);
            GU[i] = (int) Math.round(-0.213249 * v * 1024.0);
            GV[i] = (int) Math.round(-0.532909 * v * 1024.0);
            BU[i] = (int) Math.round(2.112402 * v * 1024.0);
        }
        // Sums from -384 to 639 land inside the table; anything beyond is clamped to 0 or 255.
        for (int i = 0; i < 1024; i++) CLIP[i] = (byte) Math.max(0, Math.min(255, i - 384));
    }

    private void convert(byte[][] f, ByteBuffer dst) {
        byte[] y = f[0];
        byte[] u = f[1];
        byte[] v = f[2];
        // Chroma planes are half the padded width and are shared by two rows, so row yy reads
        // chroma row yy >> 1.
        int stride = padW >> 1;
        IntBuffer out = dst.asIntBuffer();
        // Build one row in an array, then write it out with a single put.
        int[] px = new int[width];
        for (int yy = 0; yy < height && !closed; yy++) {
            int yRow = yy * padW;
            int cRow = (yy >> 1) * stride;
            for (int xx = 0; xx < width; xx++) {
                // Stored sample bytes are shifted by 128 and masked into 0..255 before indexing
                // the tables.
                int yv = Y[(y[yRow + xx] + 128) & 255];
                int ui = (u[cRow + (xx >> 1)] + 128) & 255;
                int vi = (v[cRow + (xx >> 1)] + 128) & 255;
                int r = CLIP[((yv + RV[vi]) >> 10) + 384] & 255;
                int g = CLIP[((yv + GU[ui] + GV[vi]) >> 10) + 384] & 255;
                int b = CLIP[((yv + BU[ui]) >> 10) + 384] & 255;
                px[xx] = 0xff000000 | (b << 16) | (g << 8) | r; // LE ABGR = RGBA in memory
            }
            // Output rows are tightly packed at width ints each, unlike the padded source planes.
            out.put(yy * width, px, 0, width);
        }
    }

    /**
     * Frame that now needs (re-)uploading, or {@code null} to leave the texture alone.
     */
    ByteBuffer frameToUpload() {
        // Picks the newest ready slot that is not ahead of the clock. With ready frames 40, 41 and
        // 43 and want 42, frame 41 is chosen, 40 is discarded and 43 is kept for later.
        int want = frameAt(clock.getAsDouble());
        int best = -1;
        synchronized (slotBuf) {
            for (int s = 0; s < SLOTS; s++) {
                if (slotReady[s] && slotFrame[s] <= want
                        && (best < 0 || slotFrame[s] > slotFrame[best])) best = s;
            }
            if (best < 0) return null;
            int fr = slotFrame[best];
            for (int s = 0; s < SLOTS; s++) {
                if (slotReady[s] && slotFrame[s] < fr) slotReady[s] = false;
            }
            // A frame already on screen is not uploaded again.
            if (fr == shown) return null;
            shown = fr;
            slotReady[best] = false;
            // The returned buffer stays busy, so the converter cannot overwrite it until
            // uploadDone.
            slotBusy[best] = true;
            shownCount.incrementAndGet();
            return slotBuf[best];
        }
    }

    /** The GL upload for the last returned frame finished — the slot is reusable. */
    void uploadDone() {
        // Clears every busy flag at once, not only the slot just returned.
        synchronized (slotBuf) {
            Arrays.fill(slotBusy, false);
        }
    }

    int shownFrame() {
        return shown;
    }

    /** Decoded frames waiting to be converted. */
    int buffered() {
        return decoded.size();
    }

    /** The video has run out: the playhead is at or past the last frame. */
    boolean ended() {
        // True once the last frame has been shown or the clock has passed the final frame.
        return shown >= totalFrames - 1 || frameAt(clock.getAsDouble()) >= totalFrames;
    }

    /**
     * Sets closed and wakes every waiter before interrupting, then joins each thread for up to 2
     * s. Native slot memory is freed only after those joins, and the freed references are set to
     * null.
     */
    @Override
    public void close() {
        closed = true;
        synchronized (lock) {
            lock.notifyAll();
        }
        for (Thread t : threads) {
            t.interrupt();
            try {
                t.join(2_000);
            } catch (InterruptedException ignored) {
            }
        }
        synchronized (slotBuf) {
            for (int s = 0; s < SLOTS; s++) {
                if (slotBuf[s] != null) MemoryUtil.memFree(slotBuf[s]);
                slotBuf[s] = null;
            }
        }
        decoded.clear();
        free.clear();
    }
}
