// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.network.syncher;

import java.util.List;

/** What owns synched data (an entity): told when a value changes. */
public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);

    default void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) { }
}
