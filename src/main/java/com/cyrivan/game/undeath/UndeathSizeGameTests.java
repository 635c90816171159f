/*
 * Game tests for undeath servants that switch between their native size with halved combat stats
 * and the grown form with full stats, run in an empty template. Every test goes through exercise,
 * which makes a fake undeath follower as owner, runs the body and then removes any dormant records
 * and loaded servants the body left behind. Servants are built by servant with fixed XP and a
 * chosen level. They are either kept off-world, added live, or saved as dormant tags that are
 * later read back. The checks cover stat halving, persistence, live and stored roster toggles,
 * blocked growth, and whether owned servants' harmful effects reach the owner.
 */
package com.cyrivan.game.undeath;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.network.undeath.UndeathMinionRosterPacket;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests register under this holder name, and template names such as "empty" are used as written,
 * without a class-name prefix.
 */
@GameTestHolder("cyrivan_undeath_size_test")
@PrefixGameTestTemplate(false)
public final class UndeathSizeGameTests {
    private UndeathSizeGameTests() {}

    /**
     * Any exception from the body, assertion failures included, is rethrown wrapped, so succeed is
     * reached only when the body returns normally. Cleanup runs either way.
     */
    private static void exercise(GameTestHelper helper, Exercise run) {
        FakePlayer owner = new FakePlayer(helper.getLevel(), new GameProfile(UUID.randomUUID(), "size-test"));
        // The owner must be an undeath follower before the body runs, because the roster tests
        // read this alignment back with orElseThrow.
        CyriVanSavedData.get(helper.getLevel()).setFollower(owner.getUUID(), GodType.UNDEATH);
        try {
            run.run(owner);
            helper.succeed();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // Dormant records are cleared first, then each loaded servant is unregistered before
            // it is discarded, so no servant owned by this random UUID outlives the test.
            CyriVanWorldData.get(helper.getLevel()).replaceDormantUndeathMinions(owner.getUUID(), List.of());
            for (Mob mob : UndeathMinionRegistry.loadedMinions(helper.getLevel().getServer(), owner.getUUID())) {
                UndeathMinionRegistry.forget(mob);
                mob.discard();
            }
            owner.discard();
        }
    }

    /**
     * The mob is created but not added to the world; only the live roster test spawns it. The kill
     * count stands in for the level, and XP is fixed at 124 so the tests can check that it
     * survives.
     */
    private static Mob servant(GameTestHelper helper, FakePlayer owner, EntityType<? extends Mob> type, int level) {
        Mob mob = type.create(helper.getLevel());
        mob.getPersistentData().putUUID(GodTuning.undeathMinionOwnerKey(), owner.getUUID());
        mob.getPersistentData().putDouble(GodTuning.undeathMinionExperienceMultiplierKey(), 16.0D);
        mob.getPersistentData().putInt(GodTuning.undeathMinionKillsKey(), level);
        mob.getPersistentData().putDouble(GodTuning.undeathMinionExperienceKey(), 124.0D);
        // Stats are initialised only after the owner, multiplier, kills and XP tags are written,
        // so they reflect the requested level.
        GodUndeathLogic.initializeUndeathMinionStats(mob);
        mob.moveTo(helper.absolutePos(new BlockPos(5, 3, 5)).getCenter());
        // With AI off, the mob stays where it was placed and cannot move or act while stats are
        // measured.
        mob.setNoAi(true);
        return mob;
    }

    /**
     * The tolerance is relative with a floor of one. An expected value of 20 allows 0.002, while
     * 0.3 allows 0.0001.
     */
    private static void near(GameTestHelper h, double expected, double actual, String message) {
        h.assertTrue(Math.abs(expected - actual) < Math.max(1.0D, Math.abs(expected)) * 0.0001D,
                message + ": expected " + expected + ", got " + actual);
    }

