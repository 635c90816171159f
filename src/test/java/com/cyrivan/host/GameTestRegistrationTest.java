/*
 * Tests that the launcher, run with "--gametests", prints one registered GameTest name per line,
 * and that generated copies land in the readiness namespace with their own batch and structure.
 * Standard output is swapped for a buffer around the launcher call and restored in a finally
 * block. Both tests call TestGame.get() before reading any registration.
 */
package com.cyrivan.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.cyrivan.TestGame;

import launcher.GameTests;
import launcher.Launcher;
import net.minecraft.gametest.framework.TestFunction;
import org.junit.jupiter.api.Test;

/** The host finds the mod's GameTest holders and registers their functions and the generated ones. */
class GameTestRegistrationTest {
    /**
     * Namespace of the generated copies. It is also the prefix of their structure name, giving
     * "cyrivan_spirit_readiness_test:empty".
     */
    private static final String READINESS = "cyrivan_spirit_readiness_test";

    @Test
    void launcherRegistersHolderAndGeneratedGameTests() throws Exception {
        // The returned game is not kept; only the call matters before the launcher runs.
        TestGame.get();
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush on a UTF-8 stream makes each println reach the buffer, which is decoded below
        // with the same charset.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            Launcher.main(new String[] {"--gametests"});
        } finally {
            // Restoring in finally keeps the real console for later tests even when main throws.
            System.setOut(console);
        }
        List<String> names = printed.toString(StandardCharsets.UTF_8).lines().toList();
        assertTrue(names.contains("spiritfaithreadinessgametests.newwaterfollowerlevelsatanoceanmatwithoutanaltar"));
        assertTrue(names.contains("torchbreakergametests.workerreachesanupperwalltorch"));
        // A lower bound rather than an exact count, so adding tests does not break this check.
        assertTrue(names.size() > 600, "only " + names.size() + " GameTests registered");
        // faithJourneys re-registers other holders' tests in the readiness namespace, batch "readiness_<batch>".
        TestFunction generated = find(GameTests.byNamespace().get(READINESS), "spiritmeditationgametests.operatorscanenterandstayinthespiritrealminsurvival");
        // The batch name is the failure message, so a wrong batch shows itself.
        assertTrue(generated.batchName().startsWith("readiness_"), generated.batchName());
        assertEquals(READINESS + ":empty", generated.structureName());
    }

    @Test
    void generatorKeepsOnlyTheWispBatchesItNames() throws Exception {
        TestGame.get();
        List<String> readiness = GameTests.byNamespace().get(READINESS).stream()
                .filter(function -> function.batchName().startsWith("readiness_water_wisp")).map(TestFunction::testName).toList();
        assertTrue(readiness.contains("waterwispgametests.operatortriggerspawnsaswimmerwithoutconsumingattention"));
        // One water wisp test is copied and another is not, so the generator picks tests by name
        // rather than copying a whole holder.
        assertFalse(readiness.contains("waterwispgametests.swimmernavigatesaroundstonewithoutphasingordrowning"));
    }

    /**
     * A linear search that throws AssertionError with the missing name, so the test fails with a
     * readable message instead of NoSuchElementException.
     */
    private static TestFunction find(List<TestFunction> functions, String name) {
        return functions.stream().filter(function -> function.testName().equals(name)).findFirst()
                .orElseThrow(() -> new AssertionError(name + " is not registered"));
    }
}
