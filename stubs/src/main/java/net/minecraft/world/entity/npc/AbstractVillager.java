// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

/** A villager-like mob that trades. */
public abstract class AbstractVillager extends AgeableMob {
    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    private Player tradingPlayer;
    protected MerchantOffers offers;

    /** The trades on offer (none unless added: no trade tables). */
    public MerchantOffers getOffers() {
        if (this.offers == null) this.offers = new MerchantOffers();
        return this.offers;
    }

    public boolean isTrading() { return this.tradingPlayer != null; }
}
