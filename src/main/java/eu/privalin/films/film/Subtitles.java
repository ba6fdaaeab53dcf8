/*
 * Reads SRT text into an immutable list of cues sorted by start time, and answers which cue is
 * active at a given media time. Input is split into blocks at blank lines; within each block, the
 * first row matching the timing pattern sets the times and the rows after it become cleaned text.
 * Blocks with no text, or with an end time not after the start, yield no cue. `at` finds the
 * candidate cue by binary search over the start-sorted list.
 */
package eu.privalin.films.film;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small SRT reader: parses cues and returns the one active at a media time.
 *
 * <p>Tolerates a BOM, CR/CRLF line endings, lines before the timing row,
 * {@code .} or {@code ,} as millisecond separator with 1–3 digits, and strips
 * HTML tags and ASS override blocks from cue text.</p>
 */
public final class Subtitles {

    public record Cue(double start, double end, List<String> lines) {}

    /**
     * Hours may have any number of digits. Because the pattern is used with find, trailing text
     * after the end time is ignored.
     */
    private static final Pattern TIME = Pattern.compile(
            "(\\d+):(\\d{2}):(\\d{2})[,.](\\d{1,3})\\s*-->\\s*(\\d+):(\\d{2}):(\\d{2})[,.](\\d{1,3})");

    private final List<Cue> cues;

    private Subtitles(List<Cue> cues) {
        this.cues = cues;
    }

    public static Subtitles load(Path file) throws IOException {
        String text = Files.readString(file, StandardCharsets.UTF_8);
        // Strip a leading byte-order mark.
        if (!text.isEmpty() && text.charAt(0) == '\uFEFF') text = text.substring(1);
        return parse(text);
    }

    public static Subtitles parse(String text) {
        List<Cue> out = new ArrayList<>();
        // Normalise line endings so CRLF and bare CR tracks parse like LF ones.
        String[] blocks = text.replace("\r\n", "\n").replace('\r', '\n').split("\n\\s*\n");
        for (String block : blocks) {
            String[] rows = block.strip().split("\n");
            // Find the timing row even if other lines precede it.
            for (int r = 0; r < rows.length; r++) {
                Matcher t = TIME.matcher(rows[r]);
                if (!t.find()) continue;
                // Groups 1 to 4 give the start time and groups 5 to 8 give the end time.
                double start = seconds(t, 1), end = seconds(t, 5);
                List<String> lines = new ArrayList<>();
                for (int i = r + 1; i < rows.length; i++) {
                    String clean = rows[i]
                            .replaceAll("<[^>]+>", "")            // HTML: <i>, <font …>
                            .replaceAll("\\{\\\\[^}]*}", "")       // ASS overrides
                            .strip();
                    if (!clean.isEmpty()) lines.add(clean);
                }
                // Only the first timing row in a block is used. A cue must have visible text and a
                // positive duration.
                if (!lines.isEmpty() && end > start) out.add(new Cue(start, end, List.copyOf(lines)));
                break;
            }
        }
        // at() depends on this start order for its binary search.
        out.sort((a, b) -> Double.compare(a.start, b.start));
        return new Subtitles(List.copyOf(out));
    }

    private static double seconds(Matcher m, int g) {
        // For example, "00:01:02,05" pads the fraction to "050", giving 62 + 0.05 = 62.05 s.
        String ms = m.group(g + 3);
        while (ms.length() < 3) ms += "0"; // lenient fraction: "5" → 500 ms
        return Integer.parseInt(m.group(g)) * 3600.0
                + Integer.parseInt(m.group(g + 1)) * 60.0
                + Integer.parseInt(m.group(g + 2))
                + Integer.parseInt(ms) / 1000.0;
    }

    /** Returns the cue active at time t, or null. */
    public Cue at(double t) {
        // Cues are start-sorted; find the last cue starting at or before t.
        int lo = 0, hi = cues.size() - 1, idx = -1;
        while (lo <= hi) {
            // Leaves idx at -1 when t is before every cue, so the loop below does nothing and
            // returns null.
            int mid = (lo + hi) >>> 1;
            if (cues.get(mid).start <= t) { idx = mid; lo = mid + 1; } else hi = mid - 1;
        }
        // Check that cue and up to two before it, to allow for overlaps.
        for (int i = idx; i >= 0 && i > idx - 3; i--) {
            Cue c = cues.get(i);
            // End times are exclusive. Among the checked cues, the latest-starting active one is
            // returned.
            if (t >= c.start && t < c.end) return c;
        }
        return null;
    }

    public int size() {
        return cues.size();
    }
}
