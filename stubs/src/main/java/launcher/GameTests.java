// Stand-in of the host (the game-test registry's part): finds the mods' GameTests as the loader does.
package launcher;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Registers the test functions of every class that a mod marks {@code @GameTestHolder(namespace)}:
 * each static {@code @GameTest} method becomes a function named {@code class.method} (lower case)
 * whose template is {@code namespace:template} (the test's {@code templateNamespace} if it names one;
 * {@code class.} before the template unless {@code @PrefixGameTestTemplate(false)}), and each
 * {@code @GameTestGenerator} method is called for the functions it makes. As the loader does, only
 * the namespaces named in the system property {@code neoforge.enabledGameTestNamespaces}
 * (comma-separated) are registered when it is set; all of them when it is not.
 */
public final class GameTests {
    private GameTests() {
    }

    /** The functions that the mods on the class path register, by the namespace of their holder. */
    public static Map<String, List<TestFunction>> byNamespace() throws IOException, ReflectiveOperationException {
        return byNamespace(ModLoader.find());
    }

    static Map<String, List<TestFunction>> byNamespace(List<ModLoader.FoundMod> mods) throws ReflectiveOperationException {
        Set<String> enabled = new HashSet<>();
        for (String namespace : System.getProperty("neoforge.enabledGameTestNamespaces", "").split(",")) {
            if (!namespace.isBlank()) {
                enabled.add(namespace.trim());
            }
        }
        Map<String, List<TestFunction>> functions = new LinkedHashMap<>();
        for (ModLoader.FoundMod mod : mods) {
            for (String holder : mod.gameTestHolders()) {
                Class<?> type = Class.forName(holder, true, GameTests.class.getClassLoader());
                String namespace = type.getAnnotation(GameTestHolder.class).value();
                if (!enabled.isEmpty() && !enabled.contains(namespace)) {
                    continue;
                }
                List<TestFunction> registered = functions.computeIfAbsent(namespace, key -> new ArrayList<>());
                PrefixGameTestTemplate prefix = type.getAnnotation(PrefixGameTestTemplate.class);
                for (Method method : type.getDeclaredMethods()) {
                    if (!Modifier.isStatic(method.getModifiers())) {
                        continue;
                    }
                    GameTest test = method.getAnnotation(GameTest.class);
                    if (test != null) {
                        String name = (type.getSimpleName() + "." + method.getName()).toLowerCase(Locale.ROOT);
                        PrefixGameTestTemplate own = method.getAnnotation(PrefixGameTestTemplate.class);
                        boolean prefixed = own != null ? own.value() : prefix == null || prefix.value();
                        String template = (prefixed ? type.getSimpleName().toLowerCase(Locale.ROOT) + "." : "")
                                + (test.template().isEmpty() ? method.getName().toLowerCase(Locale.ROOT) : test.template());
                        String structure = (test.templateNamespace().isEmpty() ? namespace : test.templateNamespace()) + ":" + template;
                        registered.add(new TestFunction(test.batch(), name, structure, Rotation.values()[test.rotationSteps() & 3],
                                test.timeoutTicks(), test.setupTicks(), test.required(), test.manualOnly(), test.attempts(),
                                test.requiredSuccesses(), test.skyAccess(), helper -> invoke(method, helper)));
                    } else if (method.isAnnotationPresent(GameTestGenerator.class)) {
                        method.setAccessible(true);
                        @SuppressWarnings("unchecked")
                        Collection<TestFunction> made = (Collection<TestFunction>) method.invoke(null);
                        registered.addAll(made);
                    }
                }
            }
        }
        return functions;
    }

    static List<String> register(List<ModLoader.FoundMod> mods) throws ReflectiveOperationException {
        List<String> names = new ArrayList<>();
        for (List<TestFunction> functions : byNamespace(mods).values()) {
            for (TestFunction function : functions) {
                names.add(function.testName());
            }
        }
        return names;
    }

    private static void invoke(Method method, Object helper) {
        try {
            method.setAccessible(true);
            method.invoke(null, helper);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
        }
    }
}
