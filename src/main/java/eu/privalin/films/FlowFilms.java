/*
 * Client entry point that wires the film feature into Fabric events. At startup it records the mod
 * version, loads the config and registers the network channels. Film messages from the server,
 * disconnects and client ticks are all forwarded to FilmManager, and a HUD layer darkens the
 * screen by FilmManager's exit fade. On each join the client announces its version and supported
 * features to the server.
 */
package eu.privalin.films;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import eu.privalin.films.film.FilmManager;
import eu.privalin.films.net.FlowNet;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FlowFilms implements ClientModInitializer {

    public static final Logger LOG = LoggerFactory.getLogger("PrivaLin Films");
    /**
     * Replaced with the mod's metadata version during init; it is sent in the join greeting and in
     * the download User-Agent.
     */
    public static String VERSION = "dev";

    @Override
    public void onInitializeClient() {
        VERSION = FabricLoader.getInstance().getModContainer("privalin_films")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("dev");
        FilmsConfig.get();
        FlowNet.register();
        ClientPlayNetworking.registerGlobalReceiver(FlowNet.FILM,
                (payload, context) -> context.client().execute(() -> FilmManager.onMessage(payload.text())));

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // The greeting is sent as {"mod": version, "features": ["film"]}.
            JsonObject hello = new JsonObject();
            hello.addProperty("mod", VERSION);
            JsonArray features = new JsonArray();
            features.add("film");
            hello.add("features", features);
            FlowNet.send(FlowNet.HELLO, hello);
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(FilmManager::disconnect));
        ClientTickEvents.END_CLIENT_TICK.register(client -> FilmManager.tick());

        // Black curtain over the whole screen while a film fades out.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("privalin_films", "film_fade"), (graphics, tick) -> {
            float fade = FilmManager.exitFade();
            if (fade > 0.003F) {
                // Alpha goes in the top byte with black RGB; for example, fade 0.5 gives 127 <<
                // 24, a half-opaque black.
                graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), (int) (fade * 255.0F) << 24);
            }
        });
        LOG.info("PrivaLin Films {} ready", VERSION);
    }
}
