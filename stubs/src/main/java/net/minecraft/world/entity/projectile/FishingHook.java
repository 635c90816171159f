// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.projectile;

import java.util.List;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;

/**
 * A fishing hook, owned by the player who cast it. Reeled in while in water it catches a cod
 * (after ItemFishedEvent, which may cancel the catch); the catch is dropped at the player.
 */
public class FishingHook extends Projectile {
    public FishingHook(EntityType<? extends FishingHook> type, Level level) {
        super(type, level);
    }

    public FishingHook(Player player, Level level, int luck, int lureSpeed) {
        this(EntityType.FISHING_BOBBER, level);
        this.setOwner(player);
        this.setPos(player.getX(), player.getEyeY(), player.getZ());
    }

    public Player getPlayerOwner() {
        return this.getOwner() instanceof Player player ? player : null;
    }

    /** Reels the hook in; returns the rod damage. */
    public int retrieve(ItemStack rod) {
        Player player = this.getPlayerOwner();
        int damage = 0;
        if (player != null && !this.level().isClientSide()
                && (this.level().getFluidState(this.blockPosition()).is(FluidTags.WATER)
                || this.level().getFluidState(this.blockPosition().below()).is(FluidTags.WATER))) {
            List<ItemStack> drops = List.of(new ItemStack(Items.COD));
            ItemFishedEvent event = NeoForge.EVENT_BUS.post(new ItemFishedEvent(drops, 1, this));
            if (event.isCanceled()) {
                this.discard();
                return event.getRodDamage();
            }
            for (ItemStack drop : drops) {
                this.level().addFreshEntity(new ItemEntity(this.level(), player.getX(), player.getY(), player.getZ(), drop));
            }
            damage = 1;
        }
        this.discard();
        return damage;
    }
}
