// Stand-in of the host (the game-test registry's part): finds the mods' GameTests as the loader does.
package launcher;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.TestFunction;

/**
 * Registers the test functions of every class that a mod marks {@code @GameTestHolder(modId)}:
 * each static {@code @GameTest} method becomes a function named {@code class.method} (lower case),
 * and each {@code @GameTestGenerator} method is called for the functions it makes.
 */
final class GameTests {
    private GameTests() {
    }

    static List<TestFunction> functions(List<ModLoader.FoundMod> mods) throws ReflectiveOperationException {
        List<TestFunction> functions = new ArrayList<>();
        for (ModLoader.FoundMod mod : mods) {
            for (String holder : mod.gameTestHolders()) {
                Class<?> type = Class.forName(holder, true, GameTests.class.getClassLoader());
                for (Method method : type.getDeclaredMethods()) {
                    if (!Modifier.isStatic(method.getModifiers())) {
                        continue;
                    }
                    GameTest test = method.getAnnotation(GameTest.class);
                    if (test != null) {
                        String name = (type.getSimpleName() + "." + method.getName()).toLowerCase(Locale.ROOT);
                        functions.add(new TestFunction(test.batch(), name, mod.modId() + ":" + name, test.timeoutTicks(),
                                test.setupTicks(), test.required(), helper -> invoke(method, helper)));
                    } else if (method.isAnnotationPresent(GameTestGenerator.class)) {
                        method.setAccessible(true);
                        @SuppressWarnings("unchecked")
                        Collection<TestFunction> made = (Collection<TestFunction>) method.invoke(null);
                        functions.addAll(made);
                    }
                }
            }
        }
        return functions;
    }

    static List<String> register(List<ModLoader.FoundMod> mods) throws ReflectiveOperationException {
        List<String> names = new ArrayList<>();
        for (TestFunction function : functions(mods)) {
            names.add(function.testName());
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
