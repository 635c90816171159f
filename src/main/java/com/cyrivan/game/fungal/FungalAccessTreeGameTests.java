/*
 * Game tests that check the fungal powers and the rules for who may use fungal blocks, all against
 * a live server level. Each test builds its own fixture inside the empty template. Fixtures
 * include fungal-follower players, mobs whose infection is marked mature through persistent data,
 * stone walls, a colony core and an infested tree. The tests call the logic classes directly and
 * assert on the resulting entity, block and saved-data state. Teardown runs in finally blocks so
 * entities, global event listeners, the server PvP flag and faith records do not carry over into
 * later tests of the same batch. The tree-production tests wait ten ticks before asserting so the
 * level can discover the converted tree.
 */
package com.cyrivan.game.fungal;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.fungal.colony.FungalHabitatPolicy;
import com.cyrivan.game.plant.GodPlantLogic;
import com.cyrivan.game.plant.root.RootedPlantRuntime;
import com.cyrivan.game.player.GodInteractionLogic;
import com.cyrivan.network.undeath.UndeathPossessionControlPacket;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.registry.GodEffects;
import com.cyrivan.world.block.entity.fungal.FungalBiomassBlockEntity;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

// Game tests cover engine behavior and API contracts involving Minecraft state.
@GameTestHolder("cyrivan_fungal_access_tree_test")
@PrefixGameTestTemplate(false)
public final class FungalAccessTreeGameTests {
    /**
     * Static test holder only; the game test framework calls the annotated methods without an
     * instance.
     */
    private FungalAccessTreeGameTests() {}

    /**
     * Walks one possession from start to end. A young infection is refused, and a mature one is
     * accepted. A second caster is refused while the first holds the link, and only the holder's
     * input is accepted. One growth tick then moves the host and keeps its infection alive.
     * Purification breaks the link, after which input is rejected again.
     */
    @GameTest(template = "empty", timeoutTicks = 60, batch = "fungal_powers")
    public static void cordycepsDrivesAnInfectedMobAndKeepsInfectionUntilCured(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        FakePlayer caster = fungalPlayer(h);
        // Both players are fungal followers, so the rival's refusal can only come from the host
        // already being controlled, not from faith.
        FakePlayer rival = fungalPlayer(h);
        Pig host = EntityType.PIG.create(level);
        // The host stands at (4,2,5), three blocks south of where fungalPlayer places casters at
        // (4,2,2).
        Vec3 origin = h.absolutePos(new BlockPos(4, 2, 5)).getBottomCenter();
        host.moveTo(origin);
        level.addFreshEntity(host);
        try {
            // A 5-tick effect with growth age 700 is infected but not mature, so begin is expected
            // to return false here; mature() later raises the age to 6000.
            host.addEffect(new MobEffectInstance(GodEffects.FUNGAL_INFECTION, 5));
            host.getPersistentData().putInt("cyrivan_infection_growth_age", 700);
            h.assertTrue(!FungalCordycepsLogic.begin(caster, host), "Early infections must not allow a takeover");

            mature(host);
            h.assertTrue(FungalCordycepsLogic.begin(caster, host), "A fully infected mob must be possessable");
            h.assertTrue(!FungalCordycepsLogic.begin(rival, host), "A second caster cannot steal a controlled host");
            // The forward packet is queued here but only applied by the growth tick below, so the
            // position check must come after that tick.
            h.assertTrue(FungalCordycepsLogic.receiveInput(caster, forward()), "Only the active caster can drive");

            // The test expects the forward input to push the pig toward larger Z. It also expects
            // the effect duration to rise from the initial 5 ticks to above 100.
            FungalInfectionGrowthLogic.tick(host);
            h.assertTrue(
                    host.getZ() > origin.z
                            && host.getEffect(GodEffects.FUNGAL_INFECTION).getDuration() > 100,
                    "Possession moves the host and sustains its infection");
            // Growth age must still be exactly 6000 after the tick, so possession has to pin the
            // counter rather than let it decay.
            h.assertTrue(host.getPersistentData().getInt("cyrivan_infection_growth_age") == 6000,
                    "Possession must stop infection progress from decaying");
            // purify must both return true and clear the caster's driving state in the same call.
            h.assertTrue(
                    FungalInfectionGrowthLogic.purify(host) && !FungalCordycepsLogic.driving(caster),
                    "Explicit purification must break the link and restore the camera");
            h.assertTrue(!FungalCordycepsLogic.receiveInput(caster, forward()),
                    "Released input cannot drive the previous host");
            h.succeed();
        } finally {
            // Unbinding in finally keeps a failed assertion from leaving the caster linked to a
            // discarded pig for the next test in the batch.
            FungalCordycepsLogic.unbind(caster);
            host.discard();
            cleanup(caster, rival);
        }
    }

