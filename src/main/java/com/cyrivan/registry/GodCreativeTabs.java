/*
 * Registers one creative-mode tab in the cyrivan namespace through a deferred register, whose
 * contents come from GodItems. Calling register with the mod event bus is what makes the tab
 * exist.
 */
package com.cyrivan.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class GodCreativeTabs {
	private static final DeferredRegister<CreativeModeTab> TABS =
		DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "cyrivan");

	public static final DeferredHolder<CreativeModeTab, CreativeModeTab> GOD_GAMES = TABS.register("god_games",
		() -> CreativeModeTab.builder()
			.title(Component.translatable("itemGroup.cyrivan"))
			.withTabsBefore(CreativeModeTabs.SPAWN_EGGS)
			.icon(() -> GodItems.CHURCH_ALTAR.get().getDefaultInstance())
			.displayItems((params, output) -> GodItems.addToCreativeTab(output))
			.build());

	private GodCreativeTabs() {}

	public static void register(final IEventBus modEventBus) {
		TABS.register(modEventBus);
	}
}
