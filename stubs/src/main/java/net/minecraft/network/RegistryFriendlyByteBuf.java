// Minecraft stand-in: really writes and reads bytes; a string over its cap fails to encode or
// decode, as in the game.
package net.minecraft.network;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class RegistryFriendlyByteBuf {
    /**
     * The buffer is fixed at 2 MiB, so writing past it throws BufferOverflowException, where a
     * netty buffer can grow.
     */
    private final ByteBuffer data = ByteBuffer.allocate(1 << 21);
    private int reader;

    public void writeLong(long value) { data.putLong(value); }
    public void writeInt(int value) { data.putInt(value); }
    public void writeBoolean(boolean value) { data.put((byte) (value ? 1 : 0)); }

    public void writeUtf(String value, int max) {
        if (value.length() > max) throw new IllegalStateException("String too big (was " + value.length() + " characters, max " + max + ")");
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The length goes out as a 4-byte int here, where Minecraft writes a VarInt.
        data.putInt(bytes.length).put(bytes);
    }

    public long readLong() { reader += 8; return data.getLong(reader - 8); }
    public int readInt() { reader += 4; return data.getInt(reader - 4); }
    public boolean readBoolean() { return data.get(reader++) != 0; }

    public String readUtf(int max) {
        byte[] bytes = new byte[readInt()];
        data.get(reader, bytes);
        reader += bytes.length;
        String value = new String(bytes, StandardCharsets.UTF_8);
        if (value.length() > max) throw new IllegalStateException("The received string is longer than " + max);
        return value;
    }
}
