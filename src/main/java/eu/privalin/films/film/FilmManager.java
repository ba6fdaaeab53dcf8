/*
 * Drives a single film through a state machine kept in static fields. Server messages enter
 * through onMessage, and play starts the cache downloads and opens the film screen. tick, run from
 * the frame loop, moves the film from LOADING to PREBUFFER once every download is done, to PLAYING
 * when the player is ready, then to ENDING and back to IDLE. Once a film has started, it ends
 * through stop or disconnect, which close the player and clear the shared fields. Each transition
 * sends a status object carrying the request token to the server, and measurements from 1080p
 * playback are written to the config, which steers pick for later films.
 */
package eu.privalin.films.film;

import com.google.gson.JsonObject;

import eu.privalin.films.FilmsConfig;
import eu.privalin.films.FlowFilms;
import eu.privalin.films.net.FlowNet;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;

/** Orchestrates one film at a time: download → decode → present → teardown. */
public final class FilmManager {

    /**
     * IDLE means no film is running; while IDLE, tick only advances the exit fade.
     */
    enum State { IDLE, LOADING, PREBUFFER, PLAYING, ENDING }

    private static State state = State.IDLE;
    private static FilmRequest req;
    /**
     * Height of the chosen rendition, such as 1080 or 720; it is also reported as "q" in status
     * messages while it is above zero.
     */
    private static int quality;
    /**
     * Download handles for the current film; dlAudio is null when the request carries no audio.
     */
    private static FilmCache.Download dlVideo, dlAudio;
    /**
     * Subtitle downloads keyed by language code; play fills this map and loadSubs reads it.
     */
    private static final Map<String, FilmCache.Download> dlSubs = new LinkedHashMap<>();
    private static FilmPlayer player;
    /**
     * Time of the last set call; secs and overlayAlpha measure from it.
     */
    private static long stateNanos;
    /**
     * Absolute nanoTime by which all downloads must complete while LOADING.
     */
    private static long deadlineNanos;
    private static long fadeOutStart;
    /**
     * Counts down from 1 to 0 over 700 ms after finish, driven by tick.
     */
    private static float exitFade; // 1 = fully faded
    private static long exitFadeStart;
    private static boolean muted;
    private static String lastStatus = "";
    static long skipArmedNanos;

    private FilmManager() {}

    /** Entry point for film messages from the server. */
    public static void onMessage(String json) {
        FilmRequest r;
        try {
            r = FilmRequest.parse(json);
        } catch (Exception e) {
            // A malformed message is logged and dropped, so it cannot disturb a film that is
            // already running.
            FlowFilms.LOG.warn("privalin: bad film message: {}", e.toString());
            return;
        }
        switch (r.action) {
            case "preload" -> preload(r);
            case "play" -> play(r);
            // An empty token stops whatever is playing; otherwise only a matching token stops it,
            // so a stop meant for an earlier film is ignored.
            case "stop" -> { if (req != null && (r.token.isEmpty() || r.token.equals(req.token))) stop("stopped", null); }
            default -> FlowFilms.LOG.debug("privalin: unknown film action {}", r.action);
        }
    }

    /**
     * Fetches a film's assets before it is played, if preloading is enabled; errors are only
     * logged because play issues its own fetches.
     */
    private static void preload(FilmRequest r) {
        if (!FilmsConfig.get().preloadFilms) return;
        try {
            var v = pick(r);
            if (v != null) {
                var d = FilmCache.fetch(v.asset());
                // Renditions at least 1000 pixels high count as 1080p here and throughout this
                // class.
                if (v.height() >= 1000) calibrate(d, r); // measure the decoder on the preloaded file
            }
            if (r.audio != null) FilmCache.fetch(r.audio);
            for (var a : r.subs.values()) FilmCache.fetch(a);
        } catch (Exception e) {
            FlowFilms.LOG.debug("privalin: preload {}: {}", r.id, e.toString());
        }
    }

