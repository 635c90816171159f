// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity;

/** An entity that can be tied to a holder by a lead; the leash is kept as plain data. */
public interface Leashable {
    LeashData getLeashData();

    void setLeashData(LeashData leashData);

    default boolean isLeashed() {
        return this.getLeashData() != null && this.getLeashData().leashHolder != null;
    }

    default Entity getLeashHolder() {
        LeashData data = this.getLeashData();
        return data == null ? null : data.leashHolder;
    }

    default void setLeashedTo(Entity holder, boolean broadcast) {
        LeashData data = this.getLeashData();
        if (data == null) {
            data = new LeashData(holder);
            this.setLeashData(data);
        } else {
            data.leashHolder = holder;
        }
    }

    default void dropLeash(boolean broadcast, boolean dropItem) {
        this.setLeashData(null);
    }

    final class LeashData {
        public Entity leashHolder;

        public LeashData(Entity leashHolder) {
            this.leashHolder = leashHolder;
        }
    }
}
