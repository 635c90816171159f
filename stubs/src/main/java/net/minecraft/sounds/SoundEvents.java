// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The vanilla sounds the mod plays, registered under their ids. */
public class SoundEvents {
    public static final SoundEvent SCULK_BLOCK_SPREAD = register("sculk.block.spread");
    public static final SoundEvent ENDERMAN_TELEPORT = register("enderman.teleport");
    public static final SoundEvent FIRECHARGE_USE = register("firecharge.use");
    public static final SoundEvent FUNGUS_PLACE = register("fungus.place");
    public static final SoundEvent AMETHYST_BLOCK_CHIME = register("amethyst.block.chime");
    public static final SoundEvent GENERIC_SPLASH = register("generic.splash");
    public static final SoundEvent SHULKER_TELEPORT = register("shulker.teleport");
    public static final SoundEvent FUNGUS_BREAK = register("fungus.break");
    public static final SoundEvent ROOTED_DIRT_BREAK = register("rooted.dirt.break");
    public static final SoundEvent LLAMA_SPIT = register("llama.spit");
    public static final SoundEvent BREEZE_JUMP = register("breeze.jump");
    public static final SoundEvent BREEZE_IDLE_AIR = register("breeze.idle.air");
    public static final SoundEvent BREEZE_SHOOT = register("breeze.shoot");
    public static final SoundEvent BREEZE_WHIRL = register("breeze.whirl");
    public static final SoundEvent FROG_AMBIENT = register("frog.ambient");
    public static final SoundEvent ENDER_DRAGON_DEATH = register("ender.dragon.death");
    public static final SoundEvent SHULKER_AMBIENT = register("shulker.ambient");
    public static final SoundEvent SHULKER_SHOOT = register("shulker.shoot");
    public static final SoundEvent RESPAWN_ANCHOR_SET_SPAWN = register("respawn.anchor.set.spawn");
    public static final SoundEvent SHULKER_OPEN = register("shulker.open");
    public static final SoundEvent SHULKER_CLOSE = register("shulker.close");
    public static final SoundEvent RESPAWN_ANCHOR_CHARGE = register("respawn.anchor.charge");
    public static final SoundEvent LIGHTNING_BOLT_THUNDER = register("lightning.bolt.thunder");
    public static final SoundEvent BLAZE_SHOOT = register("blaze.shoot");
    public static final SoundEvent FLINTANDSTEEL_USE = register("flintandsteel.use");
    public static final SoundEvent SLIME_SQUISH_SMALL = register("slime.squish.small");
    public static final SoundEvent HONEY_DRINK = register("honey.drink");
    public static final SoundEvent SPIDER_STEP = register("spider.step");
    public static final SoundEvent SCULK_SHRIEKER_SHRIEK = register("sculk.shrieker.shriek");
    public static final SoundEvent BEACON_ACTIVATE = register("beacon.activate");
    public static final SoundEvent BEACON_POWER_SELECT = register("beacon.power.select");
    public static final SoundEvent FIRE_EXTINGUISH = register("fire.extinguish");
    public static final SoundEvent AMETHYST_BLOCK_RESONATE = register("amethyst.block.resonate");
    public static final SoundEvent WARDEN_HEARTBEAT = register("warden.heartbeat");
    public static final SoundEvent BUBBLE_COLUMN_WHIRLPOOL_INSIDE = register("bubble.column.whirlpool.inside");
    public static final SoundEvent CHICKEN_HURT = register("chicken.hurt");
    public static final SoundEvent BREEZE_IDLE_GROUND = register("breeze.idle.ground");
    public static final SoundEvent BREEZE_CHARGE = register("breeze.charge");
    public static final SoundEvent FROG_HURT = register("frog.hurt");
    public static final SoundEvent FROG_DEATH = register("frog.death");
    public static final SoundEvent GRASS_PLACE = register("grass.place");
    public static final SoundEvent VILLAGER_CELEBRATE = register("villager.celebrate");
    public static final SoundEvent VILLAGER_NO = register("villager.no");
    public static final SoundEvent FIRE_AMBIENT = register("fire.ambient");
    public static final SoundEvent GENERIC_EAT = register("generic.eat");
    public static final SoundEvent GENERIC_DRINK = register("generic.drink");
    public static final SoundEvent GENERIC_HURT = register("generic.hurt");
    public static final SoundEvent GENERIC_DEATH = register("generic.death");
    public static final SoundEvent PLAYER_HURT = register("player.hurt");
    public static final SoundEvent PLAYER_DEATH = register("player.death");
    public static final SoundEvent PLAYER_LEVELUP = register("player.levelup");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = register("experience.orb.pickup");
    public static final SoundEvent ITEM_PICKUP = register("item.pickup");
    public static final SoundEvent ITEM_BREAK = register("item.break");
    public static final SoundEvent ANVIL_LAND = register("anvil.land");
    public static final SoundEvent TOTEM_USE = register("totem.use");
    public static final SoundEvent ZOMBIE_AMBIENT = register("zombie.ambient");
    public static final SoundEvent ZOMBIE_HURT = register("zombie.hurt");
    public static final SoundEvent ZOMBIE_DEATH = register("zombie.death");
    public static final SoundEvent SKELETON_AMBIENT = register("skeleton.ambient");
    public static final SoundEvent SKELETON_HURT = register("skeleton.hurt");
    public static final SoundEvent SKELETON_DEATH = register("skeleton.death");
    public static final SoundEvent PHANTOM_FLAP = register("phantom.flap");
    public static final SoundEvent WITHER_SPAWN = register("wither.spawn");
    public static final SoundEvent WITHER_SHOOT = register("wither.shoot");
    public static final SoundEvent EVOKER_CAST_SPELL = register("evoker.cast.spell");
    public static final SoundEvent ILLUSIONER_CAST_SPELL = register("illusioner.cast.spell");
    public static final SoundEvent BONE_MEAL_USE = register("bone.meal.use");
    public static final SoundEvent CROP_PLANTED = register("crop.planted");
    public static final SoundEvent GRASS_BREAK = register("grass.break");
    public static final SoundEvent STONE_BREAK = register("stone.break");
    public static final SoundEvent WOOD_BREAK = register("wood.break");
    public static final SoundEvent PORTAL_TRAVEL = register("portal.travel");
    public static final Holder.Reference<SoundEvent> GENERIC_EXPLODE = registerForHolder("generic.explode");
    public static final Holder.Reference<SoundEvent> SOUL_ESCAPE = registerForHolder("soul.escape");
    public static final Holder.Reference<SoundEvent> UI_BUTTON_CLICK = registerForHolder("ui.button.click");
    public static final Holder.Reference<SoundEvent> BREEZE_WIND_CHARGE_BURST = registerForHolder("breeze.wind.charge.burst");

    /**
     * Ids are built from the string as given, so register("enderman.teleport") gives
     * minecraft:enderman.teleport, whereas Minecraft's ENDERMAN_TELEPORT is
     * minecraft:entity.enderman.teleport; the vanilla ids, with category prefixes and underscores
     * such as block.rooted_dirt.break, are not registered by this class.
     */
    private static SoundEvent register(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }
    private static Holder.Reference<SoundEvent> registerForHolder(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        return Registry.registerForHolder(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }
}
