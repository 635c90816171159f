// Stand-in of the host (NeoForge): a plain replacement, written from the mod's calls.
package net.neoforged.neoforge.fluids;

import net.minecraft.world.entity.Entity;

/** What kind of fluid a fluid is (water, lava ...), with the few properties the mod asks about. */
public class FluidType {
    private final String descriptionId;
    private final boolean canDrown;
    private final boolean canSwim;
    private final boolean vehiclesStayUnder;

    public FluidType(Properties properties) {
        this.descriptionId = properties.descriptionId;
        this.canDrown = properties.canDrown;
        this.canSwim = properties.canSwim;
        this.vehiclesStayUnder = properties.vehiclesStayUnder;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public boolean canSwim(Entity entity) {
        return canSwim;
    }

    /** Whether a rider may stay on the vehicle while both are in this fluid. */
    public boolean canRideVehicleUnder(Entity vehicle, Entity rider) {
        return vehiclesStayUnder;
    }

    public boolean isAir() {
        return "block.minecraft.air".equals(descriptionId);
    }

    @Override
    public String toString() {
        return descriptionId;
    }

    public static final class Properties {
        private String descriptionId = "";
        private boolean canDrown;
        private boolean canSwim;
        private boolean vehiclesStayUnder = true;

        private Properties() {
        }

        public static Properties create() {
            return new Properties();
        }

        public Properties descriptionId(String descriptionId) {
            this.descriptionId = descriptionId;
            return this;
        }

        public Properties canDrown(boolean canDrown) {
            this.canDrown = canDrown;
            return this;
        }

        public Properties canSwim(boolean canSwim) {
            this.canSwim = canSwim;
            return this;
        }

        /** Whether riders stay on their vehicles under this fluid (water makes them dismount). */
        public Properties vehiclesStayUnder(boolean stay) {
            this.vehiclesStayUnder = stay;
            return this;
        }
    }
}
