// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    /**
     * Minecraft's empty sound type uses the one intentionally_empty event for every action; here
     * each action gets its own block.intentionally_empty id.
     */
    public static final SoundType EMPTY = of("intentionally_empty");
    public static final SoundType WOOD = of("wood");
    public static final SoundType GRAVEL = of("gravel");
    public static final SoundType GRASS = of("grass");
    public static final SoundType LILY_PAD = of("lily_pad");
    public static final SoundType STONE = of("stone");
    public static final SoundType METAL = of("metal");
    public static final SoundType GLASS = of("glass");
    public static final SoundType WOOL = of("wool");
    public static final SoundType SAND = of("sand");
    public static final SoundType SNOW = of("snow");
    public static final SoundType LADDER = of("ladder");
    /**
     * Minecraft gives the anvil a volume of 0.3; in this stub every constant has volume and pitch
     * 1.0.
     */
    public static final SoundType ANVIL = of("anvil");
    public static final SoundType SLIME_BLOCK = of("slime_block");
    public static final SoundType WET_GRASS = of("wet_grass");
    public static final SoundType CORAL_BLOCK = of("coral_block");
    public static final SoundType BAMBOO = of("bamboo");
    public static final SoundType SWEET_BERRY_BUSH = of("sweet_berry_bush");
    public static final SoundType CROP = of("crop");
    public static final SoundType VINE = of("vine");
    public static final SoundType SOUL_SAND = of("soul_sand");
    public static final SoundType SOUL_SOIL = of("soul_soil");
    public static final SoundType NYLIUM = of("nylium");
    public static final SoundType FUNGUS = of("fungus");
    public static final SoundType ROOTS = of("roots");
    public static final SoundType SHROOMLIGHT = of("shroomlight");
    public static final SoundType WEEPING_VINES = of("weeping_vines");
    public static final SoundType TWISTING_VINES = of("twisting_vines");
    public static final SoundType NETHER_WART = of("nether_wart");
    public static final SoundType MOSS = of("moss");
    public static final SoundType MOSS_CARPET = of("moss_carpet");
    public static final SoundType PINK_PETALS = of("pink_petals");
    public static final SoundType ROOTED_DIRT = of("rooted_dirt");
    public static final SoundType HANGING_ROOTS = of("hanging_roots");
    public static final SoundType MUD = of("mud");
    public static final SoundType PACKED_MUD = of("packed_mud");
    public static final SoundType LANTERN = of("lantern");
    public static final SoundType CANDLE = of("candle");
    public static final SoundType CHISELED_BOOKSHELF = of("chiseled_bookshelf");
    public static final SoundType DECORATED_POT = of("decorated_pot");
    public static final SoundType AMETHYST = of("amethyst_block");

    public final float volume;
    public final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;
    private final SoundEvent fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound, SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume; this.pitch = pitch; this.breakSound = breakSound; this.stepSound = stepSound;
        this.placeSound = placeSound; this.hitSound = hitSound; this.fallSound = fallSound;
    }
    private static SoundType of(String name) {
        return new SoundType(1.0F, 1.0F, sound(name, "break"), sound(name, "step"), sound(name, "place"), sound(name, "hit"), sound(name, "fall"));
    }
    private static SoundEvent sound(String name, String action) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("block." + name + "." + action));
    }
    /**
     * Only the place sound has a getter here; Minecraft also exposes the break, step, hit and fall
     * sounds, volume and pitch.
     */
    public SoundEvent getPlaceSound() { return placeSound; }
}
