// Stand-in for the host class NumericTag (Minecraft 1.20.1): byte, int, long, float and double tags.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class NumericTag implements Tag {
    private final byte type;
    private final Number value;

    private NumericTag(byte type, Number value) {
        this.type = type;
        this.value = value;
    }

    public static NumericTag ofByte(byte value) {
        return new NumericTag(TAG_BYTE, value);
    }

    public static NumericTag ofShort(short value) {
        return new NumericTag(TAG_SHORT, value);
    }

    public static NumericTag ofInt(int value) {
        return new NumericTag(TAG_INT, value);
    }

    public static NumericTag ofLong(long value) {
        return new NumericTag(TAG_LONG, value);
    }

    public static NumericTag ofFloat(float value) {
        return new NumericTag(TAG_FLOAT, value);
    }

    public static NumericTag ofDouble(double value) {
        return new NumericTag(TAG_DOUBLE, value);
    }

    @Override
    public byte m_7060_() {
        return type;
    }

    public Number value() {
        return value;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        switch (type) {
            case TAG_BYTE -> output.writeByte(value.byteValue());
            case TAG_SHORT -> output.writeShort(value.shortValue());
            case TAG_INT -> output.writeInt(value.intValue());
            case TAG_LONG -> output.writeLong(value.longValue());
            case TAG_FLOAT -> output.writeFloat(value.floatValue());
            default -> output.writeDouble(value.doubleValue());
        }
    }

    @Override
    public String toString() {
        // Prints the bare number; Minecraft's SNBT adds a type suffix, such as 1b, 2s, 3L, 4.0f or
        // 5.0d, to all but ints.
        return String.valueOf(value);
    }
}
