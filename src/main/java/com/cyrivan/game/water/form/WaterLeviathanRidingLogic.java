/*
 * This class decides who may ride a Leviathan player, keeps or ejects riders, and finds dismount
 * spots. On the server, interact boards a rider through canBoard and tags the rider's persistent
 * data with the host's UUID under HOST_TAG. tick rechecks every tagged passenger on each call,
 * ejects any that is no longer authorized or whose seated box is blocked, and drops a stale tag
 * from the host itself. canBoard, tick and dismount all test space through clearAt.
 */
package com.cyrivan.game.water.form;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// Authorizes and secures rides on a Leviathan host.
public final class WaterLeviathanRidingLogic {
    /**
     * Persistent-data key stored on a rider, holding the host's UUID, that marks rides started by
     * interact and so policed by tick.
     */
    public static final String HOST_TAG = "cyrivan_leviathan_mount";

    private WaterLeviathanRidingLogic() {
    }

    /// Sends the host's full passenger state to the host.
    public static void syncHostPassengers(Player host, Entity changedPassenger) {
        // Because && binds tighter than ||, the packet goes when the server host is still a
        // Leviathan or when the passenger carries this host's tag.
        if (host instanceof ServerPlayer serverHost
                && (WaterFormLogic.isLeviathan(host) || changedPassenger.getPersistentData().hasUUID(HOST_TAG)
                && changedPassenger.getPersistentData().getUUID(HOST_TAG).equals(host.getUUID()))) {
            serverHost.connection.send(new ClientboundSetPassengersPacket(host));
        }
    }

    public static boolean authorized(Player host, Entity rider) {
        // Riders must be other living, non-spectating players in the same level; the host must be
        // a living, non-spectating Leviathan that is not riding, not clinging, and has moisture
        // that allows carrying.
        if (!(rider instanceof Player humanRider) || host == rider
                || !host.isAlive() || !rider.isAlive() || host.isSpectator()
                || humanRider.isSpectator() || host.isPassenger() || host.level() != rider.level()
                || !WaterFormLogic.isLeviathan(host) || WaterLeviathanClingLogic.isClinging(host.getUUID())
                || !WaterLeviathanMoistureProfile.canCarry(WaterFormLogic.getLeviathanMoisture(host))) {
            return false;
        }
        return host.getItemBySlot(EquipmentSlot.CHEST).is(Items.SADDLE);
    }

    public static boolean canBoard(Player host, Entity rider) {
        // A single rider at a time; space is tested where the rider's feet land when seated, the
        // seat minus the rider's attachment point.
        return host.getPassengers().isEmpty()
                && authorized(host, rider)
                && clearAt(host, rider, seat(host).subtract(rider.getVehicleAttachmentPoint(host)));
    }

