// Stand-in of the host (the mod loader's mixin service): the Mixin service of the headless launcher.
package launcher.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterConsole;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

/** Classes and their bytes come from the app class loader (the class path); no other transformers. */
public class HostMixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
    private final ClassLoader loader = ClassLoader.getSystemClassLoader();
    private IMixinTransformer transformer;

    @Override public String getName() { return "HostStandIn"; }
    @Override public boolean isValid() { return true; }
    @Override public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() { return MixinEnvironment.CompatibilityLevel.JAVA_22; }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return null; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() { return List.of(); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    /** Mixin's warnings and errors go to the console; its info only with {@code -Dmixin.debug.verbose=true}. */
    @Override protected ILogger createLogger(String name) {
        boolean verbose = Boolean.getBoolean("mixin.debug.verbose");
        return new LoggerAdapterConsole(name) {
            @Override public void log(Level level, String message, Object... params) { if (shown(level)) super.log(level, message, params); }
            @Override public void log(Level level, String message, Throwable t) { if (shown(level)) super.log(level, message, t); }
            // Here a throwable passed to catching is dropped at every level unless verbose, while
            // log still shows warnings and errors.
            @Override public void catching(Level level, Throwable t) { if (verbose) super.catching(level, t); }
            private boolean shown(Level level) { return verbose || level.compareTo(Level.WARN) <= 0; }
        };
    }
    @Override public InputStream getResourceAsStream(String name) { return loader.getResourceAsStream(name); }

    /** Mixin's transformer, made once from the factory that Mixin offers the service. */
    synchronized IMixinTransformer transformer() {
        if (transformer == null) transformer = getInternal(IMixinTransformerFactory.class).createTransformer();
        return transformer;
    }

    // IClassProvider
    @Override public URL[] getClassPath() { return new URL[0]; }
    @Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, true, loader); }
    @Override public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, loader); }
    @Override public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, loader); }

    // IClassBytecodeProvider
    @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true); }
    @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, ClassReader.EXPAND_FRAMES);
    }
    @Override public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        String path = name.replace('.', '/') + ".class";
        InputStream found = loader.getResourceAsStream(path);
        if (found == null && name.matches("(java|javax|jdk|sun)[./].*")) found = Class.forName(name.replace('/', '.'), false, loader).getModule().getResourceAsStream(path); // the JDK's own
        if (found == null) throw new ClassNotFoundException(name);
        try (InputStream in = found) {
            byte[] bytes = in.readAllBytes();
            // The JDK's own classes may be newer than the served ASM reads: Mixin only needs their members,
            // so they are read as Java 21 class files (never defined from these bytes).
            if (((bytes[6] & 0xFF) << 8 | (bytes[7] & 0xFF)) > Opcodes.V21 && !name.startsWith("net.") && !name.startsWith("com.")) {
                // Bytes 6 and 7 hold the class file's major version, so a Java 22 class (66) is
                // read as 65; the test takes in every name outside net. and com., not only the
                // JDK's.
                bytes = bytes.clone();
                bytes[6] = 0;
                bytes[7] = (byte) Opcodes.V21;
            }
            ClassNode node = new ClassNode();
            new ClassReader(bytes).accept(node, readerFlags);
            return node;
        }
    }
}
