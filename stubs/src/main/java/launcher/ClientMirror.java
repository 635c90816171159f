// Stand-in of the host (the server's entity tracking and chunk sending): the client level mirrors the server's.
package launcher;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.netty.buffer.Unpooled;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Each tick, what the server sends a client about the level of its dimension: the entities in
 * tracking range (added with their synced data, moved, their changed data, their vehicle, removed),
 * the blocks (read from that level; the chunks in the player's view distance loaded as they come
 * into it and unloaded as they leave) and the block entities near the player (their update tag).
 */
final class ClientMirror {
    private static final double RANGE = 64.0D;
    private final Set<Integer> mirrored = new HashSet<>();
    private Set<ChunkPos> chunks = Set.of();

    void update(ServerLevel server, ClientLevel client, LocalPlayer local, ServerPlayer self) {
        client.readBlocksFrom(server);
        // The chunks within the player's view distance: those coming into it are loaded, those leaving it unloaded.
        int view = Math.min(self.requestedViewDistance(), self.server.getPlayerList().getViewDistance());
        ChunkPos centre = self.chunkPosition();
        Set<ChunkPos> inView = new HashSet<>();
        for (int x = -view; x <= view; x++) {
            for (int z = -view; z <= view; z++) inView.add(new ChunkPos(centre.x + x, centre.z + z));
        }
        for (ChunkPos chunk : chunks) {
            if (!inView.contains(chunk)) client.unload(client.getChunk(chunk.x, chunk.z));
        }
        for (ChunkPos chunk : inView) {
            if (!chunks.contains(chunk)) client.onChunkLoaded(chunk);
        }
        chunks = inView;
        Set<Integer> seen = new HashSet<>();
        for (Entity entity : server.getAllEntities()) {
            if (entity == self || entity.distanceToSqr(self) > RANGE * RANGE) continue;
            List<SynchedEntityData.DataValue<?>> changed = entity.getEntityData().packDirty();
            Entity copy = client.getEntity(entity.getId());
            if (copy == null || !mirrored.contains(copy.getId())) {
                copy = entity instanceof Player player ? new RemotePlayer(client, player.getGameProfile()) : entity.getType().create(client);
                if (copy == null) continue;
                copy.setId(entity.getId());
                copy.setUUID(entity.getUUID());
                copy.moveTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
                changed = entity.getEntityData().getNonDefaultValues();
                if (!client.addFreshEntity(copy)) continue;
            }
            seen.add(entity.getId());
            if (changed != null) copy.getEntityData().assignValues(changed.stream().<SynchedEntityData.DataValue<?>>map(v -> sent(v, server)).toList());
            copy.setOldPosAndRot();
            copy.setPos(entity.getX(), entity.getY(), entity.getZ());
            copy.setYRot(entity.getYRot());
            copy.setXRot(entity.getXRot());
            copy.setYHeadRot(entity.getYHeadRot());
            copy.setDeltaMovement(entity.getDeltaMovement());
            copy.setOnGround(entity.onGround());
        }
        for (Integer id : List.copyOf(mirrored)) {
            if (!seen.contains(id)) client.removeEntity(id, Entity.RemovalReason.DISCARDED);
        }
        mirrored.retainAll(seen);
        mirrored.addAll(seen);
        // Vehicles: who rides what, the local player too.
        for (Entity copy : client.entitiesForStandIn()) {
            Entity entity = copy == local ? self : server.getEntity(copy.getId());
            if (entity == null || copy != local && !mirrored.contains(copy.getId())) continue;
            Entity vehicle = entity.getVehicle() == null ? null : client.getEntity(entity.getVehicle().getId());
            if (copy.getVehicle() != vehicle) {
                copy.stopRiding();
                if (vehicle != null) copy.startRiding(vehicle, true);
            }
        }
        // Block entities near the player: made on the client and given their update tag.
        for (BlockEntity blockEntity : server.blockEntitiesForStandIn()) {
            if (!blockEntity.getBlockPos().closerToCenterThan(self.position(), RANGE)) continue;
            BlockEntity copy = client.getBlockEntity(blockEntity.getBlockPos());
            if (copy == null || copy.getType() != blockEntity.getType()) {
                copy = blockEntity.getType().create(blockEntity.getBlockPos(), blockEntity.getBlockState());
                if (copy == null) continue;
                client.setBlockEntity(copy);
            }
            copy.setBlockState(blockEntity.getBlockState());
            copy.handleUpdateTag(blockEntity.getUpdateTag(server.registryAccess()), server.registryAccess());
        }
        for (BlockEntity copy : client.blockEntitiesForStandIn()) {
            BlockEntity original = server.getBlockEntity(copy.getBlockPos());
            if (original == null || original.getType() != copy.getType()) client.removeBlockEntity(copy.getBlockPos());
        }
    }

    /** A synced value as the client reads it: written with its serializer's codec and read back. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static SynchedEntityData.DataValue<?> sent(SynchedEntityData.DataValue value, ServerLevel server) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        value.serializer().codec().encode(buf, value.value());
        return new SynchedEntityData.DataValue(value.id(), value.serializer(), value.serializer().codec().decode(buf));
    }
}
