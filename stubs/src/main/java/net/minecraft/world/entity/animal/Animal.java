// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.animal;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;

/**
 * An animal: fed its food by a player it falls in love; two animals of a type in love within
 * 8 blocks breed at once (no walking together), posting BabyEntitySpawnEvent.
 */
public abstract class Animal extends AgeableMob {
    private int inLove;
    private UUID loveCause;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    /**
     * Always false in this stub, so an animal without an override is never fed into love by
     * mobInteract; in Minecraft this method is abstract and each animal names its own food.
     */
    public boolean isFood(ItemStack stack) {
        return false;
    }

    public boolean isInLove() { return this.inLove > 0; }

    public void setInLove(Player player) {
        this.inLove = 600;
        if (player != null) this.loveCause = player.getUUID();
    }

    public void resetLove() { this.inLove = 0; }

    public ServerPlayer getLoveCause() {
        if (this.loveCause == null || !(this.level() instanceof ServerLevel level)) return null;
        return level.getPlayerByUUID(this.loveCause) instanceof ServerPlayer player ? player : null;
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        if (this.isFood(held) && this.getAge() == 0 && !this.isInLove()) {
            if (!player.getAbilities().instabuild) held.shrink(1);
            this.setInLove(player);
            return InteractionResult.SUCCESS;
        }
        return super.mobInteract(player, hand);
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (this.getAge() > 0) this.setAge(this.getAge() - 1);
        else if (this.getAge() < 0) this.setAge(this.getAge() + 1);
        if (this.inLove <= 0 || !(this.level() instanceof ServerLevel level)) return;
        this.inLove--;
        for (Animal partner : level.getEntitiesOfClass(Animal.class, this.getBoundingBox().inflate(8.0D))) {
            if (partner != this && partner.getClass() == this.getClass() && partner.isInLove()) {
                this.spawnChildFromBreeding(level, partner);
                return;
            }
        }
    }

    /** Makes a baby of this type beside this animal, unless BabyEntitySpawnEvent is cancelled. */
    public void spawnChildFromBreeding(ServerLevel level, Animal partner) {
        AgeableMob proposed = this.getBreedOffspring(level, partner);
        ServerPlayer cause = this.getLoveCause();
        if (cause == null) cause = partner.getLoveCause();
        BabyEntitySpawnEvent event = NeoForge.EVENT_BUS.post(new BabyEntitySpawnEvent(this, partner, proposed, cause));
        // Minecraft also drops experience and credits the breeding to the cause player when a baby
        // is made; this stub only sets ages, clears love and adds the child.
        this.setAge(6000);
        partner.setAge(6000);
        this.resetLove();
        partner.resetLove();
        AgeableMob child = event.getChild();
        if (event.isCanceled() || child == null) return;
        child.setBaby(true);
        child.moveTo(this.getX(), this.getY(), this.getZ(), 0.0F, 0.0F);
        level.addFreshEntity(child);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("InLove", this.inLove);
        if (this.loveCause != null) tag.putUUID("LoveCause", this.loveCause);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.inLove = tag.getInt("InLove");
        this.loveCause = tag.hasUUID("LoveCause") ? tag.getUUID("LoveCause") : null;
    }
}
