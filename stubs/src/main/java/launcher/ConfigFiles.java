// Stand-in of the host (the mod loader's part): each registered config read from its TOML file.
package launcher;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Loads every config the mods registered from {@code <game folder>/config/<file name>}: a value
 * the file holds goes into the spec; one that is missing, or of another kind than its default, is
 * written with its default (so a missing file is written whole).
 */
final class ConfigFiles {
    private ConfigFiles() {
    }

    static void load(List<ModLoader.LoadedMod> mods, Path directory) throws java.io.IOException {
        java.nio.file.Files.createDirectories(directory);
        for (ModLoader.LoadedMod mod : mods) {
            for (ModConfig registered : mod.container().getConfigs()) {
                if (!(registered.getSpec() instanceof ModConfigSpec spec)) continue;
                try (CommentedFileConfig file = CommentedFileConfig.builder(directory.resolve(registered.getFileName()), TomlFormat.instance())
                        .sync().preserveInsertionOrder().build()) {
                    file.load();
                    boolean changed = false;
                    for (Map.Entry<String, ModConfigSpec.ConfigValue<?>> entry : spec.getValues().entrySet()) {
                        changed |= read(file, entry.getKey(), entry.getValue());
                    }
                    if (changed) file.save();
                }
            }
        }
    }

    /** Sets the value from the file, or writes its default there; true if the file changed. */
    @SuppressWarnings("unchecked")
    private static <T> boolean read(CommentedFileConfig file, String path, ModConfigSpec.ConfigValue<T> value) {
        Object held = file.get(path);
        T fallback = value.getDefault();
        if (held instanceof Number number && fallback instanceof Number) {
            held = fallback instanceof Double ? (Object) number.doubleValue() : fallback instanceof Long ? (Object) number.longValue() : (Object) number.intValue();
        }
        if (held != null && fallback.getClass().isInstance(held)) {
            value.set((T) held);
            return false;
        }
        file.set(path, fallback);
        if (!value.getComment().isEmpty()) file.setComment(path, " " + value.getComment());
        return true;
    }
}
