// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.item.trading;

import java.util.ArrayList;

/** A merchant's list of trades. */
public class MerchantOffers extends ArrayList<MerchantOffer> {
    public MerchantOffers() {}
    public MerchantOffers copy() { MerchantOffers c = new MerchantOffers(); for (MerchantOffer o : this) c.add(o.copy()); return c; }
}
