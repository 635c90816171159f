/*
 * Builds the faith guidebook a player carries, keeps it in step with the player's alignment, and
 * lays out its text for each god type and role. syncGuideBook and reconcileGuideBookInventory act
 * on a ServerPlayer. findGuideBook first cuts the main inventory and offhand down to one
 * guidebook, converting a marked written book if no guidebook item exists. The book's custom name
 * is then set from the alignment, and a player-data string records the alignment last issued a
 * book so a discarded book is not handed out again. guideEntries and buildGuidePages render the
 * same sections in the same order from the build*Page methods: the first as titled entries, the
 * second as a flat page list whose leading contents pages link by number to each section.
 */
package com.cyrivan.game.guide;

import com.cyrivan.data.DivineRole;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.alignment.FaithColors;
import com.cyrivan.game.alignment.FaithProfiles;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.fungal.FungalHungerPolicy;
import com.cyrivan.game.life.BlessingMode;
import com.cyrivan.game.plant.PlantPlacementMode;
import com.cyrivan.game.undeath.NecromancyMode;
import com.cyrivan.game.undeath.UndeathCommandMode;
import com.cyrivan.registry.GodItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

public final class GodGuideBookLogic {
    /**
     * Key in a written book's custom data that marks it as an older guide. isLegacyGuideBook looks
     * for it, and findGuideBook swaps such a book for the current guidebook item.
     */
    private static final String GUIDE_MARKER_KEY = "CyriVanGuideBook";
    /**
     * Key in the player's persistent data holding the alignment key (see guideAlignmentKey) for
     * which a book was last issued or updated. syncGuideBook reads it to avoid reissuing, and
     * clears it when the alignment is null.
     */
    private static final String GUIDE_ISSUED_ALIGNMENT_KEY = "CyriVanGuideIssuedAlignment";
    /**
     * Font that maps the private-use characters from iconGlyph to ability icons; iconComponent
     * applies it only when a glyph exists.
     */
    private static final ResourceLocation ABILITY_GUIDE_FONT = ResourceLocation.fromNamespaceAndPath("cyrivan",
            "guide_icons");

    private GodGuideBookLogic() {
    }

    /**
     * Same as the three-argument form with createIfMissing true, so a book is issued if the player
     * has none and has not already had one for this alignment.
     */
    public static void syncGuideBook(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        syncGuideBook(player, alignment, true);
    }

    /**
     * A null player does nothing. findGuideBook runs before any creation check, so duplicates and
     * marked written books are tidied even when no new book will be issued.
     */
    public static void syncGuideBook(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment, boolean createIfMissing) {
        if (player == null) {
            return;
        }
        // No alignment: remove every guidebook and forget the issued key, so whichever alignment
        // comes next counts as new and gets a book.
        if (alignment == null) {
            removeGuideBooks(player);
            player.getPersistentData().remove(GUIDE_ISSUED_ALIGNMENT_KEY);
            return;
        }
        ItemStack guide = findGuideBook(player, alignment);
        if (guide == null) {
            String alignmentKey = guideAlignmentKey(alignment);
            // Skip issuing when the caller asked not to create, or when a book was already issued
            // for this exact god and role. A stored key equal to this alignment's key means the
            // player discarded the book, so no other is given. A new god type or role gives a
            // different key and a fresh book.
            if (!createIfMissing || alignmentKey.equals(player.getPersistentData().getString(GUIDE_ISSUED_ALIGNMENT_KEY))) {
                return;
            }
            ItemStack created = createGuideBook(alignment);
            // Inventory.add returns false when the stack could not be placed. Returning before the
            // key is stored means the next sync tries again instead of treating the book as
            // issued.
            if (!player.getInventory().add(created)) {
                return;
            }
            player.getPersistentData().putString(GUIDE_ISSUED_ALIGNMENT_KEY, alignmentKey);
            player.getInventory().setChanged();
            return;
        }
        // Existing book: refresh its name for the current alignment and record the key, so a book
        // kept from another role or god is relabelled rather than replaced.
        updateGuideBook(guide, alignment);
        player.getPersistentData().putString(GUIDE_ISSUED_ALIGNMENT_KEY, guideAlignmentKey(alignment));
        player.getInventory().setChanged();
    }

