// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/** The attribute instances of one living entity, made from its type's supplier (and on demand). */
public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private final AttributeSupplier supplier;
    private final Set<AttributeInstance> attributesToUpdate = new LinkedHashSet<>();

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
        // Every attribute the supplier lists gets an instance at once; Minecraft's map makes
        // instances only when first asked for, so getAttributes and getSyncableAttributes list
        // more here.
        for (Holder<Attribute> attribute : supplier.bases().keySet()) getInstance(attribute);
    }

    /** The instances changed since the living entity last looked (it clamps its health in its tick). */
    public Set<AttributeInstance> getAttributesToUpdate() { return attributesToUpdate; }

    /** Plain stand-in: an attribute the type did not list is made on demand at its default. */
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        if (instance == null) {
            for (Map.Entry<Holder<Attribute>, AttributeInstance> e : attributes.entrySet())
                if (e.getKey().value() == attribute.value()) return e.getValue();
            instance = supplier.createInstance(attributesToUpdate::add, attribute);
            attributes.put(attribute, instance);
        }
        return instance;
    }

    public boolean hasAttribute(Holder<Attribute> attribute) { return attributes.containsKey(attribute) || supplier.hasAttribute(attribute); }

    public boolean hasModifier(Holder<Attribute> attribute, ResourceLocation id) { return getInstance(attribute).hasModifier(id); }

    public double getValue(Holder<Attribute> attribute) { return getInstance(attribute).getValue(); }

    public double getBaseValue(Holder<Attribute> attribute) { return getInstance(attribute).getBaseValue(); }

    public Collection<AttributeInstance> getSyncableAttributes() {
        List<AttributeInstance> list = new ArrayList<>();
        for (AttributeInstance i : attributes.values()) if (i.getAttribute().value().isClientSyncable()) list.add(i);
        return list;
    }

    public Collection<AttributeInstance> getAttributes() { return attributes.values(); }

    public ListTag save() {
        ListTag list = new ListTag();
        for (AttributeInstance i : attributes.values()) {
            ResourceLocation key = BuiltInRegistries.ATTRIBUTE.getKey(i.getAttribute().value());
            if (key == null) continue;
            CompoundTag tag = i.save();
            tag.putString("id", key.toString());
            list.add(tag);
        }
        return list;
    }

    public void load(ListTag list) {
        for (int n = 0; n < list.size(); n++) {
            CompoundTag tag = list.getCompound(n);
            Attribute attribute = BuiltInRegistries.ATTRIBUTE.get(ResourceLocation.parse(tag.getString("id")));
            if (attribute == null) continue;
            // This loads into any registered attribute; in Minecraft an attribute the entity lacks
            // is skipped, since its getInstance gives null.
            getInstance(BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attribute)).load(tag);
        }
    }
}
