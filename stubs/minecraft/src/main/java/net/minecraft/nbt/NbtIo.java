// Stand-in for the host class NbtIo (Minecraft 1.20.1): reads and writes gzip-compressed NBT files.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    public static void writeCompressed(CompoundTag root, Path file) throws IOException {
        // Creates parent folders and writes through a .tmp sibling; Minecraft's writeCompressed
        // writes the file directly.
        Files.createDirectories(file.getParent());
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        try (DataOutputStream output = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(temporary)))) {
            output.writeByte(Tag.TAG_COMPOUND);
            output.writeUTF("");
            root.write(output);
        }
        Files.move(temporary, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    public static CompoundTag readCompressed(Path file) throws IOException {
        try (DataInputStream input = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
            if (input.readByte() != Tag.TAG_COMPOUND) {
                throw new IOException("Root tag must be a compound: " + file);
            }
            input.readUTF();
            return (CompoundTag) read(input, Tag.TAG_COMPOUND, 0);
        }
    }

    private static Tag read(DataInput input, byte type, int depth) throws IOException {
        // Fails with an IOException here; Minecraft throws a RuntimeException past the same depth.
        if (depth > 512) {
            throw new IOException("NBT too deep");
        }
        switch (type) {
            case Tag.TAG_BYTE:
                return NumericTag.ofByte(input.readByte());
            case Tag.TAG_SHORT:
                return NumericTag.ofShort(input.readShort());
            case Tag.TAG_INT:
                return NumericTag.ofInt(input.readInt());
            case Tag.TAG_LONG:
                return NumericTag.ofLong(input.readLong());
            case Tag.TAG_FLOAT:
                return NumericTag.ofFloat(input.readFloat());
            case Tag.TAG_DOUBLE:
                return NumericTag.ofDouble(input.readDouble());
            case Tag.TAG_STRING:
                return StringTag.m_129297_(input.readUTF());
            case Tag.TAG_INT_ARRAY: {
                int[] values = new int[input.readInt()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = input.readInt();
                }
                return new IntArrayTag(values);
            }
            case Tag.TAG_LIST: {
                byte elementType = input.readByte();
                int size = input.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) {
                    list.add(read(input, elementType, depth + 1));
                }
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (byte child = input.readByte(); child != Tag.TAG_END; child = input.readByte()) {
                    String key = input.readUTF();
                    compound.m_128365_(key, read(input, child, depth + 1));
                }
                return compound;
            }
            default:
                // Byte and long arrays, types 7 and 12, fail here; Minecraft reads them.
                throw new IOException("Unknown NBT tag type " + type);
        }
    }
}
