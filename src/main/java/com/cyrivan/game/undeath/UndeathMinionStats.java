/*
 * Snapshot of one Undead minion's type, experience, combat attributes and a role bitmask, taken on
 * the server and carried both in NBT and over the network. capture reads a live Mob, load and
 * loadStored rebuild a snapshot from a compound tag, and encode and decode write and read the same
 * fields in a fixed order. The compact constructor normalizes every input, so values from any
 * source end up as finite non-negative numbers or -1 for unknown.
 */
package com.cyrivan.game.undeath;

import com.cyrivan.game.GodTuning;
import com.cyrivan.mixin.FungalMobGoalsAccessor;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.RangedAttackGoal;
import net.minecraft.world.entity.ai.goal.RangedBowAttackGoal;
import net.minecraft.world.entity.ai.goal.RangedCrossbowAttackGoal;
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.monster.SpellcasterIllager;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.breeze.Breeze;
import net.minecraft.world.entity.monster.warden.Warden;

/** Serializable read-only roster details captured by the server. */
public record UndeathMinionStats(String entityType, double experience, double nextLevelExperience,
		double armor, double toughness, double movementSpeed, double flyingSpeed,
		double knockbackResistance, double followRange, int roles) {
	/**
	 * Key under which loadStored reads a snapshot compound from an entity tag.
	 */
	public static final String STORAGE_KEY = "cyrivan_undeath_roster_details";
	/** Role bits; every captured minion counts as melee. */
	public static final int MELEE = 1, RANGED = 2, AERIAL = 4, AQUATIC = 8,
			/** Boss or utility behavior rather than an ordinary combat role. */
			SPECIAL = 16,
			/** The minion keeps its normal size. */
			NORMAL_SIZE = 32;
	/**
	 * Placeholder for missing data: empty type, every number -1 and no roles, so known() is false.
	 */
	public static final UndeathMinionStats UNKNOWN = new UndeathMinionStats("", -1, -1, -1, -1, -1, -1, -1, -1, 0);

	public UndeathMinionStats {
		entityType = entityType == null ? "" : entityType;
		experience = number(experience);
		nextLevelExperience = number(nextLevelExperience);
		armor = number(armor);
		toughness = number(toughness);
		movementSpeed = number(movementSpeed);
		flyingSpeed = number(flyingSpeed);
		knockbackResistance = number(knockbackResistance);
		followRange = number(followRange);
		// Masks off undefined bits. NORMAL_SIZE is also dropped when the type is empty, so roles
		// 63 with no type keeps 31.
		roles &= MELEE | RANGED | AERIAL | AQUATIC | SPECIAL | (entityType.isEmpty() ? 0 : NORMAL_SIZE);
	}

	private static double number(double value) {
		// NaN, infinities and negatives all collapse to -1, the shared unknown marker, while 0 is
		// kept. For example, -2.5 becomes -1 but 0.0 stays 0.0.
		return Double.isFinite(value) && value >= 0 ? value : -1;
	}

	public boolean hasRole(int role) {
		return (roles & role) != 0;
	}

	public boolean known() {
		return !entityType.isEmpty();
	}

	/** This bit is kept only when the entity type is known. */
	public boolean normalSize() {
		return (roles & NORMAL_SIZE) != 0;
	}

	public static UndeathMinionStats capture(Mob mob) {
		int roles = MELEE;
		boolean special = mob instanceof SpellcasterIllager || mob instanceof Warden || mob instanceof WitherBoss
				|| mob instanceof EnderDragon || mob instanceof Shulker;
		// WitherBoss, EnderDragon, Shulker and Warden count as both special and ranged, so they
		// carry both bits.
		boolean ranged = mob instanceof RangedAttackMob || mob instanceof Ghast || mob instanceof Blaze
				|| mob instanceof Breeze || mob instanceof WitherBoss || mob instanceof EnderDragon
				|| mob instanceof Shulker || mob instanceof Warden;
		// A mob whose goal selector is reachable through the accessor is also ranged if any
		// registered goal is one of the three ranged attack goal types.
		if (mob instanceof FungalMobGoalsAccessor access)
			for (var wrapped : access.cyrivan$goals().getAvailableGoals()) {
				var goal = wrapped.getGoal();
				if (goal instanceof RangedAttackGoal || goal instanceof RangedBowAttackGoal
						|| goal instanceof RangedCrossbowAttackGoal)
					ranged = true;
			}
		if (ranged)
			roles |= RANGED;
		if (special)
			roles |= SPECIAL;
		if (UndeathMinionSize.normalSize(mob))
			roles |= NORMAL_SIZE;
		// Aerial is inferred from the class or from flying navigation or move control, so a mob
		// can be aerial and aquatic at once.
		if (mob instanceof FlyingMob || mob instanceof Vex || mob instanceof Blaze || mob instanceof WitherBoss
				|| mob instanceof EnderDragon || mob.getNavigation() instanceof FlyingPathNavigation
				|| mob.getMoveControl() instanceof FlyingMoveControl)
			roles |= AERIAL;
		if (mob instanceof WaterAnimal || mob.getNavigation() instanceof WaterBoundPathNavigation
				|| mob.getNavigation() instanceof AmphibiousPathNavigation)
			roles |= AQUATIC;
		// Next-level experience is derived from the kill count rather than read from storage.
		// Attributes missing on the mob become -1.
		return new UndeathMinionStats(
				BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString(),
				mob.getPersistentData().getDouble(GodTuning.undeathMinionExperienceKey()),
				GodUndeathLogic.getUndeathMinionNextLevelExperience(GodUndeathLogic.getUndeathMinionKills(mob)),
				attribute(mob, Attributes.ARMOR),
				attribute(mob, Attributes.ARMOR_TOUGHNESS),
				attribute(mob, Attributes.MOVEMENT_SPEED),
				attribute(mob, Attributes.FLYING_SPEED),
				attribute(mob, Attributes.KNOCKBACK_RESISTANCE),
				attribute(mob, Attributes.FOLLOW_RANGE), roles);
	}

	private static double attribute(Mob mob, Holder<Attribute> attribute) {
		var value = mob.getAttribute(attribute);
		// getValue includes all active modifiers, so the snapshot reflects the attribute as it
		// stands at capture time.
		return value == null ? -1 : value.getValue();
	}

	public CompoundTag save() {
		var tag = new CompoundTag();
		tag.putString("entityType", entityType);
		tag.putDouble("experience", experience);
		tag.putDouble("nextLevelExperience", nextLevelExperience);
		tag.putDouble("armor", armor);
		tag.putDouble("toughness", toughness);
		tag.putDouble("movementSpeed", movementSpeed);
		tag.putDouble("flyingSpeed", flyingSpeed);
		tag.putDouble("knockbackResistance", knockbackResistance);
		tag.putDouble("followRange", followRange);
		tag.putInt("roles", roles);
		return tag;
	}

	public static UndeathMinionStats load(CompoundTag tag) {
		// A tag without entityType yields UNKNOWN. Other missing numeric keys read as -1, and a
		// missing roles entry reads as 0.
		if (!tag.contains("entityType"))
			return UNKNOWN;
		return new UndeathMinionStats(tag.getString("entityType"), read(tag, "experience"),
				read(tag, "nextLevelExperience"), read(tag, "armor"), read(tag, "toughness"),
				read(tag, "movementSpeed"), read(tag, "flyingSpeed"), read(tag, "knockbackResistance"),
				read(tag, "followRange"), tag.getInt("roles"));
	}

	/** Reads the stored roster details and overlays the entity's saved experience. */
	public static UndeathMinionStats loadStored(CompoundTag entityTag, int level) {
		var snapshot = load(entityTag.getCompound(STORAGE_KEY));
		var persistent = entityTag.getCompound("NeoForgeData");
		// Experience saved in the entity's NeoForgeData wins over the snapshot's. With neither, a
		// negative snapshot value becomes 0, so snapshot -1 and no saved value gives 0.
		double experience = persistent.contains(GodTuning.undeathMinionExperienceKey(), Tag.TAG_ANY_NUMERIC)
				? persistent.getDouble(GodTuning.undeathMinionExperienceKey())
				: snapshot.experience() >= 0 ? snapshot.experience() : 0;
		// Next-level experience comes from the caller's level, replacing the stored value.
		return new UndeathMinionStats(snapshot.entityType(), experience,
				GodUndeathLogic.getUndeathMinionNextLevelExperience(level), snapshot.armor(),
				snapshot.toughness(), snapshot.movementSpeed(), snapshot.flyingSpeed(),
				snapshot.knockbackResistance(), snapshot.followRange(), snapshot.roles());
	}

	private static double read(CompoundTag tag, String key) {
		return tag.contains(key) ? tag.getDouble(key) : -1;
	}

	public void encode(RegistryFriendlyByteBuf buf) {
		// writeUtf limits the type string to 256 characters, and decode reads with the same limit.
		buf.writeUtf(entityType, 256);
		buf.writeDouble(experience);
		buf.writeDouble(nextLevelExperience);
		buf.writeDouble(armor);
		buf.writeDouble(toughness);
		buf.writeDouble(movementSpeed);
		buf.writeDouble(flyingSpeed);
		buf.writeDouble(knockbackResistance);
		buf.writeDouble(followRange);
		buf.writeVarInt(roles);
	}

	/**
	 * Reads the fields in exactly the order encode writes them, then the constructor re-normalizes
	 * them as it does for any other source.
	 */
	public static UndeathMinionStats decode(RegistryFriendlyByteBuf buf) {
		return new UndeathMinionStats(buf.readUtf(256), buf.readDouble(), buf.readDouble(),
				buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
				buf.readDouble(), buf.readDouble(), buf.readVarInt());
	}
}
