package net.minecraft;

import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.buffer.UnpooledHeapByteBuf;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Minecraft's PacketByteBuf: a Netty buffer that reads and writes
 * VarInts and VarInt-length-prefixed UTF-8 strings.
 */
public class class_2540 extends UnpooledHeapByteBuf {

    public class_2540() {
        super(UnpooledByteBufAllocator.DEFAULT, 256, Integer.MAX_VALUE);
    }

    /** Reads a VarInt: 7 bits a byte, low bits first, at most 5 bytes. */
    public int method_10816() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt too big");
    }

    public class_2540 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    /** Reads a string of at most maxLength characters. */
    public String method_10800(int maxLength) {
        String s = readCharSequence(method_10816(), StandardCharsets.UTF_8).toString();
        if (s.length() > maxLength) {
            throw new IllegalStateException("String of " + s.length() + " characters is longer than " + maxLength);
        }
        return s;
    }

    public class_2540 method_10788(String s, int maxLength) {
        if (s.length() > maxLength) {
            throw new IllegalArgumentException("String of " + s.length() + " characters is longer than " + maxLength);
        }
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        method_10804(bytes.length);
        writeBytes(bytes);
        return this;
    }
}
