package net.minecraft.nbt.visitors;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.nbt.Tag;

/**
 * Stand-in for Minecraft 1.21.1's {@code CollectFields}: while {@code NbtIo.parse} streams a compound, it reads only
 * the selected fields (entering just the compounds on their paths) and stops once all are found. Plain.
 */
public final class CollectFields implements StreamTagVisitor {
    private final List<FieldSelector> selectors;
    private int missing;
    private CompoundTag result;

    public CollectFields(FieldSelector... selectors) {
        this.selectors = List.of(selectors);
        this.missing = selectors.length;
    }

    /** The fields found, nested as in the source; null unless the root was a compound. */
    public Tag getResult() {
        return result;
    }

    @Override
    public EntryResult visitRootEntry(byte type) {
        if (type != Tag.TAG_COMPOUND) {
            return EntryResult.SKIP;
        }
        result = new CompoundTag();
        return EntryResult.ENTER;
    }

    @Override
    public EntryResult visitEntry(List<String> path, byte type, String name) {
        if (missing == 0) {
            return EntryResult.HALT;
        }
        for (FieldSelector selector : selectors) {
            List<String> wanted = selector.path();
            if (wanted.equals(path) && selector.name().equals(name) && selector.type().getId() == type) {
                return EntryResult.READ;
            }
            if (type == Tag.TAG_COMPOUND && wanted.size() > path.size()
                && wanted.subList(0, path.size()).equals(path) && wanted.get(path.size()).equals(name)) {
                return EntryResult.ENTER;
            }
        }
        return EntryResult.SKIP;
    }

    @Override
    public void visit(List<String> path, String name, Tag tag) {
        CompoundTag target = result;
        for (String key : path) {
            if (!target.contains(key, Tag.TAG_COMPOUND)) {
                target.put(key, new CompoundTag());
            }
            target = target.getCompound(key);
        }
        target.put(name, tag);
        missing--;
    }
}