    /**
     * Uses real ServerPlayer hosts so game mode and PvP rules apply. The server's PvP setting is
     * captured first and restored in finally, because the test toggles it on a shared server.
     */
    @GameTest(template = "empty", timeoutTicks = 60, batch = "fungal_powers")
    public static void cordycepsCanDriveAPlayerButCannotTakeOverCreativePlayers(GameTestHelper h) {
        ServerPlayer caster = serverPlayer(h);
        ServerLevel level = h.getLevel();
        MinecraftServer server = level.getServer();
        boolean previousPvp = server.isPvpAllowed();
        server.setPvpAllowed(true);
        // serverPlayer does not register any faith, so the caster is made a fungal follower here,
        // while the host keeps no faith.
        CyriVanSavedData.get(level).setFollower(caster.getUUID(), GodType.FUNGAL);
        ServerPlayer host = serverPlayer(h);
        Vec3 origin = h.absolutePos(new BlockPos(4, 2, 5)).getBottomCenter();
        host.moveTo(origin);
        try {
            // Creative mode must block the takeover even with a mature infection.
            host.setGameMode(GameType.CREATIVE);
            mature(host);
            h.assertTrue(!FungalCordycepsLogic.begin(caster, host), "Creative players cannot be taken over");

            host.setGameMode(GameType.SURVIVAL);
            // The infection is applied again after switching to survival. controlled(host) is then
            // asserted so a later failure points at the PvP rule rather than at the fixture.
            mature(host);
            h.assertTrue(FungalAssimilationLogic.controlled(host),
                    "The survival fixture must have mature infection");
            // With PvP off, begin must refuse a player host even though it is mature and in
            // survival.
            server.setPvpAllowed(false);
            h.assertTrue(!FungalCordycepsLogic.begin(caster, host),
                    "Player hosts cannot be taken over with PvP off");
            server.setPvpAllowed(true);
            // mayHarm is checked with PvP back on, separating a server-rule failure from a
            // cordyceps failure before the real begin call.
            h.assertTrue(FungalCordycepsLogic.mayHarm(caster, host),
                    "The server must allow PvP for the survival fixture");
            h.assertTrue(FungalCordycepsLogic.begin(caster, host),
                    "Fully infected survival players are valid PvP hosts");
            // While linked, both caster and host report a locked body, so neither takes its own
            // movement input independently.
            h.assertTrue(FungalCordycepsLogic.locksBody(caster)
                            && FungalCordycepsLogic.locksBody(host),
                    "Server input keeps both bodies from receiving independent controls");
            FungalCordycepsLogic.receiveInput(caster, forward());
            FungalInfectionGrowthLogic.tick(host);
            h.assertTrue(host.getZ() > origin.z, "The caster's input steers the player host");
            // activate with false is expected to return 2 when it ends an active possession, and
            // to release the caster's body lock.
            h.assertTrue(FungalCordycepsLogic.activate(caster, false) == 2
                            && !FungalCordycepsLogic.locksBody(caster),
                    "Ending possession returns control to the caster without another charge");
            h.succeed();
        } finally {
            server.setPvpAllowed(previousPvp);
            FungalCordycepsLogic.unbind(caster);
            host.discard();
            cleanup(caster);
        }
    }

