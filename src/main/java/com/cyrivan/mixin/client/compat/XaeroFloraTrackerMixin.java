/*
 * Forces the isHidden check of two player-tracker element reader classes to return true for any
 * element that FloraConcealment.hiddenTrackedPlayer flags. For any other element the original
 * check runs unchanged.
 */
package com.cyrivan.mixin.client.compat;

import com.cyrivan.client.compat.FloraConcealment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = {
        "xaero.hud.minimap.player.tracker.PlayerTrackerMinimapElementReader",
        "xaero.map.radar.tracker.PlayerTrackerMapElementReader"
}, remap = false)
public abstract class XaeroFloraTrackerMixin {
    // require = 0 skips a target lacking this descriptor instead of failing, and HEAD placement
    // lets the check run before the original body.
    @Inject(method = "isHidden(Ljava/lang/Object;Ljava/lang/Object;)Z",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false)
    private void cyrivan$hideTrackedPlantMarker(Object element, Object context,
            CallbackInfoReturnable<Boolean> callback) {
        if (FloraConcealment.hiddenTrackedPlayer(element)) {
            callback.setReturnValue(true);
        }
    }
}
