/*
 * During entity highlight rendering, this class outlines the one block shape of a player's
 * rooted-plant disguise that the viewer's look ray hits first. It reads the player's rooted parts
 * from client state and builds each part's collision shape in the disguise's local block grid. It
 * then maps the camera eye and the reach end into that frame using the disguise yaw, and lets
 * RootedPlantSelection pick the nearest hit. That shape's edges are drawn as translucent black
 * lines under a pose built from the same position and yaw.
 */
package com.cyrivan.client.renderer.plant;

import com.cyrivan.client.renderer.player.GodPlayerDisguiseRenderer;
import com.cyrivan.client.ui.plant.RootedPlantClientState;
import com.cyrivan.game.plant.root.RootedPlantSelection;
import com.mojang.math.Axis;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;

public final class RootedPlantSelectionRenderer {
    private RootedPlantSelectionRenderer() {}

    public static void onHighlight(final RenderHighlightEvent.Entity event) {
        final var client = Minecraft.getInstance();
        final var level = client.level;
        if (level == null || client.player == null || client.options.hideGui) return;
        // Skips non-players, the camera's own entity, players invisible to the viewer, and any
        // dimension other than the one the rooted-plant state belongs to.
        if (!(event.getTarget().getEntity() instanceof Player target) || target == event.getCamera().getEntity()
            || target.isInvisibleTo(client.player) || !level.dimension().location().equals(RootedPlantClientState.dimensionId())) return;
        final var parts = RootedPlantClientState.rootedParts(target.getUUID());
        if (parts.isEmpty()) return;
        final var partialTick = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Interpolated position plus the renderer offset and the disguise's vertical lift, so the
        // outline lines up with where the disguise is drawn.
        final var targetPosition = target.getPosition(partialTick)
            .add(client.getEntityRenderDispatcher().getRenderer(target).getRenderOffset(target, partialTick))
            .add(0, GodPlayerDisguiseRenderer.rootedPlantVerticalOffset(target), 0);

        final var shapes = new ArrayList<VoxelShape>(parts.size());
        final var context = CollisionContext.of(client.player);
        for (final var part : parts) {
            final var state = part.blockState();
            // Parts without a block state contribute no shape, so shape indices count only parts
            // that have one.
            if (state == null) continue;
            final var position = target.blockPosition().offset(part.x(), part.y(), part.z());
            // The block's model offset at its world cell is subtracted unless the disguise
            // renderer draws without that offset, and the shape is moved into the part's cell.
            final var offset = GodPlayerDisguiseRenderer.usesRootedPlantBlockOffset(target)
                ? Vec3.ZERO : state.getOffset(level, position);
            shapes.add(state.getShape(level, position, context)
                .move(part.x() - offset.x, part.y() - offset.y, part.z() - offset.z));
        }

        final var cameraPosition = event.getCamera().getPosition();
        final var orientation = GodPlayerDisguiseRenderer.rootedPlantYaw(target);
        final var eye = RootedPlantSelection.toLocal(cameraPosition, targetPosition, orientation);
        // The ray runs from the camera along the view vector for the player's entity interaction
        // range.
        final var reach = cameraPosition.add(event.getCamera().getEntity().getViewVector(partialTick)
            .scale(client.player.entityInteractionRange()));
        final var end = RootedPlantSelection.toLocal(reach, targetPosition, orientation);
        final var selected = RootedPlantSelection.closest(shapes, eye, end);
        // A negative index means the ray hit no shape.
        if (selected < 0) return;

        final var pose = event.getPoseStack();
        // The finally block pops the pose even if drawing throws, keeping the shared pose stack
        // balanced.
        pose.pushPose();
        try {
            final var offset = targetPosition.subtract(cameraPosition);
            pose.translate(offset.x, offset.y, offset.z);
            // The pose mirrors the shapes' local frame: disguise origin, then a rotation by the
            // negated yaw, then a half-block shift on x and z.
            pose.mulPose(Axis.YP.rotationDegrees(-orientation));
            pose.translate(-0.5, 0, -0.5);
            final var buffer = event.getMultiBufferSource().getBuffer(RenderType.lines());
            final var last = pose.last();
            // Each edge becomes two vertices at 40% black, with the normalized edge direction as
            // the normal for the lines render type.
            shapes.get(selected).forAllEdges((x1, y1, z1, x2, y2, z2) -> {
                final var normal = new Vec3(x2 - x1, y2 - y1, z2 - z1).normalize();
                buffer.addVertex(last, (float) x1, (float) y1, (float) z1).setColor(0.0f, 0.0f, 0.0f, 0.4f)
                    .setNormal(last, (float) normal.x, (float) normal.y, (float) normal.z);
                buffer.addVertex(last, (float) x2, (float) y2, (float) z2).setColor(0.0f, 0.0f, 0.0f, 0.4f)
                    .setNormal(last, (float) normal.x, (float) normal.y, (float) normal.z);
            });
        } finally {
            pose.popPose();
        }
    }
}