    /**
     * The host holds a totem of undying and stands on a stone block. The rupture therefore hits a
     * body that survives, and a core would have solid ground beneath it.
     */
    @GameTest(template = "empty", timeoutTicks = 60, batch = "fungal_powers")
    public static void ruptureBurnsOutInfectionEvenIfTheHostSurvives(GameTestHelper h) {
        FakePlayer caster = fungalPlayer(h);
        ServerLevel level = h.getLevel();
        BlockPos origin = h.absolutePos(new BlockPos(4, 2, 5));
        Pig host = EntityType.PIG.create(level);
        host.moveTo(origin.getBottomCenter());
        host.setItemInHand(InteractionHand.OFF_HAND,
                new ItemStack(Items.TOTEM_OF_UNDYING));
        level.setBlockAndUpdate(origin.below(), Blocks.STONE.defaultBlockState());
        level.addFreshEntity(host);
        try {
            mature(host);
            // The wildlife flag is set by hand so the test can confirm rupture clears it along
            // with the effect, the control state and the growth-age key.
            host.getPersistentData().putBoolean("cyrivan_fungal_wildlife_infected", true);
            FungalRuptureLogic.burst(caster, host);
            // An empty offhand after the burst shows the totem was used up to save the pig.
            h.assertTrue(host.isAlive() && host.getOffhandItem().isEmpty(),
                    "A totem must be able to save the host");
            h.assertTrue(!host.hasEffect(GodEffects.FUNGAL_INFECTION)
                            && !FungalAssimilationLogic.controlled(host)
                            && !host.getPersistentData().contains("cyrivan_infection_growth_age")
                            && !host.getPersistentData().getBoolean("cyrivan_fungal_wildlife_infected"),
                    "Rupture must completely burn out the host infection rather than only ending possession");
            // No core block may appear at the host position when the host lives; core creation is
            // tied to the body dying.
            h.assertTrue(level.getBlockState(origin).isAir(),
                    "A surviving host must not produce a core");
            h.succeed();
        } finally {
            host.discard();
            cleanup(caster);
        }
    }

    /**
     * Places the host at the origin, an exposed iron golem three blocks east and a covered golem
     * three blocks west. A stone wall two blocks west sits between the host and the covered golem.
     * The blast is expected to hurt and infect only the exposed golem, and to turn the dead pig
     * into a biomass core.
     */
    @GameTest(template = "empty", timeoutTicks = 60, batch = "fungal_powers")
    public static void ruptureFeedsOneCoreAndDoesNotBreakWalls(GameTestHelper h) {
        FakePlayer caster = fungalPlayer(h);
        ServerLevel level = h.getLevel();
        BlockPos origin = h.absolutePos(new BlockPos(4, 2, 5));
        Pig host = EntityType.PIG.create(level);
        IronGolem exposed = EntityType.IRON_GOLEM.create(level);
        IronGolem covered = EntityType.IRON_GOLEM.create(level);
        host.moveTo(origin.getBottomCenter());
        exposed.moveTo(origin.east(3).getBottomCenter());
        covered.moveTo(origin.west(3).getBottomCenter());
        level.setBlockAndUpdate(origin.below(), Blocks.STONE.defaultBlockState());
        BlockPos wall = origin.west(2);
        // The wall is one block thick at origin.west(2), three blocks wide (north to south) and
        // five tall, from one below the origin to three above it.
        for (BlockPos pos : BlockPos.betweenClosed(wall.north().below(), wall.south().above(3))) {
            level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
        }
        level.addFreshEntity(host);
        level.addFreshEntity(exposed);
        level.addFreshEntity(covered);
        try {
            mature(host);
            FungalRuptureLogic.burst(caster, host);
            // One growth tick on the exposed golem runs before its health and infection age are
            // read.
            FungalInfectionGrowthLogic.tick(exposed);
            h.assertTrue(host.isDeadOrDying(), "The pig host must fuel its own rupture");
            // The core must hold at least 4 biomass and start in expansion mode.
            h.assertTrue(level.getBlockEntity(origin) instanceof FungalBiomassBlockEntity core
                            && core.getBiomass() >= 4 && core.isExpansionMode(),
                    "The body must feed a new colony");
            h.assertTrue(exposed.getHealth() < exposed.getMaxHealth()
                            && exposed.getPersistentData().getInt("cyrivan_infection_growth_age") >= 4500,
                    "An exposed creature takes damage and a severe infection");
            h.assertTrue(covered.getHealth() == covered.getMaxHealth()
                            && !covered.hasEffect(GodEffects.FUNGAL_INFECTION)
                            && level.getBlockState(wall).is(Blocks.STONE),
                    "Walls must block the spore blast without breaking");
            // The floats are compared with ==, so blastDamage must return these values exactly for
            // impact 1 and impact 0.5.
            h.assertTrue(FungalRuptureLogic.blastDamage(1) == 32.25F
                            && FungalRuptureLogic.blastDamage(0.5) == 12,
                    "Damage must be three quarters of an ordinary creeper blast");
            h.succeed();
        } finally {
            // The core created by the rupture is removed in finally so it cannot claim space for
            // later tests.
            level.removeBlock(origin, false);
            host.discard();
            exposed.discard();
            covered.discard();
            cleanup(caster);
        }
    }

