// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

/** A position: three numbers, each absolute or ~relative; whole numbers are centred on the block. */
public class Vec3Argument implements ArgumentType<Coordinates> {
    private static final Collection<String> EXAMPLES = List.of("0 0 0", "~ ~ ~", "0.1 -0.5 .9", "~0.5 ~1 ~-5");
    private final boolean centerCorrect;

    public Vec3Argument(boolean centerCorrect) { this.centerCorrect = centerCorrect; }

    public static Vec3Argument vec3() { return new Vec3Argument(true); }

    public static Vec3Argument vec3(boolean centerCorrect) { return new Vec3Argument(centerCorrect); }

    public static Vec3 getVec3(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getPosition(context.getSource());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException { return WorldCoordinates.parseDouble(reader, centerCorrect); }

    @Override public Collection<String> getExamples() { return EXAMPLES; }
}
