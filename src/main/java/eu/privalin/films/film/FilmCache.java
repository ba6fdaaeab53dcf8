/*
 * Fetches film assets over HTTPS into a local folder and keeps that folder within a size limit.
 * fetch() returns an already completed Download for a file on disk; otherwise it starts or joins
 * one download per sha256 on a pool of three daemon threads. run() repeats once() with random
 * back-off on transient failures. once() streams the body to a .part file while hashing it and
 * renames it into place only when the digest matches the asset's sha256. After each finished
 * download, evict() deletes the least recently modified files, skipping the new file and any path
 * registered through markInUse().
 */
package eu.privalin.films.film;

import eu.privalin.films.FilmsConfig;
import eu.privalin.films.FlowFilms;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

/** Downloads and the LRU disk cache. Files are content-addressed by sha256, so there is no key logic. */
public final class FilmCache {

    /** Refuse outright anything bigger than 4 GiB. */
    private static final long MAX_FILE = 4L * 1024 * 1024 * 1024;

    /**
     * Holds one entry per sha256 while its download runs; the result future removes it on success
     * or failure.
     */
    private static final Map<String, Download> INFLIGHT = new ConcurrentHashMap<>();
    /** Cache files currently being decoded by a live frame source. LRU eviction must skip them. */
    private static final Set<Path> IN_USE = ConcurrentHashMap.newKeySet();

    /**
     * At most three downloads transfer at once; further ones wait in the pool's queue.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, "PrivaLin film download");
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    });

    private static volatile HttpClient http;

    private FilmCache() {
    }

    public static Path dir() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("privalin").resolve("films");
    }

    public static final class Download {
        public final FilmRequest.Asset asset;
        public final AtomicLong done = new AtomicLong();
        /**
         * Starts as the asset's declared size and is replaced by the response's content-length
         * when the server sends one.
         */
        public volatile long total;
        public final CompletableFuture<Path> result = new CompletableFuture<>();
        /**
         * Reset when run() actually begins, so time spent queued behind other downloads does not
         * lower rate().
         */
        public volatile long startedNanos = System.nanoTime();

        Download(FilmRequest.Asset asset) {
            this.asset = asset;
            total = Math.max(0L, asset.size());
        }

