/*
 * Intercepts client render events to replace a player's vanilla model with form-specific
 * renderers, hide the first-person hand, and stage undeath corpse visuals. onRenderLivingPre
 * resolves the player's form and, in most branches unless the local player is in first person,
 * delegates drawing to a form renderer and cancels the vanilla render. Shadows are zeroed through
 * reflection and restored at the start of the next Pre event for the same renderer. Wind lean and
 * bank transforms push a pose in Pre that onRenderLivingPost pops, tracked per player UUID.
 * resetSessionState clears all shared maps and first restores any shadow radii that are still
 * suppressed.
 */
package com.cyrivan.client;

import com.cyrivan.CyriVan;
import com.cyrivan.client.player.ClientPlayerFormResolver;
import com.cyrivan.client.renderer.fire.BaptismFireRenderer;
import com.cyrivan.client.renderer.fungal.FungalScourgeFormRenderer;
import com.cyrivan.client.renderer.plant.BloomlingPlayerRenderer;
import com.cyrivan.client.renderer.player.GodPlayerDisguiseRenderer;
import com.cyrivan.client.renderer.water.WaterLeviathanClingRenderer;
import com.cyrivan.client.renderer.water.WaterLeviathanFormRenderer;
import com.cyrivan.client.ui.fungal.FungalMantleClientState;
import com.cyrivan.client.ui.plant.RootedPlantClientState;
import com.cyrivan.client.ui.undeath.UndeathCorpseClientState;
import com.cyrivan.client.ui.undeath.UndeathMinionVisualClientState;
import com.cyrivan.client.ui.undeath.UndeathPossessionClientState;
import com.cyrivan.client.ui.water.WaterDolphinFormClientState;
import com.cyrivan.game.end.EndMorphMode;
import com.cyrivan.game.player.form.PlayerFormKind;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

public final class GodPlayerFormRenderDispatcher {
    /**
     * Resolved once when the class loads; if deathTime cannot be reached, the resolver throws and
     * class initialization fails.
     */
    private static final Field LIVING_ENTITY_DEATH_TIME = resolveLivingEntityDeathTime();
    /**
     * Null when shadowRadius cannot be reached, in which case shadow suppression is skipped
     * entirely.
     */
    private static final Field RENDERER_SHADOW_RADIUS = resolveRendererShadowRadius();
    /**
     * Keyed by renderer identity and holds each renderer's original radius before it was zeroed;
     * an entry means that renderer's shadow is currently suppressed.
     */
    private static final Map<LivingEntityRenderer<?, ?>, Float> SHADOW_RADIUS_BACKUPS =
            new IdentityHashMap<>();
    /**
     * UUIDs of players whose Pre event pushed a pose that Post must pop, which keeps pushes and
     * pops balanced per player.
     */
    private static final Set<UUID> WIND_FAIRY_RENDER_TRANSFORMS = new HashSet<>();
    /**
     * Client game time at which each corpse UUID was first rendered, used to drive its death
     * animation from 0 to 20 ticks.
     */
    private static final Map<UUID, Long> CORPSE_FIRST_SEEN_TICKS = new HashMap<>();

    private GodPlayerFormRenderDispatcher() {}

    /**
     * The first-person hand is hidden during possession, while rooted, or in leviathan form.
     */
    public static void onRenderHand(RenderHandEvent event) {
        Player player = Minecraft.getInstance().player;
        if (UndeathPossessionClientState.active()
                || player != null && RootedPlantClientState.isRooted(player.getUUID())
                || CyriVanClient.isClientWaterLeviathanForm(player)) {
            event.setCanceled(true);
        }
    }

