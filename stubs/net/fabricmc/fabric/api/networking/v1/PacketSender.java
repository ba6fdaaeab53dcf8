/* Stand-in for Fabric API (served by no registry we reach): what a JOIN listener may send through. */
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
