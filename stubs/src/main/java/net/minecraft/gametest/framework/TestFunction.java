// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.gametest.framework;

import java.util.function.Consumer;
import net.minecraft.world.level.block.Rotation;

/** One runnable game test: its batch, name, structure, limits and body. */
public record TestFunction(String batchName, String testName, String structureName, Rotation rotation, int maxTicks, long setupTicks,
        boolean required, boolean manualOnly, int maxAttempts, int requiredSuccesses, boolean skyAccess, Consumer<GameTestHelper> function) {

    public TestFunction(String batchName, String testName, String structureName, int maxTicks, long setupTicks, boolean required,
            Consumer<GameTestHelper> function) {
        this(batchName, testName, structureName, Rotation.NONE, maxTicks, setupTicks, required, false, 1, 1, false, function);
    }

    public TestFunction(String batchName, String testName, String structureName, Rotation rotation, int maxTicks, long setupTicks,
            boolean required, Consumer<GameTestHelper> function) {
        this(batchName, testName, structureName, rotation, maxTicks, setupTicks, required, false, 1, 1, false, function);
    }

    public void run(GameTestHelper helper) { function.accept(helper); }

    public Rotation getRotation() { return rotation; }

    @Override public String toString() { return testName; }
}
