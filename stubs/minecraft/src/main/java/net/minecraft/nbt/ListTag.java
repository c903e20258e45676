// Stand-in for the host class ListTag (Minecraft 1.20.1): a list of tags of one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> values = new ArrayList<>();
    private byte elementType = TAG_END;

    @Override
    public byte m_7060_() {
        return TAG_LIST;
    }

    /** getElementType: 0 while the list is empty. */
    public byte m_7264_() {
        return elementType;
    }

    @Override
    public Tag get(int index) {
        return values.get(index);
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public void add(int index, Tag tag) {
        if (elementType != TAG_END && tag.m_7060_() != elementType) {
            throw new UnsupportedOperationException(
                    "Trying to add tag of type " + tag.m_7060_() + " to list of " + elementType);
        }
        elementType = tag.m_7060_();
        values.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        Tag removed = values.remove(index);
        if (values.isEmpty()) {
            elementType = TAG_END;
        }
        return removed;
    }

    /** getCompound: an empty compound when the element is not one. */
    public CompoundTag m_128728_(int index) {
        return index >= 0 && index < values.size() && values.get(index) instanceof CompoundTag compound
                ? compound : new CompoundTag();
    }

    /** getString: "" when the element is not a string. */
    public String m_128778_(int index) {
        return index >= 0 && index < values.size() && values.get(index) instanceof StringTag string
                ? string.m_7916_() : "";
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(elementType);
        output.writeInt(values.size());
        for (Tag value : values) {
            value.write(output);
        }
    }
}
