/*
 * Keeps one reusable entry per drift and reorders them each frame, farthest first from the camera,
 * for translucent drawing. sorted recomputes every entry's animated offset and squared distance
 * before sorting, so callers read both from the returned entries.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.game.spirit.SpiritDreamAtmosphere;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/// Sorts translucent atmosphere drifts back to front from the camera, keeping the original order for ties.
final class SpiritAtmosphereDrawOrder {
    static final class Entry {
        final SpiritDreamAtmosphere.Drift drift;
        final int index;
        Vec3 offset = Vec3.ZERO;
        double distance;

        Entry(SpiritDreamAtmosphere.Drift drift, int index) {
            this.drift = drift;
            this.index = index;
        }
    }

    /**
     * Larger squared distance sorts first, and equal distances fall back to the construction
     * index, so ties keep list order even though entries are re-sorted in place each frame.
     */
    private static final Comparator<Entry> BACK_TO_FRONT = Comparator.comparingDouble(
            (Entry entry) -> entry.distance).reversed().thenComparingInt(entry -> entry.index);
    private final ArrayList<Entry> entries = new ArrayList<>();
    private final List<Entry> view = Collections.unmodifiableList(entries);

    SpiritAtmosphereDrawOrder(List<SpiritDreamAtmosphere.Drift> atmosphere) {
        for (int index = 0; index < atmosphere.size(); index++) entries.add(
                new Entry(atmosphere.get(index), index));
    }

    List<Entry> sorted(Vec3 camera, double ticks, float partial) {
        for (Entry input : entries) {
            input.offset = input.drift.offset(ticks, partial);
            input.distance = input.drift.wisp().center().add(input.offset)
                    .distanceToSqr(camera);
        }
        entries.sort(BACK_TO_FRONT);
        return view;
    }
}