    public static void onRenderLivingPre(RenderLivingEvent.Pre event) {
        // Renderers are shared between entities, so suppression left by this renderer's previous
        // Pre is undone first; otherwise an unrelated entity drawn next would lose its shadow.
        restoreRendererShadowRadius(event.getRenderer());
        LivingEntity entity = event.getEntity();
        // Ashed corpses are not drawn at all.
        if (BaptismFireRenderer.ashedCorpse(entity)) {
            event.setCanceled(true);
            return;
        }
        // Records the pose matrix before any form transform is applied to it.
        WaterLeviathanClingRenderer.captureBase(entity, event.getPoseStack().last().pose());
        prepareUndeathRenderState(entity, event.getRenderer());
        if (!(entity instanceof Player player)) {
            return;
        }

        PlayerFormKind renderedForm = ClientPlayerFormResolver.resolveKind(player);
        if (renderedForm == PlayerFormKind.TERRA_BLOOMLING) {
            // In first person the vanilla render proceeds; in third person the bloomling model
            // replaces it.
            if (!isLocalFirstPerson(player)) {
                BloomlingPlayerRenderer.render(event, player);
                event.setCanceled(true);
            }
            return;
        }
        FungalMantleClientState.MantleView fungalMantle = FungalMantleClientState.get(player.getUUID());
        if (renderedForm == PlayerFormKind.FUNGAL_SCOURGE && fungalMantle != null) {
            // renderAsEntity reports whether it drew; only then is the shadow hidden and the
            // vanilla render cancelled, otherwise the normal player is drawn.
            if (!isLocalFirstPerson(player)
                    && FungalScourgeFormRenderer.renderAsEntity(event, player, fungalMantle)) {
                suppressRendererShadow(event.getRenderer());
                event.setCanceled(true);
            }
            return;
        }
        EndMorphMode endMorph = CyriVanClient.getRenderedEndMorph(player);
        if (renderedForm == PlayerFormKind.END_MORPH
                && (endMorph == EndMorphMode.SHULKER || endMorph == EndMorphMode.ENDERMITE)) {
            if (isLocalFirstPerson(player)) {
                return;
            }
            // The shadow is hidden before drawing; if the morph renderer throws, it is restored at
            // once and the event is left uncancelled so the vanilla player appears instead.
            suppressRendererShadow(event.getRenderer());
            try {
                if (endMorph == EndMorphMode.SHULKER) {
                    GodPlayerDisguiseRenderer.renderEndShulker(event, player);
                } else {
                    GodPlayerDisguiseRenderer.renderEndEndermite(event, player);
                }
            } catch (RuntimeException exception) {
                CyriVan.LOGGER.warn(
                        "Unable to render end morph {}; falling back to player renderer",
                        endMorph.id(),
                        exception
                );
                restoreRendererShadowRadius(event.getRenderer());
                return;
            }
            event.setCanceled(true);
            return;
        }
        if (renderedForm == PlayerFormKind.WATER_DOLPHIN) {
            if (isLocalFirstPerson(player)) {
                return;
            }
            suppressRendererShadow(event.getRenderer());
            GodPlayerDisguiseRenderer.renderWaterDolphin(event, player);
            event.setCanceled(true);
            return;
        }
        if (renderedForm == PlayerFormKind.WATER_LEVIATHAN) {
            // While attached to a bone, the player is not drawn here and the vanilla render is
            // cancelled.
            if (WaterLeviathanClingRenderer.isBoneAttached(player.getUUID())) {
                suppressRendererShadow(event.getRenderer());
                event.setCanceled(true);
                return;
            }
            // The editor preview shows the form even in first person.
            if ((!isLocalFirstPerson(player) || WaterDolphinFormClientState.isEditorPreview(player.getUUID()))
                    && WaterLeviathanFormRenderer.renderAsEntity(event, player)) {
                suppressRendererShadow(event.getRenderer());
                event.setCanceled(true);
            }
            return;
        }
        // Lean and bank apply only without a form and are exclusive, with fairy flight taking
        // priority; the vanilla render then continues with the transformed pose.
        if (renderedForm == PlayerFormKind.NONE
                && CyriVanClient.isWindFairyFlightVisualActive(player)) {
            applyWindFairyFlightLean(event, player);
        } else if (renderedForm == PlayerFormKind.NONE
                && CyriVanClient.isWindElytraVisualActive(player)) {
            applyWindElytraBank(event, player);
        }

        ClientLevel level = Minecraft.getInstance().level;
        ResourceLocation dimensionId = RootedPlantClientState.dimensionId();
        // Rooted rendering needs the client level's dimension to match the rooted state's
        // dimension; a rooted state from another dimension leaves the normal player.
        if (level == null
                || renderedForm != PlayerFormKind.ROOTED_PLANT
                || dimensionId == null
                || !level.dimension().location().equals(dimensionId)) {
            return;
        }

        BlockState state = RootedPlantClientState.rootedBlockState(player.getUUID());
        // A missing or air block falls back to the vanilla render.
        if (state == null || state.isAir()) {
            return;
        }
        if (!isLocalFirstPerson(player)) {
            suppressRendererShadow(event.getRenderer());
            GodPlayerDisguiseRenderer.renderRootedPlant(event, player, state);
            event.setCanceled(true);
        }
    }

