// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/** Structure templates by id: put in by the host, or read from {@code data/<ns>/structure/<path>.nbt} on the class path. */
public class StructureTemplateManager {
    private final Map<ResourceLocation, StructureTemplate> structures = new HashMap<>();
    public Optional<StructureTemplate> get(ResourceLocation id) {
        StructureTemplate known = structures.get(id);
        if (known == null) {
            known = load(id);
            if (known != null) structures.put(id, known);
        }
        return Optional.ofNullable(known);
    }

    /** Reads a saved structure (gzipped NBT: palette, blocks with pos/state/nbt); null when absent or unreadable. */
    private static StructureTemplate load(ResourceLocation id) {
        // This stub reads only from the class path; Minecraft's manager looks up templates through
        // its resource manager and generated folder.
        String path = "data/" + id.getNamespace() + "/structure/" + id.getPath() + ".nbt";
        try (java.io.InputStream in = StructureTemplateManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return null;
            net.minecraft.nbt.CompoundTag tag = net.minecraft.nbt.NbtIo.readCompressed(in, net.minecraft.nbt.NbtAccounter.unlimitedHeap());
            net.minecraft.nbt.ListTag paletteTag = tag.getList("palette", net.minecraft.nbt.Tag.TAG_COMPOUND);
            java.util.List<net.minecraft.world.level.block.state.BlockState> palette = new java.util.ArrayList<>();
            for (int i = 0; i < paletteTag.size(); i++) {
                palette.add(net.minecraft.nbt.NbtUtils.readBlockState(net.minecraft.core.registries.BuiltInRegistries.BLOCK.asLookup(), paletteTag.getCompound(i)));
            }
            // This stub reads neither the saved size nor the saved entities. Size grows only to
            // the furthest stored block, so if a file leaves out trailing air the size comes out
            // smaller than the size Minecraft reads from the file's size tag.
            StructureTemplate template = new StructureTemplate();
            net.minecraft.nbt.ListTag blocks = tag.getList("blocks", net.minecraft.nbt.Tag.TAG_COMPOUND);
            for (int i = 0; i < blocks.size(); i++) {
                net.minecraft.nbt.CompoundTag block = blocks.getCompound(i);
                net.minecraft.nbt.ListTag pos = block.getList("pos", net.minecraft.nbt.Tag.TAG_INT);
                int state = block.getInt("state");
                if (state < 0 || state >= palette.size()) continue;
                template.addBlock(new net.minecraft.core.BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)), palette.get(state),
                        block.contains("nbt", net.minecraft.nbt.Tag.TAG_COMPOUND) ? block.getCompound("nbt") : null);
            }
            if (tag.contains("author", net.minecraft.nbt.Tag.TAG_STRING)) template.setAuthor(tag.getString("author"));
            return template;
        } catch (java.io.IOException e) {
            return null;
        }
    }
    public StructureTemplate getOrCreate(ResourceLocation id) { return structures.computeIfAbsent(id, k -> new StructureTemplate()); }
    public void remove(ResourceLocation id) { structures.remove(id); }
}
