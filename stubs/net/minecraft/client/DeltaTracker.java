/* Stand-in for Minecraft (served by no registry we reach): frame timing handed to renderers. */
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() {};
}
