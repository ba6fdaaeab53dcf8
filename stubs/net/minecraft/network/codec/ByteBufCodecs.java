/* Stand-in for Minecraft (served by no registry we reach): the string codec. */
package net.minecraft.network.codec;

import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {

    public static final StreamCodec<FriendlyByteBuf, String> STRING_UTF8 = new StreamCodec<>() {
        @Override
        public String decode(FriendlyByteBuf buf) {
            return buf.readUtf();
        }

        @Override
        public void encode(FriendlyByteBuf buf, String value) {
            buf.writeUtf(value);
        }
    };
}
