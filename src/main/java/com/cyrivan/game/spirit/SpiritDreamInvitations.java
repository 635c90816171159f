/*
 * Runs spirit dream visits for server players. Each player tick either pins a player who is in a
 * visit to its anchor or, for eligible players with no alignment, builds an offer from sampled
 * spirit presence. That happens while sleeping, or while standing still in dimensions where beds
 * do not work. A roll is allowed once per in-game day per dimension, and an accepted roll begins a
 * visit. Visits can also start from a wisp site, a prayer mat or a permission-gated test entry.
 * Three static UUID-keyed maps hold in-memory state, while day marks, misses and return-mat flags
 * live in the player's persistent data; interaction events are cancelled while a visit is active.
 */
package com.cyrivan.game.spirit;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.end.GodEndLogic;
import com.cyrivan.game.fire.GodFireLogic;
import com.cyrivan.game.fungal.GodFungalLogic;
import com.cyrivan.game.player.form.GodPlayerFormResolver;
import com.cyrivan.game.player.form.PlayerFormKind;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.game.water.GodWaterLogic;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.SpiritDreamVisitPacket;
import com.cyrivan.network.fire.FireBreathControlPacket;
import com.cyrivan.network.water.WaterWaveControlPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class SpiritDreamInvitations {
    /**
     * Key of the persistent-data compound holding the per-dimension "days" tag, "misses",
     * "visited", "returnPending" and "returnLearned".
     */
    private static final String PROGRESS = "cyrivan_spirit_invitation";

    /**
     * Offer per sleeping player, created at sleep timer 40 and dropped on waking, on acceptance,
     * on damage or when the player stops being eligible.
     */
    private static final Map<UUID, Offer> OFFERS = new HashMap<>();
    /**
     * A key here is what makes active() true, apart from DeathCalling's bodyless state.
     */
    private static final Map<UUID, Visit> VISITS = new HashMap<>();
    /**
     * Stillness samples used only by the waking-encounter path in bed-less dimensions.
     */
    private static final Map<UUID, Quiet> QUIET = new HashMap<>();

    /**
     * until is an absolute game time; oldPose is the forced pose restored by end; testing visits
     * skip the ground check and report no invited faith.
     */
    private record Visit(
            ResourceKey<Level> dimension,
            Vec3 anchor,
            GodType presence,
            long until,
            Pose oldPose,
            boolean testing
    ) {
    }

    /**
     * ticks counts stillness and is capped at 200; nextCheck is the game time before which no new
     * waking offer is made.
     */
    private record Quiet(Vec3 position, int ticks, long nextCheck) {
    }

    /**
     * A null faith means nothing is offered; rolled stops the sleeping path from rolling twice,
     * and accepted is set by roll.
     */
    private static final class Offer {
        final GodType faith;
        final double strength;
        final Vec3 origin;
        boolean rolled;
        boolean accepted;

        Offer(GodType faith, double strength, Vec3 origin) {
            this.faith = faith;
            this.strength = strength;
            this.origin = origin;
        }
    }

    private SpiritDreamInvitations() {
    }

    public static boolean active(ServerPlayer player) {
        return VISITS.containsKey(player.getUUID()) || DeathCalling.bodyless(player);
    }

    /**
     * DeathCalling's bodyless origin takes precedence over a visit anchor; null when neither
     * applies.
     */
    public static Vec3 anchor(ServerPlayer player) {
        if (DeathCalling.bodyless(player))
            return DeathCalling.origin(player);
        Visit visit = VISITS.get(player.getUUID());
        return visit == null ? null : visit.anchor();
    }

    /**
     * Test visits return null, so they never count as an invitation from a faith.
     */
    static GodType invitedFaith(ServerPlayer player) {
        Visit visit = VISITS.get(player.getUUID());
        return visit != null && !visit.testing() ? visit.presence() : null;
    }

    /**
     * Needs permission level 2 and an unmounted living non-spectator; if already active it returns
     * true without starting again. Faith is the stored god, or PLANT when none is stored, and the
     * visit lasts 24000 ticks.
     */
    public static boolean enterForTesting(ServerPlayer player) {
        if (!player.hasPermissions(2) || player.isSpectator() || !player.isAlive() || player.isPassenger()
                || player.isVehicle())
            return false;
        if (active(player))
            return true;
        OFFERS.remove(player.getUUID());
        QUIET.remove(player.getUUID());
        begin(player,
                CyriVanSavedData.get(player.serverLevel()).getGod(player.getUUID()).orElse(GodType.PLANT), true);
        return true;
    }

    public static boolean enterFromWisp(ServerPlayer player, BlockPos water) {
        // PLANT matches none of the named faiths below, so the site must hold water.
        return enterFromWisp(player, water, GodType.PLANT);
    }

    /**
     * Each faith checks its own site: FIRE a hearth, WIND an overlook, LIFE, END and FUNGAL their
     * own eligibility plus site, and any other faith water at the block. The player must also be
     * eligible, on the ground, sneaking and within 5 blocks (25 squared) of the block centre. Only
     * after all of that is an unsafe body reported.
     */
    public static boolean enterFromWisp(ServerPlayer player, BlockPos water, GodType faith) {
        if (faith == null)
            return false;
        if (active(player) || !eligible(player) || player.isSleeping() || !player.onGround() || !player.isShiftKeyDown()
                || !player.serverLevel().hasChunkAt(water)
                || (faith == GodType.FIRE ? !FireWispEncounters.hearth(player.serverLevel(), water)
                        : faith == GodType.WIND ? !WindWispEncounters.overlook(player.serverLevel(), water)
                                : faith == GodType.LIFE
                                        ? !LightWispEncounters.eligible(player)
                                                || !LightWispEncounters.clearing(player.serverLevel(), water)
                                        : faith == GodType.END
                                                ? !EndWispEncounters.eligible(player)
                                                        || !EndWispEncounters.landing(player.serverLevel(), water)
                                                : faith == GodType.FUNGAL
                                                        ? !FungalWispEncounters.eligible(player)
                                                                || !FungalWispEncounters.hollow(player.serverLevel(),
                                                                        water)
                                                        : !player.serverLevel().getFluidState(water)
                                                                .is(FluidTags.WATER))
                || player.position().distanceToSqr(Vec3.atCenterOf(water)) > 25.0D)
            return false;
        if (!safe(player)) {
            player.displayClientMessage(Component.translatable("cyrivan.cultivation.body_unsafe"), true);
            return false;
        }
        OFFERS.remove(player.getUUID());
        QUIET.remove(player.getUUID());
        begin(player, faith);
        return true;
    }

    /**
     * Only aligned players may use a mat, and the faith comes from their alignment. The squared
     * limit 1.5 allows about 1.22 blocks from the mat's bottom centre.
     */
    public static boolean enterFromMat(ServerPlayer player, BlockPos mat) {
        CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(player.serverLevel())
                .getAlignment(player.getUUID()).orElse(null);
        if (alignment == null) {
            player.displayClientMessage(Component.translatable("cyrivan.cultivation.first_dream"), true);
            return false;
        }
        if (active(player) || !player.isAlive() || player.isSpectator() || player.isPassenger() || player.isVehicle()
                || !canKneel(player) || !safe(player))
            player.displayClientMessage(Component.translatable("cyrivan.cultivation.body_unsafe"), true);
        else if (player.position().distanceToSqr(Vec3.atBottomCenterOf(mat)) > 1.5D)
            player.displayClientMessage(Component.translatable("cyrivan.cultivation.stand_on_mat"), true);
        else {
            GodType faith = alignment.godType();
            begin(player, faith);
            // begin always stores a visit, so this lookup is not null; the visit is then rebuilt
            // to last 24000 ticks instead of 2400.
            Visit visit = VISITS.get(player.getUUID());
            VISITS.put(player.getUUID(), new Visit(visit.dimension(), visit.anchor(),
                    visit.presence(), player.serverLevel().getGameTime() + 24000L, visit.oldPose(), false));
            return true;
        }
        return false;
    }

    /**
     * True when there are no active forms, since allMatch on an empty stream is true; otherwise
     * every form must be END_MORPH with the player in enderman morph.
     */
    private static boolean canKneel(ServerPlayer player) {
        return GodPlayerFormResolver.activeForms(player).stream().allMatch(form ->
                form == PlayerFormKind.END_MORPH && GodEndLogic.isEndermanMorph(player));
    }

    /**
     * Rules out creative players, mounts, anyone already aligned and anyone with a resolved player
     * form.
     */
    private static boolean eligible(ServerPlayer player) {
        return player.isAlive() && !player.isCreative() && !player.isSpectator() && !player.isPassenger()
                && !player.isVehicle()
                && CyriVanSavedData.get(player.serverLevel()).getAlignment(player.getUUID()).isEmpty()
                && GodPlayerFormResolver.resolve(player).isEmpty();
    }

    /**
     * Runs at lowest priority and does nothing while DeathCalling reports a phase above zero.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        if (DeathCalling.phase(player) > 0)
            return;
        Visit visit = VISITS.get(player.getUUID());
        if (visit != null) {
            // A visit ends if the player dies, mounts, leaves the dimension, expires, or drifts
            // over 1 block from the anchor. A test visit also ends when permission is lost. A
            // non-test visit is checked once a second for collisions 0.1 below the feet, so it
            // ends when nothing supports the player.
            if (!player.isAlive() || player.isSpectator() || player.isPassenger() || player.isVehicle()
                    || player.level().dimension() != visit.dimension()
                    || visit.testing() && !player.hasPermissions(2)
                    || player.serverLevel().getGameTime() >= visit.until()
                    || player.position().distanceToSqr(visit.anchor()) > 1.0D || !visit.testing()
                            && player.tickCount % 20 == 0
                            && !player.serverLevel().getBlockCollisions(player,
                                    player.getBoundingBox().move(0.0D, -0.1D, 0.0D)).iterator().hasNext()) {
                end(player, true);
                return;
            }
            // Re-pinned every tick, with fall distance reset so the held position builds no fall
            // damage.
            player.setPos(visit.anchor());
            player.setDeltaMovement(Vec3.ZERO);
            player.fallDistance = 0F;
            player.setForcedPose(Pose.CROUCHING);
            // Resent once a second so the client's countdown stays current.
            if (player.tickCount % 20 == 0)
                send(player, visit, true);
            return;
        }
        // Goes on only while sleeping, while an offer exists, or on every 20th tick in a dimension
        // where beds do not work.
        if (!player.isSleeping() && !OFFERS.containsKey(player.getUUID())
                && (player.level().dimensionType().bedWorks()
                || player.tickCount % 20 != 0))
            return;
        if (!eligible(player)) {
            OFFERS.remove(player.getUUID());
            QUIET.remove(player.getUUID());
            return;
        }
        Offer offer = OFFERS.get(player.getUUID());
        // An accepted offer starts once the player wakes or has slept 100 ticks, but only within 6
        // blocks (36 squared) of where it was made and only if safe; otherwise it is dropped.
        if (offer != null && offer.accepted && (!player.isSleeping() || player.getSleepTimer() >= 100)) {
            OFFERS.remove(player.getUUID());
            if (player.position().distanceToSqr(offer.origin) <= 36D && safe(player))
                begin(player, offer.faith);
            return;
        }
        if (player.isSleeping()) {
            QUIET.remove(player.getUUID());
            // At sleep timer 40 the offer is stored even with a null faith, which stops
            // recomputing for the rest of that sleep. At 80 it is rolled, for example 40 hint, 80
            // roll, then a visit at 100 if accepted.
            if (player.getSleepTimer() >= 40 && offer == null && canAttempt(player)) {
                offer = findOffer(player);
                OFFERS.put(player.getUUID(), offer);
                if (offer.faith != null)
                    hint(player, offer.faith);
            }
            if (player.getSleepTimer() >= 80 && offer != null && offer.faith != null && !offer.rolled)
                roll(player, offer);
        } else {
            OFFERS.remove(player.getUUID());
            // Awake players in bed-less dimensions may be invited by standing still instead.
            if (!player.level().dimensionType().bedWorks())
                wakingEncounter(player);
        }
    }

    /**
     * Unlike the sleeping path, the hint, roll and start all happen in a single call.
     */
    private static void wakingEncounter(ServerPlayer player) {
        if (player.tickCount % 20 != 0 || !canAttempt(player))
            return;
        long now = player.serverLevel().getGameTime();
        Quiet previous = QUIET.get(player.getUUID());
        // Each sampled second adds 20 while the player moved under 0.2 blocks (0.04 squared),
        // stayed grounded and did not sprint; any miss resets to 0. So 200 takes ten still
        // samples, for example 180 plus 20.
        int quietTicks = previous == null || previous.position().distanceToSqr(player.position()) >= .04D
                || !player.onGround() || player.isSprinting() ? 0 : Math.min(200, previous.ticks() + 20);
        long nextCheck = previous == null ? 0L : previous.nextCheck();
        QUIET.put(player.getUUID(), new Quiet(player.position(), quietTicks, nextCheck));
        // nextCheck is pushed 1200 ticks ahead before the offer is built, so a null faith or
        // failed roll still waits that long.
        if (quietTicks >= 200 && now >= nextCheck && safe(player)) {
            QUIET.put(player.getUUID(), new Quiet(player.position(), quietTicks, now + 1200L));
            Offer offer = findOffer(player);
            if (offer.faith == null)
                return;
            hint(player, offer.faith);
            if (roll(player, offer))
                begin(player, offer.faith);
        }
    }

    /**
     * Environment presence at the block is combined with each consecrated ground in this
     * dimension, weighted by distance to its centre, radius and strength. UNDEATH is never
     * offered, END is not offered inside the End, and strength is capped at 1.
     */
    private static Offer findOffer(ServerPlayer player) {
        SpiritPresence presence = SpiritEnvironment.sample(player.level(), player.blockPosition());
        for (CyriVanWorldData.ConsecratedGroundNode church : CyriVanWorldData.get(player.serverLevel())
                .consecratedGroundView()) {
            if (church.dimension() != player.level().dimension())
                continue;
            presence.add(church.godType(), SpiritPresence.churchInfluence(
                    Math.sqrt(player.blockPosition().distSqr(church.center())),
                    church.radius(), church.strength()));
        }
        GodType faith = SpiritInvitationPolicy.choose(presence, player.getRandom().nextDouble());
        if (faith == GodType.UNDEATH)
            faith = null;
        if (faith == GodType.END && player.level().dimension() == Level.END)
            faith = null;
        return new Offer(faith, Math.min(1D, presence.total()), player.position());
    }

    /**
     * Creates the compound on first use so later writes have a home in persistent data.
     */
    private static CompoundTag progress(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains(PROGRESS))
            data.put(PROGRESS, new CompoundTag());
        return data.getCompound(PROGRESS);
    }

    /**
     * Compares the day number (day time divided by 24000) with the day last recorded for this
     * dimension. For example, day time 50000 gives day 2, and if day 2 is already stored no
     * attempt is made.
     */
    private static boolean canAttempt(ServerPlayer player) {
        CompoundTag days = progress(player).getCompound("days");
        String dimension = player.level().dimension().location().toString();
        return !days.contains(dimension)
                || days.getLong(dimension) != player.serverLevel().getDayTime() / 24000L;
    }

    /**
     * rolled is set before the day check, so a blocked attempt still counts as the sleeping path's
     * one roll.
     */
    private static boolean roll(ServerPlayer player, Offer offer) {
        offer.rolled = true;
        if (!canAttempt(player))
            return false;
        CompoundTag data = progress(player);
        CompoundTag days = data.getCompound("days");
        days.putLong(player.level().dimension().location().toString(),
                player.serverLevel().getDayTime() / 24000L);
        // Put back because getCompound returns a new empty tag when "days" was absent.
        data.put("days", days);
        offer.accepted = player.getRandom().nextDouble() < SpiritInvitationPolicy.chance(
                offer.strength, data.getInt("misses"));
        // Misses raise the next chance via the policy; success resets them to 0, failure adds 1 up
        // to 5.
        data.putInt("misses", offer.accepted ? 0 : Math.min(5, data.getInt("misses") + 1));
        return offer.accepted;
    }

    /**
     * Fails on recent hurt, fire, water or lava, or on any living AI monster within 8 blocks that
     * would block rest and is not allied. Players whose god is FUNGAL also ignore fungal allies.
     * The search stops after one match.
     */
    private static boolean safe(ServerPlayer player) {
        if (player.hurtTime > 0 || player.isOnFire() || player.isInWaterOrBubble() || player.isInLava())
            return false;
        ArrayList<Monster> threats = new ArrayList<>();
        boolean fungal = CyriVanSavedData.get(player.serverLevel()).getGod(player.getUUID())
                .orElse(null) == GodType.FUNGAL;
        player.serverLevel().getEntities(EntityTypeTest.forClass(Monster.class),
                player.getBoundingBox().inflate(8), monster -> monster.isAlive() && !monster.isNoAi()
                        && monster.isPreventingPlayerRest(player) && !monster.isAlliedTo(player)
                        && !GodSupportLogic.isAlliedWithUndeath(player, monster)
                        && (!fungal || !GodFungalLogic.isFungalAlly(player.serverLevel(), monster)), threats, 1);
        return threats.isEmpty();
    }

    private static void hint(ServerPlayer player, GodType faith) {
        player.sendSystemMessage(Component.translatable("cyrivan.spirit.omen." + faith.id()));
    }

    private static void begin(ServerPlayer player, GodType faith) {
        begin(player, faith, false);
    }

    /**
     * Wakes a sleeper, closes open menus and switches off fire breath and both water wave controls
     * before storing the visit. A normal visit lasts 2400 ticks, a test 24000. Non-test visits set
     * returnPending until the return mat is learned; PLANT starts a calling and other faiths clear
     * it.
     */
    private static void begin(ServerPlayer player, GodType faith, boolean testing) {
        if (player.isSleeping())
            player.stopSleepInBed(true, true);
        player.closeContainer();
        GodFireLogic.updateFireBreathControl(player,
                new FireBreathControlPacket(false));
        GodWaterLogic.updateWaterWaveControl(player,
                new WaterWaveControlPacket("tidal_wave", false));
        GodWaterLogic.updateWaterWaveControl(player,
                new WaterWaveControlPacket("wave_control", false));
        Visit visit = new Visit(player.level().dimension(), player.position(), faith,
                player.serverLevel().getGameTime() + (testing ? 24000 : 2400), player.getForcedPose(), testing);
        VISITS.put(player.getUUID(), visit);
        progress(player).putBoolean("visited", true);
        if (!testing && !progress(player).getBoolean("returnLearned"))
            progress(player).putBoolean("returnPending", true);
        player.setDeltaMovement(Vec3.ZERO);
        player.setForcedPose(Pose.CROUCHING);
        send(player, visit, true);
        SpiritSoulSync.setViewing(player, true);
        SpiritCultivation.clear(player);
        SpiritCultivation.sync(player, false);
        if (faith == GodType.PLANT)
            SpiritCalling.begin(player);
        else
            SpiritCalling.clear(player);
    }

    /**
     * Remaining ticks are clamped to 0..2400, so a 24000-tick mat visit shows 2400 until it falls
     * below that; an ending packet sends 0.
     */
    private static void send(ServerPlayer player, Visit visit, boolean active) {
        CyriVanNetwork.sendToPlayer(player, new SpiritDreamVisitPacket(active,
                visit.dimension().location(), visit.anchor(), visit.presence(),
                active ? (int) Math.min(2400, Math.max(0,
                        visit.until() - player.serverLevel().getGameTime())) : 0));
    }

    /**
     * Does nothing without a visit. Logout, clone and server stop pass notify false, so no packet
     * is sent and no return is taught.
     */
    public static void end(ServerPlayer player, boolean notify) {
        Visit visit = VISITS.remove(player.getUUID());
        if (visit == null)
            return;
        player.setForcedPose(visit.oldPose());
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0F;
        SpiritSoulSync.setViewing(player, false);
        SpiritCultivation.clear(player);
        SpiritCultivation.sync(player, false);
        if (notify)
            send(player, visit, false);
        if (notify && !visit.testing() && player.isAlive())
            teachReturn(player);
    }

    /**
     * Grants the prayer_mat recipe once, after a visit that left returnPending set. If the recipe
     * is not loaded the flag stays, so login can try again.
     */
    static boolean teachReturn(ServerPlayer player) {
        CompoundTag data = progress(player);
        if (active(player) || !data.getBoolean("visited") || !data.getBoolean("returnPending")
                || data.getBoolean("returnLearned"))
            return false;
        ResourceLocation recipe = ResourceLocation.fromNamespaceAndPath("cyrivan", "prayer_mat");
        if (player.getServer().getRecipeManager().byKey(recipe).isEmpty())
            return false;
        player.awardRecipesByKey(List.of(recipe));
        data.putBoolean("returnLearned", true);
        data.remove("returnPending");
        player.sendSystemMessage(Component.translatable("cyrivan.spirit.return_mat"));
        return true;
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && !active(player))
            teachReturn(player);
    }

    /**
     * Any positive damage clears pending offers and stillness. When the player is active only
     * through DeathCalling, end finds no visit, yet the message is still sent.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void damage(LivingIncomingDamageEvent event) {
        if (event.getAmount() <= 0F || !(event.getEntity() instanceof ServerPlayer player))
            return;
        OFFERS.remove(player.getUUID());
        QUIET.remove(player.getUUID());
        if (active(player)) {
            end(player, true);
            player.sendSystemMessage(Component.translatable("cyrivan.spirit.interrupted"));
        }
    }

    /**
     * Cancels during a visit or DeathCalling phase 3, and only events that implement
     * ICancellableEvent can be cancelled.
     */
    private static void interact(PlayerInteractEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && (active(player) || DeathCalling.phase(player) == 3)
                && event instanceof ICancellableEvent cancellable)
            cancellable.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void rightBlock(PlayerInteractEvent.RightClickBlock event) {
        interact(event);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void rightItem(PlayerInteractEvent.RightClickItem event) {
        interact(event);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void entity(PlayerInteractEvent.EntityInteract event) {
        interact(event);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void entityPart(PlayerInteractEvent.EntityInteractSpecific event) {
        interact(event);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void leftBlock(PlayerInteractEvent.LeftClickBlock event) {
        interact(event);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && (active(player) || DeathCalling.phase(player) == 3))
            event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void mine(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player
                && (active(player) || DeathCalling.phase(player) == 3))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player)
            end(player, false);
        OFFERS.remove(event.getEntity().getUUID());
        QUIET.remove(event.getEntity().getUUID());
    }

    /**
     * Ends with notify, so the client is told and the return can be taught, before the tick check
     * would notice the new dimension.
     */
    @SubscribeEvent
    public static void dimensionChanged(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player)
            end(player, true);
        OFFERS.remove(event.getEntity().getUUID());
        QUIET.remove(event.getEntity().getUUID());
    }

    /**
     * Copies the progress tag to the new player entity so day marks, misses and return flags carry
     * over; the old entity's visit is ended quietly.
     */
    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        if (event.getOriginal().getPersistentData().contains(PROGRESS))
            event.getEntity().getPersistentData().put(PROGRESS,
                    event.getOriginal().getPersistentData().getCompound(PROGRESS).copy());
        if (event.getOriginal() instanceof ServerPlayer old)
            end(old, false);
        OFFERS.remove(event.getEntity().getUUID());
        QUIET.remove(event.getEntity().getUUID());
    }

    /**
     * The maps are static, so they are cleared here to keep entries out of a later server run in
     * the same process.
     */
    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers())
            end(player, false);
        VISITS.clear();
        OFFERS.clear();
        QUIET.clear();
    }
}