    public static InteractionResult interact(Player rider, Player host, InteractionHand hand) {
        // PASS lets other interactions run for non-Leviathan hosts, non-empty hands, sneaking
        // riders or riders already mounted.
        if (!WaterFormLogic.isLeviathan(host) || !rider.getItemInHand(hand).isEmpty()
                || rider.isShiftKeyDown() || rider.isPassenger()) {
            return InteractionResult.PASS;
        }
        // The client answers SUCCESS without checks; only the server decides the ride.
        if (host.level().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (canBoard(host, rider) && rider.startRiding(host)) {
            // The tag is written only after startRiding succeeds, so tick polices only rides begun
            // here.
            rider.getPersistentData().putUUID(HOST_TAG, host.getUUID());
            return InteractionResult.CONSUME;
        }
        rider.displayClientMessage(Component.translatable("cyrivan.water.riding.denied"), true);
        return InteractionResult.FAIL;
    }

    public static void tick(ServerPlayer host) {
        // A host that was itself a rider loses its tag once it no longer rides the entity the tag
        // names.
        if (host.getPersistentData().hasUUID(HOST_TAG)
                && (host.getVehicle() == null
                || !host.getVehicle().getUUID().equals(host.getPersistentData().getUUID(HOST_TAG)))) {
            host.getPersistentData().remove(HOST_TAG);
        }
        if (!host.isVehicle()) {
            return;
        }
        // Iterates over a copy because stopRiding changes the host's passenger list.
        for (Entity passenger : List.copyOf(host.getPassengers())) {
            // Passengers without this host's UUID are left alone, so rides started elsewhere are
            // never ejected here.
            if (!passenger.getPersistentData().hasUUID(HOST_TAG)
                    || !passenger.getPersistentData().getUUID(HOST_TAG).equals(host.getUUID())) {
                continue;
            }
            if (!authorized(host, passenger)
                    || !clearAt(host, passenger, seat(host).subtract(passenger.getVehicleAttachmentPoint(host)))) {
                passenger.stopRiding();
                // The tag is kept if the rider is somehow still on this host, so the next tick
                // checks it again.
                if (passenger.getVehicle() != host) {
                    passenger.getPersistentData().remove(HOST_TAG);
                }
            }
        }
    }

    public static Vec3 seat(Player host) {
        // A multipart player's saddle offset takes priority; it is null whenever the multipart
        // state is not in free-swimming pose.
        Vec3 saddleOffset = host instanceof LeviathanMultipartPlayer multipart
                ? multipart.cyrivan$leviathanSaddleOffset()
                : null;
        if (saddleOffset != null) {
            return host.position().add(saddleOffset);
        }
        EntityDimensions dimensions = WaterFormLogic.getLeviathanBodyDimensions(host);
        // Fallback seat height is 85% of body height, e.g. 4.0 gives 3.4 above the feet, or the
        // player's box height when there are no body dimensions.
        double height = dimensions == null ? host.getBbHeight() : dimensions.height() * 0.85;
        return host.position().add(0.0, height, 0.0);
    }

    /// Finds nearby standing space for the rider,
    /// never placing the rider into unloaded terrain or a hazardous material.
    public static Vec3 dismount(Player host, LivingEntity rider) {
        Vec3 center = rider.position();
        // Levels are tried in the order same, one up, one down, two up; on each, the centre comes
        // first, then rings at 1.5 and 2.5 blocks.
        for (int vertical : new int[]{0, 1, -1, 2}) {
            for (double radius : new double[]{0.0, 1.5, 2.5}) {
                int samples = radius == 0.0 ? 1 : 8;
                for (int sample = 0; sample < samples; sample++) {
                    // Ring points are 45 degrees apart, eight per ring.
                    double angle = sample * Math.PI / 4.0;
                    Vec3 candidate = center.add(Math.cos(angle) * radius, vertical, Math.sin(angle) * radius);
                    if (clearAt(host, rider, candidate)) {
                        // Fall distance is reset only when a clear spot is returned.
                        rider.resetFallDistance();
                        return candidate;
                    }
                }
            }
        }
        // If none of the 68 candidates (17 per level across 4 levels) is clear, the rider's
        // current position is returned unchanged.
        return center;
    }

    private static boolean clearAt(Player host, Entity rider, Vec3 feet) {
        Level level = host.level();
        // The rider's box is shifted so that its position lands on the candidate feet.
        AABB bounds = rider.getBoundingBox().move(feet.subtract(rider.position()));
        // Boxes outside build height or the world border, with non-finite size, or over 8 blocks
        // on any axis are rejected; the size cap also limits the block scan below.
        if (bounds.minY < level.getMinBuildHeight() || bounds.maxY > level.getMaxBuildHeight()
                || !level.getWorldBorder().isWithinBounds(bounds)
                || !Double.isFinite(bounds.getSize())
                || bounds.getXsize() > 8.0 || bounds.getYsize() > 8.0 || bounds.getZsize() > 8.0) {
            return false;
        }
        BlockPos minimum = BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ);
        BlockPos maximum = BlockPos.containing(bounds.maxX, bounds.maxY, bounds.maxZ);
        // Every block the box touches must be loaded and free of lava and fire before entity and
        // block collision is checked.
        for (BlockPos position : BlockPos.betweenClosed(minimum, maximum)) {
            if (!level.hasChunkAt(position)
                    || level.getFluidState(position).is(FluidTags.LAVA)
                    || level.getBlockState(position).is(BlockTags.FIRE)) {
                return false;
            }
        }
        return level.noCollision(rider, bounds);
    }
}
