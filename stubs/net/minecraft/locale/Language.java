/*
 * Stand-in for Minecraft (served by no registry we reach): the translation table of the game
 * language, read from each loaded mod's assets/<mod>/lang/<code>.json over en_us; an unknown key
 * reads as itself.
 */
package net.minecraft.locale;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

public final class Language {

    private static volatile Map<String, String> table = Map.of();

    public static void load(String code) {
        Map<String, String> next = new HashMap<>();
        for (String mod : FabricLoader.getInstance().modIds()) {
            read("assets/" + mod + "/lang/en_us.json", next);
            read("assets/" + mod + "/lang/" + code + ".json", next);
        }
        table = next;
    }

    private static void read(String resource, Map<String, String> into) {
        var stream = Language.class.getClassLoader().getResourceAsStream(resource);
        if (stream == null) return;
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            for (var e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) into.put(e.getKey(), e.getValue().getAsString());
        } catch (Exception e) {
            System.out.println("[game] language file " + resource + " unreadable: " + e);
        }
    }

    public static String get(String key) {
        return table.getOrDefault(key, key);
    }
}
