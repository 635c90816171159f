/*
 * Keeps a villager's spirit energy in one nested compound under KEY, tagged with the altar UUID
 * and faith id it was drawn for. held returns zero unless both tags match the caller's, and store
 * either overwrites or clears the compound.
 */
package com.cyrivan.game.world;

import com.cyrivan.world.block.entity.church.ChurchAltarBlockEntity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * Energy withdrawn from a worshipful villager.  Its compound stores both the
 * altar and the faith so it cannot be read back for an unrelated altar or a
 * foreign faith.
 */
public final class VillagerSpiritReserve {
    public static final String KEY = "cyrivan_villager_spirit";

    private VillagerSpiritReserve() {
    }

    public static double held(CompoundTag data, UUID altar, String faithId) {
        // A missing key yields an empty compound, which then fails the Altar check and reads as
        // zero.
        CompoundTag reserve = data.getCompound(KEY);
        if (altar == null
                || faithId == null
                || !reserve.hasUUID("Altar")
                || !altar.equals(reserve.getUUID("Altar"))
                || !faithId.equals(reserve.getString("Faith"))) {
            return 0.0D;
        }
        return VillagerSpiritPolicy.reserve(reserve.getDouble("Energy"));
    }

    public static double held(CompoundTag data, ChurchAltarBlockEntity altar) {
        return altar.godType() == null ? 0.0D : held(data, altar.altarId(), altar.godType().id());
    }

    public static void store(CompoundTag data, UUID altar, String faithId, double energy) {
        double safeEnergy = VillagerSpiritPolicy.reserve(energy);
        // Zero, negative or NaN energy clears the reserve instead of storing it.
        if (safeEnergy <= 0.0D || altar == null || faithId == null || faithId.isBlank()) {
            clear(data);
            return;
        }

        // Storing for another altar or faith replaces the old energy rather than adding to it.
        CompoundTag reserve = new CompoundTag();
        reserve.putUUID("Altar", altar);
        reserve.putString("Faith", faithId);
        reserve.putDouble("Energy", safeEnergy);
        data.put(KEY, reserve);
    }

    public static void clear(CompoundTag data) {
        data.remove(KEY);
    }
}
