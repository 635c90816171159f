/*
 * Places one procedural hyperform of each of the three families near a focus point,
 * deterministically from the world seed. sites scans the 3x3 block of 32-unit cells around the
 * focus, at the focus's own vertical cell, and gives each cell a seeded position, scale and
 * family. It then keeps the nearest site of each family. The constructor builds SpiritHyperform
 * instances from those sites once, and update forwards the tick count to each of them in that
 * nearest-first order.
 */
package com.cyrivan.game.spirit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import net.minecraft.world.phys.Vec3;

/** Seeded procedural hyperforms, one per family, placed in the cells around a focus point. */
public final class SpiritHyperforms {
    public static final int COUNT = 3;

    private final List<SpiritHyperform> forms;

    public SpiritHyperforms(Vec3 focus, long worldSeed) {
        this.forms = sites(focus, worldSeed).stream()
            .map(site -> new SpiritHyperform(site.center(), site.scale(), site.seed(), site.family()))
            .toList();
    }

    public record Site(Vec3 center, double scale, long seed, SpiritHyperform.Family family) {}

    public static List<Site> sites(Vec3 focus, long worldSeed) {
        List<Site> nearby = new ArrayList<>();
        // Math.floor rather than a cast keeps negative coordinates in the right cell: x = -5 gives
        // floor(-0.156) = -1, where truncation would give 0.
        int baseCellX = (int) Math.floor(focus.x / 32.0);
        int baseCellZ = (int) Math.floor(focus.z / 32.0);
        int baseCellY = (int) Math.floor(focus.y / 32.0);
        for (int cellX = baseCellX - 1; cellX <= baseCellX + 1; cellX++) {
            for (int cellZ = baseCellZ - 1; cellZ <= baseCellZ + 1; cellZ++) {
                // The seed depends only on the world seed and the cell coordinates, so a cell
                // always yields the same site; the draws below must keep their order to stay
                // reproducible.
                long seed = worldSeed ^ SpiritPresence.detailSeed(cellX, baseCellY, cellZ, 604L);
                Random draw = new Random(seed);
                // X and Z land within 4.5 of the cell centre, and Y lands 9 to 18 above the cell
                // floor.
                Vec3 center = new Vec3(
                    cellX * 32 + 16 + (draw.nextDouble() - 0.5) * 9.0,
                    baseCellY * 32 + 9 + draw.nextDouble() * 9.0,
                    cellZ * 32 + 16 + (draw.nextDouble() - 0.5) * 9.0
                );
                // Scale falls between 7 and 10.
                double scale = 7.0 + draw.nextDouble() * 3.0;
                SpiritHyperform.Family family;
                // Any three consecutive cellX values in one row give all three residues, so the
                // 3x3 scan always holds every family; for example, cell (1, 1) gives 3 mod 3 = 0,
                // INTERFERENCE, and floorMod keeps negative sums in 0..2.
                switch (Math.floorMod(cellX + cellZ * 2, SpiritHyperforms.COUNT)) {
                    case 0:
                        family = SpiritHyperform.Family.INTERFERENCE;
                        break;
                    case 1:
                        family = SpiritHyperform.Family.MEMBRANE;
                        break;
                    default:
                        family = SpiritHyperform.Family.SANCTUARY;
                        break;
                }
                nearby.add(new Site(center, scale, seed, family));
            }
        }
        // Sorting nearest first makes the loop keep the closest site of each family;
        // ArrayList.sort is stable, so equal distances keep scan order.
        nearby.sort(Comparator.comparingDouble(site -> site.center().distanceToSqr(focus)));
        List<Site> selected = new ArrayList<>(SpiritHyperforms.COUNT);
        for (Site candidate : nearby) {
            if (selected.stream().noneMatch(site -> site.family() == candidate.family())) {
                selected.add(candidate);
            }
            if (selected.size() == SpiritHyperforms.COUNT) {
                break;
            }
        }
        return List.copyOf(selected);
    }

    public List<SpiritHyperform> forms() {
        return forms;
    }

    public void update(long ticks) {
        for (SpiritHyperform form : forms) {
            form.update(ticks);
        }
    }
}
