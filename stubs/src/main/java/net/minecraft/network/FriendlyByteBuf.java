// Stand-in for the host's net.minecraft.network.FriendlyByteBuf: holds only what the mod uses.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Bytes written at the end and read from the front, in the game's wire order (big-endian, VarInt). */
public class FriendlyByteBuf {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private byte[] readable = new byte[0];
    private int readIndex;

    private byte next() {
        if (readIndex >= readable.length) {
            readable = out.toByteArray();
        }
        if (readIndex >= readable.length) {
            throw new IndexOutOfBoundsException("read past the end of the buffer at " + readIndex);
        }
        return readable[readIndex++];
    }

    private byte[] next(int count) {
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            bytes[i] = next();
        }
        return bytes;
    }

    public FriendlyByteBuf writeByte(int value) {
        out.write(value);
        return this;
    }

    public byte readByte() {
        return next();
    }

    public short readUnsignedByte() {
        return (short) (next() & 0xFF);
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        return writeByte(value ? 1 : 0);
    }

    public boolean readBoolean() {
        return next() != 0;
    }

    public FriendlyByteBuf writeInt(int value) {
        out.writeBytes(ByteBuffer.allocate(4).putInt(value).array());
        return this;
    }

    public int readInt() {
        return ByteBuffer.wrap(next(4)).getInt();
    }

    public FriendlyByteBuf writeFloat(float value) {
        return writeInt(Float.floatToIntBits(value));
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public FriendlyByteBuf writeDouble(double value) {
        out.writeBytes(ByteBuffer.allocate(8).putDouble(value).array());
        return this;
    }

    public double readDouble() {
        return ByteBuffer.wrap(next(8)).getDouble();
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = next();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("VarInt too big");
    }

    /**
     * Checks only the character count and throws IllegalArgumentException, where the game throws
     * an encoder exception and also limits the encoded byte count.
     */
    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        out.writeBytes(bytes);
        return this;
    }

    /**
     * Reads all the encoded bytes before checking the length and throws IllegalStateException,
     * where the game checks the byte count against the limit first and throws a decoder exception.
     */
    public String readUtf(int maxLength) {
        String value = new String(next(readVarInt()), StandardCharsets.UTF_8);
        if (value.length() > maxLength) {
            throw new IllegalStateException("String too long (was " + value.length() + " characters, max " + maxLength + ")");
        }
        return value;
    }
}