    /**
     * Both a zombie and a warden at level 100 are toggled four times. This proves that repeated
     * halving never compounds and that every restore returns the starting values.
     */
    @GameTest(template = "empty", timeoutTicks = 60, batch = "size")
    public static void nativeAndCappedBossStatsHalveWithoutStacking(GameTestHelper h) {
        exercise(h, owner -> {
            for (EntityType<? extends Monster> type : List.of(EntityType.ZOMBIE, EntityType.WARDEN)) {
                Mob mob = servant(h, owner, type, 100);
                // The baselines are read after initialisation, so the halving is checked against
                // the mob's real values rather than against computed ones.
                double maxHealth = mob.getMaxHealth();
                double attackDamage = mob.getAttributeValue(Attributes.ATTACK_DAMAGE);
                double movementSpeed = mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
                double armour = mob.getAttributeValue(Attributes.ARMOR);
                double nativeScale = mob.getPersistentData().getDouble(GodTuning.undeathMinionBaseScaleKey());
                int regenerationInterval = GodUndeathLogic.getUndeathMinionRegenInterval(mob);
                // At 30% health the toggle can be seen to keep the health fraction instead of
                // healing or clamping it.
                mob.setHealth(mob.getMaxHealth() * 0.30F);

                for (int cycle = 0; cycle < 4; ++cycle) {
                    h.assertTrue(UndeathMinionSize.set(mob, true, false), "Normal-size toggle must succeed");
                    near(h, maxHealth / 2.0D, mob.getMaxHealth(), "Actual capped max HP must halve");
                    near(h, attackDamage / 2.0D, mob.getAttributeValue(Attributes.ATTACK_DAMAGE), "Damage must halve");
                    near(h, movementSpeed / 2.0D, mob.getAttributeValue(Attributes.MOVEMENT_SPEED), "Movement must halve");
                    near(h, armour, mob.getAttributeValue(Attributes.ARMOR), "Native armour must stay unchanged");
                    near(h, nativeScale, mob.getAttributeValue(Attributes.SCALE), "Original scale must return");
                    near(h, 0.3D, mob.getHealth() / mob.getMaxHealth(), "Toggle must not heal");
                    // A slower regeneration rate shows up as a doubled interval. For example, an
                    // interval of 40 must read 80 while small.
                    h.assertTrue(GodUndeathLogic.getUndeathMinionRegenInterval(mob) == regenerationInterval * 2, "Regeneration must halve");

                    h.assertTrue(UndeathMinionSize.set(mob, false, false), "Growth must restore");
                    near(h, maxHealth, mob.getMaxHealth(), "Restoring must restore original stats");
                }
                near(h, 124.0D, mob.getPersistentData().getDouble(GodTuning.undeathMinionExperienceKey()), "XP must survive");
                h.assertTrue(GodUndeathLogic.getUndeathMinionKills(mob) == 100, "Level must survive");
            }
        });
    }

    /**
     * A flat +7 attack bonus from another namespace is added before the penalty. If the base
     * attack is 3, the small value must be (3+7)/2 = 5 both before and after a save and reload.
     */
    @GameTest(template = "empty", timeoutTicks = 60, batch = "size")
    public static void foreignModifiersAndSaveLoadSurvive(GameTestHelper h) {
        exercise(h, owner -> {
            Mob mob = servant(h, owner, EntityType.ZOMBIE, 10);
            ResourceLocation modifier = ResourceLocation.fromNamespaceAndPath("other_mod", "equipment_bonus");
            AttributeInstance attack = mob.getAttribute(Attributes.ATTACK_DAMAGE);
            attack.addPermanentModifier(new AttributeModifier(modifier, 7.0D, AttributeModifier.Operation.ADD_VALUE));
            double combined = attack.getValue();
            UndeathMinionSize.set(mob, true, false);
            near(h, combined / 2.0D, attack.getValue(), "Other mods' bonuses must count before the penalty");

            CompoundTag saved = new CompoundTag();
            mob.save(saved);
            // The saved tag is loaded as a new, unspawned entity, and its stats are initialised
            // again to mirror what happens when an entity is restored.
            Mob loaded = (Mob) EntityType.loadEntityRecursive(saved, h.getLevel(), entity -> entity);
            GodUndeathLogic.initializeUndeathMinionStats(loaded);
            h.assertTrue(UndeathMinionSize.normalSize(loaded) && UndeathMinionStats.capture(loaded).normalSize(), "Size state must survive restart");
            near(h, combined / 2.0D, loaded.getAttributeValue(Attributes.ATTACK_DAMAGE), "Reload must not stack penalties");
            UndeathMinionSize.set(loaded, false, false);
            near(h, combined, loaded.getAttributeValue(Attributes.ATTACK_DAMAGE), "Restoring must preserve third-party bonus");
            h.assertTrue(loaded.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(modifier) != null, "Foreign modifier must remain");
        });
    }

