// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** A renderer that carries render layers: gives its model and texture. */
public interface RenderLayerParent<T extends Entity, M extends EntityModel<T>> {
    M getModel();
    ResourceLocation getTextureLocation(T entity);
}
