/*
 * Builds fungal crawlers in a test level, sets their carrion data, then either round-trips them
 * through NBT or changes unrelated state, and asserts that the assembly seed and the
 * FungalSoldierBody.grow plan it produces stay the same. Each test creates its own entities and
 * discards them in a finally block, so a failed assertion does not leave entities in the level.
 * The plan checks rely on grow returning equal plans for an equal seed and material list.
 */
package com.cyrivan.game.fungal;

import com.cyrivan.game.fungal.soldier.FungalSoldierBody;
import com.cyrivan.registry.GodEntities;
import com.cyrivan.world.entity.fungal.FungalCrawlerEntity;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Server-side checks for entity data that body rendering must not mutate. */
@GameTestHolder("cyrivan_fungal_body_test")
@PrefixGameTestTemplate(false)
public final class FungalSoldierBodyGameTests {
    private FungalSoldierBodyGameTests() {}

    /** Save/load may allocate a fresh runtime ID; only the persisted assembly may survive. */
    @GameTest(template = "test/torch_breaker_empty")
    public static void assemblySeedAndPartsSurviveSaveReload(GameTestHelper h) {
        // Two separate entities are created, so each gets its own runtime ID; the later ID
        // inequality assertion depends on that.
        FungalCrawlerEntity original = GodEntities.FUNGAL_CRAWLER.get().create(h.getLevel());
        FungalCrawlerEntity restored = GodEntities.FUNGAL_CRAWLER.get().create(h.getLevel());
        try {
            original.setCarrionAssemblySeed(-532904730517L);
            original.setCarrionMass(48);
            // The later check expects this assembly to read back as one heavy and two medium, so
            // changing these arguments means changing that assertion too.
            original.setCarrionAssembly(2, 3, 2, 2, 1);
            original.setBiomassGuardian(true);

            CompoundTag saved = new CompoundTag();
            // saveWithoutId writes the entity data without its type id, and load applies that tag
            // to the second, already-created entity.
            original.saveWithoutId(saved);
            restored.load(saved);

            h.assertTrue(original.getId() != restored.getId(),
                    "Reload must use a different transient entity ID");
            h.assertTrue(restored.getCarrionAssemblySeed() == original.getCarrionAssemblySeed(),
                    "The saved seed must remain exact");
            h.assertTrue(restored.getCarrionMass() == 48 && restored.getCarrionHeavy() == 1
                            && restored.getCarrionMedium() == 2 && restored.isBiomassGuardian(),
                    "Body rendering must not change mass or roles");

            // One list instance is passed to both grow calls, so the seed is the only input that
            // can differ between them.
            List<FungalSoldierBody.Size> material =
                    Collections.nCopies(20, new FungalSoldierBody.Size(0.21D, 0.1D));
            h.assertTrue(FungalSoldierBody.grow(original.getCarrionAssemblySeed(), material)
                            .equals(FungalSoldierBody.grow(restored.getCarrionAssemblySeed(), material)),
                    "Reload must recreate the exact same graph");
            h.succeed();
        } finally {
            // Discarding in finally runs even when an assertion throws.
            original.discard();
            restored.discard();
        }
    }

    /** Entities saved before assembly seeds must retain their stable biological form. */
    @GameTest(template = "test/torch_breaker_empty")
    public static void legacyUnseededCreaturesUseTheirSavedUuid(GameTestHelper h) {
        FungalCrawlerEntity original = GodEntities.FUNGAL_CRAWLER.get().create(h.getLevel());
        FungalCrawlerEntity restored = GodEntities.FUNGAL_CRAWLER.get().create(h.getLevel());
        try {
            // A fixed UUID makes the seed captured on the next line reproducible from that UUID.
            original.setUUID(new UUID(711928L, -912054L));
            long expected = original.getCarrionAssemblySeed();
            CompoundTag saved = new CompoundTag();
            original.saveWithoutId(saved);
            // Removing the key makes the saved tag look like one written before seeds existed;
            // load must then derive the same seed again.
            saved.remove("cyrivan_carrion_assembly_seed");
            restored.load(saved);
            // Requiring expected != 0 stops the test from passing when both sides simply default
            // to zero.
            h.assertTrue(restored.getCarrionAssemblySeed() == expected && expected != 0,
                    "Legacy seeds must derive from persistent identity, never the entity ID");
            // A stored zero is loaded into the same restored entity and must get the same fallback
            // as a missing key.
            saved.putLong("cyrivan_carrion_assembly_seed", 0L);
            restored.load(saved);
            h.assertTrue(restored.getCarrionAssemblySeed() == expected,
                    "Zero legacy seeds must receive the same fallback");
            h.succeed();
        } finally {
            original.discard();
            restored.discard();
        }
    }

    /** Role, posture, and dormancy are outside the anatomical input vector. */
    @GameTest(template = "test/torch_breaker_empty")
    public static void anatomyDoesNotDependOnCombatRoleOrDormancy(GameTestHelper h) {
        FungalCrawlerEntity crawler = GodEntities.FUNGAL_CRAWLER.get().create(h.getLevel());
        try {
            crawler.setCarrionAssemblySeed(78923723L);
            List<FungalSoldierBody.Size> material =
                    List.of(new FungalSoldierBody.Size(0.2D, 0.1D), new FungalSoldierBody.Size(0.3D, 0.08D));
            FungalSoldierBody.Plan before =
                    FungalSoldierBody.grow(crawler.getCarrionAssemblySeed(), material);
            // All weight goes into the first slot here and into the last slot below, with guardian
            // and dormancy toggled in between; the seed is never reset, so an equal plan shows
            // that none of these setters altered it.
            crawler.setCarrionAssembly(100, 0, 0, 0, 0);
            crawler.setBiomassGuardian(true);
            crawler.setDormant(true);
            crawler.setCarrionAssembly(0, 0, 0, 0, 100);
            h.assertTrue(before.equals(FungalSoldierBody.grow(crawler.getCarrionAssemblySeed(), material)),
                    "Combat roles, posture and dormancy must not select a different body template");
            h.succeed();
        } finally {
            crawler.discard();
        }
    }
}
