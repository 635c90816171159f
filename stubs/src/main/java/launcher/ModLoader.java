// Stand-in of the host (the mod loader's part): finds each mod as the loader does and starts it.
package launcher;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Reads every {@code META-INF/neoforge.mods.toml} on the class path, finds in the same class path
 * entry the class annotated {@code @Mod} with that mod id (by reading class files, without loading
 * them), gives the mod its own event bus and container, and constructs it.
 */
final class ModLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";
    private static final String TEST_HOLDER_ANNOTATION = "Lnet/neoforged/neoforge/gametest/GameTestHolder;";

    /** One mod found on the class path. */
    record FoundMod(String modId, List<String> mixinConfigs, Path root, String modClass, List<String> gameTestHolders) {
    }

    /** One constructed mod. */
    record LoadedMod(FoundMod found, Object instance, ModContainer container, IEventBus modBus) {
    }

    private ModLoader() {
    }

    static List<FoundMod> find() throws IOException {
        List<FoundMod> mods = new ArrayList<>();
        Enumeration<URL> tomls = ModLoader.class.getClassLoader().getResources(MODS_TOML);
        while (tomls.hasMoreElements()) {
            URL url = tomls.nextElement();
            String toml;
            try (InputStream in = url.openStream()) {
                toml = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
            Path root = rootOf(url);
            List<String> mixins = values(toml, "config");
            List<ScannedClass> classes = scan(root);
            for (String modId : values(toml, "modId")) {
                // The mod loader also keeps containers for the minecraft and neoforge entries;
                // this stub skips both ids, so neither gets a container, a bus or a constructor
                // call.
                if (modId.equals("neoforge") || modId.equals("minecraft")) {
                    continue;
                }
                String modClass = null;
                List<String> holders = new ArrayList<>();
                for (ScannedClass scanned : classes) {
                    if (modId.equals(scanned.annotations().get(MOD_ANNOTATION))) {
                        modClass = scanned.name();
                    }
                    if (scanned.annotations().containsKey(TEST_HOLDER_ANNOTATION)) {
                        holders.add(scanned.name());
                    }
                }
                if (modClass == null) {
                    throw new IllegalStateException("No @Mod(\"" + modId + "\") class beside " + url);
                }
                mods.add(new FoundMod(modId, mixins, root, modClass, holders));
            }
        }
        return mods;
    }

    /** Constructs the mod with its bus, its container and the dist, as its constructor asks. */
    static LoadedMod construct(FoundMod mod, Dist dist) throws ReflectiveOperationException {
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(mod.modId(), modBus);
        ModList.get().add(container);
        // The mod class is loaded and initialized by the app class loader, not by a transforming
        // class loader as in the mod loader.
        Class<?> type = Class.forName(mod.modClass(), true, ModLoader.class.getClassLoader());
        Constructor<?> constructor = type.getConstructors()[0];
        Object[] args = new Object[constructor.getParameterCount()];
        Class<?>[] params = constructor.getParameterTypes();
        for (int i = 0; i < params.length; i++) {
            if (params[i] == IEventBus.class) {
                args[i] = modBus;
            } else if (params[i] == ModContainer.class) {
                args[i] = container;
            } else if (params[i] == Dist.class) {
                args[i] = dist;
            } else {
                throw new IllegalStateException("Mod constructor takes an unknown " + params[i]);
            }
        }
        return new LoadedMod(mod, constructor.newInstance(args), container, modBus);
    }

    private static List<String> values(String toml, String key) {
        List<String> out = new ArrayList<>();
        // A line regex stands in for the loader's TOML parser: any line of the form key = "text"
        // counts, whatever table it sits in, while values that are unquoted, contain a quote or
        // span lines are not found.
        Matcher matcher = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*\"([^\"]*)\"").matcher(toml);
        while (matcher.find()) {
            out.add(matcher.group(1));
        }
        return out;
    }

    private static Path rootOf(URL url) {
        String spec = url.toString();
        try {
            if (spec.startsWith("jar:")) {
                return Paths.get(new URL(spec.substring(4, spec.indexOf("!/"))).toURI());
            }
            Path toml = Paths.get(url.toURI());
            return toml.getParent().getParent();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the class path entry of " + url, e);
        }
    }

    private record ScannedClass(String name, java.util.Map<String, String> annotations) {
    }

    private static List<ScannedClass> scan(Path root) throws IOException {
        List<ScannedClass> out = new ArrayList<>();
        if (Files.isDirectory(root)) {
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                    out.add(read(Files.readAllBytes(file)));
                }
            }
        } else {
            try (ZipFile zip = new ZipFile(root.toFile())) {
                for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                    if (entry.getName().endsWith(".class")) {
                        try (InputStream in = zip.getInputStream(entry)) {
                            out.add(read(in.readAllBytes()));
                        }
                    }
                }
            }
        }
        return out;
    }

    /** The class name and the string value of each class-level annotation it carries. */
    private static ScannedClass read(byte[] bytes) {
        java.util.Map<String, String> annotations = new java.util.HashMap<>();
        String[] name = new String[1];
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public void visit(int version, int access, String className, String signature, String superName, String[] interfaces) {
                name[0] = className.replace('/', '.');
            }

            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                annotations.put(descriptor, "");
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String key, Object value) {
                        if ("value".equals(key)) {
                            annotations.put(descriptor, String.valueOf(value));
                        }
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return new ScannedClass(name[0], annotations);
    }
}
