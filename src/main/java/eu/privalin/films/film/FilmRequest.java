/*
 * Turns one JSON film message into a read-only request object. `parse` rejects protocol versions
 * above 1 and then runs the constructor, which reads each key with a fixed default when it is
 * absent. It keeps only asset objects that carry both url and sha256. The receipt time is captured
 * when the object is built, and `liveOffset` measures elapsed playback from it. `title` resolves
 * display names through a locale fallback chain.
 */
package eu.privalin.films.film;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A parsed film request: the film metadata, the video renditions sorted
 * tallest first, the audio track and the per-language subtitle assets.
 */
public final class FilmRequest {

    public record Asset(String url, String sha256, long size) {
        static Asset of(JsonObject o) {
            // Returns null for a missing object or one without url or sha256, so callers drop such
            // entries. The hash is lower-cased with the root locale, and an absent size becomes
            // -1.
            if (o == null || !o.has("url") || !o.has("sha256")) return null;
            return new Asset(o.get("url").getAsString(),
                    o.get("sha256").getAsString().toLowerCase(Locale.ROOT),
                    o.has("size") ? o.get("size").getAsLong() : -1L);
        }
    }

    /** One video rendition; the list is kept tallest first. */
    public record Rendition(int height, Asset asset) {}

    public final String action;
    public final String token;
    public final String id;
    public final String lang;
    public final String page;
    public final double duration;
    public final double offset;
    public final boolean skippable;
    public final int waitSeconds;
    public final Map<String, String> title = new LinkedHashMap<>();
    public final List<Rendition> video = new ArrayList<>();
    public final Asset audio;
    public final Map<String, Asset> subs = new LinkedHashMap<>();

    /** Receipt time, the anchor for {@link #liveOffset()}. */
    public final long receivedNanos = System.nanoTime();

    private FilmRequest(JsonObject o) {
        this.action = str(o, "action", "play");
        this.token = str(o, "token", "");
        this.id = str(o, "id", "");
        this.lang = str(o, "lang", "");
        this.page = str(o, "page", "");
        this.duration = o.has("duration") ? o.get("duration").getAsDouble() : 0.0;
        // Negative start offsets are clamped to zero.
        this.offset = o.has("offset") ? Math.max(0.0, o.get("offset").getAsDouble()) : 0.0;
        this.skippable = o.has("skippable") && o.get("skippable").getAsBoolean();
        // Clamped to the range 3..600 with a default of 25, so 1000 becomes 600 and 1 becomes 3.
        this.waitSeconds = o.has("wait") ? Math.max(3, Math.min(600, o.get("wait").getAsInt())) : 25;
        if (o.has("title") && o.get("title").isJsonObject()) {
            for (var e : o.getAsJsonObject("title").entrySet()) title.put(e.getKey(), e.getValue().getAsString());
        }
        if (o.has("video") && o.get("video").isJsonArray()) {
            for (var el : o.getAsJsonArray("video")) {
                var ro = el.getAsJsonObject();
                Asset a = Asset.of(ro);
                // A rendition without "h" counts as 1080, and entries that fail Asset.of are
                // skipped.
                if (a != null) video.add(new Rendition(ro.has("h") ? ro.get("h").getAsInt() : 1080, a));
            }
            // The comparator is reversed, so heights 720, 2160, 1080 become 2160, 1080, 720;
            // List.sort is stable, so equal heights keep their input order.
            video.sort((a, b) -> Integer.compare(b.height, a.height));
        }
        this.audio = o.has("audio") && o.get("audio").isJsonObject() ? Asset.of(o.getAsJsonObject("audio")) : null;
        if (o.has("subs") && o.get("subs").isJsonObject()) {
            for (var e : o.getAsJsonObject("subs").entrySet()) {
                Asset a = e.getValue().isJsonObject() ? Asset.of(e.getValue().getAsJsonObject()) : null;
                // Language keys are lower-cased, so "EN" and "en" share one slot and the later
                // entry wins.
                if (a != null) subs.put(e.getKey().toLowerCase(Locale.ROOT), a);
            }
        }
    }

    private static String str(JsonObject o, String key, String def) {
        // Objects, arrays and JSON null are not primitives, so they fall back to the default just
        // as an absent key does.
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : def;
    }

    /** @throws IllegalArgumentException on a newer protocol version */
    public static FilmRequest parse(String json) {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        // A request with no "v" key, or with v of 1 or less, is accepted.
        if (o.has("v") && o.get("v").getAsInt() > 1) {
            throw new IllegalArgumentException("newer film protocol " + o.get("v"));
        }
        return new FilmRequest(o);
    }

    /** Live media position: offset plus elapsed time since receipt. */
    public double liveOffset() {
        // Converts elapsed nanoseconds to seconds; for example, offset 12.0 plus 2.5 s since
        // receipt gives 14.5.
        return offset + (System.nanoTime() - receivedNanos) / 1_000_000_000.0;
    }

    /** Title for a locale with the fallback chain (requested → English → id). */
    public String title(String lang) {
        // Falls back first to English, then to the id, which itself may be the empty default.
        String t = title.get(lang);
        if (t == null) t = title.get("en");
        return t != null ? t : id;
    }
}