    /**
     * A place-event listener cancels the core placement, and the test checks that the rupture
     * rolls back fully. No block may remain, and the core index must have no claim within radius
     * 2.
     */
    @GameTest(template = "empty", timeoutTicks = 60, batch = "fungal_powers")
    public static void corePlacementHonorsPlaceEventVeto(GameTestHelper h) {
        FakePlayer caster = fungalPlayer(h);
        ServerLevel level = h.getLevel();
        BlockPos origin = h.absolutePos(new BlockPos(4, 2, 5));
        Pig host = EntityType.PIG.create(level);
        host.moveTo(origin.getBottomCenter());
        level.setBlockAndUpdate(origin.below(), Blocks.STONE.defaultBlockState());
        level.addFreshEntity(host);
        // A one-element array lets the lambda record that the veto ran, since captured locals must
        // be effectively final.
        boolean[] observed = {false};
        Consumer<BlockEvent.EntityPlaceEvent> veto = event -> {
            // The veto only fires for this caster placing a colony core, so other placements on
            // the global bus during the test pass through.
            if (event.getEntity() == caster
                    && event.getPlacedBlock().is(GodBlocks.FUNGAL_COLONY_CORE.get())) {
                observed[0] = true;
                event.setCanceled(true);
            }
        };
        NeoForge.EVENT_BUS.addListener(veto);
        try {
            mature(host);
            FungalRuptureLogic.burst(caster, host);
            h.assertTrue(observed[0] && level.getBlockState(origin).isAir()
                            && !FungalColonyCoreIndex.isClaimed(level, origin, 2),
                    "Denied cores must roll back and leave no registry entry");
            h.succeed();
        } finally {
            // The bus is global, so the listener is always unregistered, or it would cancel core
            // placements in every later test.
            NeoForge.EVENT_BUS.unregister(veto);
            host.discard();
            cleanup(caster);
        }
    }

