/*
 * Keeps the latest soul snapshot from the server and turns it into per-player views and a tint for
 * each face of a dream scene. accept replaces the stored souls, views filters nearby visible
 * players that have a soul, and tick spreads each faithful soul's colour onto nearby faces through
 * a grid of four-block cells, storing the result that color reads. The cached arrays and cell
 * index belong to one scene at a time and are rebuilt when tick sees a different scene; reset
 * drops everything.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.game.alignment.FaithColors;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.spirit.SpiritSoulPolicy;
import com.cyrivan.network.SpiritSoulSnapshotPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public final class SpiritSoulClient {
    /**
     * A visible soul: its player, position interpolated for the frame, faith, and packed RGB
     * colour.
     */
    record View(AbstractClientPlayer player, Vec3 position, GodType faith, int color) { }

    /**
     * Keyed by player UUID and fully replaced by each accepted snapshot.
     */
    private static final Map<UUID, SpiritSoulSnapshotPacket.Soul> SOULS = new HashMap<>();
    private static long receivedAt;
    private static SpiritDreamScene fieldScene;
    private static long fieldBuilt;
    /**
     * Per-face result and accumulators, sized to fieldScene's face count; index i matches
     * scene.faces index i.
     */
    private static int[] colors = new int[0];
    private static double[] weights = new double[0];
    private static double[] reds = new double[0];
    private static double[] greens = new double[0];
    private static double[] blues = new double[0];
    /**
     * Face indices grouped by the packed cell key of each face's box center.
     */
    private static final Map<Long, List<Integer>> FACE_CELLS = new HashMap<>();

    private SpiritSoulClient() {
    }

    public static void accept(SpiritSoulSnapshotPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        // Snapshots are dropped unless the dream is active and they are for the dimension the
        // client is in.
        if (!SpiritDreamClient.active()
                || !minecraft.level.dimension().location().equals(packet.dimension())) {
            return;
        }
        SpiritDreamVisitClient.renewPreview();
        // Clearing first means players missing from this snapshot disappear; a duplicate UUID
        // keeps its last entry.
        SOULS.clear();
        for (SpiritSoulSnapshotPacket.Soul soul : packet.souls()) {
            SOULS.put(soul.player(), soul);
        }
        receivedAt = minecraft.level.getGameTime();
    }

    public static void reset() {
        SOULS.clear();
        FACE_CELLS.clear();
        fieldScene = null;
        colors = new int[0];
        weights = reds = greens = blues = new double[0];
        receivedAt = 0L;
        fieldBuilt = 0L;
    }

    static List<View> views(float partial) {
        Minecraft minecraft = Minecraft.getInstance();
        // Souls expire when the last snapshot is more than 40 ticks old: received at 100, they are
        // still shown at 140 and gone at 141.
        if (!SpiritDreamClient.active()
                || minecraft.level.getGameTime() - receivedAt > 40L) {
            return List.of();
        }
        ArrayList<View> result = new ArrayList<>();
        Vec3 observer = minecraft.getCameraEntity() == null
                ? minecraft.player.getPosition(partial)
                : minecraft.getCameraEntity().getPosition(partial);
        for (AbstractClientPlayer player : minecraft.level.players()) {
            SpiritSoulSnapshotPacket.Soul soul = SOULS.get(player.getUUID());
            // Only players within 16 blocks of the observer count, since 256 is the squared
            // distance.
            if (soul == null || !player.isAlive() || player.isSpectator()
                    || player.isInvisibleTo(minecraft.player)
                    || player.getPosition(partial).distanceToSqr(observer) > 256.0) {
                continue;
            }
            result.add(new View(
                    player,
                    player.getPosition(partial),
                    soul.faith(),
                    soul.faith() == null ? 0xE7E7E7 : FaithColors.rgb(soul.faith())
            ));
            // At most 32 views are returned, in the order the level lists players.
            if (result.size() >= 32) {
                break;
            }
        }
        return result;
    }

    static void tick(SpiritDreamScene scene, long now) {
        // Recomputes at most once every 5 ticks for the same scene; a new scene always passes.
        if (fieldScene == scene && now - fieldBuilt < 5L) {
            return;
        }
        if (fieldScene != scene) {
            fieldScene = scene;
            FACE_CELLS.clear();
            int size = scene.faces.size();
            colors = new int[size];
            weights = new double[size];
            reds = new double[size];
            greens = new double[size];
            blues = new double[size];
            for (int i = 0; i < size; i++) {
                Vec3 center = scene.faces.get(i).box().getCenter();
                FACE_CELLS.computeIfAbsent(
                        cell(center.x, center.y, center.z),
                        ignored -> new ArrayList<>()
                ).add(i);
            }
        }
        fieldBuilt = now;
        // Every accumulator is zeroed before summing, so each pass reflects only the current
        // souls.
        Arrays.fill(weights, 0.0);
        Arrays.fill(reds, 0.0);
        Arrays.fill(greens, 0.0);
        Arrays.fill(blues, 0.0);
        for (View soul : views(1.0F)) {
            if (soul.faith() == null) {
                continue;
            }
            // Influence starts 0.8 above the soul's position and scans the cells overlapping a
            // cube of radius 3.5; at x = 10.3 that is cells bucket(6.8) = 1 to bucket(13.8) = 3.
            // SpiritSoulPolicy.influence then weights each face by its squared distance.
            Vec3 origin = soul.position().add(0.0, 0.8, 0.0);
            double radius = 3.5;
            for (int x = bucket(origin.x - radius); x <= bucket(origin.x + radius); x++) {
                for (int y = bucket(origin.y - radius); y <= bucket(origin.y + radius); y++) {
                    for (int z = bucket(origin.z - radius); z <= bucket(origin.z + radius); z++) {
                        List<Integer> faces = FACE_CELLS.get(BlockPos.asLong(x, y, z));
                        if (faces == null) {
                            continue;
                        }
                        for (int i : faces) {
                            double weight = SpiritSoulPolicy.influence(
                                    scene.faces.get(i).box().getCenter().distanceToSqr(origin)
                            );
                            weights[i] += weight;
                            reds[i] += ((soul.color() >> 16) & 255) * weight;
                            greens[i] += ((soul.color() >> 8) & 255) * weight;
                            blues[i] += (soul.color() & 255) * weight;
                        }
                    }
                }
            }
        }
        // Each face's base colour is tinted by its weighted colour sums and total weight.
        for (int i = 0; i < colors.length; i++) {
            colors[i] = SpiritSoulPolicy.tint(
                    scene.faces.get(i).color(),
                    reds[i],
                    greens[i],
                    blues[i],
                    weights[i]
            );
        }
    }

    /**
     * Falls back to the face's own colour when tick has not built data for this scene.
     */
    static int color(SpiritDreamScene scene, int index) {
        return fieldScene == scene ? colors[index] : scene.faces.get(index).color();
    }

    // Groups positions into cells of four blocks per axis.
    private static int bucket(double value) {
        // Floors before dividing so negative values round down: -0.5 becomes -1 and then cell -1,
        // not 0.
        return Math.floorDiv((int) Math.floor(value), 4);
    }

    /**
     * Packs the three cell indices with BlockPos.asLong, the same key tick builds from its loop
     * counters.
     */
    private static long cell(double x, double y, double z) {
        return BlockPos.asLong(bucket(x), bucket(y), bucket(z));
    }
}
