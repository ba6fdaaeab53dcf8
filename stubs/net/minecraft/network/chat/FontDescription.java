/* Stand-in for Minecraft (served by no registry we reach): which font a text is drawn in. */
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public interface FontDescription {

    record Resource(Identifier id) implements FontDescription {}
}
