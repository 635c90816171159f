/*
 * Holds biomass credit waiting to be returned to a core, keyed by core position along with the
 * colony it belongs to, and persists it as level saved data. get loads or creates the single
 * instance stored under a fixed name. deposit adds credit to an entry, and claim later moves as
 * much as the core accepts into that core. load rebuilds entries through deposit and then clears
 * the dirty flag.
 */
package com.cyrivan.game.fungal;

import com.cyrivan.world.block.entity.fungal.FungalBiomassBlockEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Pending biomass credit per core position and colony, saved with the level. */
public final class TorchBreakerBiomassReturns extends SavedData {
    private record Return(UUID colony, int amount) {
    }

    /**
     * Holds one entry per position, so a deposit for another colony replaces the previous entry.
     */
    private final Map<BlockPos, Return> pending = new HashMap<>();

    public static TorchBreakerBiomassReturns get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(TorchBreakerBiomassReturns::new,
                        (tag, registries) -> load(tag)),
                "cyrivan_torch_breaker_returns");
    }

    public void deposit(BlockPos center, UUID colony, int amount) {
        if (amount <= 0) {
            return;
        }
        Return current = pending.get(center);
        // Credit accumulates only for the same colony; a deposit for a different colony overwrites
        // the old entry and discards its amount.
        int existing = current != null && current.colony.equals(colony) ? current.amount : 0;
        // The sum is computed as a long and capped, so Integer.MAX_VALUE plus 5 stays at MAX_VALUE
        // instead of wrapping negative. immutable() keeps the stored key from changing under the
        // map.
        pending.put(center.immutable(), new Return(colony,
                (int) Math.min((long) Integer.MAX_VALUE, (long) existing + amount)));
        setDirty();
    }

    /** Moves pending credit into the core; credit held for a different colony is dropped. */
    public void claim(ServerLevel level, BlockPos center, FungalBiomassBlockEntity core) {
        Return credit = pending.get(center);
        if (credit == null) {
            return;
        }
        if (!credit.colony.equals(core.getColonyId())) {
            pending.remove(center);
            setDirty();
            return;
        }
        // addBiomass's result is treated as the amount actually taken; zero or less leaves the
        // credit in place for a later claim.
        int credited = core.addBiomass(credit.amount);
        if (credited <= 0) {
            return;
        }
        if (credited >= credit.amount) {
            pending.remove(center);
        } else {
            // On partial acceptance the remainder is kept; for example, 100 pending with 30
            // credited leaves 70.
            pending.put(center.immutable(), new Return(credit.colony, credit.amount - credited));
        }
        setDirty();
    }

    /** Read-only query of the credit pending for a colony at a position. */
    int pending(BlockPos center, UUID colony) {
        Return credit = pending.get(center);
        return credit != null && credit.colony.equals(colony) ? credit.amount : 0;
    }

    static TorchBreakerBiomassReturns load(CompoundTag tag) {
        TorchBreakerBiomassReturns returns = new TorchBreakerBiomassReturns();
        ListTag list = tag.getList("Returns", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag value = list.getCompound(i);
            // Entries without a colony are skipped, and deposit also drops amounts of zero or
            // less.
            if (value.hasUUID("Colony")) {
                returns.deposit(BlockPos.of(value.getLong("Pos")),
                        value.getUUID("Colony"), value.getInt("Amount"));
            }
        }
        // Freshly loaded data matches what is stored, so the dirty flag set by the deposit calls
        // is cleared.
        returns.setDirty(false);
        return returns;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        pending.forEach((pos, value) -> {
            CompoundTag entry = new CompoundTag();
            entry.putLong("Pos", pos.asLong());
            entry.putUUID("Colony", value.colony);
            entry.putInt("Amount", value.amount);
            list.add(entry);
        });
        tag.put("Returns", list);
        return tag;
    }
}
