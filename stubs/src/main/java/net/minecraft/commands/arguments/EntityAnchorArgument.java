// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Offers no suggestions, unlike the game, which suggests feet and eyes.
 */
public class EntityAnchorArgument implements ArgumentType<EntityAnchorArgument.Anchor> {
    private static final DynamicCommandExceptionType ERROR_INVALID = new DynamicCommandExceptionType(
            name -> Component.translatableWithFallback("argument.anchor.invalid", "Invalid entity anchor position %s", name));

    public enum Anchor {
        FEET("feet"),
        EYES("eyes");

        private final String name;

        Anchor(String name) { this.name = name; }

        public static Anchor getByName(String name) {
            for (Anchor anchor : values()) if (anchor.name.equals(name)) return anchor;
            return null;
        }

        /** The point of the entity this anchor names. */
        public Vec3 apply(Entity entity) { return this == EYES ? entity.getEyePosition() : entity.position(); }

        /**
         * Starts from the entity's own position; the game adds eye height to the source's position
         * instead.
         */
        public Vec3 apply(CommandSourceStack source) {
            Entity entity = source.getEntity();
            return entity == null ? source.getPosition() : apply(entity);
        }
    }

    public static EntityAnchorArgument anchor() { return new EntityAnchorArgument(); }

    @Override
    public Anchor parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String name = reader.readUnquotedString();
        Anchor anchor = Anchor.getByName(name);
        if (anchor == null) {
            reader.setCursor(start);
            throw ERROR_INVALID.createWithContext(reader, name);
        }
        return anchor;
    }
}
