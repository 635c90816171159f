/*
 * Immutable description of one faith: its alignment, color, guide and essence translation keys,
 * and lists of ability ids. Stored keys become translatable components, and ids are resolved to
 * GodAbility values only when asked for. The list methods drop any id that GodAbility.byId maps to
 * null, so unknown ids disappear rather than fail.
 */
package com.cyrivan.game.alignment;

import com.cyrivan.data.DivineRole;
import com.cyrivan.game.ability.GodAbility;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public record FaithProfile(
        GodType godType,
        String id,
        String displayName,
        FaithAlignment alignment,
        int rgb,
        ChatFormatting scoreboardColor,
        String passiveGuideKey,
        String holyGroundGuideKey,
        String forgeEssenceAbilityId,
        String essenceTranslationKey,
        List<String> followerAbilityIds,
        List<String> godAbilityIds,
        List<String> extraGuideAbilityIds
) {
    /**
     * Forces full alpha; any alpha bits already present in rgb are kept, since OR can only set
     * bits.
     */
    public int argb() {
        return 0xFF000000 | rgb;
    }

    public Component displayNameComponent() {
        return Component.literal(displayName).withStyle(style -> style.withColor(rgb));
    }

    public Component passiveGuideText() {
        return Component.translatable(passiveGuideKey);
    }

    public Component holyGroundGuideText() {
        return Component.translatable(holyGroundGuideKey);
    }

    public GodAbility forgeEssenceAbility() {
        // Returns whatever byId yields for the id, without the null filtering that the list
        // methods apply.
        return GodAbility.byId(forgeEssenceAbilityId);
    }

    public Component essenceName() {
        return Component.translatable(essenceTranslationKey);
    }

    public List<GodAbility> abilities(DivineRole role) {
        // Any role other than FOLLOWER, including null, gets the god ability list.
        List<String> ids = role == DivineRole.FOLLOWER ? followerAbilityIds : godAbilityIds;
        // Unresolved ids are filtered out, and toList returns an unmodifiable list.
        return ids.stream().map(GodAbility::byId).filter(ability -> ability != null).toList();
    }

    public List<GodAbility> extraGuideAbilities() {
        return extraGuideAbilityIds.stream().map(GodAbility::byId).filter(ability -> ability != null).toList();
    }
}
