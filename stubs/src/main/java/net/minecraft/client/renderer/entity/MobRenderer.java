// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.Mob;

/** Draws a mob (a living entity with a name tag when named). */
public abstract class MobRenderer<T extends Mob, M extends EntityModel<T>> extends LivingEntityRenderer<T, M> {
    public MobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) { super(context, model, shadowRadius); }

    @Override protected boolean shouldShowName(T entity) {
        return super.shouldShowName(entity) && (entity.isCustomNameVisible() || entity.hasCustomName() && entity == entityRenderDispatcher.crosshairPickEntity);
    }
}
