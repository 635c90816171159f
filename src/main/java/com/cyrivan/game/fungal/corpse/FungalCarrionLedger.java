/*
 * Splits a dead body's biomass into counts of five part classes, tiny through heavy, and packs
 * them as fragment stacks, with a per-class capacity check. partsFromBody sets the counts from
 * biomass and body size. bundleFromBody turns each non-empty count into one stack with unit masses
 * 1, 2, 4, 8 and 16. canStoreWholeParts tells whether a whole incoming set fits beside what is
 * already stored.
 */
package com.cyrivan.game.fungal.corpse;

import com.cyrivan.data.CyriVanSavedData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;

public final class FungalCarrionLedger {
    private static final int MAX_DESCRIBED_PARTS = 338;

    private FungalCarrionLedger() {}

    public static boolean canStoreWholeParts(CyriVanSavedData.FungalCarrionParts stored, CyriVanSavedData.FungalCarrionParts incoming, int capacity) {
        // Each class must fit on its own. The subtraction runs in long so that capacity minus a
        // negative stored count cannot overflow int.
        return incoming.tiny() <= (long) capacity - stored.tiny()
                && incoming.small() <= (long) capacity - stored.small()
                && incoming.medium() <= (long) capacity - stored.medium()
                && incoming.large() <= (long) capacity - stored.large()
                && incoming.heavy() <= (long) capacity - stored.heavy();
    }

    public static CyriVanSavedData.FungalCarrionBundle bundleFromBody(String sourceEntityTypeId, boolean sourceBaby, float width, float height, int biomass) {
        CyriVanSavedData.FungalCarrionParts parts = partsFromBody(width, height, biomass);
        List<CyriVanSavedData.FungalCarrionFragment> fragments = new ArrayList<>();
        int ordinal = 0;
        // Ordinals advance only when a stack is added, so fragments carry consecutive ordinals
        // from 0 and empty classes are skipped.
        ordinal = addFragmentStack(fragments, sourceEntityTypeId, sourceBaby, width, height, ordinal, 1, parts.tiny());
        ordinal = addFragmentStack(fragments, sourceEntityTypeId, sourceBaby, width, height, ordinal, 2, parts.small());
        ordinal = addFragmentStack(fragments, sourceEntityTypeId, sourceBaby, width, height, ordinal, 4, parts.medium());
        ordinal = addFragmentStack(fragments, sourceEntityTypeId, sourceBaby, width, height, ordinal, 8, parts.large());
        addFragmentStack(fragments, sourceEntityTypeId, sourceBaby, width, height, ordinal, 16, parts.heavy());
        return new CyriVanSavedData.FungalCarrionBundle(parts, fragments);
    }

    public static CyriVanSavedData.FungalCarrionParts partsFromBody(float width, float height, int biomass) {
        // Roughly one part per three biomass, at least 1 and at most 338; biomass 30 gives 10
        // parts.
        int partCount = Mth.clamp(Math.round(Math.max(1, biomass) / 3.0F), 1, MAX_DESCRIBED_PARTS);
        double bodySize = Math.max(0.15, Math.max(0.1F, width) * Math.max(0.1F, width) * Math.max(0.1F, height));
        // Bodies up to volume 1 get no bias, and the bias reaches 1 at volume 6, moving share from
        // small parts to heavier ones.
        double largeBias = Mth.clamp((bodySize - 1.0) / 5.0, 0.0, 1.0);
        int heavy = (int) Math.floor(partCount * (0.03 + largeBias * 0.08));
        int large = (int) Math.floor(partCount * (0.08 + largeBias * 0.12));
        int medium = (int) Math.floor(partCount * (0.22 + largeBias * 0.08));
        int small = (int) Math.floor(partCount * (0.34 - largeBias * 0.06));
        // Tiny takes whatever the floored shares leave, so the counts sum to partCount. For
        // example, 10 parts of a 0.6 by 1.8 body (bias 0) give heavy 0, large 0, medium 2, small 3
        // and tiny 5.
        int tiny = Math.max(1, partCount - heavy - large - medium - small);
        return new CyriVanSavedData.FungalCarrionParts(tiny, small, medium, large, heavy);
    }

    private static int addFragmentStack(List<CyriVanSavedData.FungalCarrionFragment> fragments, String sourceEntityTypeId, boolean sourceBaby, float width, float height, int ordinal, int unitMass, int count) {
        if (count > 0) {
            fragments.add(new CyriVanSavedData.FungalCarrionFragment(
                    sourceEntityTypeId == null ? "" : sourceEntityTypeId,
                    sourceBaby,
                    Math.max(0.1F, width),
                    Math.max(0.1F, height),
                    ordinal,
                    unitMass,
                    count));
            return ordinal + 1;
        }
        return ordinal;
    }
}
