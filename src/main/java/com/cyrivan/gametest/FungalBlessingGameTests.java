/*
 * Two game tests for the fungal god's mechanics. The first spawns a pig, a zombie, a warden and a
 * wither in turn in front of a caster registered as fungal god, infects each one and aims at it.
 * It then checks that one blessing returns 1, swaps infection for immunity, blocks reinfection,
 * makes the target a colony ally, survives save and load, and ends once the immunity effect is
 * removed. The second checks the mushroom's loot table id and that, of the three tools tried, only
 * shears drop exactly one mushroom item.
 */
package com.cyrivan.gametest;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.fungal.FungalBlessingLogic;
import com.cyrivan.game.fungal.GodFungalLogic;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.registry.GodEffects;
import com.cyrivan.registry.GodItems;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Gameplay coverage for mushroom harvesting and the blessing ability. */
@GameTestHolder("cyrivan")
@PrefixGameTestTemplate(false)
public final class FungalBlessingGameTests {
    private FungalBlessingGameTests() {
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 80, batch = "fungal_blessing")
    public static void animalsMonstersAndBossesCanBeCleansedAndProtected(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        FakePlayer caster = new FakePlayer(level,
                new GameProfile(UUID.randomUUID(), "fungal-blessing"));
        BlockPos base = helper.absolutePos(new BlockPos(8, 3, 3));
        caster.moveTo(base.getX() + 0.5D, base.getY(), base.getZ() + 0.5D, 0.0F, 0.0F);
        CyriVanSavedData.get(level).setGod(caster.getUUID(), GodType.FUNGAL);

        try {
            List<EntityType<? extends PathfinderMob>> recipients = List.of(
                    EntityType.PIG,
                    EntityType.ZOMBIE,
                    EntityType.WARDEN,
                    EntityType.WITHER);
            for (EntityType<? extends PathfinderMob> type : recipients) {
                Mob target = type.create(level);
                helper.assertTrue(target != null, "The living target must exist");
                // Without AI the target stays where it was placed, so the caster's aim stays on
                // it.
                target.setNoAi(true);
                target.setInvulnerable(false);
                // Six blocks along +Z from the caster; lookAt then turns the caster toward the
                // centre of the target's box.
                target.moveTo(caster.getX(), caster.getY(), caster.getZ() + 6.0D, 0.0F, 0.0F);
                level.addFreshEntity(target);
                try {
                    target.addEffect(new MobEffectInstance(GodEffects.FUNGAL_INFECTION, 400));
                    // Aiming at the box centre rather than the feet keeps tall targets such as the
                    // warden and wither in the caster's line of aim.
                    caster.lookAt(EntityAnchorArgument.Anchor.EYES, target.getBoundingBox().getCenter());
                    helper.assertTrue(FungalBlessingLogic.activate(caster) == 1,
                            "Blessing must accept " + type);
                    helper.assertTrue(target.hasEffect(GodEffects.FUNGAL_IMMUNITY),
                            "Target needs the timed effect");
                    helper.assertTrue(!target.hasEffect(GodEffects.FUNGAL_INFECTION),
                            "Old infection must be cleared");
                    // addEffect returns false when the effect is refused, so false is the expected
                    // result here.
                    helper.assertTrue(!target.addEffect(
                            new MobEffectInstance(GodEffects.FUNGAL_INFECTION, 400)),
                            "New infection must be blocked");
                    helper.assertTrue(GodFungalLogic.isFungalAlly(level, target),
                            "The colony must accept the recipient");

                    // A fresh instance of the same type loads the saved NBT; it is never added to
                    // the level and is discarded at once.
                    PathfinderMob restored = type.create(level);
                    helper.assertTrue(restored != null, "The saved target must be restorable");
                    restored.load(target.saveWithoutId(new CompoundTag()));
                    helper.assertTrue(restored.hasEffect(GodEffects.FUNGAL_IMMUNITY),
                            "Protection must survive entity saving and loading");
                    restored.discard();

                    // Only the immunity effect is removed, so the test expects blessed to depend
                    // on that effect alone.
                    target.removeEffect(GodEffects.FUNGAL_IMMUNITY);
                    helper.assertTrue(!FungalBlessingLogic.blessed(target),
                            "Removing the timed mark must end protection");
                } finally {
                    // Each target is discarded in the inner finally, so a failed assertion does
                    // not leave a mob behind.
                    target.discard();
                }
            }
            helper.succeed();
        } finally {
            caster.discard();
        }
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 80, batch = "fungal_mushroom_shears")
    public static void smallMushroomsDropOnlyForShears(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos pos = helper.absolutePos(new BlockPos(8, 3, 8));
        BlockState state = GodBlocks.FUNGAL_MUSHROOM.get().defaultBlockState();
        helper.assertTrue(GodBlocks.FUNGAL_MUSHROOM.get().getLootTable()
                        .location().toString().equals("cyrivan:blocks/fungal_mushroom"),
                "The mushroom must use its own conditioned loot table");

        // Empty hand, shears and an iron axe: one tool that should harvest and two that should
        // not.
        for (ItemStack tool : new ItemStack[] {
                ItemStack.EMPTY, new ItemStack(Items.SHEARS), new ItemStack(Items.IRON_AXE)
        }) {
            // No entity or block entity is passed, so only the tool changes between iterations.
            List<ItemStack> drops = Block.getDrops(state, level, pos, null, null, tool);
            if (tool.is(Items.SHEARS)) {
                helper.assertTrue(drops.size() == 1
                        && drops.getFirst().is(GodItems.FUNGAL_MUSHROOM.get())
                        && drops.getFirst().getCount() == 1, "Only shears should harvest one mushroom");
            } else {
                helper.assertTrue(drops.isEmpty(), "Only shears should harvest one mushroom");
            }
        }
        helper.succeed();
    }
}
