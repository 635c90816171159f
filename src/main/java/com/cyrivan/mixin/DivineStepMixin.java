/*
 * Overrides a player's step height each time it is read. Rooted-plant or bloomling players drop to
 * zero when DivineStepPolicy says so. Crouching players that carry any of the mod's step-height
 * modifiers instead get the attribute rebuilt without those modifiers. Crouching means holding
 * sneak or being in the bramble-climb crouch. Apart from the plant check, all other players fall
 * through to the vanilla value.
 */
package com.cyrivan.mixin;

import com.cyrivan.game.GodTuning;
import com.cyrivan.game.plant.BloomlingFormLogic;
import com.cyrivan.game.plant.GodPlantLogic;
import com.cyrivan.game.plant.bramble.PlantBrambleClimbLogic;
import com.cyrivan.game.player.DivineStepPolicy;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Rooted plants and bloomlings may lose their step height entirely, as decided by
 * {@link DivineStepPolicy}. Other crouching players get their step height recomputed without
 * the mod's own step-height modifiers, while all other modifiers still apply.
 */
@Mixin(LivingEntity.class)
public abstract class DivineStepMixin {
    @Inject(method = "maxUpStep", at = @At("HEAD"), cancellable = true)
    private void cyrivan$crouchWithoutDivineStep(CallbackInfoReturnable<Float> cir) {
        if (!((Object) this instanceof Player player)) return;
        boolean shiftLogic = player.isShiftKeyDown();
        // The bramble-climb crouch counts as holding sneak for both the plant check and the
        // rebuild below.
        if (!shiftLogic && PlantBrambleClimbLogic.isCrouching(player)) {
            shiftLogic = true;
        }
        // The policy gets the crouch state and whether the player is a rooted plant or an active
        // bloomling; a true answer pins step height to zero ahead of every other rule.
        if (DivineStepPolicy.preventPlantStep(
                shiftLogic,
                GodPlantLogic.isRootedPlant(player.getUUID()) || BloomlingFormLogic.isActive(player)
        )) {
            cir.setReturnValue(0.0F);
            return;
        }
        if (!shiftLogic) return;
        AttributeInstance stepHeight = player.getAttribute(Attributes.STEP_HEIGHT);
        // Without a step-height attribute there is nothing to rebuild, so vanilla computes the
        // value.
        if (stepHeight == null) return;

        // Rebuilds the attribute in vanilla order: base plus flat additions, then base-multiplied
        // bonuses on that sum, then total multipliers, with mod modifiers skipped in every pass.
        double value = stepHeight.getBaseValue();
        boolean personal = false;
        for (AttributeModifier modifier : stepHeight.getModifiers()) {
            if (divineStep(modifier)) {
                personal = true;
                continue;
            }
            if (modifier.operation() == AttributeModifier.Operation.ADD_VALUE) {
                value += modifier.amount();
            }
        }
        // With no mod modifier present the rebuilt value would equal vanilla's, so the
        // recomputation is skipped.
        if (!personal) return;

        // Snapshot so each ADD_MULTIPLIED_BASE term scales base plus flat additions, not the
        // running total; e.g. base 0.6, other flat +0.4, a mod +1.0, base multiplier 0.5 and total
        // multiplier 0.2 give 1.0, then 1.5, then 1.8, ignoring the +1.0.
        double baseBeforeMult = value;
        for (AttributeModifier modifier : stepHeight.getModifiers()) {
            if (!divineStep(modifier) && modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) {
                value += baseBeforeMult * modifier.amount();
            }
        }
        for (AttributeModifier modifier : stepHeight.getModifiers()) {
            if (!divineStep(modifier) && modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) {
                value *= 1 + modifier.amount();
            }
        }
        // sanitizeValue keeps the result inside the attribute's allowed range before it replaces
        // the vanilla read.
        cir.setReturnValue((float) Attributes.STEP_HEIGHT.value().sanitizeValue(value));
    }

    /**
     * Identifies the mod's own step-height modifiers by id; a modifier with any other id is
     * treated as foreign and kept.
     */
    private static boolean divineStep(AttributeModifier modifier) {
        ResourceLocation id = modifier.id();
        return id.equals(GodTuning.GOD_STEP_HEIGHT_MODIFIER_ID)
                || id.equals(GodTuning.ROOTED_PLANT_STEP_HEIGHT_MODIFIER_ID)
                || id.equals(GodTuning.DIVINE_SIZE_STEP_HEIGHT_MODIFIER_ID)
                || id.equals(GodTuning.FUNGAL_MANTLE_STEP_HEIGHT_MODIFIER_ID)
                || id.equals(GodTuning.ENDERMITE_STEP_HEIGHT_MODIFIER_ID);
    }

}
