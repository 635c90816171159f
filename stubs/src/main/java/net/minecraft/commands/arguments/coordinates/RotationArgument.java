// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;

/** A rotation: yaw then pitch, each absolute or ~relative (to the entity's own); x() is the yaw, y() the pitch. */
public class RotationArgument implements ArgumentType<WorldCoordinates> {
    public static RotationArgument rotation() { return new RotationArgument(); }

    public static WorldCoordinates getRotation(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, WorldCoordinates.class);
    }

    @Override
    public WorldCoordinates parse(StringReader reader) throws CommandSyntaxException {
        WorldCoordinate yaw = WorldCoordinate.parseDouble(reader, false);
        reader.expect(' ');
        return new WorldCoordinates(yaw, WorldCoordinate.parseDouble(reader, false), new WorldCoordinate(true, 0.0D));
    }
}
