/*
 * Extends the action bar for messages that GodActionBarTips recognises as the mod's own. Long text
 * is wrapped into lines, shown in pages from a computed top, and kept on screen long enough for
 * every page. setOverlayMessage sizes the display time and posts a chat copy when lines overflow.
 * renderOverlayMessage then chooses the page from elapsed time, sharing overlayMessageTime,
 * cyrivan$tipDuration and the line splitter. Separately, the air supply read for the health bar is
 * reported as zero for a water-aligned player with full air whose eyes are in water.
 */
package com.cyrivan.mixin.client;

import com.cyrivan.client.hud.GodActionBarLayout;
import com.cyrivan.client.hud.GodActionBarTips;
import com.cyrivan.client.ui.CyriVanHudState;
import com.cyrivan.network.PlayerHudStatePacket;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Gui.class)
abstract class GuiMixin {
	@Shadow private int overlayMessageTime;
	@Shadow public int leftHeight;
	@Shadow public int rightHeight;

	/**
	 * Wraps a message into lines for a given width. Both hooks use it, and it is cleared whenever
	 * a non-mod message arrives.
	 */
	@Unique private final GodActionBarTips cyrivan$actionBarTips = new GodActionBarTips();
	/**
	 * Total ticks assigned to the current tip. Subtracting the remaining overlayMessageTime gives
	 * the ticks elapsed, which select the page.
	 */
	@Unique private int cyrivan$tipDuration = 60;
	/**
	 * Holds the last message posted to chat, so the same overflowing tip set again is not posted
	 * twice in a row.
	 */
	@Unique private Component cyrivan$lastChatCopy;

	@Inject(method = "setOverlayMessage", at = @At("TAIL"))
	private void cyrivan$allowTimeForTipPages(Component message, boolean animateColor, CallbackInfo ci) {
		// Set before the mod check so that a plain message also resets the baseline used for
		// elapsed time.
		cyrivan$tipDuration = overlayMessageTime;
		if (!GodActionBarTips.isModMessage(message)) {
			cyrivan$actionBarTips.clear();
			cyrivan$lastChatCopy = null;
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		int screenWidth = minecraft.getWindow().getGuiScaledWidth();
		int screenHeight = minecraft.getWindow().getGuiScaledHeight();
		// Starts at 68 pixels above the bottom, or higher if the taller HUD column plus 9 exceeds
		// that, then adds 4. Example: screen height 240 with both heights 49 gives max(58, 68) =
		// 68, so the top is 240 - 68 - 4 = 168.
		int nativeTop = screenHeight - Math.max(Math.max(leftHeight, rightHeight) + 9, 68) - 4;
		List<Component> tips = cyrivan$actionBarTips.lines(minecraft.font, message, GodActionBarLayout.textWidth(screenWidth));
		int capacity = GodActionBarLayout.capacity(screenHeight, minecraft.font.lineHeight, nativeTop);
		if (GodActionBarLayout.needsChatCopy(tips.size(), capacity)) {
			// The chat copy is only a fallback for tips that cannot fit in the action bar.
			if (!message.equals(cyrivan$lastChatCopy)) minecraft.gui.getChat().addMessage(message);
			// Stored as a copy so the next comparison is against the message as it was when
			// posted.
			cyrivan$lastChatCopy = message.copy();
		} else {
			cyrivan$lastChatCopy = null;
		}
		// Can only lengthen the display time vanilla set, never shorten it.
		overlayMessageTime = Math.max(overlayMessageTime,
				GodActionBarLayout.duration(tips.size(), capacity));
		cyrivan$tipDuration = overlayMessageTime;
	}

	@WrapOperation(method = "renderOverlayMessage", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/client/gui/GuiGraphics;drawStringWithBackdrop(Lnet/minecraft/client/gui/Font;Lnet/minecraft/network/chat/Component;IIII)I"))
	private int cyrivan$wrapLongTips(GuiGraphics graphics, Font font, Component message,
			int x, int y, int width, int color, Operation<Integer> original) {
		// Non-mod messages render exactly as vanilla.
		if (!GodActionBarTips.isModMessage(message)) return original.call(graphics, font, message, x, y, width, color);
		List<Component> tips = cyrivan$actionBarTips.lines(font, message, GodActionBarLayout.textWidth(graphics.guiWidth()));
		// m31 is the pose's vertical translation, so adding y gives the action bar's on-screen top
		// in GUI pixels.
		int nativeTop = Math.round(graphics.pose().last().pose().m31()) + y;
		// A single line already sitting at the layout's last top needs no paging and is drawn
		// natively.
		if (tips.size() <= 1 && nativeTop == GodActionBarLayout.lastTop(
				graphics.guiHeight(), font.lineHeight, nativeTop)) return original.call(graphics, font, message, x, y, width, color);
		int demand = GodActionBarLayout.duration(tips.size(), GodActionBarLayout.capacity(
				graphics.guiHeight(), font.lineHeight, nativeTop));
		// If rendering needs more time than was planned, the remaining time and the total both
		// grow by the same difference. Elapsed ticks therefore stay unchanged, and the current
		// page does not jump.
		if (demand > cyrivan$tipDuration) {
			overlayMessageTime += demand - cyrivan$tipDuration;
			cyrivan$tipDuration = demand;
		}
		// Elapsed ticks, floored at 0, choose which slice of lines shows and at what top.
		GodActionBarLayout.Page page = GodActionBarLayout.page(graphics.guiHeight(),
				font.lineHeight, nativeTop, tips.size(),
				Math.max(0, cyrivan$tipDuration - overlayMessageTime), cyrivan$tipDuration);
		int result = 0;
		for (int row = 0; row < page.rows(); row++) {
			Component tip = tips.get(page.firstLine() + row);
			int tipWidth = font.width(tip);
			int tipX = -tipWidth / 2;
			// The pose is still translated to the action bar anchor. The page's absolute row
			// position is converted back into a y relative to that anchor, and x = -width/2
			// centres each line on it.
			int tipY = page.top() + row * page.rowHeight() - Math.round(graphics.pose().last().pose().m31());
			result = original.call(graphics, font, tip, tipX, tipY, tipWidth, color);
		}
		// Returns the last drawn line's result, or 0 if the page has no rows.
		return result;
	}

	@Redirect(method = "renderPlayerHealth", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/world/entity/player/Player;getAirSupply()I"))
	private int cyrivan$hideWaterBubbleBarAirSupply(Player player) {
		// The substitution applies only when the player's eyes are in water; otherwise the real
		// air supply is returned.
		return shouldHideWaterBubbleBar() && player.isEyeInFluid(FluidTags.WATER) ? 0 : player.getAirSupply();
	}

	private static boolean shouldHideWaterBubbleBar() {
		Minecraft minecraft = Minecraft.getInstance();
		Player player = minecraft.player;
		if (player == null || minecraft.options.hideGui) return false;
		PlayerHudStatePacket state = CyriVanHudState.current();
		// Applies only while the HUD state shows alignment with the water god and air is at or
		// above the maximum, so any air loss brings back the real value.
		return state.aligned() && "water".equals(state.godId())
				&& player.getAirSupply() >= player.getMaxAirSupply();
	}
}
