/*
 * Works out which transformation form a player is in, along with its hitbox and eye height.
 * activeForms polls each form's logic class. PlayerFormKind.resolveActive picks a single winner,
 * and resolve asks only that form's logic for dimensions and eye height. snapshot flattens the
 * result into a PlayerFormSnapshot and falls back to PlayerFormSnapshot.NONE when no form applies.
 */
package com.cyrivan.game.player.form;

import com.cyrivan.game.end.GodEndLogic;
import com.cyrivan.game.fungal.GodFungalLogic;
import com.cyrivan.game.plant.BloomlingFormLogic;
import com.cyrivan.game.plant.GodPlantLogic;
import com.cyrivan.game.water.form.WaterFormLogic;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

public final class GodPlayerFormResolver {
    private GodPlayerFormResolver() {
    }

    public static Optional<ResolvedPlayerForm> resolve(Player player) {
        // A null player gets STANDING as a placeholder pose; the two-argument overload then
        // returns empty.
        return resolve(player, player == null ? Pose.STANDING : player.getPose());
    }

    public static Optional<ResolvedPlayerForm> resolve(Player player, Pose pose) {
        if (player == null) {
            return Optional.empty();
        }

        PlayerFormKind kind = PlayerFormKind.resolveActive(activeForms(player));
        // NONE maps to null dimensions, which the private resolve below turns into an empty
        // result.
        EntityDimensions dimensions = switch (kind) {
            case TERRA_BLOOMLING -> BloomlingFormLogic.dimensions(player);
            case ROOTED_PLANT -> GodPlantLogic.getRootedPlantDimensions(player);
            case WATER_LEVIATHAN -> WaterFormLogic.getLeviathanDimensions(player);
            case WATER_DOLPHIN -> WaterFormLogic.getDolphinDimensions(player);
            case FUNGAL_SCOURGE -> GodFungalLogic.getCarrionMantleDimensions(player);
            case END_MORPH -> GodEndLogic.getEndMorphDimensions(player, pose);
            case NONE -> null;
        };
        float eyeHeight = switch (kind) {
            // Bloomling eye height is fixed at 0.4; ResolvedPlayerForm later clamps it to the
            // form's height if that is smaller.
            case TERRA_BLOOMLING -> 0.4F;
            case ROOTED_PLANT -> GodPlantLogic.getRootedPlantEyeHeight(player);
            case WATER_LEVIATHAN -> WaterFormLogic.getLeviathanEyeHeight(player);
            case WATER_DOLPHIN -> WaterFormLogic.getDolphinEyeHeight(player);
            case FUNGAL_SCOURGE -> GodFungalLogic.getCarrionMantleEyeHeight(player);
            case END_MORPH -> GodEndLogic.getEndMorphEyeHeight(player, pose);
            case NONE -> 0.0F;
        };
        return resolve(kind, dimensions, eyeHeight);
    }

    public static List<PlayerFormKind> activeForms(Player player) {
        if (player == null) {
            return List.of();
        }

        // 5 is only the starting capacity; the list grows if all six checks match.
        List<PlayerFormKind> forms = new ArrayList<>(5);
        if (BloomlingFormLogic.isActive(player)) {
            forms.add(PlayerFormKind.TERRA_BLOOMLING);
        }
        if (GodPlantLogic.isRootedPlant(player.getUUID())) {
            forms.add(PlayerFormKind.ROOTED_PLANT);
        }
        if (WaterFormLogic.isLeviathan(player)) {
            forms.add(PlayerFormKind.WATER_LEVIATHAN);
        }
        if (WaterFormLogic.isDolphin(player)) {
            forms.add(PlayerFormKind.WATER_DOLPHIN);
        }
        // Fungal and End forms are detected by whether their dimension getter returns non-null,
        // not by a separate flag; the End check here uses the pose-less overload, while resolve
        // passes the pose.
        if (GodFungalLogic.getCarrionMantleDimensions(player) != null) {
            forms.add(PlayerFormKind.FUNGAL_SCOURGE);
        }
        if (GodEndLogic.getEndMorphDimensions(player) != null) {
            forms.add(PlayerFormKind.END_MORPH);
        }
        // The immutable copy is what TransitionRecord stores as activeForms.
        return List.copyOf(forms);
    }

    public static PlayerFormSnapshot snapshot(Player player) {
        return resolve(player)
                .map(form -> new PlayerFormSnapshot(
                        form.kind(),
                        form.dimensions().width(),
                        form.dimensions().height(),
                        form.eyeHeight()))
                .orElse(PlayerFormSnapshot.NONE);
    }

    private static Optional<ResolvedPlayerForm> resolve(PlayerFormKind kind, EntityDimensions dimensions, float eyeHeight) {
        // A form that is detected but whose getter returned null dimensions still yields empty, so
        // snapshot reports NONE for it.
        return kind == PlayerFormKind.NONE || dimensions == null
                ? Optional.empty()
                : Optional.of(new ResolvedPlayerForm(kind, dimensions, eyeHeight));
    }
}
