/*
 * Game tests that defeat bosses from other mods next to a fake Undeath follower, then check what
 * is left once the mod's own death handling has run. Each test builds an Encounter. The Encounter
 * spawns the victim frozen in place, registers the fake player as online, and sets its Undeath
 * alignment and preferences. The test then kills the victim with a direct hit, a Fire Aspect sword
 * or a single hit on a weakened boss. A delayed task checks removal, corpse count and side
 * effects, and the Encounter's close undoes its saved-data, player-list and world changes even
 * when an assertion fails.
 */
package com.cyrivan.game.undeath;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** End-to-end defeats through native mod bosses and stock player-item callbacks */
@GameTestHolder("cyrivan_modded_defeat_test")
@PrefixGameTestTemplate(false)
public final class UndeathModdedDefeatGameTests {
    private UndeathModdedDefeatGameTests() {}

    /**
     * Selects how defeatBaron finishes the Baron: one overwhelming player hit, burning from a Fire
     * Aspect sword, or the sword's fire swapped for a fresh ignition before the Baron burns down.
     */
    private enum KillingBlow { DIRECT, ENCHANTED_FIRE, REPLACEMENT_FIRE }

    /**
     * Holds everything one test sets up. Each final delayed task closes it through
     * try-with-resources, and the Baron's ignition check also closes it early when that check
     * fails.
     */
    private static final class Encounter implements AutoCloseable {
        final GameTestHelper test;
        final FakePlayer player;
        final Mob victim;
        final Map<UUID, ServerPlayer> online;

