/* Stand-in for Minecraft (served by no registry we reach): one line of text that a Font split off. */
package net.minecraft.util;

public interface FormattedCharSequence {
    String text();
}
