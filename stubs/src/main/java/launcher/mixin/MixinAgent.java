// Stand-in of the host (the mod loader's mixin service): the java agent that applies the mods' mixins at class load.
package launcher.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * Started with {@code -javaagent:host-stubs.jar}: boots Mixin with {@link HostMixinService}, adds the
 * mixin config of every {@code META-INF/neoforge.mods.toml} on the class path (as the loader does) and
 * hands every class the app class loader defines to Mixin's transformer.
 * {@code -Dlauncher.mixin.report=true} prints, at exit, which mixins went into which class.
 */
public final class MixinAgent {
    /**
     * Only a config key directly after a [[mixins]] header is found, by regex rather than by the
     * loader's TOML parsing; configs() adds each config once even when several files name it.
     */
    private static final Pattern MIXINS = Pattern.compile("\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\"");
    private static final String[] SKIP = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
            "org/objectweb/", "com/llamalad7/", "launcher/mixin/", "org/slf4j/", "org/apache/", "com/google/",
            "it/unimi/", "io/netty/", "org/junit/", "org/opentest4j/", "org/apiguardian/", "org/lwjgl/", "org/joml/"};
    private static final Map<String, List<String>> APPLIED = new TreeMap<>();
    private static final List<String> FAILED = new ArrayList<>();
    private static final boolean REPORT = Boolean.getBoolean("launcher.mixin.report");
    private static IMixinTransformer transformer;

    private MixinAgent() {}

    public static void premain(String args, Instrumentation inst) throws Exception {
        MixinBootstrap.init();
        transformer = ((HostMixinService) MixinService.getService()).transformer();
        MixinExtrasBootstrap.init();
        // The side is always client here; the mod loader sets it from the dist it runs.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (String config : configs()) Mixins.addConfiguration(config);
        // gotoPhase is not public, hence the reflection; INIT and DEFAULT are entered at once,
        // before the transformer is registered, rather than as the game's start-up advances.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        inst.addTransformer(new Transformer());
        if (REPORT) Runtime.getRuntime().addShutdownHook(new Thread(MixinAgent::report));
    }

    /** The mixin configs named by the mods found on the class path. */
    static List<String> configs() throws IOException {
        List<String> configs = new ArrayList<>();
        Enumeration<URL> tomls = ClassLoader.getSystemClassLoader().getResources("META-INF/neoforge.mods.toml");
        while (tomls.hasMoreElements()) {
            try (InputStream in = tomls.nextElement().openStream()) {
                Matcher m = MIXINS.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (m.find()) if (!configs.contains(m.group(1))) configs.add(m.group(1));
            }
        }
        return configs;
    }

    /** The mixins whose members Mixin merged into a class (it marks each with {@code @MixinMerged(mixin=...)}). */
    private static List<String> mixinsIn(byte[] bytes) {
        Set<String> found = new TreeSet<>();
        AnnotationVisitor merged = new AnnotationVisitor(Opcodes.ASM9) {
            @Override public void visit(String key, Object value) { if ("mixin".equals(key)) found.add(String.valueOf(value)); }
        };
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override public MethodVisitor visitMethod(int access, String n, String d, String sig, String[] ex) {
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override public AnnotationVisitor visitAnnotation(String desc, boolean visible) { return desc.endsWith("/MixinMerged;") ? merged : null; }
                };
            }
            @Override public FieldVisitor visitField(int access, String n, String d, String sig, Object value) {
                return new FieldVisitor(Opcodes.ASM9) {
                    @Override public AnnotationVisitor visitAnnotation(String desc, boolean visible) { return desc.endsWith("/MixinMerged;") ? merged : null; }
                };
            }
        }, ClassReader.SKIP_CODE);
        return new ArrayList<>(found);
    }

    private static void report() {
        long count = APPLIED.values().stream().flatMap(List::stream).distinct().count();
        System.err.println("[mixin] " + count + " mixins applied to " + APPLIED.size() + " classes");
        APPLIED.forEach((target, mixins) -> System.err.println("[mixin]   " + target + " <- " + String.join(", ", mixins)));
        FAILED.forEach(f -> System.err.println("[mixin] FAILED " + f));
    }

    private static final class Transformer implements ClassFileTransformer {
        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
            if (loader == null || redefined != null || className == null) return null;
            for (String skip : SKIP) if (className.startsWith(skip)) return null;
            // Bytes 6 and 7 hold the major version, so anything above 65 (Java 21) is handed back
            // unchanged.
            if (((bytes[6] & 0xFF) << 8 | (bytes[7] & 0xFF)) > Opcodes.V21) return null; // not built for the game (Java 21)
            String name = className.replace('/', '.');
            try {
                byte[] out = transformer.transformClassBytes(name, name, bytes);
                if (out == bytes || out == null) return null;
                if (REPORT) {
                    List<String> mixins = mixinsIn(out);
                    if (!mixins.isEmpty()) synchronized (APPLIED) { APPLIED.put(name, mixins); }
                }
                return out;
            } catch (Throwable t) {
                // The loader would stop the game here; the stand-in logs it and loads the class as it is.
                String cause = t.getMessage();
                for (Throwable c = t.getCause(); c != null; c = c.getCause()) cause = c.getMessage();
                synchronized (APPLIED) { FAILED.add(name + ": " + cause); }
                System.err.println("[mixin] could not apply mixins to " + name + ": " + t + (t.getCause() != null ? " <- " + cause : ""));
                if (REPORT) t.printStackTrace();
                return null;
            }
        }
    }
}
