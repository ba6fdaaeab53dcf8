/* The rules the jobs rest on: parsing, the rendition pick, languages, the cache, decoding. */
package eu.privalin.films.film;

import static eu.privalin.films.film.Game.MC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.privalin.films.FilmsConfig;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RulesTest {

    @BeforeEach
    void reset() throws Exception {
        Game.reset();
    }

    @Test
    void filmRequestParsing() {
        // Text that is not JSON throws, and a message with v 2 is refused with
        // IllegalArgumentException.
        assertThrows(Exception.class, () -> FilmRequest.parse("{not json"));
        assertThrows(IllegalArgumentException.class, () -> FilmRequest.parse("{\"v\":2}"));
        // This message has no action, a wait of 1, a negative offset, a video entry without h, one
        // without sha256, and an upper-case subtitle key.
        FilmRequest r = FilmRequest.parse("{\"wait\":1,\"offset\":-4,\"title\":{\"en\":\"E\"},\"video\":["
                + "{\"h\":720,\"url\":\"u1\",\"sha256\":\"AB\"},{\"url\":\"u2\",\"sha256\":\"cd\"},{\"url\":\"u3\"}],"
                + "\"subs\":{\"EN\":{\"url\":\"s\",\"sha256\":\"ef\"}}}");
        assertEquals("play", r.action);
        // A wait of 1 comes out as 3, and an offset of -4 comes out as 0.
        assertEquals(3, r.waitSeconds);
        assertEquals(0.0, r.offset);
        // The entry without sha256 is dropped and the entry without h counts as 1080. They are
        // ordered highest first, so u1 is at index 1 and its "AB" is lower-cased.
        assertEquals(List.of(1080, 720), r.video.stream().map(FilmRequest.Rendition::height).toList());
        assertEquals("ab", r.video.get(1).asset().sha256());
        assertNull(r.audio);
        assertTrue(r.subs.containsKey("en"));
        // There is no nl title, so the en one is used.
        assertEquals("E", r.title("nl"));
        // An empty message gets a 25 s wait.
        assertEquals(25, FilmRequest.parse("{}").waitSeconds);
    }

    @Test
    void subtitleParsingAndCueLookup() {
        // Covers a junk line before the timing, a period before the fraction, CRLF endings and
        // tags to strip, plus cue 3 of zero length and cue 4 with no text. Both of those are
        // dropped, leaving 2.
        Subtitles s = Subtitles.parse("junk\r\n00:00:01.5 --> 00:00:03,000\r\n<i>One</i> {\\an8}\r\n\r\n"
                + "2\n00:00:02,000 --> 00:00:02,500\nTwo\n\n3\n00:00:04,000 --> 00:00:04,000\nEmpty time\n\n4\n00:00:05,000 --> 00:00:06,000\n\n");
        assertEquals(2, s.size());
        // Starts are inclusive and ends exclusive. Where cues overlap, at 2.2 s, the
        // later-starting Two is returned. At 2.5 s Two has ended, so One shows again, and at 3.0 s
        // nothing does.
        assertNull(s.at(1.4));
        assertEquals(List.of("One"), s.at(1.5).lines());
        assertEquals(List.of("Two"), s.at(2.2).lines());
        assertEquals(List.of("One"), s.at(2.5).lines());
        assertNull(s.at(3.0));
    }

    @Test
    void renditionPickAndAutoLearning() {
        FilmRequest r = FilmRequest.parse("{\"video\":[{\"h\":1080,\"url\":\"a\",\"sha256\":\"1\"},{\"h\":720,\"url\":\"b\",\"sha256\":\"2\"}]}");
        var c = FilmsConfig.get();
        c.filmQuality = "1080";
        // A fixed 1080 setting takes 1080. Under auto, 1080 is picked at a learned 1000 fps but
        // drops to 720 when lagged1080 is set or the learned speed is 1.
        assertEquals(1080, FilmManager.pick(r).height());
        c.filmQuality = "auto";
        c.decodeFps1080 = 1000;
        assertEquals(1080, FilmManager.pick(r).height());
        c.lagged1080 = true;
        assertEquals(720, FilmManager.pick(r).height());
        c.lagged1080 = false;
        c.decodeFps1080 = 1;
        assertEquals(720, FilmManager.pick(r).height());
        c.filmQuality = "720";
        // With 720 set and only a 2160 rendition offered, that one is still returned. A message
        // with no video gives null.
        assertEquals(2160, FilmManager.pick(FilmRequest.parse("{\"video\":[{\"h\":2160,\"url\":\"a\",\"sha256\":\"1\"}]}")).height());
        assertNull(FilmManager.pick(FilmRequest.parse("{}")));
    }

    @Test
    void languageOrderFollowsSettingThenGameLanguage() throws Exception {
        FilmsConfig.get().subtitleFirst = "en";
        assertEquals(List.of("en", "nl"), List.of(FilmManager.languageOrder()));
        FilmsConfig.get().subtitleFirst = "auto";
        // Under auto the game language decides. The finally block restores en_us so later tests
        // see English again.
        MC.command("lang nl_nl");
        try {
            assertEquals(List.of("nl", "en"), List.of(FilmManager.languageOrder()));
        } finally {
            MC.command("lang en_us");
        }
        assertEquals("en", FilmManager.languageOrder()[0]);
    }

    @Test
    void cacheRetriesRefusesWrongBytesAndChecksUrls() throws Exception {
        Game.FILES.put("retry.bin", "retry me".getBytes());
        // One 503 and one cut body come before the real file. An empty queue afterwards shows both
        // faults were used, and the right content shows a later request got through.
        Game.FAULTS.put("retry.bin", new ArrayDeque<>(List.of("503", "broken")));
        var asset = FilmRequest.parse("{\"video\":[" + Game.asset("retry.bin") + "]}").video.get(0).asset();
        Path got = FilmCache.fetch(asset).result.get();
        assertEquals("retry me", Files.readString(got));
        assertTrue(Game.FAULTS.get("retry.bin").isEmpty());

        Game.FILES.put("wrong.bin", "bytes".getBytes());
        var wrong = new FilmRequest.Asset("http://localhost:" + Game.PORT + "/wrong.bin", "0".repeat(64), -1);
        // The wrong hash fails the future, and no file is left at the asset's cache path.
        assertThrows(ExecutionException.class, () -> FilmCache.fetch(wrong).result.get());
        assertFalse(Files.exists(FilmCache.pathFor(wrong)));

        // An https subdomain passes. Plain http, a host that only ends with the same letters, and
        // localhost on a port other than the server's are all refused.
        FilmCache.checkUrl("https://cdn.filmhost.example/a.mp4");
        assertThrows(IllegalArgumentException.class, () -> FilmCache.checkUrl("http://filmhost.example/a.mp4"));
        assertThrows(IllegalArgumentException.class, () -> FilmCache.checkUrl("https://evilfilmhost.example/a.mp4"));
        assertThrows(IllegalArgumentException.class, () -> FilmCache.checkUrl("http://localhost:1/a.mp4"));
    }

    @Test
    void cacheEvictsLeastRecentlyUsedButNotTheFileInUse() throws Exception {
        Files.createDirectories(FilmCache.dir());
        // The limit is 100 MB, with 350 MB already cached. inUse is the oldest but is marked in
        // use, while old is the oldest not in use.
        FilmsConfig.get().filmCacheMB = 100;
        Path inUse = sparse("a".repeat(64) + ".mp4", 150, 1000);
        Path old = sparse("b".repeat(64) + ".mp4", 150, 2000);
        Path recent = sparse("c".repeat(64) + ".mp4", 50, 3000);
        FilmCache.markInUse(inUse, true);
        try {
            Game.FILES.put("new.bin", "new".getBytes());
            var asset = FilmRequest.parse("{\"audio\":" + Game.asset("new.bin") + "}").audio;
            // Fetching a new asset starts eviction. The test waits up to 5 s for old to vanish,
            // and inUse, recent and the new file must all still be there.
            Path fresh = FilmCache.fetch(asset).result.get();
            Game.until(() -> !Files.exists(old), 5);
            assertTrue(Files.exists(inUse) && Files.exists(recent) && Files.exists(fresh));
        } finally {
            // Unmarks and deletes the files even when an assertion fails, so the cache is left as
            // it was.
            FilmCache.markInUse(inUse, false);
            for (Path p : List.of(inUse, old, recent)) Files.deleteIfExists(p);
        }
    }

    /**
     * The file gets its full size from setLength without any bytes being written. Its modification
     * time, given in milliseconds, sets its age for eviction.
     */
    private static Path sparse(String name, int mb, long mtime) throws Exception {
        Path p = FilmCache.dir().resolve(name);
        try (var f = new RandomAccessFile(p.toFile(), "rw")) {
            f.setLength(mb * 1024L * 1024L);
        }
        Files.setLastModifiedTime(p, FileTime.fromMillis(mtime));
        return p;
    }

    @Test
    void videoStreamDecodesTheFilmFrames() throws Exception {
        Path file = Files.createTempFile("tiny", ".mp4");
        Files.write(file, Game.FILES.get("tiny.mp4"));
        // The film is 64 pixels wide with 10 frames.
        try (VideoStream v = VideoStream.open(file, 1, 16)) {
            assertEquals(64, v.width);
            assertEquals(10, v.totalFrames);
            // The clock is fixed at 0.35 s. The test waits until a frame is shown or ready to
            // upload, and that frame must be frame 3.
            v.start(0, () -> 0.35);
            Game.until(() -> v.shownFrame() >= 0 || v.frameToUpload() != null, 10);
            assertEquals(3, v.shownFrame());
            assertNull(v.error());
            assertTrue(v.decodeFpsPerThread() > 0);
        }
    }

    @Test
    void audioStreamPlaysTheTrackToTheEnd() throws Exception {
        Path file = Files.createTempFile("tiny", ".ogg");
        Files.write(file, Game.FILES.get("tiny.ogg"));
        // Opens the 1 s track 0.25 s in. The test pumps until it finishes, which must leave the
        // position at the end, within 0.05 s.
        try (AudioStream a = AudioStream.open(file, 0.25)) {
            assertEquals(1.0, a.length(), 0.01);
            assertEquals(0.25, a.position(), 0.01);
            a.start(1f);
            Game.until(() -> { a.pump(); return a.finished(); }, 10);
            assertEquals(1.0, a.position(), 0.05);
        }
    }
}