    private static void play(FilmRequest r) {
        // The same token while a film is active is a repeated play message and is ignored; a
        // different token replaces the running film.
        if (req != null && req.token.equals(r.token) && state != State.IDLE) return; // duplicate
        if (state != State.IDLE) stop("stopped", null);
        req = r;
        quality = 0;
        var v = pick(r);
        if (v == null) {
            status("fallback", "no_video");
            // req is cleared only after status, because status does nothing while req is null.
            req = null;
            return;
        }
        quality = v.height();
        try {
            dlVideo = FilmCache.fetch(v.asset());
            dlAudio = r.audio != null ? FilmCache.fetch(r.audio) : null;
            dlSubs.clear();
            for (var e : r.subs.entrySet()) dlSubs.put(e.getKey(), FilmCache.fetch(e.getValue()));
        } catch (Exception e) {
            FlowFilms.LOG.warn("privalin: film {} refused: {}", r.id, e.toString());
            fallback("bad_url");
            return;
        }
        // Example: with a duration of 600 s and a live offset of 599.2 s, 599.2 >= 599, so nothing
        // plays and the film is reported as done with reason late.
        if (r.duration > 0 && r.liveOffset() >= r.duration - 1.0) {
            status("done", "late"); // joined too late
            req = null;
            return;
        }
        set(State.LOADING);
        // The deadline counts from when the message was received, not from when play ran; with
        // waitSeconds of 20, downloads have 20 s from receipt.
        deadlineNanos = r.receivedNanos + r.waitSeconds * 1_000_000_000L;
        status("loading", null);
        muteGame(true);
        openScreen();
    }

    /** Best rung that fits the effective quality cap. */
    static FilmRequest.Rendition pick(FilmRequest r) {
        // Returns the first rendition in list order whose height fits the cap, or the last one if
        // none fits; for example, heights [1080, 720, 480] with a cap of 720 give 720.
        if (r.video.isEmpty()) return null;
        // "1080" and "720" fix the cap; any other setting lets hd1080 decide.
        int cap = switch (FilmsConfig.get().filmQuality) {
            case "1080" -> 1080;
            case "720" -> 720;
            default -> hd1080() ? 1080 : 720;
        };
        for (var rend : r.video) if (rend.height() <= cap) return rend;
        return r.video.get(r.video.size() - 1);
    }

    static boolean hd1080() {
        var c = FilmsConfig.get();
        // A recorded lag at 1080p always forces 720p.
        if (c.lagged1080) return false;
        // Example: with 4 workers, 9.5 fps per thread gives 38 >= 36 and allows 1080p, while 8.5
        // gives 34 and caps at 720p.
        if (c.decodeFps1080 > 0) return c.decodeFps1080 * workers() >= 36;
        // Unmeasured machine: assume 1080p on 8+ cores.
        return Runtime.getRuntime().availableProcessors() >= 8;
    }

    static int workers() {
        int p = Runtime.getRuntime().availableProcessors();
        // Examples: 1 or 2 cores give 1, 4 cores give 2, 8 cores give 3, and 12 cores give 5,
        // which is clamped to 4.
        return Math.max(1, Math.min(4, p / 2 - 1 + (p <= 4 ? 1 : 0)));
    }

    /** First 1080p film on this machine: measure our own decoder and learn. */
    private static void calibrate(FilmCache.Download d, FilmRequest r) {
        // Runs only in auto mode, and only until a 1080p measurement exists.
        if (FilmsConfig.get().decodeFps1080 > 0 || !"auto".equals(FilmsConfig.get().filmQuality)) return;
        // The benchmark waits for the preloaded file to finish downloading, then runs on an async
        // thread at minimum priority.
        d.result.thenAcceptAsync(path -> {
            int prio = Thread.currentThread().getPriority();
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            try {
                double fps = VideoStream.benchmark(path, 33);
                // A non-positive result means there is no usable measurement, so nothing is
                // stored.
                if (fps <= 0) return;
                var c = FilmsConfig.get();
                c.decodeFps1080 = fps;
                FilmsConfig.save();
                FlowFilms.LOG.info("privalin: this PC decodes 1080p at {} fps per thread ({} threads): {}",
                        String.format(Locale.ROOT, "%.1f", fps), workers(), hd1080() ? "1080p" : "720p");
                if (!hd1080()) {
                    // Fetch the fallback rung now instead of after a miss.
                    var rend = pick(r);
                    if (rend != null) FilmCache.fetch(rend.asset());
                }
            } catch (Exception e) {
                FlowFilms.LOG.debug("privalin: calibration: {}", e.toString());
            } finally {
                Thread.currentThread().setPriority(prio); // the pool thread serves other tasks after
            }
        });
    }

