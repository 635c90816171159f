// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.sounds;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/** A sound, by id. */
public class SoundEvent {
    private final ResourceLocation location;
    private final Optional<Float> fixedRange;

    private SoundEvent(ResourceLocation location, Optional<Float> fixedRange) { this.location = location; this.fixedRange = fixedRange; }

    /**
     * There is no fixed-range factory here, so fixedRange() is always empty; Minecraft also offers
     * createFixedRangeEvent.
     */
    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return new SoundEvent(location, Optional.empty()); }

    public ResourceLocation getLocation() { return location; }
    public ResourceLocation location() { return location; }
    public Optional<Float> fixedRange() { return fixedRange; }
    public float getRange(float volume) { return fixedRange.orElse(volume > 1.0F ? 16.0F * volume : 16.0F); }
    @Override public String toString() { return "SoundEvent[" + location + "]"; }
}
