// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.monster;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;

/**
 * A zombie villager. A player cures it with a golden apple while it is weakened: after the
 * conversion time it becomes a villager (LivingConversionEvent.Pre when curing starts, .Post at the end).
 * The curing player is saved as ConversionPlayer.
 */
public class ZombieVillager extends Zombie {
    private int villagerConversionTime;
    private UUID conversionStarter;

    public ZombieVillager(EntityType<? extends ZombieVillager> type, Level level) {
        super(type, level);
    }

    public boolean isConverting() { return this.villagerConversionTime > 0; }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        if (held.is(Items.GOLDEN_APPLE) && this.hasEffect(MobEffects.WEAKNESS) && !this.isConverting()) {
            if (!player.getAbilities().instabuild) held.shrink(1);
            if (!this.level().isClientSide) this.startConverting(player.getUUID(), 3600 + this.getRandom().nextInt(2401));
            return InteractionResult.SUCCESS;
        }
        return super.mobInteract(player, hand);
    }

    public void startConverting(UUID starter, int time) {
        LivingConversionEvent.Pre pre = NeoForge.EVENT_BUS.post(new LivingConversionEvent.Pre(this, EntityType.VILLAGER, t -> this.villagerConversionTime = t));
        if (pre.isCanceled()) return;
        this.conversionStarter = starter;
        // Minecraft also swaps weakness for strength and syncs the converting state here; this
        // stub only stores starter and time.
        this.villagerConversionTime = time;
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Counts down one per tick; in Minecraft the countdown can go faster near iron bars and
        // beds.
        if (this.isConverting() && this.level() instanceof ServerLevel level && --this.villagerConversionTime <= 0) {
            this.finishConversion(level);
        }
    }

    private void finishConversion(ServerLevel level) {
        // Minecraft carries over villager data, gossip and trades and rewards the curing player;
        // this stub spawns a fresh villager keeping only position and name.
        Villager villager = EntityType.VILLAGER.create(level);
        if (villager == null) return;
        villager.moveTo(this.getX(), this.getY(), this.getZ(), this.getYRot(), this.getXRot());
        if (this.hasCustomName()) villager.setCustomName(this.getCustomName());
        villager.setPersistenceRequired();
        level.addFreshEntity(villager);
        NeoForge.EVENT_BUS.post(new LivingConversionEvent.Post(this, villager));
        this.discard();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("ConversionTime", this.isConverting() ? this.villagerConversionTime : -1);
        if (this.conversionStarter != null) tag.putUUID("ConversionPlayer", this.conversionStarter);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.villagerConversionTime = Math.max(0, tag.getInt("ConversionTime"));
        this.conversionStarter = tag.hasUUID("ConversionPlayer") ? tag.getUUID("ConversionPlayer") : null;
    }
}
