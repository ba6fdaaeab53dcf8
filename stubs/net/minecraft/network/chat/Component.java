/* Stand-in for Minecraft (served by no registry we reach): a literal or translated text. */
package net.minecraft.network.chat;

public interface Component {

    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(key, args);
    }
}