    /**
     * Holding a red mushroom block, the grounded player disguises as that cap. The test expects a
     * rendered body that does not place blocks, grow, yield drops or use up the held item. Moving
     * a quarter block then ends the disguise. A brown mushroom is expected to give a hitbox
     * shorter than 0.8.
     */
    @GameTest(template = "empty", timeoutTicks = 60, batch = "fungal_powers")
    public static void mushroomShiftCanCopyCapsWithoutGrowingOrReplacingTerrain(GameTestHelper h) {
        FakePlayer player = fungalPlayer(h);
        ServerLevel level = h.getLevel();
        // The disguise origin is the player's block position, set by fungalPlayer to (4,2,2);
        // stone is placed below it so the player has ground to stand on.
        BlockPos origin = player.blockPosition();
        level.setBlockAndUpdate(origin.below(), Blocks.STONE.defaultBlockState());
        player.setOnGround(true);
        player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(Items.RED_MUSHROOM_BLOCK));
        try {
            h.assertTrue(FungalMushroomShiftLogic.activate(player) == 1
                            && RootedPlantRuntime.get(player.getUUID()).blockState()
                            .is(Blocks.RED_MUSHROOM_BLOCK)
                            && !RootedPlantRuntime.get(player.getUUID()).bodyParts().isEmpty(),
                    "Holding a cap block should create a rendered mushroom body");
            // The cell at the origin must stay air, and both the bonemeal and the harvest hooks
            // must refuse the disguised player.
            h.assertTrue(level.getBlockState(origin).isAir()
                            && !GodPlantLogic.tryBonemealRootedPlant(player, player)
                            && !GodPlantLogic.tryHarvestRootedPlant(player, player,
                            net.minecraft.world.item.ItemStack.EMPTY),
                    "The disguise must not place, grow or yield blocks");
            h.assertTrue(player.getMainHandItem().getCount() == 1,
                    "Copying a mushroom does not consume the original");
            player.moveTo(player.position().add(.25, 0, 0));
            // The tick after the 0.25-block move is what ends the disguise; activate alone does
            // not check movement.
            FungalMushroomShiftLogic.tick(player);
            h.assertTrue(!FungalMushroomShiftLogic.active(player),
                    "Moving must end the disguise");
            // Before the second activation the player is put back on the block centre and marked
            // grounded again.
            player.moveTo(origin.getBottomCenter());
            player.setOnGround(true);
            player.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(Items.BROWN_MUSHROOM));
            h.assertTrue(FungalMushroomShiftLogic.activate(player) == 1
                            && player.getBbHeight() < 0.8F,
                    "A small mushroom uses its own lower hitbox");
            h.succeed();
        } finally {
            // Released in finally so no disguise state outlives the player.
            FungalMushroomShiftLogic.release(player, false);
            cleanup(player);
        }
    }

    /**
     * Creates a fake player with a random UUID, so each call gets its own saved-data record. It
     * stands at (4,2,2) and is registered as a fungal follower, which callers must undo through
     * cleanup.
     */
    private static FakePlayer fungalPlayer(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        FakePlayer player = new FakePlayer(level,
                new GameProfile(UUID.randomUUID(), "fungal-powers"));
        BlockPos origin = h.absolutePos(new BlockPos(4, 2, 2));
        player.moveTo(origin.getBottomCenter());
        CyriVanSavedData.get(level).setFollower(player.getUUID(), GodType.FUNGAL);
        return player;
    }

    /**
     * Builds a real ServerPlayer that is not added to the level. A FakePlayer with the same
     * profile lends its connection, which is pointed back at the real player so connection lookups
     * reach it. No faith is set here.
     */
    private static ServerPlayer serverPlayer(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        GameProfile profile = new GameProfile(UUID.randomUUID(), "cordyceps-pvp-test");
        ServerPlayer player = new ServerPlayer(level.getServer(), level, profile,
                ClientInformation.createDefault());
        FakePlayer network = new FakePlayer(level, profile);
        player.connection = network.connection;
        player.connection.player = player;
        player.setGameMode(GameType.SURVIVAL);
        player.moveTo(h.absolutePos(new BlockPos(4, 2, 2)).getBottomCenter());
        return player;
    }

    /**
     * Adds a 5-tick infection effect and sets growth age 6000, the value these tests treat as
     * fully mature. Callers act on the host right away, before the short effect runs out.
     */
    private static void mature(LivingEntity host) {
        host.addEffect(new MobEffectInstance(GodEffects.FUNGAL_INFECTION, 5));
        host.getPersistentData().putInt("cyrivan_infection_growth_age", 6000);
    }

    /**
     * Only the first field of the packet is non-zero; the tests use it as forward movement for the
     * possessed host.
     */
    private static UndeathPossessionControlPacket forward() {
        return new UndeathPossessionControlPacket(
                1, 0, 0, 0, false, false, false, false);
    }

    /**
     * For each player given, clears its god record in the player's level data and then discards
     * the player.
     */
    private static void cleanup(ServerPlayer... players) {
        for (ServerPlayer player : players) {
            CyriVanSavedData.get(player.serverLevel()).clearGod(player.getUUID());
            player.discard();
        }
    }

    /**
     * Covers who may toggle a core's mode by sneak-using it. It checks, in order, an unaffiliated
     * player, each non-fungal faith in creative, a visitor with fungal immunity, a fungal
     * follower, a fungal god and a spectator. Each permitted use flips the mode, so after a
     * follower and then a god the mode is back to its starting value.
     */
    @GameTest(template = "empty", timeoutTicks = 60, batch = "fungal_access_tree")
    public static void onlyFungalFollowersAndGodsCanChangeCoreMode(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos pos = helper.absolutePos(new BlockPos(4, 3, 4));
        // Flag 2 sends the change to clients without notifying neighbours, keeping the fixture to
        // a single block.
        level.setBlock(pos, GodBlocks.FUNGAL_COLONY_CORE.get().defaultBlockState(), 2);
        FungalBiomassBlockEntity core = (FungalBiomassBlockEntity) level.getBlockEntity(pos);
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(),
                "fungal-access"));
        CyriVanSavedData data = CyriVanSavedData.get(level);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);

        // Sneaking is set once and stays on for every use call below.
        player.setShiftKeyDown(true);
        try {
            // Records the starting mode so each step can check whether it was flipped or left
            // alone.
            boolean before = core.isExpansionMode();
            helper.assertTrue(level.getBlockState(pos).useWithoutItem(level, player, hit)
                            == InteractionResult.FAIL,
                    "Unaffiliated players must be denied");

            for (GodType faith : GodType.values()) {
                if (faith == GodType.FUNGAL) continue;
                data.setFollower(player.getUUID(), faith);
                // Creative is set inside the loop and never reset, so the immunity, follower and
                // god steps all run in creative mode.
                player.setGameMode(GameType.CREATIVE);
                helper.assertTrue(!FungalBlockAccess.mayInteract(player),
                        "Foreign Creative players must still be denied");
                helper.assertTrue(level.getBlockState(pos).useWithoutItem(level, player, hit)
                                == InteractionResult.FAIL && core.isExpansionMode() == before,
                        "Foreign faiths must not change core mode");
            }

            // The 6000-tick immunity effect is added while the player still holds the last foreign
            // faith, so it alone must not open the controls.
            player.addEffect(new MobEffectInstance(GodEffects.FUNGAL_IMMUNITY, 6000));
            helper.assertTrue(!FungalBlockAccess.mayInteract(player),
                    "Blessed visitors must not gain colony controls");
            data.setFollower(player.getUUID(), GodType.FUNGAL);
            helper.assertTrue(level.getBlockState(pos).useWithoutItem(level, player, hit)
                            .consumesAction() && core.isExpansionMode() != before,
                    "Fungal followers must retain controls");
            // The god step must flip the mode again, back to its starting value.
            data.setGod(player.getUUID(), GodType.FUNGAL);
            helper.assertTrue(level.getBlockState(pos).useWithoutItem(level, player, hit)
                            .consumesAction() && core.isExpansionMode() == before,
                    "Fungal gods must retain controls");
            // Spectator mode must deny even a fungal god.
            player.setGameMode(GameType.SPECTATOR);
            helper.assertTrue(!FungalBlockAccess.mayInteract(player),
                    "Spectators must not change the colony");
            helper.succeed();
        } finally {
            player.discard();
        }
    }

    /**
     * Places each of the six custom fungal blocks in turn at the same spot and calls its use
     * handler with a player who has no faith; every handler must return FAIL. The block is added
     * to the message to show which one failed.
     */
    @GameTest(template = "empty", timeoutTicks = 60, batch = "fungal_access_tree")
    public static void everyFungalStatusHandlerRejectsForeignPlayers(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        FakePlayer player = new FakePlayer(level,
                new GameProfile(UUID.randomUUID(), "foreign-visitor"));
        BlockPos pos = helper.absolutePos(new BlockPos(4, 3, 4));
        try {
            for (var block : List.of(
                    GodBlocks.FUNGAL_BIOMASS.get(),
                    GodBlocks.FUNGAL_MUSHROOM.get(),
                    GodBlocks.FUNGAL_GIANT_MUSHROOM.get(),
                    GodBlocks.RED_FUNGAL_GIANT_MUSHROOM.get(),
                    GodBlocks.FUNGAL_ELDER_MUSHROOM.get(),
                    GodBlocks.FUNGAL_SPORE_POD.get())) {
                BlockState state = block.defaultBlockState();
                level.setBlock(pos, state, 2);
                helper.assertTrue(state.useWithoutItem(level, player, new BlockHitResult(
                        Vec3.atCenterOf(pos), Direction.UP, pos, false)) == InteractionResult.FAIL,
                        "Custom right-click handler must reject a non-fungal player: " + block);
            }
            helper.succeed();
        } finally {
            player.discard();
        }
    }

    /**
     * Fires a right-click event for each hand against a colony core and passes it to the
     * interaction handler. The block's own use must be denied while item use stays at its default
     * and the event is not cancelled, so held items still work.
     */
    @GameTest(template = "empty", timeoutTicks = 60, batch = "fungal_access_tree")
    public static void bothHandsDenyBlockControlsWithoutBlockingNormalItemUse(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        FakePlayer player = new FakePlayer(level,
                new GameProfile(UUID.randomUUID(), "foreign-hands"));
        BlockPos pos = helper.absolutePos(new BlockPos(4, 3, 4));
        level.setBlock(pos, GodBlocks.FUNGAL_COLONY_CORE.get().defaultBlockState(), 2);
        try {
            for (InteractionHand hand : InteractionHand.values()) {
                var event = new PlayerInteractEvent.RightClickBlock(player, hand, pos,
                        new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
                GodInteractionLogic.onRightClickBlock(event);
                helper.assertTrue(event.getUseBlock() == TriState.FALSE
                                && event.getUseItem() == TriState.DEFAULT
                                && !event.isCanceled(),
                        "Only colony controls should be denied, not normal item actions");
            }
            helper.succeed();
        } finally {
            player.discard();
        }
    }

    /**
     * Holds the tree positions and the core that a test needs after the fixture is built.
     */
    private record TreeFixture(BlockPos root, List<BlockPos> caps,
            FungalBiomassBlockEntity core) {}

    /**
     * Builds a stone shell with an air interior from root-(2,0,2) to root+(5,5,5), leaving
     * one-block stone walls, floor and ceiling. Inside are a colony core two blocks west of the
     * root and a four-block infested-wood trunk from root to root+3. Three brown infested caps sit
     * at the trunk top: one east, one north and one two east.
     */
    private static TreeFixture tree(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos root = helper.absolutePos(new BlockPos(4, 2, 4));
        for (BlockPos pos : BlockPos.betweenClosed(root.offset(-3, -1, -3),
                root.offset(6, 6, 6))) {
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), 2);
        }
        for (BlockPos pos : BlockPos.betweenClosed(root.offset(-2, 0, -2),
                root.offset(5, 5, 5))) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
        }
        BlockPos corePos = root.west(2);
        level.setBlock(corePos, GodBlocks.FUNGAL_COLONY_CORE.get().defaultBlockState(), 2);
        FungalBiomassBlockEntity core =
                (FungalBiomassBlockEntity) level.getBlockEntity(corePos);
        // The core's onLoad hook is run directly after placement, before the trunk and caps exist.
        core.onLoad();
        for (int height = 0; height < 4; height++) {
            level.setBlock(root.above(height),
                    GodBlocks.FUNGAL_INFESTED_WOOD.get().defaultBlockState(), 2);
        }
        List<BlockPos> caps = List.of(
                root.above(3).east(),
                root.above(3).north(),
                root.above(3).east(2));
        for (BlockPos pos : caps) {
            level.setBlock(pos, GodBlocks.FUNGAL_INFESTED_BROWN_CAP.get()
                    .defaultBlockState(), 2);
        }
        return new TreeFixture(root, caps, core);
    }

    /**
     * After ten ticks the tree must have a positive due time, showing it was found without any
     * manual registration. Producing at that time must add exactly one giant-mushroom yield for
     * the first cap's shelter tier, not one per cap. A second call at the same due time, and a
     * call on a copy rebuilt from save data, must both refuse.
     */
    @GameTest(template = "empty", timeoutTicks = 80, batch = "fungal_access_tree")
    public static void convertedTreeProducesOncePerGiantCycleAndPreservesItsClock(
            GameTestHelper helper) {
        TreeFixture fixture = tree(helper);
        helper.runAfterDelay(10L, () -> {
            ServerLevel level = helper.getLevel();
            FungalTreeProductionLogic data = FungalTreeProductionLogic.get(level);
            long due = data.nextProduction(fixture.root());
            helper.assertTrue(due > 0L, "New converted trees must be discovered automatically");

            // Biomass and military biomass are summed because the test only checks the total,
            // whichever store the yield lands in.
            int before = fixture.core().getBiomass() + fixture.core().getMilitaryBiomass();
            helper.assertTrue(data.produce(level, fixture.root(), due), "The converted tree must feed its core");
            int gain = fixture.core().getBiomass() + fixture.core().getMilitaryBiomass() - before;
            int expected = FungalHabitatPolicy.mushroomBiomassYield(
                    GodFungalLogic.fungalShelterTier(level, fixture.caps().getFirst()));
            helper.assertTrue(gain == expected,
                    "A tree must yield one giant source, not one payout per cap");
            helper.assertTrue(!data.produce(level, fixture.root(), due),
                    "Repeated calls must not duplicate production");
            // Round-trips the production data through save and load, so the cooldown is shown to
            // be part of the stored state.
            FungalTreeProductionLogic restored = FungalTreeProductionLogic.load(
                    data.save(new CompoundTag(), level.registryAccess()));
            helper.assertTrue(!restored.produce(level, fixture.root(), due),
                    "A saved/reloaded tree must retain its cooldown");
            helper.succeed();
        });
    }

    /**
     * Removes all three caps after the tree is registered, then expects produce to refuse and the
     * core total to stay unchanged.
     */
    @GameTest(template = "empty", timeoutTicks = 80, batch = "fungal_access_tree")
    public static void removingTheCanopyStopsTreeProduction(GameTestHelper helper) {
        TreeFixture fixture = tree(helper);
        helper.runAfterDelay(10L, () -> {
            ServerLevel level = helper.getLevel();
            FungalTreeProductionLogic data = FungalTreeProductionLogic.get(level);
            long due = data.nextProduction(fixture.root());
            helper.assertTrue(due > 0L, "The converted tree must be registered");
            for (BlockPos cap : fixture.caps()) {
                level.removeBlock(cap, false);
            }
            int before = fixture.core().getBiomass() + fixture.core().getMilitaryBiomass();
            helper.assertTrue(!data.produce(level, fixture.root(), due),
                    "Missing canopy must stop production");
            helper.assertTrue(fixture.core().getBiomass()
                            + fixture.core().getMilitaryBiomass() == before,
                    "Missing canopy must not grant biomass");
            helper.succeed();
        });
    }

    /**
     * The stone floor under the root is replaced with an elder mushroom, with infested stone
     * beneath it below the shell. The tree is then expected never to be registered, shown by a
     * negative due time.
     */
    @GameTest(template = "empty", timeoutTicks = 80, batch = "fungal_access_tree")
    public static void nativeElderStructuresAreNotCountedAsExtraTrees(GameTestHelper helper) {
        TreeFixture fixture = tree(helper);
        ServerLevel level = helper.getLevel();
        level.setBlock(fixture.root().below(2),
                GodBlocks.FUNGAL_INFESTED_STONE.get().defaultBlockState(), 2);
        level.setBlock(fixture.root().below(),
                GodBlocks.FUNGAL_ELDER_MUSHROOM.get().defaultBlockState(), 2);
        helper.runAfterDelay(10L, () -> {
            helper.assertTrue(FungalTreeProductionLogic.get(level)
                            .nextProduction(fixture.root()) < 0L,
                    "Native elder mushrooms already produce and must not be paid twice");
            helper.succeed();
        });
    }
}
