// Stand-in of the host (the game's data loading): reads the tag files of the data packs on the class path into the registries.
package launcher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * Every {@code data/<ns>/tags/<registry>/<path>.json} on the class path ({@code {"replace": false, "values": [...]}},
 * each value an id, a {@code #tag} or {@code {"id": ..., "required": ...}}) becomes the tag {@code <ns>:<path>} of the
 * built-in registry {@code minecraft:<registry>}. Files of the same tag add up unless one says {@code replace}; a tag
 * the registry already holds (the stand-in's vanilla defaults) is the base the files add to, as the game's own pack is.
 * References to other tags are followed (through files, else the registry's current content).
 */
public final class DataTags {
    private DataTags() {}

    /** One tag as the files give it. */
    private static final class TagFile {
        boolean replace;
        final List<JsonElement> values = new ArrayList<>();
    }

    /** Reads all tag files on the class path and binds them; call once the registries are filled. */
    public static void load() {
        DIMENSIONS.clear();
        // registry id -> tag id -> what the files say
        Map<ResourceLocation, Map<ResourceLocation, TagFile>> files = new LinkedHashMap<>();
        for (Path root : roots()) {
            try {
                read(root, files);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the data of " + root, e);
            }
        }
        for (Map.Entry<ResourceLocation, Map<ResourceLocation, TagFile>> entry : files.entrySet()) {
            MappedRegistry<?> registry = registry(entry.getKey());
            if (registry == null) {
                System.err.println("[data] tags for unknown registry " + entry.getKey() + " ignored");
                continue;
            }
            bindAll(registry, entry.getValue());
        }
    }

    private static <T> void bindAll(MappedRegistry<T> registry, Map<ResourceLocation, TagFile> tags) {
        Map<ResourceLocation, Set<T>> resolved = new LinkedHashMap<>();
        for (ResourceLocation id : tags.keySet()) {
            resolve(registry, tags, id, resolved, new HashSet<>());
        }
        // Bound after resolving, so every reference saw the registry's content from before this load.
        resolved.forEach((id, values) -> registry.bindTag(TagKey.create(registry.key(), id), values));
    }

    private static <T> Set<T> resolve(MappedRegistry<T> registry, Map<ResourceLocation, TagFile> tags,
            ResourceLocation id, Map<ResourceLocation, Set<T>> resolved, Set<ResourceLocation> visiting) {
        Set<T> done = resolved.get(id);
        if (done != null) return done;
        TagKey<T> key = TagKey.create(registry.key(), id);
        TagFile file = tags.get(id);
        if (file == null) return registry.getTagValues(key);
        if (!visiting.add(id)) throw new IllegalStateException("Tag " + id + " of " + registry.key().location() + " refers to itself");
        Set<T> values = new LinkedHashSet<>();
        if (!file.replace) values.addAll(registry.getTagValues(key));
        for (JsonElement value : file.values) {
            String entry;
            boolean required = true;
            if (value.isJsonObject()) {
                JsonObject object = value.getAsJsonObject();
                entry = object.get("id").getAsString();
                required = !object.has("required") || object.get("required").getAsBoolean();
            } else {
                entry = value.getAsString();
            }
            if (entry.startsWith("#")) {
                ResourceLocation ref = ResourceLocation.parse(entry.substring(1));
                if (tags.containsKey(ref) || registry.getTag(TagKey.create(registry.key(), ref)).isPresent()) {
                    values.addAll(resolve(registry, tags, ref, resolved, visiting));
                } else if (required) {
                    System.err.println("[data] tag " + id + " of " + registry.key().location() + ": unknown tag " + entry + " left out");
                }
            } else {
                T element = registry.getValueOrNull(ResourceLocation.parse(entry));
                if (element != null) {
                    values.add(element);
                } else if (required) {
                    System.err.println("[data] tag " + id + " of " + registry.key().location() + ": unknown entry " + entry + " left out");
                }
            }
        }
        visiting.remove(id);
        resolved.put(id, values);
        return values;
    }

    /** The registry a tag folder names: minecraft:block for "block", minecraft:worldgen/biome for "worldgen/biome". */
    private static MappedRegistry<?> registry(ResourceLocation id) {
        Registry<?> builtIn = BuiltInRegistries.REGISTRY.getValueOrNull(id);
        if (builtIn instanceof MappedRegistry<?> mapped) return mapped;
        return MappedRegistry.byKey(ResourceKey.createRegistryKey(id));
    }

    private static boolean knownRegistry(String path) {
        return registry(ResourceLocation.withDefaultNamespace(path)) != null;
    }

    // ---- finding the files ----

    /** The class path roots (folders and jars) that may hold a data folder. */
    private static List<Path> roots() {
        Set<Path> roots = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty() && Files.exists(Paths.get(entry))) roots.add(Paths.get(entry).toAbsolutePath().normalize());
        }
        // Roots handed to a class loader some other way (a manifest class path, a test runner).
        try {
            ClassLoader loader = DataTags.class.getClassLoader();
            for (URL url : Collections.list(loader.getResources("data"))) {
                String spec = url.toString();
                if (spec.startsWith("jar:")) {
                    roots.add(Paths.get(new URL(spec.substring(4, spec.indexOf("!/"))).toURI()).toAbsolutePath().normalize());
                } else if (spec.startsWith("file:")) {
                    roots.add(Paths.get(url.toURI()).getParent().toAbsolutePath().normalize());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot list the class path", e);
        }
        return new ArrayList<>(roots);
    }

    private static void read(Path root, Map<ResourceLocation, Map<ResourceLocation, TagFile>> files) throws IOException {
        if (Files.isDirectory(root)) {
            Path data = root.resolve("data");
            if (!Files.isDirectory(data)) return;
            try (Stream<Path> walk = Files.walk(data)) {
                for (Path file : (Iterable<Path>) walk.filter(p -> p.toString().endsWith(".json"))::iterator) {
                    String name = data.relativize(file).toString().replace(File.separatorChar, '/');
                    try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                        add("data/" + name, reader, files);
                    }
                }
            }
        } else if (root.toString().endsWith(".jar") || root.toString().endsWith(".zip")) {
            try (ZipFile zip = new ZipFile(root.toFile())) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    if (entry.isDirectory() || !entry.getName().startsWith("data/") || !entry.getName().endsWith(".json")) continue;
                    try (InputStream in = zip.getInputStream(entry); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                        add(entry.getName(), reader, files);
                    }
                }
            }
        }
    }

    /** The levels that data/<ns>/dimension/<path>.json files ask for, seen by the last load(). */
    static final List<ResourceLocation> DIMENSIONS = new ArrayList<>();

    /** name: data/<ns>/tags/<registry>/<path>.json; dimension files are noted, other data files skipped. */
    private static void add(String name, Reader reader, Map<ResourceLocation, Map<ResourceLocation, TagFile>> files) {
        String[] parts = name.substring("data/".length(), name.length() - ".json".length()).split("/");
        if (parts.length >= 3 && parts[1].equals("dimension")) {
            DIMENSIONS.add(ResourceLocation.fromNamespaceAndPath(parts[0], String.join("/", List.of(parts).subList(2, parts.length))));
            return;
        }
        if (parts.length < 4 || !parts[1].equals("tags")) return;
        String namespace = parts[0];
        // The registry folder may itself have several parts (worldgen/biome); the shortest known one wins.
        int split = -1;
        for (int i = 3; i < parts.length; i++) {
            if (knownRegistry(String.join("/", List.of(parts).subList(2, i)))) {
                split = i;
                break;
            }
        }
        if (split < 0) split = 3;
        ResourceLocation registry = ResourceLocation.withDefaultNamespace(String.join("/", List.of(parts).subList(2, split)));
        ResourceLocation tag = ResourceLocation.fromNamespaceAndPath(namespace, String.join("/", List.of(parts).subList(split, parts.length)));
        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
        TagFile file = files.computeIfAbsent(registry, k -> new LinkedHashMap<>()).computeIfAbsent(tag, k -> new TagFile());
        if (json.has("replace") && json.get("replace").getAsBoolean()) {
            file.replace = true;
            file.values.clear();
        }
        if (json.has("values")) json.getAsJsonArray("values").forEach(file.values::add);
    }
}
