/*
 * The mod's custom payload channels. Every payload is one JSON text: the server sends film messages
 * on privalin_films:film, and the client answers on privalin_films:hello and
 * privalin_films:film_status. register() puts the three types and their string codec into Fabric's
 * payload type registry; send() writes a JSON object when a connection is up.
 */
package eu.privalin.films.net;

import com.google.gson.JsonObject;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class FlowNet {

    /** A payload of one JSON text on the channel its type names. */
    public record Text(CustomPacketPayload.Type<Text> type, String text) implements CustomPacketPayload {}

    public static final CustomPacketPayload.Type<Text> FILM = type("film");
    public static final CustomPacketPayload.Type<Text> HELLO = type("hello");
    public static final CustomPacketPayload.Type<Text> FILM_STATUS = type("film_status");

    private FlowNet() {}

    private static CustomPacketPayload.Type<Text> type(String path) {
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("privalin_films", path));
    }

    static StreamCodec<? super RegistryFriendlyByteBuf, Text> codec(CustomPacketPayload.Type<Text> type) {
        return ByteBufCodecs.STRING_UTF8.map(text -> new Text(type, text), Text::text);
    }

    public static void register() {
        PayloadTypeRegistry.playS2C().register(FILM, codec(FILM));
        PayloadTypeRegistry.playC2S().register(HELLO, codec(HELLO));
        PayloadTypeRegistry.playC2S().register(FILM_STATUS, codec(FILM_STATUS));
    }

    /** Sends the object's JSON text on the type's channel; does nothing while not connected. */
    public static void send(CustomPacketPayload.Type<Text> type, JsonObject json) {
        if (ClientPlayNetworking.canSend(type)) ClientPlayNetworking.send(new Text(type, json.toString()));
    }
}
