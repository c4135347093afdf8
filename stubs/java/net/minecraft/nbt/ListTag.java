package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Minecraft 1.21.1's {@code ListTag}: NBT type 9, the element type id, a count, then the payloads.
 * All elements have one type. Plain.
 */
public final class ListTag extends AbstractList<Tag> implements Tag {
    /**
     * Only add is overridden, so set and remove throw here; Minecraft's ListTag supports both.
     */
    private final List<Tag> tags = new ArrayList<>();
    private byte elementType = TAG_END;

    /** The type id of the elements, {@link #TAG_END} while the list is empty. */
    public byte getElementType() {
        return tags.isEmpty() ? TAG_END : elementType;
    }

    /** The compound at {@code index}, or an empty one if that element is not a compound. */
    public CompoundTag getCompound(int index) {
        return get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    @Override
    public Tag get(int index) {
        return tags.get(index);
    }

    @Override
    public int size() {
        return tags.size();
    }

    @Override
    public void add(int index, Tag tag) {
        if (!tags.isEmpty() && tag.getId() != elementType) {
            throw new IllegalArgumentException("A list of type " + elementType + " cannot hold type " + tag.getId());
        }
        elementType = tag.getId();
        tags.add(index, tag);
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(getElementType());
        out.writeInt(tags.size());
        for (Tag tag : tags) {
            tag.write(out);
        }
    }
}
