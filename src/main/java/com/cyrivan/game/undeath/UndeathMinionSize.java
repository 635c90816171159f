package com.cyrivan.game.undeath;

import com.cyrivan.game.GodTuning;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;

/** Normal-size form of an Undead minion: its original Scale, paid for with halved attributes. */
public final class UndeathMinionSize {
	public static final String NORMAL_SIZE = "cyrivan_undeath_minion_normal_size";
	static final ResourceLocation PENALTY = ResourceLocation.fromNamespaceAndPath("cyrivan",
			"undeath_normal_size_penalty");

	private UndeathMinionSize() {
	}

	public static boolean normalSize(Mob minion) {
		return minion.getPersistentData().getBoolean(NORMAL_SIZE);
	}

	/**
	 * At level 9 this adds ln(10) * 0.12 ≈ 0.276 to the original scale. Level 0 and negative
	 * levels add nothing.
	 */
	static double scale(double original, int level, boolean normal) {
		return normal ? original : original + Math.log1p(Math.max(0, level)) * 0.12;
	}

	static AttributeInstance withoutPenalty(AttributeInstance attribute) {
		// The copy has a no-op change callback, so edits to it notify nothing.
		var copy = new AttributeInstance(attribute.getAttribute(), ignored -> {
		});
		copy.replaceFrom(attribute);
		copy.removeModifier(PENALTY);
		return copy;
	}

	/**
	 * Halves the attribute while the minion keeps its normal size and removes the penalty otherwise.
	 * The factor is solved numerically because the attribute's range clamping and floating-point
	 * operations can make a plain 0.5 multiplier miss the target value.
	 */
	static void applyPenalty(AttributeInstance attribute, boolean normal) {
		if (attribute == null)
			return;
		if (!normal) {
			attribute.removeModifier(PENALTY);
			return;
		}
		// The target comes from the value without the penalty, so repeated calls halve once rather
		// than compounding.
		var copy = withoutPenalty(attribute);
		double target = UndeathAttributeLimits.enabled(attribute)
				? UndeathAttributeLimits.sanitize(attribute.getAttribute().value(), copy.getValue() * 0.5)
				: attribute.getAttribute().value().sanitizeValue(copy.getValue() * 0.5);
		double factor = 0.5;
		copy.addTransientModifier(new AttributeModifier(PENALTY, factor - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
		if (Math.abs(copy.getValue() - target) > Math.max(1.0, target) * 1.0e-7) {
			double low = 0.0;
			double high = 0.5;
			// Bisection over factors in [0, 0.5] keeps the largest one whose value stays at or
			// below the target. After 36 halvings the interval is 0.5 / 2^36, about 7.3e-12 wide.
			for (int i = 0; i < 36; i++) {
				factor = (low + high) * 0.5;
				copy.removeModifier(PENALTY);
				copy.addTransientModifier(new AttributeModifier(PENALTY, factor - 1.0,
						AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
				if (copy.getValue() > target)
					high = factor;
				else
					low = factor;
			}
			factor = (low + high) * 0.5;
		}
		// An identical modifier is left in place instead of being removed and re-added on every
		// refresh.
		var existing = attribute.getModifier(PENALTY);
		if (existing != null && Math.abs(existing.amount() - (factor - 1.0)) < 1.0e-12 &&
				existing.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
			return;
		attribute.removeModifier(PENALTY);
		attribute.addPermanentModifier(new AttributeModifier(PENALTY, factor - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
	}

	/** Health recovery must use the minion's maximum without the size penalty. */
	static double recoveryMaximum(Mob minion) {
		var health = minion.getAttribute(Attributes.MAX_HEALTH);
		return health == null ? minion.getMaxHealth() : withoutPenalty(health).getValue();
	}

	/**
	 * Applies the requested form while keeping the minion's health fraction. Leaving normal size
	 * is refused when {@code checkRoom} is set and {@link #canRestoreGrowth} finds no room for the
	 * grown body.
	 */
	static boolean set(Mob minion, boolean normal, boolean checkRoom) {
		var attribute = minion.getAttribute(Attributes.SCALE);
		if (attribute == null)
			return false;
		// Only leaving normal size can be refused for lack of room. Shrinking is never checked.
		if (!normal && normalSize(minion) && checkRoom && !canRestoreGrowth(minion, attribute))
			return false;
		// The fraction is taken before the stats change, so 10 of 20 health becomes 5 of a halved
		// maximum of 10. A zero maximum gives a fraction of zero.
		double fraction = minion.getMaxHealth() <= 0.0F ? 0.0
				: Math.clamp(minion.getHealth() / minion.getMaxHealth(), 0.0F, 1.0F);
		minion.getPersistentData().putBoolean(NORMAL_SIZE, normal);
		GodUndeathLogic.refreshMinionSizeStats(minion);
		minion.setHealth((float) (fraction * minion.getMaxHealth()));
		return true;
	}

	/** Checks that the grown bounding box stays in the level, in loaded chunks and free of collisions. */
	private static boolean canRestoreGrowth(Mob minion, AttributeInstance attribute) {
		if (!(minion.level() instanceof ServerLevel level))
			return false;
		var growing = new AttributeInstance(attribute.getAttribute(), ignored -> {
		});
		growing.replaceFrom(attribute);
		double original = minion.getPersistentData().contains(GodTuning.undeathMinionBaseScaleKey())
				? minion.getPersistentData().getDouble(GodTuning.undeathMinionBaseScaleKey())
				: attribute.getBaseValue();
		growing.setBaseValue(scale(original, GodUndeathLogic.getUndeathMinionKills(minion), false));
		// The floor avoids dividing by zero when the current scale is 0.
		double ratio = growing.getValue() / Math.max(1.0e-6, attribute.getValue());
		var box = minion.getBoundingBox();
		double halfX = box.getXsize() * ratio * 0.5;
		double halfZ = box.getZsize() * ratio * 0.5;
		// The box grows about its horizontal center but keeps its bottom at the current feet
		// level. The small deflate stops touching surfaces from counting as collisions.
		var desired = new AABB(box.getCenter().x - halfX, box.minY, box.getCenter().z - halfZ,
				box.getCenter().x + halfX, box.minY + box.getYsize() * ratio, box.getCenter().z + halfZ)
				.deflate(1.0e-6);
		return desired.minY >= level.getMinBuildHeight() && desired.maxY <= level.getMaxBuildHeight()
				&& level.getWorldBorder().isWithinBounds(desired)
				&& level.hasChunksAt(BlockPos.containing(desired.minX, desired.minY, desired.minZ),
						BlockPos.containing(desired.maxX, desired.maxY, desired.maxZ))
				&& level.noCollision(minion, desired);
	}
}