    /**
     * Growth with the space check requested must be refused while the grown body would not fit,
     * and the refusal must leave every value untouched.
     */
    @GameTest(template = "empty", timeoutTicks = 60, batch = "size")
    public static void blockedGrowthDoesNotMutateHealthOrStats(GameTestHelper h) {
        exercise(h, owner -> {
            Mob mob = servant(h, owner, EntityType.ZOMBIE, 100);
            UndeathMinionSize.set(mob, true, false);
            // The mob is lowered one block so that a stone placed two blocks above its block
            // position caps the room over it.
            mob.moveTo(h.absolutePos(new BlockPos(5, 2, 5)).getBottomCenter());
            // Flag 3 sends both neighbour updates and client updates for the placed block.
            h.getLevel().setBlock(mob.blockPosition().above(2), Blocks.STONE.defaultBlockState(), 3);
            float health = mob.getHealth();
            float maxHealth = mob.getMaxHealth();
            h.assertTrue(!UndeathMinionSize.set(mob, false, true), "A low ceiling must prevent full growth");
            h.assertTrue(UndeathMinionSize.normalSize(mob), "Rejected growth must keep normal size");
            near(h, health, mob.getHealth(), "Rejected growth must not heal or hurt");
            near(h, maxHealth, mob.getMaxHealth(), "Rejected growth must not change stats");
            // Clearing the same block proves that the ceiling alone caused the refusal.
            h.getLevel().setBlock(mob.blockPosition().above(2), Blocks.AIR.defaultBlockState(), 3);
            h.assertTrue(UndeathMinionSize.set(mob, false, true), "Open space must allow growth");
        });
    }

    /**
     * A spawned and registered servant is resized through the roster path. The roster packet must
     * report its size, the same entity instance must stay in the level, and nothing may be written
     * to dormant storage.
     */
    @GameTest(template = "empty", timeoutTicks = 60, batch = "size")
    public static void liveRosterAndLevelChangesKeepTheTradeoff(GameTestHelper h) {
        exercise(h, owner -> {
            Mob mob = servant(h, owner, EntityType.ZOMBIE, 10);
            h.getLevel().addFreshEntity(mob);
            // Registering the mob lets the roster path resolve it as a live, owned slot.
            UndeathMinionRegistry.observe(mob);
            double normalMax = mob.getMaxHealth();
            h.assertTrue(GodUndeathLogic.resizeRosterMinion(owner, mob.getUUID(), true), "Live owned slot must resize");
            near(h, normalMax / 2.0D, mob.getMaxHealth(), "Live roster must apply the penalty");
            UndeathMinionRosterPacket roster = GodUndeathLogic.minionRoster(
                    owner,
                    CyriVanSavedData.get(h.getLevel()).getAlignment(owner.getUUID()).orElseThrow()
            );
            h.assertTrue(roster.entries().getFirst().stats().normalSize(), "The menu must receive authoritative size state");
            h.assertTrue(h.getLevel().getEntity(mob.getUUID()) == mob, "Live resizing must keep the same entity");

            // Raising kills to 20 and refreshing the stats must recompute them while keeping the
            // mob halved and at its base scale, not regrown.
            mob.getPersistentData().putInt(GodTuning.undeathMinionKillsKey(), 20);
            GodUndeathLogic.refreshMinionSizeStats(mob);
            double normalLevel20 = mob.getMaxHealth();
            near(h, mob.getPersistentData().getDouble(GodTuning.undeathMinionBaseScaleKey()), mob.getScale(), "Level changes must not regrow normal-sized mobs");
            UndeathMinionSize.set(mob, false, false);
            // Growing after the level change must exactly double the level-20 halved maximum. This
            // shows the penalty is reapplied to the new stats, not to the old ones.
            near(h, normalLevel20 * 2.0D, mob.getMaxHealth(), "New level stats must still halve exactly");
            h.assertTrue(CyriVanWorldData.get(h.getLevel()).dormantUndeathMinionsFor(owner.getUUID()).isEmpty(), "Resizing must not duplicate live servants into storage");
        });
    }

    /**
     * Finds the dormant record whose entity id matches the slot. If there is none, orElseThrow
     * throws, and exercise reports the exception as a failure.
     */
    private static CyriVanWorldData.DormantUndeathMinion record(FakePlayer owner, UUID slotId) {
        return CyriVanWorldData.get(owner.serverLevel()).dormantUndeathMinionsFor(owner.getUUID()).stream()
                .filter(value -> slotId.equals(value.entityId()))
                .findFirst()
                .orElseThrow();
    }

