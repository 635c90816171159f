package com.cyrivan.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.cyrivan.TestGame;

import launcher.GameTests;
import launcher.Launcher;
import net.minecraft.gametest.framework.TestFunction;
import org.junit.jupiter.api.Test;

/** Job 40: the host finds the mod's GameTest holders and registers their functions and the generated ones. */
class GameTestRegistrationTest {
    private static final String READINESS = "cyrivan_spirit_readiness_test";

    @Test
    void launcherRegistersHolderAndGeneratedGameTests() throws Exception {
        TestGame.get();
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            Launcher.main(new String[] {"--gametests"});
        } finally {
            System.setOut(console);
        }
        List<String> names = printed.toString(StandardCharsets.UTF_8).lines().toList();
        assertTrue(names.contains("spiritfaithreadinessgametests.newwaterfollowerlevelsatanoceanmatwithoutanaltar"));
        assertTrue(names.contains("torchbreakergametests.workerreachesanupperwalltorch"));
        assertTrue(names.size() > 600, "only " + names.size() + " GameTests registered");
        // faithJourneys re-registers other holders' tests in the readiness namespace, batch "readiness_<batch>".
        TestFunction generated = find(GameTests.byNamespace().get(READINESS), "spiritmeditationgametests.operatorscanenterandstayinthespiritrealminsurvival");
        assertTrue(generated.batchName().startsWith("readiness_"), generated.batchName());
        assertEquals(READINESS + ":empty", generated.structureName());
    }

    @Test
    void namesAreUniqueInEachNamespaceAndTemplatesFollowTheHolder() throws Exception {
        TestGame.get();
        Map<String, List<TestFunction>> byNamespace = GameTests.byNamespace();
        for (Map.Entry<String, List<TestFunction>> namespace : byNamespace.entrySet()) {
            Set<String> seen = new HashSet<>();
            for (TestFunction function : namespace.getValue()) {
                assertTrue(seen.add(function.testName()), "duplicate " + function.testName() + " in " + namespace.getKey());
            }
        }
        // @PrefixGameTestTemplate(false): the template is the holder namespace's own, unprefixed.
        assertEquals("cyrivan:test/torch_breaker_empty", find(byNamespace.get("cyrivan"),
                "torchbreakergametests.workerreachesanupperwalltorch").structureName());
        // templateNamespace overrides the holder's namespace.
        assertEquals("cyrivan_rift_safety_test:empty", find(byNamespace.get("cyrivan_fire_wisp_test"),
                "firewispgametests.guidereacheshearthandwaitsforvoluntaryentry").structureName());
    }

    @Test
    void generatorKeepsOnlyTheWispBatchesItNames() throws Exception {
        TestGame.get();
        List<String> readiness = GameTests.byNamespace().get(READINESS).stream()
                .filter(function -> function.batchName().startsWith("readiness_water_wisp")).map(TestFunction::testName).toList();
        assertTrue(readiness.contains("waterwispgametests.operatortriggerspawnsaswimmerwithoutconsumingattention"));
        assertFalse(readiness.contains("waterwispgametests.swimmernavigatesaroundstonewithoutphasingordrowning"));
    }

    private static TestFunction find(List<TestFunction> functions, String name) {
        return functions.stream().filter(function -> function.testName().equals(name)).findFirst()
                .orElseThrow(() -> new AssertionError(name + " is not registered"));
    }
}
