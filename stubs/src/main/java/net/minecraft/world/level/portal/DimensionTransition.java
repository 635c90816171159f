// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record DimensionTransition(ServerLevel newLevel, Vec3 pos, Vec3 speed, float yRot, float xRot, boolean missingRespawnBlock, PostDimensionTransition postDimensionTransition) {
    public static final PostDimensionTransition DO_NOTHING = entity -> {};
    /**
     * This and PLACE_PORTAL_TICKET do nothing here; the game's play the portal sound for a player
     * and add a portal ticket.
     */
    public static final PostDimensionTransition PLAY_PORTAL_SOUND = entity -> {};
    public static final PostDimensionTransition PLACE_PORTAL_TICKET = entity -> {};

    public DimensionTransition(ServerLevel newLevel, Vec3 pos, Vec3 speed, float yRot, float xRot, PostDimensionTransition post) {
        this(newLevel, pos, speed, yRot, xRot, false, post);
    }
    public DimensionTransition(ServerLevel newLevel, Entity entity, PostDimensionTransition post) {
        this(newLevel, newLevel.getSharedSpawnPos().getBottomCenter(), Vec3.ZERO, 0.0F, 0.0F, false, post);
    }

    @FunctionalInterface
    public interface PostDimensionTransition {
        void onTransition(Entity entity);
        default PostDimensionTransition then(PostDimensionTransition next) { return e -> { onTransition(e); next.onTransition(e); }; }
    }
}
