/*
 * Holds the consecrated sites last synced for one dimension and answers which site governs a block
 * on the client. update replaces the dimension id and an immutable copy of the site list together,
 * and reset clears both. dominantSiteAt answers only for positions in that same stored dimension.
 */
package com.cyrivan.client.ui;

import com.cyrivan.game.alignment.GodType;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public final class ConsecratedGroundClientState {
    public record ConsecratedSiteView(GodType godType, BlockPos center, int strength, int radius) {}
    private static ResourceLocation dimensionId;
    private static List<ConsecratedSiteView> sites = List.of();

    private ConsecratedGroundClientState() {
    }

    public static void update(ResourceLocation current, List<ConsecratedSiteView> syncedSites) {
        dimensionId = current;
        sites = List.copyOf(syncedSites);
    }

    public static ResourceLocation dimensionId() {
        return dimensionId;
    }

    public static List<ConsecratedSiteView> sites() {
        return sites;
    }

    /**
     * Only horizontal distance counts: squared X/Z offsets are compared with the squared radius. A
     * site centered at X 0, Z 0 with radius 5 covers X 3, Z 4 (25 ≤ 25) but not X 4, Z 4 (32 >
     * 25). Returns null when no site covers the position.
     */
    public static ConsecratedSiteView dominantSiteAt(ResourceLocation current, BlockPos position) {
        if (current == null || position == null || !current.equals(dimensionId)) {
            return null;
        }
        ConsecratedSiteView dominant = null;
        double dominantDistance = Double.MAX_VALUE;
        int dominantRadius = Integer.MIN_VALUE;
        for (ConsecratedSiteView site : sites) {
            double dx = site.center().getX() - position.getX();
            double dz = site.center().getZ() - position.getZ();
            int radius = site.radius();
            double distance = dx * dx + dz * dz;
            if (distance > (double) radius * radius) {
                continue;
            }
            // The closest center wins, and on equal distance the larger radius wins. On a full tie
            // the earlier site in the list is kept.
            if (dominant == null
                    || distance < dominantDistance
                    || distance == dominantDistance && radius > dominantRadius) {
                dominant = site;
                dominantDistance = distance;
                dominantRadius = radius;
            }
        }
        return dominant;
    }

    public static void reset() {
        dimensionId = null;
        sites = List.of();
    }
}
