/*
 * Stand-in for Minecraft (served by no registry we reach): a growable byte buffer with the game's
 * wire forms for a VarInt and a UTF-8 string (VarInt byte length, then the bytes).
 */
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FriendlyByteBuf {

    private byte[] data = new byte[64];
    private int reader;
    private int writer;

    public FriendlyByteBuf writeByte(int b) {
        if (writer == data.length) data = Arrays.copyOf(data, data.length * 2);
        data[writer++] = (byte) b;
        return this;
    }

    public byte readByte() {
        if (reader >= writer) throw new IndexOutOfBoundsException("read past the end of the buffer");
        return data[reader++];
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeUtf(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        for (byte b : bytes) writeByte(b);
        return this;
    }

    /**
     * The game limits a string to 32767 characters when writing and reading it, but this stub
     * accepts any length that the written bytes hold.
     */
    public String readUtf() {
        int length = readVarInt();
        if (length < 0 || length > writer - reader) throw new IndexOutOfBoundsException("string longer than the buffer");
        String text = new String(data, reader, length, StandardCharsets.UTF_8);
        reader += length;
        return text;
    }
}
