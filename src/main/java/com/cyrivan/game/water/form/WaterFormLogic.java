/*
 * Works out which water form a player is in (dolphin, leviathan or one of the numbered size tiers)
 * and derives hitbox, body and eye sizes from it. On a ServerPlayer the answers come from flags in
 * CyriVanSavedData: dolphin-sized, water-size-shifted, god-size-shifted and leviathan. On any
 * other Player the same questions go by reflection to static methods on the client class, with no
 * compile-time reference to it. applySizeTier writes the three size flags and clears leviathan and
 * Goliath state, and getSizeTier reads those flags back as a tier. syncForViewer packs every
 * online player's form into one packet so that clients can answer the same queries.
 */
package com.cyrivan.game.water.form;

import com.cyrivan.data.DivineRole;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.water.moisture.WaterMoistureLogic;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.water.WaterDolphinFormSyncPacket;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public final class WaterFormLogic {
    /**
     * The dolphin box is fixed; unlike the leviathan sizes below, it is never scaled by moisture
     * or Goliath.
     */
    private static final EntityDimensions DOLPHIN_DIMENSIONS = EntityDimensions.fixed(0.60F, 0.875F);
    /**
     * Leviathan sizes are full-size bases that getLeviathanScale multiplies. The body sizes drive
     * eye height, and the smaller collision sizes drive the hitbox.
     */
    private static final EntityDimensions LEVIATHAN_FOLLOWER_DIMENSIONS = EntityDimensions.fixed(1.35F, 1.15F);
    private static final EntityDimensions LEVIATHAN_GOD_DIMENSIONS = EntityDimensions.fixed(2.4F, 1.9F);
    private static final EntityDimensions LEVIATHAN_FOLLOWER_COLLISION = EntityDimensions.fixed(1.25F, 1.0F);
    private static final EntityDimensions LEVIATHAN_GOD_COLLISION = EntityDimensions.fixed(1.8F, 1.55F);

    private WaterFormLogic() {
    }

    public static boolean isDolphin(Player player) {
        if (player == null) {
            return false;
        }

        // A dolphin needs WATER alignment, the dolphin flag and no leviathan flag. The private
        // isLeviathan demands the reverse, so a player with both flags set counts as neither form.
        if (player instanceof ServerPlayer serverPlayer) {
            CyriVanSavedData data = CyriVanSavedData.get(serverPlayer.serverLevel());
            CyriVanSavedData.DivineAlignment alignment = data.getAlignment(serverPlayer.getUUID()).orElse(null);
            return alignment != null
                    && alignment.godType() == GodType.WATER
                    && data.isWaterDolphinSized(serverPlayer.getUUID())
                    && !data.isWaterLeviathan(serverPlayer.getUUID());
        }

        // This branch serves every non-server Player. It yields false when the client class or
        // method cannot be reached.
        return getClientState(player, "isClientWaterDolphinForm");
    }

    public static boolean isLeviathan(Player player) {
        if (player == null) {
            return false;
        }

        if (player instanceof ServerPlayer serverPlayer) {
            CyriVanSavedData data = CyriVanSavedData.get(serverPlayer.serverLevel());
            CyriVanSavedData.DivineAlignment alignment = data.getAlignment(serverPlayer.getUUID()).orElse(null);
            return isLeviathan(data, serverPlayer, alignment);
        }

        return getClientState(player, "isClientWaterLeviathanForm");
    }

    /**
     * Size tiers for water users.
     * <ul>
     *     <li>0 - Dolphin</li>
     *     <li>1 - Follower normal-sized</li>
     *     <li>2 - Follower water-sized</li>
     *     <li>3 - God normal-sized</li>
     *     <li>4 - God water-sized</li>
     * </ul>
     */
    public static int getSizeTier(CyriVanSavedData data,
                                  ServerPlayer player,
                                  CyriVanSavedData.DivineAlignment alignment) {
        // Missing inputs and non-water players report the unshifted resting tier: 4 for a god, 2
        // for anyone else, including a null alignment.
        if (data == null || player == null || alignment == null || alignment.godType() != GodType.WATER) {
            return alignment != null && alignment.role() == DivineRole.GOD ? 4 : 2;
        }
        // The dolphin flag wins over the other two flags, which is why applyGodSizeTier can set
        // all three for tier 0 and still read back 0.
        if (data.isWaterDolphinSized(player.getUUID())) {
            return 0;
        }
        boolean naturalShift = data.isWaterSizeShifted(player.getUUID());
        if (alignment.role() == DivineRole.FOLLOWER) {
            return naturalShift ? 1 : 2;
        }
        // A god with the god-size flag falls into the follower tiers. For example, god flag plus
        // water flag gives 1, and the god flag alone gives 2, matching how applyGodSizeTier writes
        // tiers 1 and 2.
        boolean ultimate = data.isGodSizeShifted(player.getUUID());
        if (ultimate) {
            return naturalShift ? 1 : 2;
        }
        return naturalShift ? 3 : 4;
    }

    /**
     * Gives the upper clamp that applySizeTier uses for this role.
     */
    public static int getMaximumSizeTier(CyriVanSavedData.DivineAlignment alignment) {
        return WaterSizeShiftPolicy.largestBody(alignment != null
                && alignment.role() == DivineRole.GOD);
    }

    public static int getSizeStop(CyriVanSavedData data,
                                  ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        // Without the leviathan selected, the stop is just the current tier. With it, the stop
        // comes from the Goliath or leviathan policy, depending on whether Goliath is active.
        if (!isLeviathanSelected(data, player.getUUID())) {
            return getSizeTier(data, player, alignment);
        }
        boolean god = alignment != null && alignment.role() == DivineRole.GOD;
        return WaterGoliathLogic.active(player)
                ? WaterSizeShiftPolicy.goliath(god)
                : WaterSizeShiftPolicy.leviathan(god);
    }

    public static boolean isLeviathanSelected(CyriVanSavedData data, java.util.UUID playerId) {
        return data != null && playerId != null && data.isWaterLeviathan(playerId);
    }

    public static void setLeviathanSelected(CyriVanSavedData data,
                                            java.util.UUID playerId, boolean active) {
        if (data != null && playerId != null) {
            data.setWaterLeviathan(playerId, active);
        }
    }

    public static void applySizeTier(CyriVanSavedData data,
                                     ServerPlayer player,
                                     CyriVanSavedData.DivineAlignment alignment,
                                     int tier) {
        if (data == null || player == null || alignment == null || alignment.godType() != GodType.WATER) {
            return;
        }

        // Out-of-range input is pinned: -3 becomes 0, and anything above the role maximum becomes
        // that maximum. Goliath and the leviathan selection are cleared before the flags are
        // written, so the chosen tier is read back as a plain body size.
        int clampedTier = Math.max(0, Math.min(getMaximumSizeTier(alignment), tier));
        WaterGoliathLogic.clear(player);
        setLeviathanSelected(data, player.getUUID(), false);
        // God tiers are encoded so that getSizeTier returns the same number. For example, tier 3
        // writes the god flag off and the water flag on, which reads back as naturalShift, giving
        // 3.
        if (alignment.role() == DivineRole.GOD) {
            applyGodSizeTier(data, player.getUUID(), clampedTier);
            return;
        }

        applyFollowerSizeTier(data, player.getUUID(), clampedTier);
    }

    public static String getSizeShiftMessageKey(int tier) {
        return switch (tier) {
            case 0 -> "cyrivan.ability.size_shift.water_dolphin";
            case 1 -> "cyrivan.ability.size_shift.water_follower_normal";
            case 2 -> "cyrivan.ability.size_shift.water_follower_water";
            case 3 -> "cyrivan.ability.size_shift.water_god_normal";
            // Every tier outside 0 to 3, negatives included, falls to the god water-sized key.
            default -> "cyrivan.ability.size_shift.water_god_water";
        };
    }

    public static boolean isSizeShiftActive(CyriVanSavedData data,
                                            ServerPlayer player,
                                            CyriVanSavedData.DivineAlignment alignment) {
        if (data == null || player == null || alignment == null || alignment.godType() != GodType.WATER) {
            return false;
        }
        int tier = getSizeTier(data, player, alignment);
        // A shift counts as active whenever the tier sits below the role's resting tier, 4 for
        // gods and 2 for followers. For example, a follower at tier 1 is active and a god at tier
        // 4 is not.
        return alignment.role() == DivineRole.GOD ? tier < 4 : tier < 2;
    }

    public static EntityDimensions getDolphinDimensions(Player player) {
        return isDolphin(player) ? DOLPHIN_DIMENSIONS : null;
    }

    public static EntityDimensions getLeviathanDimensions(Player player) {
        if (!isLeviathan(player)) {
            return null;
        }
        // The hitbox uses the collision base, which is smaller than the body base, at the same
        // scale.
        return scaledLeviathanDimensions(player, isLeviathanGod(player)
                ? LEVIATHAN_GOD_COLLISION
                : LEVIATHAN_FOLLOWER_COLLISION);
    }

    public static EntityDimensions getLeviathanBodyDimensions(Player player) {
        if (!isLeviathan(player)) {
            return null;
        }
        return scaledLeviathanDimensions(player, isLeviathanGod(player)
                ? LEVIATHAN_GOD_DIMENSIONS
                : LEVIATHAN_FOLLOWER_DIMENSIONS);
    }

    private static EntityDimensions scaledLeviathanDimensions(Player player, EntityDimensions fullSize) {
        return scaledLeviathanDimensions(fullSize, getLeviathanScale(player));
    }

    /**
     * Both axes use one factor. For example, god collision 1.8 by 1.55 at factor 3 becomes 5.4 by
     * 4.65.
     */
    private static EntityDimensions scaledLeviathanDimensions(EntityDimensions fullSize, float factor) {
        return EntityDimensions.fixed(
                fullSize.width() * factor,
                fullSize.height() * factor);
    }

    public static float getLeviathanMoisture(Player player) {
        // The server runs the live moisture fraction through the profile's synchronizedFraction.
        // Clients read the value stored on a multipart player, and any other Player counts as
        // fully moist at 1.0.
        if (player instanceof ServerPlayer serverPlayer) {
            return WaterLeviathanMoistureProfile.synchronizedFraction(
                    WaterMoistureLogic.fraction(serverPlayer));
        }
        return player instanceof LeviathanMultipartPlayer multipart
                ? multipart.cyrivan$leviathanMoisture()
                : 1.0F;
    }

    public static float getLeviathanScale(Player player) {
        return leviathanScale(isLeviathanGod(player),
                getLeviathanMoisture(player),
                WaterGoliathLogic.active(player));
    }

    public static float getLeviathanRenderScale(Player player, float partialTick) {
        // Takes the partial-tick moisture so the drawn size can blend between ticks, then applies
        // the same formula as getLeviathanScale.
        float moisture = player instanceof LeviathanMultipartPlayer multipart
                ? multipart.cyrivan$leviathanMoisture(partialTick)
                : 1.0F;
        return leviathanScale(isLeviathanGod(player), moisture,
                WaterGoliathLogic.active(player));
    }

    static float leviathanScale(boolean god, float moisture, boolean goliath) {
        // Goliath triples whatever size the moisture profile gives.
        return WaterLeviathanMoistureProfile.scale(god, moisture)
                * (goliath ? 3.0F : 1.0F);
    }

    /** Whether the Goliath-scaled collision box at the player's position is free of block collisions. */
    static boolean canGrowGoliath(ServerPlayer player) {
        // Goliath scale is forced on here whatever the current state, so the test checks the box
        // the player would grow into. It centres the collision base at that scale on the player's
        // position, and a single block collision is enough to refuse growth.
        boolean god = isLeviathanGod(player);
        EntityDimensions body = god ? LEVIATHAN_GOD_COLLISION : LEVIATHAN_FOLLOWER_COLLISION;
        float scale = leviathanScale(god, getLeviathanMoisture(player), true);
        AABB bounds = scaledLeviathanDimensions(body, scale).makeBoundingBox(player.position());
        return !player.serverLevel().getBlockCollisions(null, bounds).iterator().hasNext();
    }

    public static boolean canLeviathanBite(Player player) {
        return WaterLeviathanMoistureProfile.canBite(getLeviathanMoisture(player));
    }

    public static float getDolphinEyeHeight(Player player) {
        // The eye height is a fixed 0.44 in dolphin form, and 0.0 marks the form as not applying.
        return getDolphinDimensions(player) == null ? 0.0F : 0.44F;
    }

    public static float getLeviathanEyeHeight(Player player) {
        EntityDimensions dimensions = getLeviathanBodyDimensions(player);
        // The eye sits at 68 percent of the scaled body height. For example, a god body of 1.9 at
        // scale 1 puts the eye at 1.292.
        return dimensions == null ? 0.0F : dimensions.height() * 0.68F;
    }

    public static boolean isLeviathanGod(Player player) {
        // On the server this checks only the GOD role, not godType or leviathan state. The
        // dimension methods here call it only after isLeviathan passes.
        if (player instanceof ServerPlayer serverPlayer) {
            CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(serverPlayer.serverLevel())
                    .getAlignment(serverPlayer.getUUID()).orElse(null);
            return alignment != null && alignment.role() == DivineRole.GOD;
        }
        return player != null && getClientState(player, "isClientWaterLeviathanGodForm");
    }

    public static void syncForViewer(ServerPlayer viewer) {
        if (viewer == null) {
            return;
        }
        // The viewer's level supplies the saved data used for every listed player.
        CyriVanSavedData data = CyriVanSavedData.get(viewer.serverLevel());
        Set<java.util.UUID> dolphinPlayers = new HashSet<>();
        Set<java.util.UUID> leviathanPlayers = new HashSet<>();
        Set<java.util.UUID> leviathanGodPlayers = new HashSet<>();
        Map<java.util.UUID, String> leviathanVariants = new HashMap<>();
        Map<java.util.UUID, WaterLeviathanAppearance> leviathanAppearances = new HashMap<>();
        for (ServerPlayer player : viewer.serverLevel().getServer().getPlayerList().getPlayers()) {
            // This runs for each online player on every sync, before that player's alignment is
            // read.
            WaterLeviathanNaming.migrateLegacyName(player);
            CyriVanSavedData.DivineAlignment alignment = data.getAlignment(player.getUUID()).orElse(null);
            // This is the same dolphin test as isDolphin, applied to saved data already fetched.
            if (alignment != null
                    && alignment.godType() == GodType.WATER
                    && data.isWaterDolphinSized(player.getUUID())
                    && !data.isWaterLeviathan(player.getUUID())) {
                dolphinPlayers.add(player.getUUID());
            }
            // Variant and appearance are sent only for leviathans, and the god set is always a
            // subset of the leviathan set.
            if (isLeviathan(data, player, alignment)) {
                leviathanPlayers.add(player.getUUID());
                leviathanVariants.put(player.getUUID(), data.getWaterLeviathanVariant(player.getUUID()));
                leviathanAppearances.put(player.getUUID(), data.getWaterLeviathanAppearance(player.getUUID()));
                if (alignment.role() == DivineRole.GOD) {
                    leviathanGodPlayers.add(player.getUUID());
                }
            }
        }
        // One packet describing all online players goes to this viewer alone.
        CyriVanNetwork.sendToPlayer(viewer,
                new WaterDolphinFormSyncPacket(dolphinPlayers, leviathanPlayers,
                        leviathanGodPlayers, leviathanVariants, leviathanAppearances));
    }

    public static void syncForAll(net.minecraft.server.MinecraftServer server) {
        if (server == null) {
            return;
        }
        // Each viewer's sync walks the whole player list again, so a full broadcast does work
        // proportional to the square of the player count.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            syncForViewer(player);
        }
    }

    private static boolean isLeviathan(CyriVanSavedData data,
                                       ServerPlayer player,
                                       CyriVanSavedData.DivineAlignment alignment) {
        // Requires the leviathan flag and no dolphin flag, so the dolphin flag overrides a
        // selected leviathan.
        return data != null
                && player != null
                && alignment != null
                && alignment.godType() == GodType.WATER
                && data.isWaterLeviathan(player.getUUID())
                && !data.isWaterDolphinSized(player.getUUID());
    }

    private static void applyGodSizeTier(CyriVanSavedData data, java.util.UUID playerId, int tier) {
        // The flags are written in the order god-size-shifted, water-size-shifted, dolphin-sized.
        // Tier 4 and any higher value clear all three.
        switch (tier) {
            case 0 -> setSizeFlags(data, playerId, true, true, true);
            case 1 -> setSizeFlags(data, playerId, true, true, false);
            case 2 -> setSizeFlags(data, playerId, true, false, false);
            case 3 -> setSizeFlags(data, playerId, false, true, false);
            default -> setSizeFlags(data, playerId, false, false, false);
        }
    }

    private static void applyFollowerSizeTier(CyriVanSavedData data, java.util.UUID playerId, int tier) {
        // Followers never set the god flag. Tiers 1 and 2 match getSizeTier's follower mapping,
        // where the water flag gives 1 and no flag gives 2.
        switch (tier) {
            case 0 -> setSizeFlags(data, playerId, false, true, true);
            case 1 -> setSizeFlags(data, playerId, false, true, false);
            default -> setSizeFlags(data, playerId, false, false, false);
        }
    }

    private static void setSizeFlags(CyriVanSavedData data,
                                     java.util.UUID playerId,
                                     boolean godShifted,
                                     boolean waterShifted,
                                     boolean dolphinSized) {
        // All three flags are overwritten on every call, so no earlier combination survives a tier
        // change.
        data.setGodSizeShifted(playerId, godShifted);
        data.setWaterSizeShifted(playerId, waterShifted);
        data.setWaterDolphinSized(playerId, dolphinSized);
    }

    private static boolean getClientState(Player player, String methodName) {
        // The class and method are looked up on every call. A missing class or method, or an
        // exception from the invoked method (wrapped as InvocationTargetException), yields false,
        // as does any non-Boolean result.
        try {
            Class<?> clientClass = Class.forName("com.cyrivan.client.CyriVanClient");
            Object value = clientClass.getMethod(methodName, Player.class).invoke(null, player);
            return value instanceof Boolean active && active;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }
}
