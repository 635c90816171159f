// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The translation table: every assets/&lt;namespace&gt;/lang/en_us.json found on the classpath,
 * read once on first use.
 */
public class Language {
    public static final String DEFAULT = "en_us";
    private static final Pattern LANG_FILE = Pattern.compile("assets/([^/]+)/lang/en_us\\.json");
    private static final Pattern VANILLA_NAME = Pattern.compile("(?:entity|block|item)\\.minecraft\\.([a-z0-9_]+)");
    private static volatile Language instance;

    private final Map<String, String> table;

    protected Language(Map<String, String> table) { this.table = table; }

    public static Language getInstance() {
        Language result = instance;
        if (result == null) {
            synchronized (Language.class) {
                if (instance == null) instance = loadDefault();
                result = instance;
            }
        }
        return result;
    }

    /**
     * The game's own names come from its language file, which is not here: an entity, block or
     * item of the game reads as its id in words ("entity.minecraft.cave_spider" is "Cave Spider").
     */
    public String getOrDefault(String key, String fallback) {
        String text = table.get(key);
        Matcher vanilla = VANILLA_NAME.matcher(key);
        // Unlike the game, whose own names are real entries in its table, has gives false for a
        // game name that this method spells out from its id.
        if (text != null || !vanilla.matches()) return text != null ? text : fallback;
        StringBuilder words = new StringBuilder();
        for (String word : vanilla.group(1).split("_")) {
            if (!word.isEmpty()) words.append(words.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return words.toString();
    }
    public String getOrDefault(String key) { return getOrDefault(key, key); }
    public boolean has(String key) { return table.containsKey(key); }

    private static Language loadDefault() {
        Map<String, String> table = new HashMap<>();
        String classPath = System.getProperty("java.class.path", "");
        for (String entry : classPath.split(File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            Path path = Path.of(entry);
            try {
                if (Files.isDirectory(path)) {
                    Path assets = path.resolve("assets");
                    if (!Files.isDirectory(assets)) continue;
                    try (Stream<Path> namespaces = Files.list(assets)) {
                        for (Path namespace : (Iterable<Path>) namespaces::iterator) {
                            Path file = namespace.resolve("lang").resolve("en_us.json");
                            if (Files.isRegularFile(file)) {
                                try (InputStream in = Files.newInputStream(file)) { read(in, table); }
                            }
                        }
                    }
                } else if (Files.isRegularFile(path) && entry.endsWith(".jar")) {
                    try (ZipFile zip = new ZipFile(path.toFile())) {
                        Enumeration<? extends ZipEntry> entries = zip.entries();
                        while (entries.hasMoreElements()) {
                            ZipEntry zipEntry = entries.nextElement();
                            Matcher matcher = LANG_FILE.matcher(zipEntry.getName());
                            if (matcher.matches()) {
                                try (InputStream in = zip.getInputStream(zipEntry)) { read(in, table); }
                            }
                        }
                    }
                }
            } catch (IOException | RuntimeException ignored) {
            }
        }
        // Also the asset folders the context loader sees (a test runner's own class path).
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = Language.class.getClassLoader();
            Enumeration<java.net.URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                java.net.URL root = roots.nextElement();
                if (!"file".equals(root.getProtocol())) continue;
                try (Stream<Path> namespaces = Files.list(Path.of(root.toURI()))) {
                    for (Path namespace : (Iterable<Path>) namespaces::iterator) {
                        Path file = namespace.resolve("lang").resolve("en_us.json");
                        if (Files.isRegularFile(file)) {
                            try (InputStream in = Files.newInputStream(file)) { readMissing(in, table); }
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException | java.net.URISyntaxException ignored) {
        }
        // Also the files the context loader can see under the namespaces already known.
        for (String namespace : new String[] {"minecraft", "neoforge"}) {
            try {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                if (loader == null) loader = Language.class.getClassLoader();
                Enumeration<java.net.URL> urls = loader.getResources("assets/" + namespace + "/lang/en_us.json");
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) { readMissing(in, table); }
                }
            } catch (IOException | RuntimeException ignored) {
            }
        }
        return new Language(table);
    }

    private static void read(InputStream in, Map<String, String> table) {
        JsonObject object = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : object.entrySet()) {
            // The string is stored raw. The game rewrites format codes such as %d or %f to %s as
            // it loads each entry, and it fails on a non-primitive value instead of skipping it.
            if (e.getValue().isJsonPrimitive()) table.put(e.getKey(), e.getValue().getAsString());
        }
    }

    private static void readMissing(InputStream in, Map<String, String> table) {
        Map<String, String> read = new HashMap<>();
        read(in, read);
        read.forEach(table::putIfAbsent);
    }
}
