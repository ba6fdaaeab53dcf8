/*
 * Stand-in for Fabric Loader's client launcher (the game and the loader are served by no registry
 * we reach). It reads fabric.mod.json from the classpath, applies the mod's mixins in the plainest
 * way (each @Inject at HEAD runs before the stand-in game's method of that name and may cancel it),
 * starts the stand-in game, calls the client entrypoints and then feeds the game its commands,
 * from standard input or from the file given as argument.
 */
package net.fabricmc.loader.impl.launch.knot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class KnotClient {

    private record Handler(Object mixin, Method method, boolean cancellable) {}

    private static final Map<String, List<Handler>> HEADS = new HashMap<>();

    public static void main(String[] args) throws Exception {
        Minecraft mc = launch(Path.of(System.getProperty("gameDir", "run")));
        try (BufferedReader in = args.length > 0 ? Files.newBufferedReader(Path.of(args[0]))
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            mc.run(in);
        }
        System.exit(0);
    }

    /** Loads the mod on the classpath into a new stand-in game that uses gameDir. */
    public static Minecraft launch(Path gameDir) throws Exception {
        JsonObject mod = json("fabric.mod.json");
        FabricLoader.getInstance().addMod(gameDir, mod.get("id").getAsString(), mod.get("version").getAsString());
        Minecraft mc = new Minecraft(gameDir.toFile());
        if (mod.has("mixins")) for (JsonElement config : mod.getAsJsonArray("mixins")) applyMixins(json(config.getAsString()));
        for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            ((ClientModInitializer) Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        return mc;
    }

    private static JsonObject json(String resource) throws Exception {
        var stream = KnotClient.class.getClassLoader().getResourceAsStream(resource);
        if (stream == null) throw new IllegalStateException("missing " + resource);
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static void applyMixins(JsonObject config) throws Exception {
        String pkg = config.get("package").getAsString();
        for (JsonElement name : config.getAsJsonArray("client")) {
            Class<?> type = Class.forName(pkg + "." + name.getAsString());
            Object mixin = type.getDeclaredConstructor().newInstance();
            for (Method method : type.getDeclaredMethods()) {
                Inject inject = method.getAnnotation(Inject.class);
                if (inject == null || Arrays.stream(inject.at()).noneMatch(at -> "HEAD".equals(at.value()))) continue;
                method.setAccessible(true);
                for (String target : inject.method()) {
                    HEADS.computeIfAbsent(target, key -> new ArrayList<>()).add(new Handler(mixin, method, inject.cancellable()));
                }
            }
        }
    }

    /** Runs the HEAD injections into the named method; true when one of them cancelled it. */
    public static boolean injectHead(String method, Object... args) {
        for (Handler handler : HEADS.getOrDefault(method, List.of())) {
            CallbackInfo ci = new CallbackInfo(method, handler.cancellable());
            Object[] all = Arrays.copyOf(args, args.length + 1);
            all[args.length] = ci;
            try {
                handler.method().invoke(handler.mixin(), all);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("mixin handler " + handler.method() + " failed", e);
            }
            if (ci.isCancelled()) return true;
        }
        return false;
    }
}
