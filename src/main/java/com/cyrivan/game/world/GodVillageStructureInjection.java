/*
 * When the server is about to start and the config allows it, adds a church template to each of
 * the five vanilla village town-center pools. Each church becomes a rigid legacy element with
 * terrain-preserving processors. addElement reaches the pool's private lists by reflection. It
 * replaces the weighted pair list with a copy that includes the new pair, and it appends the
 * element to the sampled list once per unit of weight. containsElement compares string forms, so a
 * pool that already holds the church receives nothing more.
 */
package com.cyrivan.game.world;

import com.cyrivan.CyriVan;
import com.cyrivan.config.GodConfig;
import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

/**
 * Adds the church to the vanilla village center pools.
 *
 * <p>The church does not replace existing variants; it is another possible center,
 * selected by the normal weighted pool.</p>
 */
public final class GodVillageStructureInjection {
	/**
	 * Pool paths are resolved in the minecraft namespace and template paths in cyrivan.
	 */
	private static final ChurchVillagePool[] VILLAGE_CENTER_POOLS = {
		new ChurchVillagePool("village/desert/town_centers", "church_desert"),
		new ChurchVillagePool("village/plains/town_centers", "church_plains"),
		new ChurchVillagePool("village/savanna/town_centers", "church_savanna"),
		new ChurchVillagePool("village/snowy/town_centers", "church_snowy"),
		new ChurchVillagePool("village/taiga/town_centers", "church_taiga")
	};

	private GodVillageStructureInjection() {}

	@SubscribeEvent
	public static void addChurchToVillagePools(ServerAboutToStartEvent event) {
		if (!GodConfig.naturalChurchesEnabled()) {
			CyriVan.LOGGER.info("Natural church village injection is disabled by config.");
			return;
		}

		Registry<StructureTemplatePool> pools = event.getServer().registryAccess()
			.registryOrThrow(Registries.TEMPLATE_POOL);
		for (ChurchVillagePool churchPool : VILLAGE_CENTER_POOLS) {
			ResourceLocation poolId = ResourceLocation.withDefaultNamespace(churchPool.poolPath());
			// A pool missing from the registry is logged and skipped, and the other pools are
			// still processed.
			StructureTemplatePool pool = pools.get(poolId);
			if (pool == null) {
				CyriVan.LOGGER.warn("Could not add church to missing village pool {}.", poolId);
				continue;
			}
			ResourceLocation template = ResourceLocation.fromNamespaceAndPath(
				"cyrivan",
				churchPool.templatePath()
			);
			StructurePoolElement church = StructurePoolElement
				.legacy(template.toString(), GodChurchStructureLogic.terrainPreservingProcessors())
				.apply(StructureTemplatePool.Projection.RIGID);
			// A weight of zero or less skips insertion without any log line.
			int weight = GodConfig.churchVillageWeight();
			if (weight > 0 && addElement(pool, church, weight)) {
				CyriVan.LOGGER.info(
					"Added {} to village center pool {} with weight {}.",
					template,
					poolId,
					weight
				);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static boolean addElement(
		StructureTemplatePool pool,
		StructurePoolElement element,
		int weight
	) {
		List<Pair<StructurePoolElement, Integer>> rawTemplates = null;
		Field rawTemplatesField = null;
		ObjectArrayList<StructurePoolElement> templates = null;
		// Fields are picked by their runtime values rather than by name, and static fields are
		// skipped. An ObjectArrayList is tested first and taken as the sampled list, because it is
		// also a List. Any other List that is empty or starts with a Pair is taken as the weighted
		// raw list.
		for (Field field : StructureTemplatePool.class.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers())) continue;
			field.setAccessible(true);
			try {
				Object value = field.get(pool);
				if (value instanceof ObjectArrayList<?> objectArrayList) {
					templates = (ObjectArrayList<StructurePoolElement>) objectArrayList;
				} else if (value instanceof List<?> list
					&& (list.isEmpty() || list.getFirst() instanceof Pair)) {
					rawTemplates = (List<Pair<StructurePoolElement, Integer>>) value;
					rawTemplatesField = field;
				}
			} catch (IllegalAccessException exception) {
				CyriVan.LOGGER.warn(
					"Could not access village structure pool field {}.",
					field.getName(),
					exception
				);
			}
		}
		// Both lists are needed; updating only one would leave the weights and the sampled entries
		// out of step.
		if (rawTemplates == null || templates == null) {
			CyriVan.LOGGER.warn("Could not find mutable village pool lists for church injection.");
			return false;
		}

		// A duplicate church returns false, so the caller logs nothing for that pool.
		if (containsElement(rawTemplates, element)) return false;
		// A new list is assigned back instead of adding in place, so the original raw list is
		// never modified.
		List<Pair<StructurePoolElement, Integer>> mutableRawTemplates = new ArrayList<>(rawTemplates);
		mutableRawTemplates.add(Pair.of(element, weight));
		try {
			rawTemplatesField.set(pool, mutableRawTemplates);
		} catch (IllegalAccessException exception) {
			CyriVan.LOGGER.warn("Could not update village structure pool list for church injection.", exception);
			return false;
		}

		// The sampled list holds one copy of the element per unit of weight.
		for (int i = 0; i < weight; i++) templates.add(element);
		return true;
	}

	private static boolean containsElement(
		List<Pair<StructurePoolElement, Integer>> rawTemplates,
		StructurePoolElement element
	) {
		// Elements are matched by their string descriptions, and any entry whose description
		// equals the new element's counts as already present.
		String elementDescription = element.toString();
		for (Pair<StructurePoolElement, Integer> entry : rawTemplates) {
			if (entry.getFirst().toString().equals(elementDescription)) return true;
		}
		return false;
	}

	private record ChurchVillagePool(String poolPath, String templatePath) {}
}
