// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/** A change to an attribute, named by id. */
public record AttributeModifier(ResourceLocation id, double amount, Operation operation) {
    public enum Operation {
        ADD_VALUE("add_value", 0), ADD_MULTIPLIED_BASE("add_multiplied_base", 1), ADD_MULTIPLIED_TOTAL("add_multiplied_total", 2);

        private final String name;
        private final int id;

        Operation(String name, int id) { this.name = name; this.id = id; }

        public int id() { return id; }
        public String getSerializedName() { return name; }
    }

    public boolean is(ResourceLocation other) { return other.equals(id); }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", id.toString());
        tag.putDouble("amount", amount);
        tag.putString("operation", operation.getSerializedName());
        return tag;
    }

    public static AttributeModifier load(CompoundTag tag) {
        Operation op = Operation.ADD_VALUE;
        // An unknown or missing operation name gives ADD_VALUE here; Minecraft's load fails to
        // parse such a tag and returns null.
        for (Operation o : Operation.values()) if (o.getSerializedName().equals(tag.getString("operation"))) op = o;
        return new AttributeModifier(ResourceLocation.parse(tag.getString("id")), tag.getDouble("amount"), op);
    }
}
