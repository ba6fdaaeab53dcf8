/*
 * Holds the client's film settings as public fields and keeps them in one JSON file in the Fabric
 * config folder. get() loads the file lazily on first use and falls back to defaults when the file
 * is missing or unreadable. It then writes the file straight back, so the file is created and
 * gains any newly added fields. save() rewrites the whole object through a temporary file; callers
 * change fields on the shared instance and then call save().
 */
package eu.privalin.films;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.loader.api.FabricLoader;

/** Per-client settings. Persisted as {@code privalin_films.json} in the Fabric config folder. */
public final class FilmsConfig {

    public String filmQuality = "auto";
    public String subtitles = "both";
    public String subtitleFirst = "auto";
    public boolean preloadFilms = true;
    /**
     * Cache size limit in megabytes; eviction in FilmCache never uses a limit below 256 regardless
     * of this value.
     */
    public int filmCacheMB = 3072;
    public boolean skipWorldWhileFilm = true;

    public double decodeFps1080 = 0.0;
    public double decodeFps720 = 0.0;
    public boolean lagged1080 = false;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static FilmsConfig instance;
    private static Path file;

    public static synchronized FilmsConfig get() {
        if (instance == null) load();
        return instance;
    }

    private static void load() {
        file = FabricLoader.getInstance().getConfigDir().resolve("privalin_films.json");
        FilmsConfig loaded = null;
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                // Keys absent from the JSON keep their field initialisers because Gson builds the
                // object through the no-arg constructor; an empty file yields null and so the
                // defaults.
                loaded = GSON.fromJson(reader, FilmsConfig.class);
            } catch (Exception e) {
                FlowFilms.LOG.warn("privalin: config unreadable, using defaults ({})", e.toString());
            }
        }
        instance = loaded != null ? loaded : new FilmsConfig();
        save();
    }

    public static synchronized void save() {
        // Nothing can be written before load() has set the path.
        if (instance == null || file == null) return;
        try {
            Files.createDirectories(file.getParent());
            // Writing to a sibling first and then moving it over the real file means a failed
            // write leaves the previous settings intact.
            Path temp = file.resolveSibling("privalin_films.json.tmp");
            try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                GSON.toJson(instance, writer);
            }
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            FlowFilms.LOG.warn("privalin: could not save config ({})", e.toString());
        }
    }
}
