/*
 * Stand-in for Fabric Loader (served by no registry we reach): the mods the stand-in launcher
 * loaded, with their versions, and the game's config folder.
 */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {

    public interface ModContainer { ModMetadata getMetadata(); }
    public interface ModMetadata { Version getVersion(); }
    public interface Version { String getFriendlyString(); }

    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Map<String, String> versions = new LinkedHashMap<>();
    private Path gameDir = Path.of("run");

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** Called by the launcher for each mod it loads. */
    public void addMod(Path gameDir, String id, String version) {
        this.gameDir = gameDir;
        versions.put(id, version);
    }

    public Iterable<String> modIds() {
        return versions.keySet();
    }

    public Optional<ModContainer> getModContainer(String id) {
        String version = versions.get(id);
        return version == null ? Optional.empty() : Optional.of(() -> () -> () -> version);
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }
}