    public static void onRenderLivingPost(RenderLivingEvent.Post event) {
        if (event.getEntity() instanceof Player player) {
            // Pops the pose pushed by a wind transform in Pre, if any.
            restoreWindFairyFlightLean(event, player);
        }
    }

    public static void resetSessionState() {
        WIND_FAIRY_RENDER_TRANSFORMS.clear();
        // Shadows are restored before the backups are dropped so no renderer keeps a zero radius
        // after the session ends.
        if (RENDERER_SHADOW_RADIUS != null) {
            SHADOW_RADIUS_BACKUPS.forEach(GodPlayerFormRenderDispatcher::restoreShadowRadius);
        }
        SHADOW_RADIUS_BACKUPS.clear();
        CORPSE_FIRST_SEEN_TICKS.clear();
    }

    /**
     * For a corpse, death time is set to the ticks since it was first seen, clamped to 0..20:
     * first seen at 1000 and now 1007 gives 7, now 1030 gives 20. Non-corpses that are alive lose
     * their entry and have death time reset to 0, and dead non-corpses lose their entry once
     * removed. Minions have their hurt timers zeroed so no hurt animation shows.
     */
    private static void prepareUndeathRenderState(LivingEntity entity, LivingEntityRenderer renderer) {
        if (isClientUndeathCorpse(entity)) {
            ClientLevel level = Minecraft.getInstance().level;
            if (level != null) {
                // The first sighting stores the current time, so elapsed time starts at 0.
                long firstSeen = CORPSE_FIRST_SEEN_TICKS.computeIfAbsent(
                        entity.getUUID(),
                        ignored -> level.getGameTime()
                );
                setLivingDeathTime(
                        entity,
                        (int) Mth.clamp(level.getGameTime() - firstSeen, 0L, 20L)
                );
            }
            // A corpse that is still alive gets its shadow hidden.
            if (entity.getHealth() > 0.0F) {
                suppressRendererShadow(renderer);
            }
        } else if (entity.getHealth() > 0.0F) {
            CORPSE_FIRST_SEEN_TICKS.remove(entity.getUUID());
            setLivingDeathTime(entity, 0);
        } else if (entity.isRemoved()) {
            CORPSE_FIRST_SEEN_TICKS.remove(entity.getUUID());
        }
        if (UndeathMinionVisualClientState.isMinion(entity.getUUID())) {
            entity.hurtTime = 0;
            entity.hurtDuration = 0;
        }
    }

    /**
     * True only when the client level matches the corpse state's dimension and the UUID is listed
     * as a corpse.
     */
    public static boolean isClientUndeathCorpse(LivingEntity entity) {
        ClientLevel level = Minecraft.getInstance().level;
        return level != null
                && UndeathCorpseClientState.dimensionId() != null
                && level.dimension().location().equals(UndeathCorpseClientState.dimensionId())
                && UndeathCorpseClientState.isCorpse(entity.getUUID());
    }

    /**
     * True only for the local player with a first-person camera; other players always give false.
     */
    private static boolean isLocalFirstPerson(Player player) {
        Minecraft minecraft = Minecraft.getInstance();
        return player == minecraft.player && minecraft.options.getCameraType().isFirstPerson();
    }

