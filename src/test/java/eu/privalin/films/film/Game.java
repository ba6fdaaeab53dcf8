/*
 * Test helper: one stand-in game per test JVM, started through the loader like the real start, and
 * a local HTTP server for film assets that can answer with a scripted fault first.
 */
package eu.privalin.films.film;

import com.sun.net.httpserver.HttpServer;

import eu.privalin.films.FilmsConfig;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.impl.launch.knot.KnotClient;
import net.minecraft.client.Minecraft;

/**
 * Every test class shares this one game, server and pair of maps for the whole JVM, so whatever a
 * test puts into FILES, FAULTS or the settings lasts until reset() or a later put changes it.
 */
final class Game {

    /**
     * Files served by the HTTP server, keyed by the request path without its leading slash. The
     * handler reads this map on each request, so files put in after start-up are served too.
     */
    static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    /** Per file, faults to answer before the file itself: an HTTP status, or "broken". */
    static final Map<String, ArrayDeque<String>> FAULTS = new ConcurrentHashMap<>();
    static final Minecraft MC;
    static final int PORT;

    static {
        try {
            // Port 0 lets the system choose a free port, which is read back once the server has
            // started.
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/", exchange -> {
                // A request for "/tiny.mp4" gives the key "tiny.mp4".
                String name = exchange.getRequestURI().getPath().substring(1);
                byte[] body = FILES.get(name);
                // Each request takes at most one fault off the file's queue. With no queue,
                // polling an empty deque gives null. With ["503", "broken"] the first request gets
                // 503, the second gets a cut body and the third gets the whole file. A fault is
                // used up even when the file is missing.
                String fault = FAULTS.getOrDefault(name, new ArrayDeque<>()).poll();
                // A missing file always answers 404, whatever faults are queued. Any fault other
                // than "broken" is parsed as a status code and sent with -1, which means no body.
                if (body == null || (fault != null && !fault.equals("broken"))) {
                    exchange.sendResponseHeaders(body == null ? 404 : Integer.parseInt(fault), -1);
                } else {
                    // For "broken" the header promises the full length but only half is written,
                    // so the client gets a short body. The 8-byte "retry me" gets just 4 bytes.
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body, 0, fault == null ? body.length : body.length / 2);
                }
                exchange.close();
            });
            server.start();
            PORT = server.getAddress().getPort();
            // Gives the mod this server's host and port. RulesTest shows checkUrl refuses a
            // localhost URL on port 1, while fetches from this server succeed.
            System.setProperty("privalin.films.devHosts", "localhost:" + PORT);
            FILES.put("tiny.mp4", media("tiny.mp4"));
            FILES.put("tiny.ogg", media("tiny.ogg"));
            // Each subtitle file holds one cue, from 0.1 s to 5 s.
            FILES.put("en.srt", "1\n00:00:00,100 --> 00:00:05,000\nHello\n".getBytes(StandardCharsets.UTF_8));
            FILES.put("nl.srt", "1\n00:00:00,100 --> 00:00:05,000\nHallo\n".getBytes(StandardCharsets.UTF_8));
            // A new temporary directory gives each JVM an empty game directory, so the config file
            // is written afresh. Joining afterwards opens the connection that FlowNet.send needs.
            MC = KnotClient.launch(Files.createTempDirectory("privalin-game"));
            MC.command("join");
        } catch (Exception e) {
            // A failure here fails the class's initialisation, and every test that touches Game
            // then fails too.
            throw new ExceptionInInitializerError(e);
        }
    }

    private Game() {}

    static byte[] media(String name) throws Exception {
        try (InputStream in = Game.class.getResourceAsStream("/media/" + name)) {
            return in.readAllBytes();
        }
    }

    static String asset(String name) throws Exception {
        // The hash is taken from the bytes in FILES when this is called, so the file must be put
        // in first. HexFormat gives lower-case hex.
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(FILES.get(name)));
        return "{\"url\":\"http://localhost:" + PORT + "/" + name + "\",\"sha256\":\"" + sha + "\"}";
    }

    /** A play message for the tiny film, with extra fields such as "\"skippable\":true,". */
    static String play(String token, String extra) throws Exception {
        // extra is spliced in just before "video", so it must end with a comma. The asset JSON has
        // one "{", so the replace adds "h":720 once, to the video rendition.
        return "{\"action\":\"play\",\"token\":\"" + token + "\",\"id\":\"tiny\"," + extra
                + "\"video\":[" + asset("tiny.mp4").replace("{", "{\"h\":720,") + "],\"audio\":" + asset("tiny.ogg")
                + ",\"subs\":{\"en\":" + asset("en.srt") + ",\"nl\":" + asset("nl.srt") + "}}";
    }

    static void film(String json) throws Exception {
        // The single tick lets the game handle the command before the caller checks the
        // transcript.
        MC.command("film " + json);
        MC.tick();
    }

    /** Runs the game until the condition holds; fails after the given seconds. */
    static void until(BooleanSupplier condition, double seconds) throws Exception {
        // The deadline is in wall time, while each check runs the game on by 0.05 s.
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            MC.runFor(0.05);
        }
    }

    /**
     * Status payloads sent to the server for this token, in the order the transcript recorded
     * them.
     */
    static List<String> statuses(String token) {
        return MC.transcript.stream().filter(l -> l.startsWith("[server] <- privalin_films:film_status")
                && l.contains("\"token\":\"" + token + "\"")).toList();
    }

    static boolean said(String token, String state) {
        return statuses(token).stream().anyMatch(l -> l.contains("\"state\":\"" + state + "\""));
    }

    /** Ends any film and puts the settings back to their defaults. */
    static void reset() throws Exception {
        // Disconnecting ends any film. The game then rejoins so the next test has a connection.
        FilmManager.disconnect();
        FilmManager.skipArmedNanos = 0;
        if (MC.getConnection() == null) MC.command("join");
        // A new FilmsConfig only supplies the defaults. They are copied onto the shared instance
        // that tests change through FilmsConfig.get(). The learned decoder speeds and lag flag are
        // cleared outright instead.
        var fresh = new FilmsConfig();
        var c = FilmsConfig.get();
        c.filmQuality = fresh.filmQuality;
        c.subtitles = fresh.subtitles;
        c.subtitleFirst = fresh.subtitleFirst;
        c.preloadFilms = fresh.preloadFilms;
        c.filmCacheMB = fresh.filmCacheMB;
        c.skipWorldWhileFilm = fresh.skipWorldWhileFilm;
        c.decodeFps1080 = 0;
        c.decodeFps720 = 0;
        c.lagged1080 = false;
        MC.runFor(0.05);
    }
}
