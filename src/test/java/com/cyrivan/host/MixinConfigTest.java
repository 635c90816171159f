/*
 * Checks that the mixin config named in neoforge.mods.toml and the compiled classes agree. The
 * config's JSON names classes under "mixins", "client" and "server", each prefixed with its
 * "package". An ASM scan marks which top-level classes under that package carry @Mixin. The test
 * fails on a class listed twice, a @Mixin class not listed, a listed name with no @Mixin class, a
 * client-package class listed outside "client" or the reverse, and a config with 50 entries or
 * fewer.
 */
package com.cyrivan.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/** Every mixin class is listed in the mixin config that the mods file names, and every listed one exists. */
class MixinConfigTest {
    /**
     * JVM type descriptor of the Mixin annotation, in the form ASM passes to visitAnnotation.
     */
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";

    @Test
    void everyMixinIsListedInTheConfigTheModsFileNames() throws Exception {
        String toml = read("META-INF/neoforge.mods.toml");
        // With MULTILINE and DOTALL, this matches a line starting "[[mixins]]", then any
        // whitespace including newlines, then config = "...". Group 1 is the resource path, and
        // only the first such block is used.
        Matcher config = Pattern.compile("(?ms)^\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\"").matcher(toml);
        assertTrue(config.find(), "neoforge.mods.toml names no mixin config");
        JsonObject json = JsonParser.parseString(read(config.group(1))).getAsJsonObject();
        String pkg = json.get("package").getAsString();

        // Listed side per class, and the mixin classes compiled into the package.
        Map<String, String> listed = new TreeMap<>();
        for (String side : List.of("mixins", "client", "server")) {
            // A side with no array in the JSON counts as empty.
            JsonArray names = json.has(side) ? json.getAsJsonArray(side) : new JsonArray();
            // Map.put returns the side already stored for that class, so any non-null result means
            // the class appears twice, in one array or across two.
            names.forEach(name -> assertEquals(null, listed.put(pkg + "." + name.getAsString(), side),
                    name + " is listed twice"));
        }
        Map<String, Boolean> compiled = mixinClasses(pkg);
        List<String> unlisted = new ArrayList<>();
        compiled.forEach((name, mixin) -> {
            // Classes without @Mixin, such as helpers in the package, are ignored here.
            if (mixin && !listed.containsKey(name)) unlisted.add(name);
        });
        List<String> missing = new ArrayList<>();
        listed.keySet().forEach(name -> {
            // Boolean.TRUE.equals rejects both an absent class (null) and one present without
            // @Mixin (false).
            if (!Boolean.TRUE.equals(compiled.get(name))) missing.add(name);
        });
        assertEquals(List.of(), unlisted, "mixin classes not listed in " + config.group(1));
        assertEquals(List.of(), missing, "listed mixins with no @Mixin class");
        // Client mixins patch client-only classes: a dedicated server must never apply them.
        listed.forEach((name, side) -> assertEquals(name.startsWith(pkg + ".client."), side.equals("client"),
                name + " is listed under " + side));
        // A floor on the listed count, so an empty or cut-down config cannot pass the checks above
        // with nothing to compare.
        assertTrue(listed.size() > 50, "only " + listed.size() + " mixins listed");
    }

    private static String read(String resource) throws IOException {
        try (InputStream in = MixinConfigTest.class.getClassLoader().getResourceAsStream(resource)) {
            // getResourceAsStream gives null for a missing resource, and try-with-resources skips
            // closing a null, so this assert is what reports the gap.
            assertTrue(in != null, resource + " is not on the class path");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Every top-level class in the package and below, and whether it carries @Mixin. */
    private static Map<String, Boolean> mixinClasses(String pkg) throws IOException, URISyntaxException {
        // Turns the package's class-path URL into a file-system path. This works when the package
        // is a directory; a URI into a jar needs an open zip file system.
        Path root = Paths.get(MixinConfigTest.class.getClassLoader().getResource(pkg.replace('.', '/')).toURI());
        Map<String, Boolean> classes = new TreeMap<>();
        try (Stream<Path> files = Files.walk(root)) {
            // Files.walk also descends into subpackages. Names with '$' are nested or anonymous
            // classes and are skipped, because only top-level classes are listed in the config.
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class") && !p.toString().contains("$"))::iterator) {
                // A one-element array lets the anonymous visitor set the flag, since a lambda or
                // inner class can capture only effectively final locals.
                boolean[] mixin = new boolean[1];
                new ClassReader(Files.readAllBytes(file)).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        // Only class-level annotations reach this method. Returning null tells ASM
                        // to skip the annotation's values.
                        mixin[0] |= descriptor.equals(MIXIN);
                        return null;
                    }
                }, ClassReader.SKIP_CODE);
                // For example, root/client/FooMixin.class relativizes to "client.FooMixin.class",
                // and stripping the suffix gives pkg + ".client.FooMixin".
                String relative = root.relativize(file).toString().replace(java.io.File.separatorChar, '.');
                classes.put(pkg + "." + relative.substring(0, relative.length() - ".class".length()), mixin[0]);
            }
        }
        return classes;
    }
}