    // ─────────────────────────────────────────────────────────────────────
    // Frame loop (render thread)

    public static void tick() {
        var mc = Minecraft.getInstance();
        // Example: 350 ms after finish, exitFade is 1 - 0.35/0.7 = 0.5; from 700 ms on it stays at
        // 0.
        if (exitFade > 0f) exitFade = Math.max(0f, 1f - (System.nanoTime() - exitFadeStart) / 700_000_000f);
        if (state == State.IDLE) return;
        try {
            switch (state) {
                case LOADING -> tickLoading();
                case PREBUFFER -> {
                    // The error is checked before ready, because ready returns false on error and
                    // the film would otherwise only end at the 12 s timeout.
                    if (player.error() != null) { fallback("decode_error"); return; }
                    if (player.ready()) {
                        player.begin();
                        set(State.PLAYING);
                        status("playing", null);
                    } else if (secs() > 12) {
                        fallback("too_slow");
                    }
                }
                case PLAYING -> {
                    if (player.error() != null) { fallback("decode_error"); return; }
                    // fadeOutStart drives overlayAlpha during ENDING, and finish runs 0.8 s after
                    // entering ENDING.
                    if (player.finished()) { set(State.ENDING); fadeOutStart = System.nanoTime(); }
                }
                case ENDING -> { if (secs() > 0.8) finish("done"); }
                default -> {}
            }
        } catch (Throwable t) {
            FlowFilms.LOG.warn("privalin: film error: {}", t.toString(), t);
            fallback("error");
            return;
        }
        // Reopen our screen only when no other screen is open.
        if (state != State.IDLE && mc.gui.screen() == null) openScreen();
    }

    private static void tickLoading() {
        var v = dlVideo;
        var a = dlAudio;
        // A failed video or audio download ends the film at once; failed subtitle downloads are
        // only skipped later by loadSubs.
        if (v.result.isCompletedExceptionally() || (a != null && a.result.isCompletedExceptionally())) {
            fallback(v.result.isCompletedExceptionally() ? "video_download" : "audio_download");
            return;
        }
        boolean subsDone = dlSubs.values().stream().allMatch(d -> d.result.isDone());
        if (!v.result.isDone() || (a != null && !a.result.isDone()) || !subsDone) {
            // The deadline matters only while waiting; once everything is done, a late finish is
            // still accepted.
            if (System.nanoTime() > deadlineNanos) fallback("slow_download");
            return;
        }
        // These joins do not block, because both futures are done and neither completed
        // exceptionally.
        Path vf = v.result.join();
        Path af = a != null ? a.result.join() : null;
        String[] order = languageOrder();
        Subtitles s1 = loadSubs(order[0]);
        Subtitles s2 = loadSubs(order[1]);
        var mode = FilmsConfig.get().subtitles;
        if ("off".equals(mode)) { s1 = null; s2 = null; }
        else if ("preferred".equals(mode)) s2 = null;
        // In any mode other than off or preferred, a missing first language is filled by the
        // second, and the labels swap with it.
        if (s1 == null && s2 != null && !"preferred".equals(mode)) { s1 = s2; s2 = null; order = new String[]{order[1], order[0]}; }
        // A negative live offset is clamped, so playback starts at 0.
        double offset = Math.max(0, req.liveOffset());
        int poolBudgetMb = quality >= 1000 ? 160 : 110; // decoded frame pool budget in megabytes
        try {
            // The mark is cleared in stop, once the video future completes.
            FilmCache.markInUse(vf, true); // the open film stays marked in use in the cache
            player = new FilmPlayer(req, quality, vf, af, s1, order[0], s2, order[1], offset, workers(), poolBudgetMb);
        } catch (Exception e) {
            FlowFilms.LOG.warn("privalin: cannot open film {}: {}", req.id, e.toString());
            fallback("open_error");
            return;
        }
        set(State.PREBUFFER);
    }