    /**
     * A stored tag with the roster details compound removed must still give a roster entry whose
     * XP, next-level XP, multiplier, level and id come from the saved entity data. Reading it must
     * neither spawn the creature nor change its stored tag.
     */
    @GameTest(template = "empty", timeoutTicks = 60, batch = "size")
    public static void legacyRosterKeepsXpAndMultiplierWithoutSummoning(GameTestHelper h) {
        exercise(h, owner -> {
            Mob mob = servant(h, owner, EntityType.ZOMBIE, 28);
            mob.getPersistentData().putDouble(GodTuning.undeathMinionExperienceMultiplierKey(), 1.43D);
            CompoundTag legacy = GodUndeathLogic.createDormantUndeathMinionTag(mob);
            legacy.remove("cyrivan_undeath_roster_details");
            // The copy is taken before the record is stored, so the final equality check catches
            // any rewrite made while the roster is read.
            CompoundTag expected = legacy.copy();

            var gameData = CyriVanWorldData.get(h.getLevel());
            // The record is built with a revive tick of 0 and a true flag.
            gameData.addDormantUndeathMinion(new CyriVanWorldData.DormantUndeathMinion(
                    owner.getUUID(),
                    h.getLevel().dimension(),
                    legacy,
                    0L,
                    true
            ));
            CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(h.getLevel())
                    .getAlignment(owner.getUUID())
                    .orElseThrow();
            UndeathMinionRosterPacket.Entry entry = GodUndeathLogic.minionRoster(owner, alignment).entries().getFirst();

            near(h, 124.0D, entry.stats().experience(), "Legacy XP must come from saved entity data");
            near(h, GodUndeathLogic.getUndeathMinionNextLevelExperience(28), entry.stats().nextLevelExperience(), "Required XP must match the saved level");
            near(h, 1.43D, entry.xpMultiplier(), "XP multiplier must remain separate from progress");
            h.assertTrue(entry.level() == 28 && entry.slotId().equals(mob.getUUID()), "Identity and level must remain unchanged");
            h.assertTrue(h.getLevel().getEntity(mob.getUUID()) == null, "Reading XP must never spawn a stored entity");
            h.assertTrue(record(owner, mob.getUUID()).entityTag().equals(expected), "Reading the roster must not rewrite the stored creature");
        });
    }

