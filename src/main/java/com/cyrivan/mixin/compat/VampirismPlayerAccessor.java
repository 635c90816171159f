/*
 * Exposes the wrapped player field of a Vampirism faction player through a getter. Other mixins
 * can cast to this interface to reach it.
 */
package com.cyrivan.mixin.compat;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(targets = "de.teamlapen.vampirism.entity.player.FactionBasePlayer", remap = false)
public interface VampirismPlayerAccessor {
    @Accessor(value = "player", remap = false)
    Player cyrivan$vampirePlayer();
}
