// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

/** A kind of value an entity has (health, speed, ...): its default and its translation key. */
public class Attribute {
    private final double defaultValue;
    private boolean syncable;
    private final String descriptionId;

    protected Attribute(String descriptionId, double defaultValue) {
        this.defaultValue = defaultValue;
        this.descriptionId = descriptionId;
    }

    public double getDefaultValue() { return defaultValue; }
    public boolean isClientSyncable() { return syncable; }
    public Attribute setSyncable(boolean syncable) { this.syncable = syncable; return this; }
    public double sanitizeValue(double value) { return value; }
    public String getDescriptionId() { return descriptionId; }
    @Override public String toString() { return descriptionId; }
}