    private static Subtitles loadSubs(String lang) {
        var d = dlSubs.get(lang);
        // Returns null for a missing language, a failed download or an unreadable file.
        if (d == null || d.result.isCompletedExceptionally()) return null;
        try {
            return Subtitles.load(d.result.join());
        } catch (Exception e) {
            FlowFilms.LOG.warn("privalin: subtitles {} unreadable: {}", lang, e.toString());
            return null;
        }
    }

    /** The dual-subtitle pairing: one language above, the other below. */
    static String[] languageOrder() {
        String pref = FilmsConfig.get().subtitleFirst;
        // A configured nl or en wins; otherwise the request's language is used if it is nl or en,
        // then the game language (nl if its code starts with "nl"), and en as the last default.
        if (!"nl".equals(pref) && !"en".equals(pref)) {
            pref = (req != null && (req.lang.equals("nl") || req.lang.equals("en"))) ? req.lang
                    : (Minecraft.getInstance().options.languageCode.toLowerCase(Locale.ROOT).startsWith("nl") ? "nl" : "en");
        }
        // The second slot is always the other of the two languages.
        return new String[]{ pref, pref.equals("nl") ? "en" : "nl" };
    }

    static void skip() {
        if (req == null || !req.skippable || state == State.IDLE) return;
        // finish, unlike fallback, starts the exit fade.
        finish("skipped");
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Teardown

    private static void fallback(String reason) {
        FlowFilms.LOG.info("privalin: film {} falls back to the in-game version ({})", req != null ? req.id : "?", reason);
        var mc = Minecraft.getInstance();
        // Shows the translated fallback notice above the hotbar before tearing down.
        if (mc.player != null) mc.player.sendOverlayMessage(Component.translatable("privalin_films.film.fallback"));
        stop("fallback", reason);
    }

    private static void finish(String outcome) {
        stop(outcome, null);
        // The exit fade is set after stop has returned to IDLE; tick keeps decaying it while IDLE.
        exitFade = 1f;
        exitFadeStart = System.nanoTime();
    }

    static void stop(String outcome, String reason) {
        if (player != null) {
            // Learn what this machine can do, then close.
            if (player.begun()) learn(player);
            player.close();
        }
        FlowFilms.LOG.info("privalin: film {} ended: {}{}", req != null ? req.id : "?", outcome, reason != null ? " (" + reason + ")" : "");
        // Releasing the in-use mark waits for the video future, so a download still in progress is
        // released when it completes.
        if (dlVideo != null) dlVideo.result.thenAccept(p -> FilmCache.markInUse(p, false));
        // status runs before player and req are cleared, so the report still includes the
        // position.
        if (req != null) status(outcome, reason);
        player = null;
        req = null;
        dlAudio = null;
        dlVideo = null;
        dlSubs.clear();
        set(State.IDLE);
        muteGame(false);
        closeScreen();
    }

    private static void learn(FilmPlayer p) {
        var c = FilmsConfig.get();
        int shown = p.video.shownCount.get(), dropped = p.video.dropped.get();
        double fps = p.video.decodeFpsPerThread();
        if (p.quality >= 1000) {
            // Blends 60% old and 40% new: a stored 40 fps and a new 30 fps give 36.
            if (fps > 0) c.decodeFps1080 = c.decodeFps1080 <= 0 ? fps : c.decodeFps1080 * 0.6 + fps * 0.4;
            // Lag is judged only after more than 60 frames, and it is set or cleared each time: 10
            // dropped of 100 (10%) sets it, while 5 of 100 clears it.
            if (shown + dropped > 60) c.lagged1080 = dropped > (shown + dropped) * 0.08;
        } else if (fps > 0) {
            c.decodeFps720 = c.decodeFps720 <= 0 ? fps : c.decodeFps720 * 0.6 + fps * 0.4;
        }
        FilmsConfig.save();
        FlowFilms.LOG.info("privalin: film stats {}p {}x{} @{} fps: shown={} dropped={} decoder {} fps/thread, {} workers, pool {} frames, sound={}",
                p.quality, p.video.width, p.video.height, String.format(Locale.ROOT, "%.2f", p.video.fps),
                shown, dropped, String.format(Locale.ROOT, "%.1f", fps), workers(),
                p.video.poolFrames(), p.audio != null);
    }

    /**
     * Tears down without learning or sending status, and also cancels any exit fade.
     */
    public static void disconnect() {
        if (player != null) player.close();
        if (dlVideo != null) dlVideo.result.thenAccept(p -> FilmCache.markInUse(p, false));
        player = null;
        req = null;
        dlAudio = null;
        dlVideo = null;
        dlSubs.clear();
        set(State.IDLE);
        muteGame(false);
        exitFade = 0f;
        closeScreen();
    }

    private static void set(State s) {
        state = s;
        // Resetting the timestamp makes every timeout and fade count from this transition.
        stateNanos = System.nanoTime();
    }

    private static double secs() {
        return (System.nanoTime() - stateNanos) / 1e9;
    }

    private static void openScreen() {
        var mc = Minecraft.getInstance();
        if (!(mc.gui.screen() instanceof FilmScreen)) mc.gui.setScreen(new FilmScreen());
    }

    private static void closeScreen() {
        var mc = Minecraft.getInstance();
        if (mc.gui.screen() instanceof FilmScreen) mc.gui.setScreen(null);
    }

    private static void muteGame(boolean mute) {
        // The muted flag makes repeated calls do nothing, so resume only follows a pause made
        // here.
        if (muted == mute) return;
        muted = mute;
        var mc = Minecraft.getInstance();
        try {
            if (mute) {
                mc.getMusicManager().stopPlaying();
                mc.getSoundManager().pauseAllExcept(SoundSource.UI);
            } else {
                mc.getSoundManager().resume();
            }
        } catch (Throwable t) {
            FlowFilms.LOG.debug("privalin: mute: {}", t.toString());
        }
    }

    private static void status(String s, String reason) {
        if (req == null) return;
        var o = new JsonObject();
        o.addProperty("token", req.token);
        o.addProperty("id", req.id);
        o.addProperty("state", s);
        if (reason != null) o.addProperty("reason", reason);
        // The position is rounded to tenths: 12.345 s becomes 12.3.
        if (player != null) o.addProperty("pos", Math.round(player.clock() * 10.0) / 10.0);
        if (quality > 0) o.addProperty("q", quality);
        o.addProperty("mod", FlowFilms.VERSION);
        lastStatus = s;
        FlowNet.send(FlowNet.FILM_STATUS, o);
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Accessors for the screen

    static State state() { return state; }
    static FilmRequest request() { return req; }
    static FilmPlayer player() { return player; }

    static double loadProgress() {
        long done = 0, total = 0;
        for (var d : new FilmCache.Download[]{dlVideo, dlAudio}) {
            if (d == null) continue;
            // A finished download counts as complete even if its total was unknown. Example: video
            // at 40 of 100, plus audio finished with total 0 and 20 done, gives 60/120 = 0.5.
            done += d.result.isDone() ? Math.max(d.total, d.done.get()) : d.done.get();
            total += Math.max(d.total, d.done.get());
        }
        return total > 0 ? Math.min(1, done / (double) total) : 0;
    }

    static float overlayAlpha() {
        return switch (state) {
            // Fades the overlay out over 0.6 s after playback starts; after 0.3 s it is 0.5.
            case PLAYING -> (float) Math.max(0, 1 - secs() / 0.6);
            // During ENDING, the overlay fades back in over 0.7 s.
            case ENDING -> (float) Math.min(1, (System.nanoTime() - fadeOutStart) / 700_000_000.0);
            default -> 1f;
        };
    }

    /** True while a film is in progress. */
    public static boolean active() { return state != State.IDLE; }

    /** True while the film screen is open and the world may be skipped behind it. */
    public static boolean coversScreen() {
        // Requires a running film, the film screen in front, and the skipWorldWhileFilm setting.
        return state != State.IDLE && Minecraft.getInstance().gui.screen() instanceof FilmScreen
                && FilmsConfig.get().skipWorldWhileFilm;
    }

    public static boolean muted() { return muted; }
    public static float exitFade() { return exitFade; }

    static double sinceState() { return secs(); }
}