    /**
     * Lighter pass than syncGuideBook: it never creates a book and never touches the issued key.
     * It removes books when there is no alignment, lets findGuideBook de-duplicate, and corrects
     * the name. The player must be non-null, since this method does not check it.
     */
    public static void reconcileGuideBookInventory(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment == null) {
            removeGuideBooks(player);
            return;
        }
        ItemStack guide = findGuideBook(player, alignment);
        if (guide == null) {
            return;
        }
        Component name = guideName(alignment);
        // Compare first, so the inventory is marked changed only when the name actually differs.
        if (!name.equals(guide.get(DataComponents.CUSTOM_NAME))) {
            guide.set(DataComponents.CUSTOM_NAME, name);
            player.getInventory().setChanged();
        }
    }

    /**
     * Identity of an alignment for the issued-book check: the god type id, a colon, then the
     * DivineRole constant name. For example, id "x" with role GOD gives "x:GOD".
     */
    private static String guideAlignmentKey(CyriVanSavedData.DivineAlignment alignment) {
        return alignment.godType().id() + ":" + alignment.role().name();
    }

    /**
     * New guidebook stack carrying the alignment's name. It serves both fresh issues and the
     * replacement of a marked written book.
     */
    private static ItemStack createGuideBook(CyriVanSavedData.DivineAlignment alignment) {
        ItemStack stack = new ItemStack(GodItems.FAITH_GUIDEBOOK.get());
        updateGuideBook(stack, alignment);
        return stack;
    }

    /**
     * The custom name is the only alignment-specific data this writes to the item; page content is
     * built separately from the alignment each time.
     */
    private static void updateGuideBook(ItemStack stack, CyriVanSavedData.DivineAlignment alignment) {
        stack.set(DataComponents.CUSTOM_NAME, guideName(alignment));
    }

    /**
     * Translatable title with the god's display name as its argument, so the name follows the
     * reader's language. reconcileGuideBookInventory compares the held name against this value.
     */
    private static Component guideName(CyriVanSavedData.DivineAlignment alignment) {
        return Component.translatable("cyrivan.guide.title", alignment.godType().displayName());
    }

    /**
     * One titled section for guideEntries. ability is true only for the per-ability entries, whose
     * content is built without the contents link, icon and title header of the paged book.
     */
    public record GuideEntry(String id, Component title, Component content, boolean ability) {
    }

    /**
     * Sections come in the same order as buildGuidePages: cover, fungal colony care, undeath army
     * care, first steps, water leviathan care, end portal rules, passives, then god role and
     * essence for gods only, holy ground, and one entry per guide ability. A null alignment gives
     * an empty list, and the result is unmodifiable.
     */
    public static List<GuideEntry> guideEntries(CyriVanSavedData.DivineAlignment alignment) {
        if (alignment == null) {
            return List.of();
        }
        List<GuideEntry> entries = new ArrayList<>();
        entries.add(new GuideEntry("welcome", Component.translatable("cyrivan.guide.contents.cover"),
                buildCoverPage(alignment), false));
        if (alignment.godType() == GodType.FUNGAL) {
            entries.add(new GuideEntry("colony_care", Component.translatable("cyrivan.guide.contents.colony_care"),
                    buildColonyCarePage(), false));
        }
        if (alignment.godType() == GodType.UNDEATH) {
            entries.add(new GuideEntry("army_care", Component.translatable("cyrivan.guide.contents.army_care"),
                    buildArmyCarePage(), false));
        }
        entries.add(new GuideEntry("first_steps", Component.translatable("cyrivan.guide.contents.first_steps"),
                buildFirstStepsPage(alignment), false));
        if (alignment.godType() == GodType.WATER) {
            entries.add(new GuideEntry("leviathan_care", Component.translatable("cyrivan.guide.contents.leviathan_care"),
                    buildLeviathanCarePage(), false));
        }
        if (alignment.godType() == GodType.END) {
            entries.add(new GuideEntry("portal_rules", Component.translatable("cyrivan.guide.contents.portal_rules"),
                    buildPortalRulesPage(), false));
        }
        entries.add(new GuideEntry("passives", Component.translatable("cyrivan.guide.contents.passives"),
                buildPassivePage(alignment), false));
        if (alignment.role() == DivineRole.GOD) {
            entries.add(new GuideEntry("god_role", Component.translatable("cyrivan.guide.contents.god_role"),
                    buildGodDutiesPage(alignment), false));
            entries.add(new GuideEntry("essence", Component.translatable("cyrivan.guide.contents.essence"),
                    buildEssencePage(alignment), false));
        }
        entries.add(new GuideEntry("holy_ground", Component.translatable("cyrivan.guide.contents.holy_ground"),
                buildHolyGroundPage(alignment), false));
        // Ability ids double as entry ids. Passing bookNavigation false drops the contents link,
        // icon and title header, because the entry's own title names the ability.
        for (GodAbility ability : guideAbilitiesForAlignment(alignment)) {
            entries.add(new GuideEntry(ability.id(), guideAbilityTitle(ability),
                    buildAbilityPage(ability, alignment.godType(), false), true));
        }
        return List.copyOf(entries);
    }

    /**
     * Two-pass layout: the contents must come first but list page numbers known only after every
     * later section is paginated. So this measures the contents length with placeholder numbers,
     * reserves that many empty pages, and paginates the sections while recording each one's first
     * page. It then renders the real contents into the reserved slots. Pages are 1-based, so a
     * section starts at pages.size() + 1, and the alignment must be non-null.
     */
    static List<Component> buildGuidePages(CyriVanSavedData.DivineAlignment alignment) {
        List<Component> pages = new ArrayList<>();
        List<GodAbility> abilities = guideAbilitiesForAlignment(alignment);
        boolean godRole = alignment.role() == DivineRole.GOD;

        // Every placeholder link points at page 1; only the number of links and their labels
        // matter when measuring the contents length.
        List<AbilityPageLink> provisionalLinks = abilities.stream()
                .map(ability -> new AbilityPageLink(ability, 1))
                .toList();
        // Present sections get 1 and absent ones -1, using the same presence rules as the layout
        // below. The placeholder contents therefore list exactly the entries the final contents
        // will.
        int indexPageCount = GuidePagePaginator.paginate(buildContentsPage(1, 1, 1, godRole ? 1 : -1,
                godRole ? 1 : -1, 1, alignment.godType() == GodType.FUNGAL ? 1 : -1,
                alignment.godType() == GodType.UNDEATH ? 1 : -1,
                alignment.godType() == GodType.WATER ? 1 : -1,
                alignment.godType() == GodType.END ? 1 : -1, provisionalLinks)).size();
        // Reserve the contents slots so every later page number already counts them. For example,
        // if the contents fill 2 pages, the cover starts on page 3.
        for (int i = 0; i < indexPageCount; i++) {
            pages.add(Component.empty());
        }

        int coverPage = pages.size() + 1;
        appendPaginated(pages, buildCoverPage(alignment));

        int colonyCarePage = -1;
        if (alignment.godType() == GodType.FUNGAL) {
            colonyCarePage = pages.size() + 1;
            appendPaginated(pages, buildColonyCarePage());
        }

        int armyCarePage = -1;
        if (alignment.godType() == GodType.UNDEATH) {
            armyCarePage = pages.size() + 1;
            appendPaginated(pages, buildArmyCarePage());
        }

        int firstStepsPage = pages.size() + 1;
        appendPaginated(pages, buildFirstStepsPage(alignment));

        int leviathanCarePage = -1;
        if (alignment.godType() == GodType.WATER) {
            leviathanCarePage = pages.size() + 1;
            appendPaginated(pages, buildLeviathanCarePage());
        }

        int portalRulesPage = -1;
        if (alignment.godType() == GodType.END) {
            portalRulesPage = pages.size() + 1;
            appendPaginated(pages, buildPortalRulesPage());
        }

        int passivePage = pages.size() + 1;
        appendPaginated(pages, buildPassivePage(alignment));

        int godPage = -1;
        int essencePage = -1;
        if (alignment.role() == DivineRole.GOD) {
            godPage = pages.size() + 1;
            appendPaginated(pages, buildGodDutiesPage(alignment));
            essencePage = pages.size() + 1;
            appendPaginated(pages, buildEssencePage(alignment));
        }

        int holyGroundPage = pages.size() + 1;
        appendPaginated(pages, buildHolyGroundPage(alignment));

        // Each ability records its first page before its text is appended. An ability whose text
        // spills over takes several pages, and the next link skips past them.
        List<AbilityPageLink> abilityLinks = new ArrayList<>();
        for (GodAbility ability : abilities) {
            abilityLinks.add(new AbilityPageLink(ability, pages.size() + 1));
            appendPaginated(pages, buildAbilityPage(ability, alignment.godType()));
        }

        // Real numbers can be wider than the single-digit placeholders, e.g. 12 instead of 1,
        // which can move a line or page break.
        List<Component> indexPages = GuidePagePaginator.paginate(buildContentsPage(coverPage, firstStepsPage, passivePage,
                godPage, essencePage, holyGroundPage, colonyCarePage, armyCarePage, leviathanCarePage, portalRulesPage,
                abilityLinks));
        // If the wider numbers changed the page count, every recorded number would be off by the
        // difference, so the layout is rejected rather than built with wrong links.
        if (indexPages.size() != indexPageCount) {
            throw new IllegalStateException("Guide contents pagination changed while assigning page links");
        }
        // Overwrite the reserved empty pages in place; the list size stays the same.
        for (int i = 0; i < indexPageCount; i++) {
            pages.set(i, indexPages.get(i));
        }
        return List.copyOf(pages);
    }

    /**
     * One link row in the contents: the ability and the 1-based book page where its description
     * starts.
     */
    record AbilityPageLink(GodAbility ability, int pageNumber) {
    }

    /**
     * A long section may split over several pages; GuidePagePaginator decides the split, and the
     * resulting pages are appended in order.
     */
    private static void appendPaginated(List<Component> pages, Component content) {
        pages.addAll(GuidePagePaginator.paginate(content));
    }

    /**
     * Cover layout: the alignment-specific heading in bold with the faith's RGB colour, the
     * god-or-follower role line, the body text, then the ability-controls hint.
     */
    private static Component buildCoverPage(CyriVanSavedData.DivineAlignment alignment) {
        MutableComponent page = Component.empty();
        page.append(guideText("cyrivan.guide.cover", alignment, alignment.godType().displayName())
                .copy()
                .withStyle(style -> style.withBold(true).withColor(FaithColors.rgb(alignment.godType()))));
        page.append(Component.literal("\n"));
        page.append(Component.translatable(alignment.role() == DivineRole.GOD
                        ? "cyrivan.role.god" : "cyrivan.role.follower",
                alignment.godType().displayName())
                .withStyle(ChatFormatting.YELLOW));
        page.append(Component.literal("\n\n"));
        page.append(guideText("cyrivan.guide.cover.body", alignment).copy().withStyle(ChatFormatting.BLACK));
        page.append(Component.literal("\n\n"));
        page.append(Component.translatable("cyrivan.guide.ability_controls").withStyle(ChatFormatting.DARK_AQUA));
        return page;
    }

    /**
     * First-steps heading, then the body; guideText picks a per-god body if the language has one.
     */
    private static Component buildFirstStepsPage(CyriVanSavedData.DivineAlignment alignment) {
        MutableComponent page = Component.translatable("cyrivan.guide.contents.first_steps")
                .withStyle(ChatFormatting.BOLD, ChatFormatting.DARK_BLUE);
        page.append(Component.literal("\n\n"));
        page.append(guideText("cyrivan.guide.first_steps", alignment).copy().withStyle(ChatFormatting.BLACK));
        return page;
    }

    /**
     * Shortest overload, with no fungal, undeath, water or end section. Each overload in this
     * chain fills the next optional page number with -1, which the full version treats as absent.
     */
    static Component buildContentsPage(int coverPage, int firstStepsPage, int passivePage, int godPage,
                                       int essencePage, int holyGroundPage, List<AbilityPageLink> abilities) {
        return buildContentsPage(coverPage, firstStepsPage, passivePage, godPage, essencePage, holyGroundPage,
                -1, abilities);
    }

    static Component buildContentsPage(int coverPage, int firstStepsPage, int passivePage, int godPage,
                                       int essencePage, int holyGroundPage, int colonyCarePage,
                                       List<AbilityPageLink> abilities) {
        return buildContentsPage(coverPage, firstStepsPage, passivePage, godPage, essencePage, holyGroundPage,
                colonyCarePage, -1, abilities);
    }

    static Component buildContentsPage(int coverPage, int firstStepsPage, int passivePage, int godPage,
                                       int essencePage, int holyGroundPage, int colonyCarePage,
                                       int armyCarePage, List<AbilityPageLink> abilities) {
        return buildContentsPage(coverPage, firstStepsPage, passivePage, godPage, essencePage, holyGroundPage,
                colonyCarePage, armyCarePage, -1, abilities);
    }

    static Component buildContentsPage(int coverPage, int firstStepsPage, int passivePage, int godPage,
                                       int essencePage, int holyGroundPage, int colonyCarePage,
                                       int armyCarePage, int leviathanCarePage,
                                       List<AbilityPageLink> abilities) {
        return buildContentsPage(coverPage, firstStepsPage, passivePage, godPage, essencePage, holyGroundPage,
                colonyCarePage, armyCarePage, leviathanCarePage, -1, abilities);
    }

    /**
     * Full contents renderer. Optional sections are listed only when their page number is
     * positive, so -1 hides them. Link order follows the page order built by buildGuidePages, then
     * comes a heading and one link per ability in list order.
     */
    static Component buildContentsPage(int coverPage, int firstStepsPage, int passivePage, int godPage,
                                       int essencePage, int holyGroundPage, int colonyCarePage,
                                       int armyCarePage, int leviathanCarePage, int portalRulesPage,
                                       List<AbilityPageLink> abilities) {
        MutableComponent page = Component.empty();
        page.append(Component.translatable("cyrivan.guide.contents")
                .withStyle(ChatFormatting.BOLD, ChatFormatting.DARK_BLUE));
        appendPageLink(page, "cyrivan.guide.contents.cover", coverPage);
        if (colonyCarePage > 0) {
            appendPageLink(page, "cyrivan.guide.contents.colony_care", colonyCarePage);
        }
        if (armyCarePage > 0) {
            appendPageLink(page, "cyrivan.guide.contents.army_care", armyCarePage);
        }
        appendPageLink(page, "cyrivan.guide.contents.first_steps", firstStepsPage);
        if (leviathanCarePage > 0) {
            appendPageLink(page, "cyrivan.guide.contents.leviathan_care", leviathanCarePage);
        }
        if (portalRulesPage > 0) {
            appendPageLink(page, "cyrivan.guide.contents.portal_rules", portalRulesPage);
        }
        appendPageLink(page, "cyrivan.guide.contents.passives", passivePage);
        // Essence is listed under the god-role condition, with no check of its own page number,
        // since both pages are built only for gods.
        if (godPage > 0) {
            appendPageLink(page, "cyrivan.guide.contents.god_role", godPage);
            appendPageLink(page, "cyrivan.guide.contents.essence", essencePage);
        }
        appendPageLink(page, "cyrivan.guide.contents.holy_ground", holyGroundPage);
        page.append(Component.literal("\n\n"));
        page.append(Component.translatable("cyrivan.guide.contents.abilities")
                .withStyle(ChatFormatting.BOLD, ChatFormatting.DARK_BLUE));
        // Ability labels come from guideAbilityTitle, the same title source that guideEntries
        // uses.
        for (AbilityPageLink ability : abilities) {
            appendPageLink(page, guideAbilityTitle(ability.ability()), ability.pageNumber());
        }
        return page;
    }

    /**
     * Translation-key shortcut for the label overload below.
     */
    private static void appendPageLink(MutableComponent page, String key, int pageNumber) {
        appendPageLink(page, Component.translatable(key), pageNumber);
    }

    /**
     * Each link is a new line holding a grey marker and an underlined label. The label's click
     * event turns the book to pageNumber, passed as its decimal string, so 7 becomes "7".
     */
    private static void appendPageLink(MutableComponent page, Component label, int pageNumber) {
        page.append(Component.literal("\n"));
        page.append(Component.literal("> ").withStyle(ChatFormatting.DARK_GRAY));
        page.append(label.copy().withStyle(style -> style
                .withColor(ChatFormatting.DARK_AQUA)
                .withUnderlined(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.CHANGE_PAGE, Integer.toString(pageNumber)))));
    }

    /**
     * Heading chosen per god by guideText, then the faith profile's passive summary in black.
     */
    private static Component buildPassivePage(CyriVanSavedData.DivineAlignment alignment) {
        MutableComponent page = Component.empty();
        page.append(guideText("cyrivan.guide.passives", alignment)
                .copy()
                .withStyle(ChatFormatting.BOLD, ChatFormatting.GREEN));
        page.append(Component.literal("\n\n"));
        page.append(passiveSummary(alignment).copy().withStyle(ChatFormatting.BLACK));
        return page;
    }

    /**
     * Fungal-only page. The heading's bold style would carry into the appended siblings, so each
     * body part switches bold off explicitly. The second part is the mushroom-crafting text key.
     */
    private static Component buildColonyCarePage() {
        return Component.translatable("cyrivan.guide.contents.colony_care")
                .withStyle(ChatFormatting.BOLD, ChatFormatting.DARK_GREEN)
                .append(Component.literal("\n\n"))
                .append(Component.translatable("cyrivan.guide.colony_care.fungal")
                        .withStyle(ChatFormatting.BLACK)
                        .withStyle(style -> style.withBold(false)))
                .append(Component.literal("\n\n"))
                .append(Component.translatable("cyrivan.fungal.mushroom.crafting")
                        .withStyle(ChatFormatting.BLACK)
                        .withStyle(style -> style.withBold(false)));
    }

    /**
     * End-only page, using the same pattern of a heading followed by an unbolded body as the
     * colony care page.
     */
    private static Component buildPortalRulesPage() {
        return Component.translatable("cyrivan.guide.contents.portal_rules")
                .withStyle(ChatFormatting.BOLD, ChatFormatting.DARK_PURPLE)
                .append(Component.literal("\n\n"))
                .append(Component.translatable("cyrivan.guide.portal_rules.end")
                        .withStyle(ChatFormatting.BLACK)
                        .withStyle(style -> style.withBold(false)));
    }

    /**
     * Water-only page, using the same pattern of a heading followed by an unbolded body.
     */
    private static Component buildLeviathanCarePage() {
        return Component.translatable("cyrivan.guide.contents.leviathan_care")
                .withStyle(ChatFormatting.BOLD, ChatFormatting.DARK_AQUA)
                .append(Component.literal("\n\n"))
                .append(Component.translatable("cyrivan.guide.leviathan_care.water")
                        .withStyle(ChatFormatting.BLACK)
                        .withStyle(style -> style.withBold(false)));
    }

    /**
     * Undeath-only page. The four tuning values are passed as translation arguments in this order:
     * follower limit, follower storage extra slots, god limit, god storage extra slots. The text's
     * positional placeholders map to that order, so the shown limits follow GodTuning.
     */
    private static Component buildArmyCarePage() {
        return Component.translatable("cyrivan.guide.contents.army_care")
                .withStyle(ChatFormatting.BOLD, ChatFormatting.DARK_PURPLE)
                .append(Component.literal("\n\n"))
                .append(Component.translatable("cyrivan.guide.army_care.undeath",
                                GodTuning.undeathMinionFollowerLimit(),
                                GodTuning.undeathMinionFollowerStorageExtraSlots(),
                                GodTuning.undeathMinionGodLimit(),
                                GodTuning.undeathMinionGodStorageExtraSlots())
                        .withStyle(ChatFormatting.BLACK)
                        .withStyle(style -> style.withBold(false)));
    }

    /**
     * The passive text comes from the god type's faith profile rather than from a translation key
     * in this file.
     */
    private static Component passiveSummary(CyriVanSavedData.DivineAlignment alignment) {
        return FaithProfiles.get(alignment.godType()).passiveGuideText();
    }

    /**
     * Gods only: a bold heading and a body that takes the god's display name as its argument, both
     * with per-god variants through guideText.
     */
    private static Component buildGodDutiesPage(CyriVanSavedData.DivineAlignment alignment) {
        MutableComponent page = Component.empty();
        page.append(guideText("cyrivan.guide.god_tutorial", alignment)
                .copy()
                .withStyle(ChatFormatting.BOLD, ChatFormatting.DARK_RED));
        page.append(Component.literal("\n\n"));
        page.append(guideText("cyrivan.guide.god_tutorial.body", alignment, alignment.godType().displayName())
                .copy()
                .withStyle(ChatFormatting.BLACK));
        return page;
    }

    /**
     * Gods only. The title names the faith's essence, and the forge line names the profile's
     * forge-essence ability by its English title from abilityTitle, not by a translation. Then
     * come the ritual text with the god's display name and a closing note.
     */
    private static Component buildEssencePage(CyriVanSavedData.DivineAlignment alignment) {
        MutableComponent page = Component.empty();
        Component essenceName = essenceName(alignment.godType());
        page.append(guideText("cyrivan.guide.essence.title", alignment, essenceName)
                .copy()
                .withStyle(ChatFormatting.BOLD, ChatFormatting.DARK_BLUE));
        page.append(Component.literal("\n\n"));
        page.append(guideText("cyrivan.guide.essence.forge", alignment, abilityTitle(forgeEssenceAbility(alignment.godType())))
                .copy()
                .withStyle(ChatFormatting.BLACK));
        page.append(Component.literal("\n\n"));
        page.append(guideText("cyrivan.guide.essence.ritual", alignment, alignment.godType().displayName())
                .copy()
                .withStyle(ChatFormatting.DARK_GREEN));
        page.append(Component.literal("\n\n"));
        page.append(guideText("cyrivan.guide.essence.ritual_note", alignment).copy().withStyle(ChatFormatting.BLACK));
        return page;
    }

    /**
     * Holy-ground body, then the profile's details. Gods get an extra consecrate line followed by
     * a single newline, so the note sits directly below it; followers get a blank line before the
     * note instead.
     */
    private static Component buildHolyGroundPage(CyriVanSavedData.DivineAlignment alignment) {
        MutableComponent page = Component.empty();
        page.append(guideText("cyrivan.guide.holy_ground.title", alignment)
                .copy()
                .withStyle(ChatFormatting.BOLD, ChatFormatting.DARK_GREEN));
        page.append(Component.literal("\n\n"));
        page.append(guideText("cyrivan.guide.holy_ground.body", alignment, alignment.godType().displayName())
                .copy()
                .withStyle(ChatFormatting.BLACK));
        page.append(Component.literal("\n\n"));
        page.append(holyGroundDetails(alignment).copy().withStyle(ChatFormatting.BLACK));
        if (alignment.role() == DivineRole.GOD) {
            page.append(Component.literal("\n\n"));
            page.append(Component.translatable("cyrivan.item.essence.consecrate", alignment.godType().displayName())
                    .withStyle(ChatFormatting.DARK_GREEN));
            page.append(Component.literal("\n"));
        } else {
            page.append(Component.literal("\n\n"));
        }
        page.append(guideText("cyrivan.guide.holy_ground.note", alignment).copy().withStyle(ChatFormatting.DARK_GRAY));
        return page;
    }

    /**
     * Holy-ground details come from the faith profile for the god type.
     */
    private static Component holyGroundDetails(CyriVanSavedData.DivineAlignment alignment) {
        return FaithProfiles.get(alignment.godType()).holyGroundGuideText();
    }

    /**
     * Book form, with the contents link, icon and title header.
     */
    private static Component buildAbilityPage(GodAbility ability, GodType godType) {
        return buildAbilityPage(ability, godType, true);
    }

    /**
     * Builds header and metadata lines, then the description and any menu details. With
     * bookNavigation the page opens with a link to page 1, where the contents start, then the icon
     * and the bold title. hasMetadata records whether a cooldown or cost line was written, so
     * separators appear only where needed. Without navigation or metadata, the description starts
     * at the very top.
     */
    private static Component buildAbilityPage(GodAbility ability, GodType godType, boolean bookNavigation) {
        MutableComponent page = Component.empty();
        if (bookNavigation) {
            page.append(Component.translatable("cyrivan.guide.contents")
                    .withStyle(style -> style.withColor(ChatFormatting.DARK_AQUA)
                            .withUnderlined(true)
                            .withClickEvent(new ClickEvent(ClickEvent.Action.CHANGE_PAGE, "1"))));
            page.append(Component.literal("\n"));
            page.append(iconComponent(ability));
            page.append(Component.literal(" "));
        }
        if (bookNavigation) {
            page.append(guideAbilityTitle(ability).copy().withStyle(ChatFormatting.BOLD, ChatFormatting.BLACK));
        }
        boolean hasMetadata = false;
        // The cooldown line appears only for a positive cooldown, converted from ticks by
        // formatSeconds.
        if (ability.configuredCooldownTicks() > 0) {
            if (bookNavigation) {
                page.append(Component.literal("\n"));
            }
            page.append(Component.translatable(
                            "cyrivan.guide.cooldown",
                            formatSeconds(ability.configuredCooldownTicks()))
                    .withStyle(ChatFormatting.DARK_GRAY));
            hasMetadata = true;
        }
        // Fungal costs are shown as hunger, converted from the configured faith cost by
        // FungalHungerPolicy, and Biomass Feast gets no cost line. Other god types show the faith
        // cost itself. A cost of zero or less shows nothing.
        if (godType == GodType.FUNGAL && ability != GodAbility.BIOMASS_FEAST && ability.configuredFollowerFaithCost() > 0) {
            if (bookNavigation || hasMetadata) {
                page.append(Component.literal("\n"));
            }
            page.append(Component.translatable(
                            "cyrivan.guide.hunger_cost",
                            FungalHungerPolicy.hungerCostForFaith(ability.configuredFollowerFaithCost()))
                    .withStyle(ChatFormatting.DARK_GREEN));
            hasMetadata = true;
        } else if (godType != GodType.FUNGAL && ability.configuredFollowerFaithCost() > 0) {
            if (bookNavigation || hasMetadata) {
                page.append(Component.literal("\n"));
            }
            page.append(Component.translatable(
                            "cyrivan.guide.faith_cost",
                            ability.configuredFollowerFaithCost())
                    .withStyle(ChatFormatting.DARK_GREEN));
            hasMetadata = true;
        }
        // Add a blank line before the description only when something was written above it.
        if (bookNavigation || hasMetadata) {
            page.append(Component.literal("\n\n"));
        }
        // Water's Size Shift has its own description key; every other case uses the guide-specific
        // key or the ability's own key.
        Component description = godType == GodType.WATER && ability == GodAbility.SIZE_SHIFT
                ? Component.translatable("cyrivan.guide.ability.size_shift.water")
                : guideAbilityDescription(ability);
        page.append(description.copy().withStyle(ChatFormatting.BLACK));
        // Only menu-style abilities and deaths_grip return details; null means no extra block.
        Component details = menuDetails(ability);
        if (details != null) {
            page.append(Component.literal("\n\n"));
            page.append(details);
        }
        return page;
    }

    /**
     * Prefers a guide-only description key for the ability id when the loaded language has it,
     * else the ability's general translation key.
     */
    private static Component guideAbilityDescription(GodAbility ability) {
        String guideKey = "cyrivan.guide.ability." + ability.id();
        if (Language.getInstance().has(guideKey)) {
            return Component.translatable(guideKey);
        }
        return Component.translatable(ability.translationKey());
    }

    /**
     * Uses the guide-only title key if present. Otherwise it uses the English title from
     * abilityTitle as a literal, which is not translated.
     */
    private static Component guideAbilityTitle(GodAbility ability) {
        String guideKey = "cyrivan.guide.ability_title." + ability.id();
        if (Language.getInstance().has(guideKey)) {
            return Component.translatable(guideKey);
        }
        return Component.literal(abilityTitle(ability));
    }

    /**
     * One option row: icon, English title and description. It is used for each mode listed under a
     * menu ability.
     */
    private static void appendAbilityOption(MutableComponent page, GodAbility ability) {
        page.append(Component.literal("\n- "));
        page.append(iconComponent(ability));
        page.append(Component.literal(" "));
        page.append(Component.literal(abilityTitle(ability) + ": ").withStyle(ChatFormatting.BLACK));
        page.append(guideAbilityDescription(ability).copy().withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * Undeath command modes are listed without an ability of their own. The row shows the mode's
     * name and, when the language has one, a detail text keyed by the mode id.
     */
    private static void appendUndeathCommandOption(MutableComponent page, UndeathCommandMode mode) {
        page.append(Component.literal("\n- "));
        page.append(Component.translatable(mode.translationKey()).withStyle(ChatFormatting.BLACK));
        String detailKey = "cyrivan.guide.undeath_command." + mode.id();
        if (Language.getInstance().has(detailKey)) {
            page.append(Component.literal(": ").withStyle(ChatFormatting.BLACK));
            page.append(Component.translatable(detailKey).withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    /**
     * Extra block chosen by ability id for abilities that open a menu or need a note. Menu cases
     * list every constant of the matching mode enum in declaration order, each through its
     * ability. Shapeshift lists four fixed forms and deaths_grip adds a note. Any other id returns
     * null.
     */
    private static Component menuDetails(GodAbility ability) {
        MutableComponent page = Component.empty();
        switch (ability.id()) {
            case "blessing_menu" -> {
                page.append(Component.translatable("cyrivan.guide.options").withStyle(ChatFormatting.DARK_PURPLE));
                page.append(Component.literal("\n"));
                page.append(Component.translatable("cyrivan.guide.blessing_menu.use").withStyle(ChatFormatting.DARK_GREEN));
                for (BlessingMode mode : BlessingMode.values()) {
                    appendAbilityOption(page, mode.ability());
                }
                return page;
            }
            case "necromancy_menu" -> {
                page.append(Component.translatable("cyrivan.guide.options").withStyle(ChatFormatting.DARK_PURPLE));
                page.append(Component.literal("\n"));
                page.append(Component.translatable("cyrivan.guide.necromancy_menu.use").withStyle(ChatFormatting.DARK_GREEN));
                for (NecromancyMode mode : NecromancyMode.values()) {
                    appendAbilityOption(page, mode.ability());
                }
                return page;
            }
            // The plant menu also explains heart core, transform and harvest use before its
            // placement options.
            case "plant_menu" -> {
                page.append(Component.translatable("cyrivan.guide.options").withStyle(ChatFormatting.DARK_PURPLE));
                page.append(Component.literal("\n"));
                page.append(Component.translatable("cyrivan.guide.plant_menu.use").withStyle(ChatFormatting.DARK_GREEN));
                page.append(Component.literal("\n"));
                page.append(Component.translatable("cyrivan.guide.plant_menu.heart_core").withStyle(ChatFormatting.BLACK));
                page.append(Component.literal("\n"));
                page.append(Component.translatable("cyrivan.guide.plant_menu.transform").withStyle(ChatFormatting.DARK_GRAY));
                page.append(Component.literal("\n"));
                page.append(Component.translatable("cyrivan.guide.plant_menu.harvest").withStyle(ChatFormatting.DARK_GREEN));
                for (PlantPlacementMode mode : PlantPlacementMode.values()) {
                    appendAbilityOption(page, mode.ability());
                }
                return page;
            }
            case "end_shapeshift" -> {
                page.append(Component.translatable("cyrivan.guide.options").withStyle(ChatFormatting.DARK_PURPLE));
                page.append(Component.literal("\n"));
                page.append(Component.translatable("cyrivan.guide.end_shapeshift.use").withStyle(ChatFormatting.DARK_GREEN));
                page.append(Component.literal("\n- "));
                page.append(Component.translatable("cyrivan.guide.end_shapeshift.enderman").withStyle(ChatFormatting.BLACK));
                page.append(Component.literal("\n- "));
                page.append(Component.translatable("cyrivan.guide.end_shapeshift.shulker").withStyle(ChatFormatting.BLACK));
                page.append(Component.literal("\n- "));
                page.append(Component.translatable("cyrivan.guide.end_shapeshift.endermite").withStyle(ChatFormatting.BLACK));
                page.append(Component.literal("\n- "));
                page.append(Component.translatable("cyrivan.guide.end_shapeshift.bullet").withStyle(ChatFormatting.BLACK));
                return page;
            }
            case "undead_command" -> {
                page.append(Component.translatable("cyrivan.guide.options").withStyle(ChatFormatting.DARK_PURPLE));
                page.append(Component.literal("\n"));
                page.append(Component.translatable("cyrivan.guide.undead_command.use").withStyle(ChatFormatting.DARK_GREEN));
                for (UndeathCommandMode mode : UndeathCommandMode.values()) {
                    appendUndeathCommandOption(page, mode);
                }
                return page;
            }
            case "deaths_grip" -> {
                page.append(Component.translatable("cyrivan.guide.deaths_grip.note").withStyle(ChatFormatting.DARK_PURPLE));
                return page;
            }
            default -> {
                return null;
            }
        }
    }

    /**
     * White font glyph when iconGlyph knows the id. Otherwise the ability's HUD icon text appears
     * in grey brackets, so every ability still shows a marker.
     */
    private static Component iconComponent(GodAbility ability) {
        String glyph = iconGlyph(ability);
        if (glyph != null) {
            return Component.literal(glyph)
                    .withStyle(style -> style.withFont(ABILITY_GUIDE_FONT).withColor(0xFFFFFF));
        }
        return Component.literal("[" + ability.hudIcon() + "]").withStyle(ChatFormatting.DARK_GRAY);
    }

    // Private-use code points rendered by the guide icon font.
    private static String iconGlyph(GodAbility ability) {
        // Ids without an entry return null, which sends iconComponent to the bracketed fallback.
        // Heart core, plant menu and plant placement share one glyph, and every forge essence
        // ability shares another.
        return switch (ability.id()) {
            case "undead_command" -> "\ue000";
            case "deaths_heart" -> "\ue001";
            case "deaths_grip" -> "\ue002";
            case "undead_mend" -> "\ue003";
            case "undead_possession" -> "\ue004";
            case "sense_minions" -> "\ue005";
            case "store_minions" -> "\ue01a";
            case "recall_minions" -> "\ue01b";
            case "release_minion" -> "\ue01c";
            case "life_aura" -> "\ue006";
            case "light_weapon" -> "\ue007";
            case "purify" -> "\ue008";
            case "heal_blessing" -> "\ue009";
            case "guardian_blessing" -> "\ue01d";
            case "light_beam" -> "\ue00a";
            case "heart_core", "plant_menu" -> "\ue00b";
            case "plant_placement" -> "\ue00b";
            case "vine_grapple" -> "\ue00c";
            case "fertilize" -> "\ue00d";
            case "grow_vine" -> "\ue00e";
            case "plant_snare" -> "\ue00f";
            case "bramble_hedge" -> "\ue010";
            case "water_bloom" -> "\ue011";
            case "tidal_wave" -> "\ue01e";
            case "wave_control" -> "\ue01f";
            case "undertow" -> "\ue020";
            case "wind_blast" -> "\ue012";
            case "wind_jump" -> "\ue013";
            case "wind_dash" -> "\ue014";
            case "fire_dash" -> "\ue015";
            case "fire_breath" -> "\ue016";
            case "detonate" -> "\ue017";
            case "fire_overdrive" -> "\ue021";
            case "spore_burst" -> "\ue022";
            case "biomass_feast" -> "\ue023";
            case "corpse_recall" -> "\ue024";
            case "end_teleport" -> "\ue025";
            case "shulker_bullet" -> "\ue026";
            case "end_shapeshift" -> "\ue027";
            case "void_anchor" -> "\ue028";
            case "spatial_rift" -> "\ue029";
            case "size_shift" -> "\ue018";
            case "forge_death_essence", "forge_life_essence", "forge_plant_essence", "forge_water_essence",
                    "forge_wind_essence", "forge_fire_essence", "forge_end_essence", "forge_fungal_essence" ->
                    "\ue019";
            default -> null;
        };
    }

    /**
     * English titles keyed by ability id; unknown ids fall back to the raw id. Several titles
     * differ from the id wording; for example, corpse_recall is shown as Fungal Metamorphosis and
     * deaths_grip as Raise Undead.
     */
    private static String abilityTitle(GodAbility ability) {
        return switch (ability.id()) {
            case "undead_command" -> "Undead Command";
            case "deaths_heart" -> "Death's Heart";
            case "necromancy_menu" -> "Necromancy Menu";
            case "deaths_grip" -> "Raise Undead";
            case "undead_mend" -> "Undead Mend";
            case "undead_possession" -> "Undead Possession";
            case "sense_minions" -> "Sense Minions";
            case "store_minions" -> "Store Minions";
            case "recall_minions" -> "Recall Minions";
            case "release_minion" -> "Minion Storage";
            case "forge_death_essence" -> "Forge Death Essence";
            case "consecrate_death" -> "Consecrate Death";
            case "life_aura" -> "Light Aura";
            case "blessing_menu" -> "Blessing Menu";
            case "light_weapon" -> "Light Weapon";
            case "purify" -> "Purify";
            case "heal_blessing" -> "Heal Blessing";
            case "guardian_blessing" -> "Guardian Blessing";
            case "light_beam" -> "Light Beam";
            case "forge_life_essence" -> "Forge Light Essence";
            case "consecrate_life" -> "Consecrate Light";
            case "vine_grapple" -> "Vine Grapple";
            case "plant_menu" -> "Plant Menu";
            case "heart_core" -> "Heartcore";
            case "fertilize" -> "Fertilize";
            case "grow_vine" -> "Grow Vine";
            case "plant_snare" -> "Plant Snare";
            case "bramble_hedge" -> "Bramble Hedge";
            case "water_bloom" -> "Water Bloom";
            case "forge_plant_essence" -> "Forge Flora Essence";
            case "consecrate_plant" -> "Consecrate Flora";
            case "tidal_wave" -> "Water Beast";
            case "wave_control" -> "Wave Control";
            case "undertow" -> "Undertow";
            case "blood_sea" -> "Blood Sea";
            case "forge_water_essence" -> "Forge Water Essence";
            case "consecrate_water" -> "Consecrate Water";
            case "wind_blast" -> "Wind Blast";
            case "wind_jump" -> "Wind Jump";
            case "wind_dash" -> "Wind Dash";
            case "wind_swirl" -> "Wind Swirl";
            case "wind_carry" -> "Wind Carry";
            case "forge_wind_essence" -> "Forge Wind Essence";
            case "consecrate_wind" -> "Consecrate Wind";
            case "fire_dash" -> "Fire Dash";
            case "fire_breath" -> "Fire Breath";
            case "detonate" -> "Detonate";
            case "fire_overdrive" -> "Fire Overdrive";
            case "forge_fire_essence" -> "Forge Fire Essence";
            case "consecrate_fire" -> "Consecrate Fire";
            case "end_teleport" -> "End Teleport";
            case "end_shapeshift" -> "Shapeshift";
            case "shulker_bullet" -> "Shulker Bullet";
            case "void_anchor" -> "Void Anchor";
            case "spatial_rift" -> "Spatial Rift";
            case "forge_end_essence" -> "Forge End Essence";
            case "consecrate_end" -> "Consecrate End";
            case "size_shift" -> "Size Shift";
            case "spore_burst" -> "Spore Breath";
            case "biomass_feast" -> "Biomass Feast";
            case "corpse_recall" -> "Fungal Metamorphosis";
            case "hive_hunt" -> "Hive Hunt";
            case "fungal_blessing" -> "Fungal Blessing";
            case "forge_fungal_essence" -> "Forge Fungal Essence";
            default -> ability.id();
        };
    }

    /**
     * Per-god variant lookup: for base key K and a god type with id X, it tries K.X first and
     * falls back to K, passing the same arguments either way.
     */
    private static Component guideText(String baseKey, CyriVanSavedData.DivineAlignment alignment, Object... args) {
        String specificKey = baseKey + "." + alignment.godType().id();
        if (Language.getInstance().has(specificKey)) {
            return Component.translatable(specificKey, args);
        }
        return Component.translatable(baseKey, args);
    }

    /**
     * The forge-essence ability comes from the god type's faith profile and is used only for the
     * title in the essence page's forge line.
     */
    private static GodAbility forgeEssenceAbility(GodType godType) {
        return FaithProfiles.get(godType).forgeEssenceAbility();
    }

    /**
     * The essence's display name comes from the god type's faith profile.
     */
    private static Component essenceName(GodType godType) {
        return FaithProfiles.get(godType).essenceName();
    }

    /**
     * Minecraft runs 20 ticks per second. Whole seconds print as integers, so 60 ticks gives "3".
     * Otherwise the value has one decimal in Locale.ROOT, which always uses a dot, so 30 ticks
     * gives "1.5".
     */
    private static String formatSeconds(int ticks) {
        if (ticks % 20 == 0) {
            return Integer.toString(ticks / 20);
        }
        return String.format(Locale.ROOT, "%.1f", ticks / 20.0D);
    }

    /**
     * Role-based abilities from GodAbility.forAlignment come first, then the profile's extra guide
     * abilities, with repeats kept. This order sets both the ability entries and the contents
     * links.
     */
    private static List<GodAbility> guideAbilitiesForAlignment(CyriVanSavedData.DivineAlignment alignment) {
        if (alignment == null) {
            return List.of();
        }
        List<GodAbility> abilities = new ArrayList<>(GodAbility.forAlignment(alignment.godType(), alignment.role()));
        abilities.addAll(FaithProfiles.get(alignment.godType()).extraGuideAbilities());
        return List.copyOf(abilities);
    }

    /**
     * Scans the main inventory, then the offhand. The first pass keeps the first stack of the
     * guidebook item; if there is none, the first marked written book is replaced in its slot by a
     * new guidebook. A final sweep trims the kept stack to one and empties every other guide book,
     * modern or marked. Returns null when neither kind was found.
     */
    private static ItemStack findGuideBook(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        // These are the inventory's own slot lists, so set() below changes the player's slots
        // directly.
        List<List<ItemStack>> sections = List.of(
                player.getInventory().items,
                player.getInventory().offhand
        );
        ItemStack found = null;
        for (List<ItemStack> section : sections) {
            for (ItemStack stack : section) {
                if (stack.is(GodItems.FAITH_GUIDEBOOK.get())) {
                    found = stack;
                    break;
                }
            }
            if (found != null) {
                break;
            }
        }
        boolean changed = false;
        if (found == null) {
            for (List<ItemStack> section : sections) {
                for (int i = 0; i < section.size(); i++) {
                    if (isLegacyGuideBook(section.get(i))) {
                        found = createGuideBook(alignment);
                        section.set(i, found);
                        changed = true;
                        break;
                    }
                }
                if (found != null) {
                    break;
                }
            }
        }
        for (List<ItemStack> section : sections) {
            for (int i = 0; i < section.size(); i++) {
                ItemStack stack = section.get(i);
                // Identity comparison: found is the object stored in its slot, so == picks out
                // that one slot rather than an equal-looking stack.
                if (stack == found && stack.getCount() > 1) {
                    stack.setCount(1);
                    changed = true;
                } else if (stack != found && isGuideBook(stack)) {
                    section.set(i, ItemStack.EMPTY);
                    changed = true;
                }
            }
        }
        // Mark the inventory changed once, and only if some slot was edited.
        if (changed) {
            player.getInventory().setChanged();
        }
        return found;
    }

    /**
     * Empties every guide book of either kind in the main inventory and offhand; armor slots are
     * not scanned.
     */
    private static void removeGuideBooks(ServerPlayer player) {
        boolean changed = false;
        for (List<ItemStack> section : List.of(player.getInventory().items, player.getInventory().offhand)) {
            for (int i = 0; i < section.size(); i++) {
                if (isGuideBook(section.get(i))) {
                    section.set(i, ItemStack.EMPTY);
                    changed = true;
                }
            }
        }
        if (changed) {
            player.getInventory().setChanged();
        }
    }

    /**
     * True for a non-empty stack of the guidebook item or a marked written book; null or empty
     * gives false.
     */
    public static boolean isGuideBook(ItemStack stack) {
        return stack != null && !stack.isEmpty()
                && (stack.is(GodItems.FAITH_GUIDEBOOK.get()) || isLegacyGuideBook(stack));
    }

    /**
     * A marked written book is a written book whose custom data contains the marker key, whatever
     * value it holds.
     */
    private static boolean isLegacyGuideBook(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !stack.is(Items.WRITTEN_BOOK) || !stack.has(DataComponents.CUSTOM_DATA)) {
            return false;
        }
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && data.contains(GUIDE_MARKER_KEY);
    }
}
