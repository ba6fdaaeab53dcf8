/* One test a job, through the mod as FlowFilms joins it to the stand-in game. */
package eu.privalin.films.film;

import static eu.privalin.films.film.Game.MC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.privalin.films.FilmsConfig;
import eu.privalin.films.FlowFilms;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.input.KeyEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The tests share one game, so each one starts from Game.reset().
 */
class JobsTest {

    @BeforeEach
    void reset() throws Exception {
        Game.reset();
    }

    /**
     * Sends a play message and waits up to 20 s for its "playing" status.
     */
    private static void playing(String token, String extra) throws Exception {
        Game.film(Game.play(token, extra));
        Game.until(() -> Game.said(token, "playing"), 20);
    }

    /**
     * Counts pixels in the 150 by 70 block at the top right of a 1280-wide frame whose lowest ARGB
     * byte, blue, is above 0x80. A notice drawn there makes the count nonzero.
     */
    private static int brightTopRight() {
        int n = 0;
        for (int x = 1130; x < 1280; x++) for (int y = 0; y < 70; y++) if ((MC.frame().getRGB(x, y) & 0xFF) > 0x80) n++;
        return n;
    }

    @Test
    void startsAndGreetsTheServer() throws Exception {
        assertEquals("1.0.0", FlowFilms.VERSION);
        assertTrue(Files.readString(MC.gameDirectory.toPath().resolve("config/privalin_films.json")).contains("\"filmQuality\""));
        // The hello is sent on joining and carries the mod version and its one feature.
        assertTrue(MC.transcript.contains("[server] <- privalin_films:hello {\"mod\":\"1.0.0\",\"features\":[\"film\"]}"));
    }

    @Test
    void playsAFilmToTheEndAndLearnsTheDecoderSpeed() throws Exception {
        Game.film(Game.play("p1", ""));
        // Game sounds other than the UI category are paused as soon as the film command is
        // handled.
        assertTrue(MC.transcript.contains("[game] sounds paused except [UI]"));
        Game.until(() -> Game.said("p1", "done"), 20);
        // Reduces each status line to its state word, so the check needs exactly these three in
        // this order.
        List<String> states = Game.statuses("p1").stream().map(l -> l.replaceAll(".*\"state\":\"(\\w+)\".*", "$1")).toList();
        assertEquals(List.of("loading", "playing", "done"), states);
        // The third status, done, reports a position, the 720 rendition (the only one in play())
        // and the mod version.
        assertTrue(Game.statuses("p1").get(2).matches(".*\"pos\":[0-9.]+,\"q\":720,\"mod\":\"1.0.0\".*"));
        int done = MC.transcript.indexOf(Game.statuses("p1").get(2));
        // The resume has to come after the done status in the transcript.
        assertTrue(MC.transcript.subList(done, MC.transcript.size()).contains("[game] sounds resumed"));
        assertFalse(FilmManager.muted());
        // Decoding the film sets decodeFps720, which reset() had cleared to 0.
        assertTrue(FilmsConfig.get().decodeFps720 > 0);
    }

    @Test
    void lateMessageIsDoneAndARepeatedTokenIgnored() throws Exception {
        Game.film(Game.play("late", "\"duration\":3,\"offset\":2.5,"));
        // With a duration of 3 and an offset of 2.5, the first and only status is already done
        // with reason late.
        assertTrue(Game.statuses("late").get(0).contains("\"state\":\"done\",\"reason\":\"late\""));
        Game.film(Game.play("twice", ""));
        Game.film(Game.play("twice", ""));
        // Each film call ticks once. A single status for "twice" shows the second message with the
        // same token produced nothing.
        assertEquals(1, Game.statuses("twice").size());
    }

    @Test
    void showsTwoSubtitleLanguagesOrOne() throws Exception {
        playing("subs", "\"lang\":\"nl\",");
        assertEquals("nl", FilmManager.player().langA);
        // The one cue runs from 0.1 s to 5 s, so 0.5 s falls inside it.
        assertNotNull(FilmManager.player().subA.at(0.5));
        assertNotNull(FilmManager.player().subB);
        Game.reset();
        FilmsConfig.get().subtitles = "preferred";
        FilmsConfig.get().subtitleFirst = "en";
        playing("subs2", "\"lang\":\"nl\",");
        // With "preferred" and en set first, the setting wins over the message's nl, and no second
        // language is shown.
        assertEquals("en", FilmManager.player().langA);
        assertNull(FilmManager.player().subB);
    }