        /**
         * The type id must name a registered type whose instance is a Mob, or orElseThrow or the
         * cast fails. The victim is created but not added to the level, so each test can call its
         * setup methods before adding it.
         */
        Encounter(GameTestHelper test, String typeId) throws ReflectiveOperationException {
            this.test = test;
            var level = test.getLevel();
            victim = (Mob) BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.parse(typeId)).orElseThrow()
                .create(level);
            victim.moveTo(test.absolutePos(new BlockPos(5, 2, 5)).getBottomCenter());
            // With no AI and no gravity the victim stays at relative (5,2,5), well inside the
            // bounds that corpses() searches.
            victim.setNoAi(true);
            victim.setNoGravity(true);
            victim.setPersistenceRequired();
            // Lays a 5x5 stone layer at height 7 over relative x and z 3 through 7, the columns
            // around and above the victim.
            for (int x = 3; x <= 7; x++) for (int z = 3; z <= 7; z++) {
                test.setBlock(new BlockPos(x, 7, z), Blocks.STONE);
            }
            // A random UUID for each encounter keeps this fake player's saved-data entries
            // separate from those of any other test.
            player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "death-test"));
            player.moveTo(victim.position().add(-2.0, 0.0, 0.0));
            // The fake player goes straight into the player list's private UUID map so that
            // PlayerList.getPlayer finds it. UndeathNativeDeath.deathOwner relies on that lookup
            // before it credits a hit or restores a body, and close removes the entry again.
            Field field = PlayerList.class.getDeclaredField("playersByUUID");
            field.setAccessible(true);
            online = (Map<UUID, ServerPlayer>) field.get(level.getServer().getPlayerList());
            online.put(player.getUUID(), player);
            var data = CyriVanSavedData.get(level);
            data.setFollower(player.getUUID(), GodType.UNDEATH);
            data.setUndeathPreferences(player.getUUID(), new UndeathPlayerPreferences(false, true, true));
        }

        /**
         * Matches mobs of the victim's type within the test bounds grown by one block. The
         * victim's type stays readable after it is discarded, so close can still call this.
         */
        List<Mob> corpses() {
            return test.getLevel().getEntitiesOfClass(Mob.class, test.getBounds().inflate(1.0),
                mob -> mob.getType() == victim.getType() && GodUndeathLogic.isUndeathCorpse(mob));
        }

        @Override
        public void close() {
            victim.discard();
            // Each corpse's undeath record is cleared by UUID before the entity itself is
            // discarded. Only after that are the player's preferences and god reset and the player
            // taken off the list.
            for (Mob body : corpses()) {
                GodUndeathLogic.clearUndeathCorpse(body.getUUID());
                body.discard();
            }
            var data = CyriVanSavedData.get(test.getLevel());
            data.setUndeathPreferences(player.getUUID(), UndeathPlayerPreferences.DEFAULT);
            data.clearGod(player.getUUID());
            online.remove(player.getUUID());
            player.discard();
        }
    }

    /**
     * After 80 ticks, expects the original Baron to be removed. Every blow except REPLACEMENT_FIRE
     * must leave exactly one corpse, and REPLACEMENT_FIRE must leave none.
     */
    private static void defeatBaron(GameTestHelper h, KillingBlow blow)
        throws ReflectiveOperationException {
        var fight = new Encounter(h, "vampirism:vampire_baron");
        // setEntityLevel is looked up on the runtime class by reflection and must run before the
        // Baron is added to the level.
        fight.victim.getClass().getMethod("setEntityLevel", int.class).invoke(fight.victim, 4);
        h.getLevel().addFreshEntity(fight.victim);
        if (blow != KillingBlow.DIRECT) {
            ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
            sword.enchant(h.getLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(Enchantments.FIRE_ASPECT), 2);
            fight.player.setItemInHand(InteractionHand.MAIN_HAND, sword);
            fight.player.attack(fight.victim);
            // Twelve ticks after the swing the Baron must be burning but still alive. Dropping it
            // to 0.5 health then leaves the fire to deal the killing blow.
            h.runAfterDelay(12, () -> {
                // A failed check here ends the test before the later task, so cleanup runs now.
                if (!(fight.victim.isAlive() && fight.victim.isOnFire())) fight.close();
                h.assertTrue(fight.victim.isAlive() && fight.victim.isOnFire(),
                    "The sword must ignite the Baron without killing it");
                // Putting out the sword's fire and lighting a new eight-second fire keeps the
                // Baron burning but breaks the link to the weapon, and the final check then
                // expects no corpse.
                if (blow == KillingBlow.REPLACEMENT_FIRE) {
                    fight.victim.clearFire();
                    fight.victim.igniteForSeconds(8f);
                }
                fight.victim.setHealth(0.5f);
            });
        } else {
            // A player-attack hit of Float.MAX_VALUE settles the fight in one blow, with no fire
            // involved.
            fight.victim.hurt(fight.player.damageSources().playerAttack(fight.player), Float.MAX_VALUE);
        }
        h.runAfterDelay(80, () -> {
            // try-with-resources closes the Encounter whether the assertions pass or throw.
            try (fight) {
                h.assertTrue(fight.victim.isRemoved(), "The original Baron must finish its native death sequence");
                var bodies = fight.corpses();
                if (blow == KillingBlow.REPLACEMENT_FIRE) {
                    h.assertTrue(bodies.isEmpty(), "Unrelated fire must not inherit Fire Aspect credit");
                } else {
                    // The single corpse must carry the DETACHED flag that
                    // UndeathNativeDeath.restoreBody writes, and it must no longer be burning.
                    h.assertTrue(bodies.size() == 1
                            && bodies.getFirst().getPersistentData().getBoolean(UndeathNativeDeath.DETACHED)
                            && !bodies.getFirst().isOnFire(),
                        "The defeated Baron must leave exactly one extinguished detached corpse");
                }
                h.succeed();
            }
        });
    }

    /**
     * A 90-tick timeout leaves ten ticks after the 80-tick check for the test to succeed; the two
     * Baron tests below use the same margin.
     */
    @GameTest(template = "empty", timeoutTicks = 90)
    public static void directKillLeavesLevelFiveBaronCorpse(GameTestHelper h) throws Exception {
        defeatBaron(h, KillingBlow.DIRECT);
    }

    @GameTest(template = "empty", timeoutTicks = 90)
    public static void fireAspectKillLeavesLevelFiveBaronCorpse(GameTestHelper h) throws Exception {
        defeatBaron(h, KillingBlow.ENCHANTED_FIRE);
    }

    @GameTest(template = "empty", timeoutTicks = 90)
    public static void unrelatedFireCannotInheritAnExtinguishedWeaponIgnition(GameTestHelper h)
        throws Exception {
        defeatBaron(h, KillingBlow.REPLACEMENT_FIRE);
    }

    /**
     * The 110-tick timeout leaves twenty ticks after the 90-tick check.
     */
    @GameTest(template = "empty", timeoutTicks = 110)
    public static void wildMaledictusDropsLootRestoresTombstoneAndLeavesCorpse(GameTestHelper h)
        throws Exception {
        var fight = new Encounter(h, "cataclysm:maledictus");
        var level = h.getLevel();
        // The home is relative (3,2,5), two blocks toward negative x from the victim, and that is
        // where the tombstone must be found after the death.
        BlockPos home = h.absolutePos(new BlockPos(3, 2, 5));
        var tombstone = BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse("cataclysm:cursed_tombstone"))
            .orElseThrow();
        var ingot = BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse("cataclysm:cursium_ingot"))
            .orElseThrow();
        fight.victim.getClass().getMethod("setHomePos", GlobalPos.class)
            .invoke(fight.victim, GlobalPos.of(level.dimension(), home));
        level.addFreshEntity(fight.victim);
        // At 0.5 health, the 10-point player hit below is expected to end the fight.
        fight.victim.setHealth(0.5f);
        AtomicInteger paid = new AtomicInteger();
        // Counts cursium ingots in each non-canceled drops event for this victim. It runs at
        // LOWEST priority, so it sees the drop list after every other listener has changed it.
        Consumer<LivingDropsEvent> loot = event -> {
            if (event.getEntity() == fight.victim && !event.isCanceled()) {
                paid.addAndGet(event.getDrops().stream().filter(item -> item.getItem().is(ingot))
                    .mapToInt(item -> item.getItem().getCount()).sum());
            }
        };
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, loot);
        fight.victim.hurt(fight.player.damageSources().playerAttack(fight.player), 10f);
        h.runAfterDelay(90, () -> {
            try (fight) {
                h.assertTrue(fight.victim.isRemoved(), "Cataclysm must finish the original Maledictus death");
                h.assertTrue(level.getBlockState(home).is(tombstone),
                    "Cataclysm must restore the tombstone at its registered home");
                // The range 3 to 4 accepts one native payout. For example, one payout of 3 passes,
                // while the same payout delivered twice sums to 6 and fails.
                h.assertTrue(paid.get() >= 3 && paid.get() <= 4,
                    "Maledictus should pay the native cursium loot exactly once");
                h.assertTrue(fight.corpses().size() == 1, "Maledictus must leave exactly one separate corpse");
                h.succeed();
            } finally {
                // The finally block runs after close, so the listener is removed even when an
                // assertion throws.
                NeoForge.EVENT_BUS.unregister(loot);
            }
        });
    }
}
