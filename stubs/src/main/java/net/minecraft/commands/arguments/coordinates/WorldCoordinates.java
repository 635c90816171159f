// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public record WorldCoordinates(WorldCoordinate x, WorldCoordinate y, WorldCoordinate z) implements Coordinates {
    public static final SimpleCommandExceptionType ERROR_NOT_COMPLETE = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.pos3d.incomplete", "Incomplete (expected 3 coordinates)"));
    public static final SimpleCommandExceptionType ERROR_MIXED_TYPE = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.pos.mixed", "Cannot mix world & local coordinates (everything must either use ^ or not)"));

    @Override
    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 origin = source.getPosition();
        return new Vec3(x.get(origin.x), y.get(origin.y), z.get(origin.z));
    }

    @Override public boolean isXRelative() { return x.isRelative(); }
    @Override public boolean isYRelative() { return y.isRelative(); }
    @Override public boolean isZRelative() { return z.isRelative(); }

    public static WorldCoordinates parseInt(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        WorldCoordinate x = WorldCoordinate.parseInt(reader);
        if (!reader.canRead() || reader.peek() != ' ') { reader.setCursor(start); throw ERROR_NOT_COMPLETE.createWithContext(reader); }
        reader.skip();
        WorldCoordinate y = WorldCoordinate.parseInt(reader);
        if (!reader.canRead() || reader.peek() != ' ') { reader.setCursor(start); throw ERROR_NOT_COMPLETE.createWithContext(reader); }
        reader.skip();
        WorldCoordinate z = WorldCoordinate.parseInt(reader);
        return new WorldCoordinates(x, y, z);
    }

    public static WorldCoordinates parseDouble(StringReader reader, boolean centerCorrect) throws CommandSyntaxException {
        int start = reader.getCursor();
        WorldCoordinate x = WorldCoordinate.parseDouble(reader, centerCorrect);
        if (!reader.canRead() || reader.peek() != ' ') { reader.setCursor(start); throw ERROR_NOT_COMPLETE.createWithContext(reader); }
        reader.skip();
        WorldCoordinate y = WorldCoordinate.parseDouble(reader, false);
        if (!reader.canRead() || reader.peek() != ' ') { reader.setCursor(start); throw ERROR_NOT_COMPLETE.createWithContext(reader); }
        reader.skip();
        WorldCoordinate z = WorldCoordinate.parseDouble(reader, centerCorrect);
        return new WorldCoordinates(x, y, z);
    }

    public static WorldCoordinates absolute(double x, double y, double z) {
        return new WorldCoordinates(new WorldCoordinate(false, x), new WorldCoordinate(false, y), new WorldCoordinate(false, z));
    }

    public static WorldCoordinates current() {
        return new WorldCoordinates(new WorldCoordinate(true, 0.0D), new WorldCoordinate(true, 0.0D), new WorldCoordinate(true, 0.0D));
    }
}
