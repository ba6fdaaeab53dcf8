/* Stand-in for Minecraft (served by no registry we reach): the buffer type of play payloads. */
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