    /**
     * A dormant zombie at level 20 with a helmet and a quarter of its health is toggled small,
     * full and small. After each toggle the reloaded tag must keep its identity, level, equipment
     * and recovery clock, and it must never spawn. Then a fallen record is checked: its revive
     * tick must stay unchanged, and its size must not change.
     */
    @GameTest(template = "empty", timeoutTicks = 60, batch = "size")
    public static void storedTogglePreservesIdentityEquipmentAndRecovery(GameTestHelper h) {
        exercise(h, owner -> {
            Mob mob = servant(h, owner, EntityType.ZOMBIE, 20);
            mob.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.NETHERITE_HELMET));
            mob.setHealth(mob.getMaxHealth() / 4.0F);
            CompoundTag stored = GodUndeathLogic.createDormantUndeathMinionTag(mob);
            long currentTick = h.getLevel().getServer().overworld().getGameTime();
            // The clock is backdated by 100 ticks of overworld time, floored at 0 on a new world,
            // so it is already running when the toggles happen.
            stored.putLong("cyrivan_undeath_storage_started_at", Math.max(0L, currentTick - 100L));
            var gameData = CyriVanWorldData.get(h.getLevel());
            gameData.addDormantUndeathMinion(new CyriVanWorldData.DormantUndeathMinion(owner.getUUID(), h.getLevel().dimension(), stored, 0L, true));
            // The servant is still at full size here, so this is the full maximum health. While
            // small, the stored copy must read half of it.
            double normalMax = mob.getMaxHealth();

            for (boolean smallSize : new boolean[]{true, false, true}) {
                h.assertTrue(GodUndeathLogic.resizeRosterMinion(owner, mob.getUUID(), smallSize), "Stored toggle must succeed");
                CompoundTag updated = record(owner, mob.getUUID()).entityTag();
                near(h, stored.getLong("cyrivan_undeath_storage_started_at"), updated.getLong("cyrivan_undeath_storage_started_at"), "Recovery clock must remain");
                near(h, stored.getDouble("cyrivan_undeath_storage_initial_fraction"), updated.getDouble("cyrivan_undeath_storage_initial_fraction"), "Recovery fraction must remain");
                Mob reloaded = (Mob) EntityType.loadEntityRecursive(updated, h.getLevel(), entity -> entity);
                h.assertTrue(reloaded.getItemBySlot(EquipmentSlot.HEAD).is(Items.NETHERITE_HELMET), "Equipment must survive");
                h.assertTrue(reloaded.getUUID().equals(mob.getUUID()) && GodUndeathLogic.getUndeathMinionKills(reloaded) == 20, "Identity and level must survive");
                near(h, smallSize ? normalMax * 0.5D : normalMax, reloaded.getMaxHealth(), "Stored attributes must update");
                // The recovery maximum must stay at the full-size value even while the stored
                // creature is small, so its recovery duration does not change with the size
                // toggle.
                near(h, normalMax, updated.getDouble("cyrivan_undeath_recovery_maximum"), "Recovery must use full-sized stats");
                h.assertTrue(h.getLevel().getEntity(mob.getUUID()) == null, "Stored preview must never spawn");
            }

            // A fallen servant's revive timer must survive a size toggle exactly.
            CyriVanWorldData.DormantUndeathMinion current = record(owner, mob.getUUID());
            // The record is replaced by one whose revive tick is 600 ticks ahead and whose flag is
            // false. The grow request that follows targets this fallen servant.
            gameData.replaceDormantUndeathMinions(owner.getUUID(), List.of(new CyriVanWorldData.DormantUndeathMinion(owner.getUUID(), current.dimension(), current.entityTag(), currentTick + 600L, false)));
            GodUndeathLogic.resizeRosterMinion(owner, mob.getUUID(), false);
            h.assertTrue(record(owner, mob.getUUID()).reviveAtTick() == currentTick + 600L, "Fallen timers must not change");
            // The last loop step left the servant small. Reading normalSize back from the roster
            // details shows that the grow request made while it was fallen was not applied.
            h.assertTrue(UndeathMinionStats.load(record(owner, mob.getUUID()).entityTag().getCompound("cyrivan_undeath_roster_details")).normalSize(), "Fallen toggle must not bypass the wait");
            // A random UUID matches no slot of this owner, so the resize must report failure.
            h.assertTrue(!GodUndeathLogic.resizeRosterMinion(owner, UUID.randomUUID(), true), "Foreign slots must be rejected");
        });
    }

    /**
     * Harmful effects whose source resolves to one of the owner's servants must be refused. The
     * source can be the servant itself, a potion it threw, or a cloud it owns. Beneficial effects,
     * effects from wild mobs, effects with no source, and effects given to other mobs must still
     * apply.
     */
    @GameTest(template = "empty", timeoutTicks = 60, batch = "effects")
    public static void harmfulAurasPotionAndCloudSourcesRespectOwnership(GameTestHelper h) {
        exercise(h, owner -> {
            Mob warden = servant(h, owner, EntityType.WARDEN, 1);
            // addEffect returns false when the effect is refused, so each negated assertion
            // expects the owned source to be blocked.
            h.assertTrue(!owner.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 200), warden), "Owned Warden darkness must be blocked");
            h.assertTrue(!owner.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 200), warden), "Owned blindness must be blocked");
            Mob thrower = servant(h, owner, EntityType.WITCH, 1);
            ThrownPotion potion = new ThrownPotion(h.getLevel(), thrower);
            // The potion's owner is the witch servant, so the source has to be traced from the
            // projectile back to its thrower.
            h.assertTrue(!owner.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 200), potion), "Owned thrown potion source must resolve");
            AreaEffectCloud cloud = new AreaEffectCloud(h.getLevel(), 0.0D, 0.0D, 0.0D);
            // Only the cloud's owner links it to the servant. The cloud itself carries no owner
            // tag.
            cloud.setOwner(thrower);
            h.assertTrue(!owner.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200), cloud), "Owned lingering cloud source must resolve");
            h.assertTrue(owner.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 200), thrower), "Beneficial effects must still apply");

            Warden wildWarden = EntityType.WARDEN.create(h.getLevel());
            h.assertTrue(owner.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 200), wildWarden), "Wild Warden effects must still apply");
            // Effects are removed between checks so that an earlier effect cannot change the
            // result of the next addEffect call.
            owner.removeAllEffects();
            h.assertTrue(owner.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200)), "Unattributed effects must not grant blanket immunity");
            owner.removeAllEffects();

            UUID missingOwner = UUID.randomUUID();
            // The thrower's owner tag is changed to an unknown UUID, and a plain zombie is the
            // target, so the effect must still land.
            thrower.getPersistentData().putUUID(GodTuning.undeathMinionOwnerKey(), missingOwner);
            Zombie enemy = EntityType.ZOMBIE.create(h.getLevel());
            h.assertTrue(enemy.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 200), thrower), "Enemies must still receive summon effects");
        });
    }

    /**
     * Lets a test body throw checked exceptions, which exercise then wraps.
     */
    @FunctionalInterface
    private interface Exercise {
        void run(FakePlayer owner) throws Exception;
    }
}
