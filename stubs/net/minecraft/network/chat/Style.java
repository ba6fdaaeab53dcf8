/* Stand-in for Minecraft (served by no registry we reach): a text style; only the font is kept. */
package net.minecraft.network.chat;

public record Style(FontDescription font) {

    public static final Style EMPTY = new Style(null);

    public Style withFont(FontDescription font) {
        return new Style(font);
    }
}
