/*
 * Stand-in for Minecraft (served by no registry we reach): the connection to a stand-in server.
 * Payloads cross it as bytes through the codecs registered for their channel; the server side
 * reads a client payload as one string and prints it.
 */
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public class ClientPacketListener implements PacketSender {

    private final Minecraft minecraft;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    @SuppressWarnings("unchecked")
    public void send(CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        var codec = (StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload>) PayloadTypeRegistry.playC2S().codec(id);
        if (codec == null) throw new IllegalArgumentException("no codec for " + id);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, payload);
        minecraft.say("[server] <- " + id + " " + buf.readUtf());
    }

    /** The server sends text on a channel; the client decodes it and hands it to the receiver. */
    public void receive(Identifier channel, String text) {
        var codec = PayloadTypeRegistry.playS2C().codec(channel);
        ClientPlayNetworking.PlayPayloadHandler<CustomPacketPayload> handler = ClientPlayNetworking.receiver(channel);
        if (codec == null || handler == null) {
            minecraft.say("[game] nothing listens on " + channel);
            return;
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        buf.writeUtf(text);
        handler.receive(codec.decode(buf), () -> minecraft);
    }
}