    @Test
    void picksTheRenditionTheSettingAllows() throws Exception {
        FilmsConfig.get().filmQuality = "720";
        // Puts a 1080 rendition ahead of the 720 one. The 720 setting must still pick 720.
        String film = Game.play("q", "").replace("\"video\":[", "\"video\":[" + Game.asset("tiny.mp4").replace("{", "{\"h\":1080,") + ",");
        Game.film(film);
        assertTrue(Game.statuses("q").get(0).contains("\"q\":720"));
    }

    @Test
    void preloadFetchesAheadAndCalibratesOn1080() throws Exception {
        // The same message as a preload with a 1080 rendition. It should cache the assets and
        // learn the 1080 speed, without sending any status.
        String film = Game.play("pre", "").replace("\"action\":\"play\"", "\"action\":\"preload\"").replace("\"h\":720", "\"h\":1080");
        Game.film(film);
        Game.until(() -> FilmsConfig.get().decodeFps1080 > 0 && FilmCache.cached(FilmRequest.parse(film).audio) != null, 20);
        assertTrue(Game.statuses("pre").isEmpty());
    }

    @Test
    void stopEndsOnlyTheFilmItNames() throws Exception {
        playing("st", "");
        Game.film("{\"action\":\"stop\",\"token\":\"other\"}");
        // A stop naming another token leaves this film running.
        assertTrue(FilmManager.active());
        Game.film("{\"action\":\"stop\",\"token\":\"st\"}");
        assertTrue(Game.said("st", "stopped"));
        assertNull(MC.gui.screen());
    }

    @Test
    void escapeTwiceSkipsOrShowsTheNoSkipNotice() throws Exception {
        playing("ns", "\"duration\":30,");
        // The film is not skippable and lasts 30 s. Before escape the corner stays dark; after one
        // press the notice appears and the film keeps running.
        MC.runFor(0.2);
        assertEquals(0, brightTopRight());
        MC.command("key escape");
        MC.runFor(0.1);
        assertTrue(brightTopRight() > 0);
        assertTrue(FilmManager.active());
        Game.reset();
        playing("sk", "\"skippable\":true,");
        MC.command("key escape");
        // A skippable film needs two presses: the first sends no skipped status and the second
        // does.
        assertFalse(Game.said("sk", "skipped"));
        MC.command("key escape");
        assertTrue(Game.said("sk", "skipped"));
    }

    @Test
    void wrongBytesFallBackWithTheNotice() throws Exception {
        // Replaces the first hash, the video's because video comes before audio, so the downloaded
        // bytes fail the check. The result is a fallback whose second status names video_download.
        Game.film(Game.play("fb", "").replaceFirst("\"sha256\":\"\\w+\"", "\"sha256\":\"" + "0".repeat(64) + "\""));
        Game.until(() -> Game.said("fb", "fallback"), 20);
        assertTrue(Game.statuses("fb").get(1).contains("\"reason\":\"video_download\""));
        assertTrue(MC.transcript.contains("[game] overlay: " + net.minecraft.locale.Language.get("privalin_films.film.fallback")));
    }

    @Test
    void disconnectTearsDownWithoutStatus() throws Exception {
        playing("dc", "");
        MC.command("disconnect");
        MC.runFor(0.2);
        assertFalse(FilmManager.active());
        assertNull(MC.gui.screen());
        // Only loading and playing remain: a disconnect ends the film without sending a status.
        assertEquals(2, Game.statuses("dc").size());
        // Rejoins so the game is connected again right away.
        MC.command("join");
    }

    @Test
    void worldIsSkippedBehindTheFilmOnlyWithTheSetting() throws Exception {
        playing("w", "\"duration\":30,");
        int before = MC.getGameRenderer().worldFrames;
        MC.runFor(0.3);
        // With the default setting the world renders no frames while the film covers the screen.
        assertEquals(before, MC.getGameRenderer().worldFrames);
        FilmsConfig.get().skipWorldWhileFilm = false;
        MC.runFor(0.3);
        // The mixin reads the setting on every frame, so switching it off mid-film brings world
        // frames back.
        assertTrue(MC.getGameRenderer().worldFrames > before);
    }

    @Test
    void exitFadeDarkensTheScreenAfterAFilm() throws Exception {
        playing("fade", "\"skippable\":true,");
        MC.command("key escape");
        MC.command("key escape");
        MC.render();
        // Takes the centre pixel of the first frame drawn after the skip, while the exit fade is
        // strongest.
        int dark = MC.frame().getRGB(640, 360) & 0xFFFFFF;
        MC.runFor(1.0);
        assertEquals(0, FilmManager.exitFade());
        int world = MC.frame().getRGB(640, 360) & 0xFFFFFF;
        // Compares blue bytes: a world value of 0x80 needs a dark value below 0x20.
        assertTrue((dark & 0xFF) < (world & 0xFF) / 4, Integer.toHexString(dark) + " vs " + Integer.toHexString(world));
    }
}