        /** bytes per second; 0 until the first sample is real enough to be believed. */
        public double rate() {
            double seconds = (System.nanoTime() - startedNanos) / 1_000_000_000.0D;
            // For example, 5,000,000 bytes after 2 s gives 2,500,000 bytes per second; under 0.2 s
            // it reports 0.
            return seconds > 0.2D ? done.get() / seconds : 0.0D;
        }
    }

    /** Only https on the film host (and subdomains) unless a host is explicitly listed for development. */
    public static void checkUrl(String url) {
        URI uri = URI.create(url);
        String scheme = uri.getScheme();
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        // The lowercased host must equal the film host or end with a dot plus the film host, so a
        // name that merely ends in the same letters does not pass.
        boolean real = "https".equals(scheme) && (host.equals("filmhost.example") || host.endsWith(".filmhost.example"));
        if (real) return;

        // Dev hosts come from the system property privalin.films.devHosts as a comma list of host
        // or host:port entries. Each is matched case-insensitively against the URL's host plus its
        // explicit port, for example localhost:8080.
        String override = System.getProperty("privalin.films.devHosts", "");
        String authority = host + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
        for (String allowed : override.split(",")) {
            if (!allowed.isBlank() && allowed.trim().equalsIgnoreCase(authority)) return;
        }
        throw new IllegalArgumentException("film URL not on filmhost.example: " + url);
    }

    /** Extension of the URL path, or "bin" when it is missing or unusual. */
    private static String ext(String url) {
        String path = URI.create(url).getPath();
        int dot = path.lastIndexOf('.');
        // lastIndexOf runs over the whole path: /films/Film.MP4 gives mp4, while /v1.2/film gives
        // 2/film, which fails the pattern and becomes bin.
        String ext = dot >= 0 ? path.substring(dot + 1).toLowerCase(Locale.ROOT) : "bin";
        return ext.matches("[a-z0-9]{1,5}") ? ext : "bin";
    }

    public static Path pathFor(FilmRequest.Asset asset) {
        // Requiring 64 lowercase hex digits keeps the file name to plain characters inside dir()
        // and matches the lowercase digest computed in once().
        if (!asset.sha256().matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("bad sha256");
        }
        return dir().resolve(asset.sha256() + "." + ext(asset.url()));
    }

    public static Path cached(FilmRequest.Asset asset) {
        Path path = pathFor(asset);
        if (Files.isRegularFile(path)) {
            try {
                // Using the modification time as last access lets evict() treat a file just served
                // from cache as recent; a failed touch still returns the hit.
                Files.setLastModifiedTime(path, FileTime.fromMillis(System.currentTimeMillis())); // LRU touch
            } catch (IOException ignored) {
            }
            return path;
        }
        return null;
    }

    public static void markInUse(Path path, boolean inUse) {
        if (path == null) return;
        if (inUse) IN_USE.add(path);
        else IN_USE.remove(path);
    }

    /** Starts (or joins) the download of one asset. Never blocks the caller. */
    public static Download fetch(FilmRequest.Asset asset) {
        checkUrl(asset.url());
        Path hit = cached(asset);
        if (hit != null) {
            // A hit gets a fresh, already completed Download with progress at its total, and it is
            // not stored in INFLIGHT.
            Download completed = new Download(asset);
            completed.done.set(completed.total);
            completed.result.complete(hit);
            return completed;
        }
        // Keyed by content hash, so concurrent requests for the same bytes under different URLs
        // share one transfer.
        return INFLIGHT.computeIfAbsent(asset.sha256(), key -> {
            Download download = new Download(asset);
            IO.execute(() -> run(download));
            download.result.whenComplete((path, error) -> INFLIGHT.remove(key));
            return download;
        });
    }

    private static HttpClient http() {
        // Double-checked lazy creation; the volatile field makes the built client visible to every
        // download thread.
        if (http == null) {
            synchronized (FilmCache.class) {
                if (http == null) {
                    // NORMAL follows redirects except from https to http, and once() still
                    // rechecks the final URL.
                    http = HttpClient.newBuilder()
                            .connectTimeout(Duration.ofSeconds(10))
                            .followRedirects(HttpClient.Redirect.NORMAL)
                            .build();
                }
            }
        }
        return http;
    }

    private static final class Retry extends IOException {
        Retry(String message) { super(message); }
    }

    private static void run(Download download) {
        Path out = pathFor(download.asset);
        Path part = out.resolveSibling(out.getFileName() + ".part");
        download.startedNanos = System.nanoTime();
        // Allows up to 40 attempts; only transient errors loop, and anything else ends in fail()
        // at once.
        for (int attempt = 1; ; attempt++) {
            try {
                Files.createDirectories(out.getParent());
                once(download, out, part);
                download.result.complete(out);
                // The future is completed before eviction, so the waiter gets the path without
                // waiting on the cache scan.
                evict(out);
                return;
            } catch (Retry | ConnectException | HttpTimeoutException | EOFException busy) {
                // Busy server, refused connection, timeout or a transfer that broke mid-flight:
                // wait a random while and download again from the start.
                if (attempt >= 40) {
                    fail(download, part, busy);
                    return;
                }
                // Each back-off lasts 3000 to 11999 ms, chosen at random.
                long wait = 3000L + ThreadLocalRandom.current().nextLong(9000L);
                FlowFilms.LOG.debug("privalin: film download busy ({}), again in {} ms", busy.getMessage(), wait);
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException interrupted) {
                    fail(download, part, interrupted);
                    return;
                }
                // The next attempt starts from byte 0 and Files.newOutputStream truncates the
                // .part file, so progress is reset to match.
                download.done.set(0);
            } catch (Throwable error) {
                fail(download, part, error);
                return;
            }
        }
    }

    private static void fail(Download download, Path part, Throwable error) {
        try {
            // Removing the partial file leaves no .part behind. Completing the future
            // exceptionally also drops the INFLIGHT entry, so a later fetch starts afresh.
            Files.deleteIfExists(part);
        } catch (IOException ignored) {
        }
        FlowFilms.LOG.warn("privalin: film download failed: {} ({})", download.asset.url(), error.toString());
        download.result.completeExceptionally(error);
    }

    @SuppressWarnings("resource")
    private static void once(Download download, Path out, Path part) throws Exception {
        FilmRequest.Asset asset = download.asset;
        HttpRequest request = HttpRequest.newBuilder(URI.create(asset.url()))
                .timeout(Duration.ofSeconds(30))
                .header("User-Agent", "PrivaLin-Films/" + FlowFilms.VERSION)
                .GET()
                .build();
        HttpResponse<InputStream> response = http().send(request, HttpResponse.BodyHandlers.ofInputStream());
        // response.uri() is the URL reached after redirects.
        try {
            checkUrl(response.uri().toString()); // the redirect target must be an allowed host too
        } catch (IllegalArgumentException e) {
            response.body().close();
            throw e;
        }
        int status = response.statusCode();
        // Overload and gateway statuses go to run()'s back-off; every other non-200 status fails
        // the download.
        if (status == 503 || status == 429 || status == 502 || status == 504) {
            response.body().close(); // free the connection; the caller backs off
            throw new Retry("HTTP " + status);
        }
        if (status != 200) {
            response.body().close();
            throw new IOException("HTTP " + status);
        }
        long length = response.headers().firstValueAsLong("content-length").orElse(-1L);
        if (length > 0) download.total = length;
        // Checked before any byte is written, using the announced or declared size; the loop
        // repeats the check on the bytes actually received.
        if (download.total > MAX_FILE) {
            response.body().close();
            throw new IOException("file too large");
        }

        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        long done = 0L;
        try (InputStream in = response.body(); OutputStream partOut = Files.newOutputStream(part)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) {
                done += read;
                if (done > MAX_FILE) throw new IOException("file too large");
                sha.update(buffer, 0, read);
                partOut.write(buffer, 0, read);
                download.done.set(done);
            }
        } catch (IOException broken) {
            // A connection that broke before the announced length is worth another try.
            if (length > 0 && done < length) throw new Retry("connection broke at " + done + "/" + length);
            throw broken;
        }
        if (length > 0 && done < length) {
            // Closed early without an error: try again.
            throw new Retry("short read " + done + "/" + length);
        }
        String digest = HexFormat.of().formatHex(sha.digest());
        if (!digest.equals(asset.sha256())) {
            // Wrong bytes are never retried.
            throw new IOException("sha256 mismatch for " + asset.url() + " (got " + digest.substring(0, 12) + ")");
        }
        // Renaming only after the digest matches means a file under its final name holds verified
        // bytes.
        Files.move(part, out, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Keeps the cache under the configured size, evicting least-recently-used files. */
    private static void evict(Path keep) {
        // Floor of 256 MB; with the default 3072 the limit is 3,221,225,472 bytes.
        long limit = Math.max(256, FilmsConfig.get().filmCacheMB) * 1024L * 1024L;
        try (Stream<Path> files = Files.list(dir())) {
            List<Path> entries = new ArrayList<>(files
                    .filter(Files::isRegularFile)
                    .filter(path -> !path.toString().endsWith(".part"))
                    .toList());
            long total = 0L;
            for (Path entry : entries) total += Files.size(entry);
            if (total <= limit) return;
            // Sorts oldest modification time first, which cached() refreshes on each hit; a file
            // whose time cannot be read compares as equal.
            entries.sort((first, second) -> {
                try {
                    return Files.getLastModifiedTime(first).compareTo(Files.getLastModifiedTime(second));
                } catch (IOException ignored) {
                    return 0;
                }
            });
            // If the skipped files alone exceed the limit, the loop ends with the cache still over
            // it.
            for (Path entry : entries) {
                if (total <= limit) break;
                if (entry.equals(keep) || IN_USE.contains(entry)) continue; // never the fresh one, never one being decoded
                long size = Files.size(entry);
                Files.deleteIfExists(entry);
                total -= size;
            }
        } catch (IOException e) {
            // Cleanup failures are only logged; the download has already succeeded by this point.
            FlowFilms.LOG.debug("privalin: cache cleanup failed: {}", e.toString());
        }
    }
}