    private static void applyWindFairyFlightLean(
            RenderLivingEvent.Pre<?, ?> event,
            Player player
    ) {
        // add returns false when a pose is already pushed for this player without a matching Post,
        // so a second push is skipped.
        if (!WIND_FAIRY_RENDER_TRANSFORMS.add(player.getUUID())) {
            return;
        }
        float partialTick = event.getPartialTick();
        float bodyYaw = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
        float leanDegrees = CyriVanClient.windFairyFlightLeanDegrees(player, partialTick);
        // The pivot sits at 48% of the bounding box height, e.g. 1.8 tall gives 0.864. Un-yawing,
        // tilting about X, then re-yawing makes the lean follow the body's facing.
        double pivotY = player.getBbHeight() * 0.48D;
        event.getPoseStack().pushPose();
        event.getPoseStack().translate(0.0D, pivotY, 0.0D);
        event.getPoseStack().mulPose(Axis.YP.rotationDegrees(-bodyYaw));
        event.getPoseStack().mulPose(Axis.XP.rotationDegrees(leanDegrees));
        event.getPoseStack().mulPose(Axis.YP.rotationDegrees(bodyYaw));
        event.getPoseStack().translate(0.0D, -pivotY, 0.0D);
    }

    private static void applyWindElytraBank(
            RenderLivingEvent.Pre<?, ?> event,
            Player player
    ) {
        if (!WIND_FAIRY_RENDER_TRANSFORMS.add(player.getUUID())) {
            return;
        }
        float bodyYaw = Mth.rotLerp(
                event.getPartialTick(),
                player.yBodyRotO,
                player.yBodyRot
        );
        double pivotY = player.getBbHeight() * 0.48D;
        event.getPoseStack().pushPose();
        event.getPoseStack().translate(0.0D, pivotY, 0.0D);
        event.getPoseStack().mulPose(Axis.YP.rotationDegrees(-bodyYaw));
        // The bank rolls about Z in the body's own frame, between the un-yaw and re-yaw.
        event.getPoseStack().mulPose(Axis.ZP.rotationDegrees(
                CyriVanClient.windElytraBankDegrees(player)
        ));
        event.getPoseStack().mulPose(Axis.YP.rotationDegrees(bodyYaw));
        event.getPoseStack().translate(0.0D, -pivotY, 0.0D);
    }

    private static void restoreWindFairyFlightLean(
            RenderLivingEvent.Post<?, ?> event,
            Player player
    ) {
        // Pops only if the matching Pre pushed, keeping the pose stack balanced.
        if (WIND_FAIRY_RENDER_TRANSFORMS.remove(player.getUUID())) {
            event.getPoseStack().popPose();
        }
    }

    private static void suppressRendererShadow(LivingEntityRenderer renderer) {
        // Only the first suppression stores a backup, so a repeated call before restore never
        // overwrites the original radius with 0.
        if (RENDERER_SHADOW_RADIUS == null
                || SHADOW_RADIUS_BACKUPS.containsKey(renderer)) {
            return;
        }
        try {
            SHADOW_RADIUS_BACKUPS.put(renderer, RENDERER_SHADOW_RADIUS.getFloat(renderer));
            RENDERER_SHADOW_RADIUS.setFloat(renderer, 0.0F);
        } catch (ReflectiveOperationException ignored) {
            // The shadow is left as it is.
        }
    }

    private static void restoreRendererShadowRadius(LivingEntityRenderer renderer) {
        // remove yields null when this renderer is not currently suppressed.
        Float previous = SHADOW_RADIUS_BACKUPS.remove(renderer);
        if (previous != null) {
            restoreShadowRadius(renderer, previous);
        }
    }

    private static void restoreShadowRadius(LivingEntityRenderer<?, ?> renderer, float radius) {
        try {
            RENDERER_SHADOW_RADIUS.setFloat(renderer, radius);
        } catch (ReflectiveOperationException ignored) {
            // The radius is left as it is.
        }
    }

    private static Field resolveLivingEntityDeathTime() {
        try {
            Field field = LivingEntity.class.getDeclaredField("deathTime");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Unable to access LivingEntity deathTime", exception);
        }
    }

    private static Field resolveRendererShadowRadius() {
        try {
            Field field = EntityRenderer.class.getDeclaredField("shadowRadius");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static void setLivingDeathTime(LivingEntity entity, int deathTime) {
        try {
            LIVING_ENTITY_DEATH_TIME.setInt(entity, deathTime);
        } catch (IllegalAccessException exception) {
            // An access failure becomes an unchecked error.
            throw new IllegalStateException("Unable to write LivingEntity deathTime", exception);
        }
    }
}
