/*
 * Draws the small schematic pictures shown on guide pages. Each picture is built from flat
 * rectangles, item renders, skin-texture blits, HUD sprites, ability icons and translated
 * captions, all placed on a 96-unit-wide canvas. `render` fits that canvas into the caller's width
 * and pushes one pose for the whole picture. It then picks a layout by the `Picture` constant and
 * composes it from the private helpers, which draw in whatever pose is current, and pops the pose
 * at the end. Several helpers nest their own push/pop to scale items, text or potions around their
 * own top-left corner. Item stacks, potion stacks, the water bottle and each faith's first wheel
 * abilities are built on first use and kept in static caches for every later frame.
 */
package com.cyrivan.client.ui.guide;

import com.cyrivan.client.hud.GodHudRenderer;
import com.cyrivan.client.renderer.undeath.UndeathAscendedTextures;
import com.cyrivan.data.DivineRole;
import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.alignment.FaithColors;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.guide.GuideVisualPage;
import com.cyrivan.registry.GodItems;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.ItemLike;

/**
 * Holds only static drawing code and is package-private, so only classes in this guide UI package
 * can call `render`.
 */
final class GuideIllustrationRenderer {
    /**
     * One reusable stack per item or block, created by `ItemStack::new` the first time `item`
     * draws it. Every later frame reuses the same instance instead of allocating a new stack per
     * draw.
     */
    private static final Map<ItemLike, ItemStack> ITEMS = new HashMap<>();
    /**
     * The wheel abilities for each faith: at most the first four follower abilities from
     * `GodAbility.forAlignment`, stored as the unmodifiable list `Stream.toList` returns. The list
     * is computed once per faith on the first WHEEL, SETTINGS or ACTIVATE draw and never
     * refreshed.
     */
    private static final Map<GodType, List<GodAbility>> WHEEL_ICONS = new EnumMap<>(GodType.class);
    /**
     * Two cached potion stacks keyed by the `harming` flag of `potion`: `true` maps to a harming
     * potion, `false` to a healing one.
     */
    private static final Map<Boolean, ItemStack> POTIONS = new HashMap<>();
    /**
     * Built lazily by `waterBottle` on its first call and kept for the rest of the session.
     */
    private static ItemStack waterBottle;

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private GuideIllustrationRenderer() {
    }

    /**
     * Draws one picture with its top-left at (x, y), fitted to `width` pixels. Layouts use
     * coordinates of a 96-wide canvas that reaches down to about y = 62, and `faith` tints the
     * accents. The whole body runs between one push and one pop of the pose stack, so the
     * translate and scale set here never leak to the caller.
     */
    static void render(GuiGraphics g, Font font, GuideVisualPage.Picture picture, GodType faith, int x, int y, int width) {
        // The canvas shrinks to fit but never grows: a width of 72 gives scale 0.75, while widths
        // of 96 or more keep scale 1.
        float scale = Math.min(1f, width / 96f);
        g.pose().pushPose();
        // Centres the scaled canvas horizontally only; y is used as given. For width 120 at scale
        // 1 the offset is (120 - 96) / 2 = 12, and for width 72 at scale 0.75 the offset is 0.
        g.pose().translate(x + (width - 96f * scale) / 2f, y, 0);
        // Scaling applies to y too, so a narrower width also makes the picture shorter. A 72-wide
        // slot gets a picture about 0.75 × 62 ≈ 47 pixels tall.
        g.pose().scale(scale, scale, 1f);
        // LIFE uses a fixed opaque ARGB accent; every other faith takes its colour from
        // `FaithColors.argb`. All later uses of `color` draw with this one value.
        int color = faith == GodType.LIFE ? 0xFFAD8124 : FaithColors.argb(faith);
        // There is no default branch, so a constant with no case here draws nothing. The pose is
        // still pushed and popped around it.
        switch (picture) {
            case WHEEL, SETTINGS -> {
                // The ring is drawn with alpha 0x88, so it shows as a faint guide circle behind
                // the four icons.
                ring(g, 48, 29, 22, 0x8874634B);
                // The lambda receives the faith key itself, so each faith gets its own list.
                // `EnumMap` rejects null keys, so `faith` must be non-null for these pictures.
                // When `forAlignment` yields fewer than four abilities, the missing wheel slots
                // stay empty.
                List<GodAbility> wheel = WHEEL_ICONS.computeIfAbsent(faith, ignored -> GodAbility
                        .forAlignment(ignored, DivineRole.FOLLOWER).stream().limit(4).toList());
                // The slots go top, right, bottom, left. For i = 0 to 3 the corners are (40,-1),
                // (64,21), (40,43) and (16,21). With size 17 each icon centre lies 22 or 24 units
                // from (48.5, 29.5), which places it on the ring drawn above.
                for (int i = 0; i < wheel.size(); i++) {
                    icon(g, font, wheel.get(i).id(), 40 + (i == 1 ? 24 : i == 3 ? -24 : 0),
                            21 + (i == 2 ? 22 : i == 0 ? -22 : 0), 17);
                }
                // A 7×7 square in the faith colour marks the hub at the ring's centre.
                g.fill(45, 26, 52, 33, color);
            }
            case ACTIVATE -> {
                List<GodAbility> wheel = WHEEL_ICONS.computeIfAbsent(faith, ignored -> GodAbility
                        .forAlignment(ignored, DivineRole.FOLLOWER).stream().limit(4).toList());
                // `getFirst` throws on an empty list, so the first icon is drawn only when the
                // faith has at least one follower ability.
                if (!wheel.isEmpty()) {
                    icon(g, font, wheel.getFirst().id(), 8, 20, 24);
                }
                arrow(g, 35, 32, 57, color);
                avatar(g, 72, 32, false, color);
                g.fill(61, 48, 87, 50, color);
            }
            case PRAY -> {
                sun(g, 39, 0);
                avatar(g, 48, 35, true, color);
                // Four 2×2 dashes spaced 3 apart form a dotted vertical shaft from y = 21 down to
                // y = 32.
                for (int i = 0; i < 4; i++) g.fill(47, 21 + i * 3, 49, 23 + i * 3, color);
                // Each step puts a pixel on both sides of x = 47, one row lower and one unit wider
                // apart. Together these make an upward caret whose tip (y = 20) sits on the dotted
                // shaft and points at the sun.
                for (int i = 0; i < 4; i++) {
                    g.fill(47 - i, 20 + i, 48 - i, 21 + i, color);
                    g.fill(47 + i, 20 + i, 48 + i, 21 + i, color);
                }
            }
            case CAVE -> {
                // Two rows of five stone blocks 17 apart, at y = 0 and y = 45, span x = 4 to 88
                // and frame the scene as a ceiling and floor. The extra block at (4,17) stands on
                // the left wall.
                for (int i = 0; i < 5; i++) {
                    item(g, Items.STONE, 4 + i * 17, 0, 1f);
                    item(g, Items.STONE, 4 + i * 17, 45, 1f);
                }
                item(g, Items.STONE, 4, 17, 1f);
                item(g, GodItems.FUNGAL_COLONY_CORE.get(), 37, 27, 1.3f);
                item(g, Items.TORCH, 72, 20, 1f);
                // `cross` draws a 17×17 red X starting at (72,20), which covers the whole torch.
                cross(g, 72, 20);
            }
            case CORE_MODE -> {
                avatar(g, 17, 32, true, color);
                arrow(g, 30, 35, 47, color);
                item(g, GodItems.FUNGAL_COLONY_CORE.get(), 49, 23, 1.5f);
                arrow(g, 71, 34, 91, color);
                item(g, GodItems.FUNGAL_MULCH.get(), 70, 44, 1f);
            }
            case FEED -> {
                item(g, Items.ZOMBIE_HEAD, 4, 28, 1.3f);
                arrow(g, 28, 38, 49, color);
                item(g, GodItems.FUNGAL_COLONY_CORE.get(), 53, 23, 1.7f);
            }
            case RESERVES -> {
                item(g, GodItems.FUNGAL_MUSHROOM.get(), 5, 3, 1.1f);
                item(g, Items.IRON_SWORD, 5, 23, 1.1f);
                item(g, Items.BONE, 5, 43, 1.1f);
                // Three rows 20 units apart, each with a translucent track from x = 31 to 87. Only
                // the top row's fill uses the faith colour; the other two are grey.
                for (int i = 0; i < 3; i++) {
                    g.fill(31, 9 + i * 20, 87, 16 + i * 20, 0x4474634B);
                    // Fill ends at 48 + 16·i, so the three rows end at x = 48, 64 and 80 and show
                    // growing amounts.
                    g.fill(32, 10 + i * 20, 48 + i * 16, 15 + i * 20, i == 0 ? color : 0xFF827661);
                }
            }
            case CORPSE -> {
                floor(g, Items.GRASS_BLOCK);
                item(g, Items.ZOMBIE_HEAD, 12, 30, 1.3f);
                g.fill(35, 40, 62, 46, 0xFF637A54);
                item(g, Items.IRON_SWORD, 71, 20, 1.3f);
            }
            case RAISE -> {
                item(g, Items.ZOMBIE_HEAD, 5, 30, 1.1f);
                arrow(g, 28, 37, 49, color);
                avatar(g, 65, 25, false, color, true);
                icon(g, font, "deaths_grip", 34, 4, 22);
            }
            // COMMAND and HEART_RALLY share the centre avatar, the two undead followers and the
            // outward arrows. They differ only in the overlay chosen below: a ring and heart, or
            // the command ability icon.
            case COMMAND, HEART_RALLY -> {
                avatar(g, 48, 33, false, color);
                avatar(g, 13, 36, false, color, true);
                avatar(g, 83, 36, false, color, true);
                arrow(g, 38, 34, 24, color);
                arrow(g, 58, 34, 72, color);
                if (picture == GuideVisualPage.Picture.HEART_RALLY) {
                    ring(g, 48, 31, 24, color);
                    heart(g, 44, 1);
                } else {
                    icon(g, font, "undead_command", 39, 0, 18);
                }
            }
            case ARMY_ROSTER -> {
                panel(g, 2, 1, 92, 61);
                for (int i = 0; i < 3; i++) {
                    // Rows are 18 units apart (y = 5, 23, 41). The bar fill drops by 0.22 per row,
                    // giving 0.85, 0.63 and 0.41.
                    int yy = 5 + i * 18;
                    item(g, i == 1 ? Items.SKELETON_SKULL : Items.ZOMBIE_HEAD, 6, yy, 0.75f);
                    bar(g, 22, yy + 2, 43, 4, 0.85f - i * 0.22f, 0xFFC6ADDF);
                    g.fill(66, yy + 1, 91, yy + 11, 0xFF493651);
                    // The `store` caption goes through `miniText`, which translates it under the
                    // diagram prefix and cuts it to fit the 21-unit button.
                    miniText(g, font, "store", 68, yy + 3, 21, 0xFFF0E7D5);
                    g.fill(23, yy + 9, 54 + i * 3, yy + 10, 0xFFB9AFC5);
                }
            }
            case ARMY_STATS -> {
                item(g, Items.IRON_SWORD, 4, 3, 1.3f);
                item(g, Items.IRON_CHESTPLATE, 37, 3, 1.3f);
                item(g, Items.FEATHER, 70, 3, 1.3f);
                g.drawString(font, "7", 11, 28, 0xFF30291F, false);
                g.drawString(font, "8", 44, 28, 0xFF30291F, false);
                g.drawString(font, ".3", 75, 28, 0xFF30291F, false);
                // The fill fraction 62/150 ≈ 0.413 on an 85-wide bar gives round(83 × 0.413) = 34
                // pixels of colour. `bar` subtracts the two border pixels before scaling.
                bar(g, 5, 43, 85, 7, 62f / 150f, color);
                centered(g, font, "124/300", 48, 53, 0xFF30291F);
            }
            // Both pictures share three numbered tabs and three party rows. ARMY_RESERVES replaces
            // the second row's controls with an empty bar and a cross.
            case ARMY_PARTIES, ARMY_RESERVES -> {
                panel(g, 2, 1, 92, 62);
                for (int i = 0; i < 3; i++) {
                    // Tabs are 26 wide on a 29-unit pitch, starting at x = 6, 35 and 64. The first
                    // tab gets the brighter fill as the selected one, and each label is centred at
                    // 19 + 29·i.
                    g.fill(6 + i * 29, 5, 32 + i * 29, 16, i == 0 ? 0xFF705781 : 0xFF403149);
                    centered(g, font, Integer.toString(i + 1), 19 + i * 29, 7, 0xFFF0E7D5);
                }
                for (int i = 0; i < 3; i++) {
                    int yy = 20 + i * 13;
                    g.drawString(font, Integer.toString(i + 1), 7, yy + 1, 0xFFC6ADDF, false);
                    item(g, Items.ZOMBIE_HEAD, 19, yy, 0.65f);
                    if (picture == GuideVisualPage.Picture.ARMY_RESERVES && i == 1) {
                        // A fill of 0 makes `bar` draw its background only. The inner rectangle
                        // runs from x + 1 to x + 1, so it has no area.
                        bar(g, 35, yy + 3, 50, 5, 0f, color);
                        crossSmall(g, 72, yy + 1, 8);
                    } else {
                        g.fill(35, yy + 3, 62, yy + 5, 0xFFB9AFC5);
                        g.drawString(font, "^ v", 67, yy + 1, 0xFFF0E7D5, false);
                    }
                }
            }
            case GUARD_POST -> {
                floor(g, Items.STONE_BRICKS);
                ring(g, 43, 33, 24, color);
                item(g, Items.PURPLE_BANNER, 34, 14, 1.3f);
                avatar(g, 14, 30, false, color, true);
                avatar(g, 71, 30, false, color, true);
                arrow(g, 72, 9, 94, color);
                item(g, Items.PLAYER_HEAD, 75, 0, 0.7f);
            }
            case STORAGE, RECALL -> {
                if (picture == GuideVisualPage.Picture.STORAGE) {
                    avatar(g, 17, 29, false, color, true);
                    arrow(g, 31, 37, 54, color);
                    item(g, Items.CHEST, 61, 22, 1.6f);
                } else {
                    item(g, Items.CHEST, 5, 22, 1.6f);
                    arrow(g, 34, 37, 58, color);
                    avatar(g, 79, 29, false, color, true);
                }
                // The same layout serves both pictures: STORAGE draws avatar → chest, RECALL
                // mirrors it as chest → avatar. The icon id is picked to match.
                icon(g, font, picture == GuideVisualPage.Picture.STORAGE ? "store_minions" : "recall_minions", 38, 3, 21);
            }
            case RECOVERY -> {
                item(g, Items.CHEST, 4, 22, 1.5f);
                item(g, Items.CLOCK, 40, 2, 1.2f);
                arrow(g, 33, 35, 61, color);
                heart(g, 73, 22);
                bar(g, 3, 52, 29, 6, 0.4f, 0xFFD59A90);
                bar(g, 63, 52, 29, 6, 1f, color);
            }
            case SAFE_RELEASE -> {
                item(g, Items.CHEST, 10, 19, 1.7f);
                check(g, 19, 51, color);
                item(g, Items.ZOMBIE_HEAD, 63, 19, 1.7f);
                crossSmall(g, 69, 50, 11);
            }
            case CONFIRM_RELEASE -> {
                panel(g, 2, 2, 92, 59);
                item(g, Items.ZOMBIE_HEAD, 9, 9, 1f);
                g.fill(30, 12, 84, 14, 0xFFF0E7D5);
                g.fill(15, 31, 81, 33, 0xFFB9AFC5);
                g.fill(8, 43, 45, 55, 0xFF6C353C);
                g.fill(51, 43, 88, 55, 0xFF493651);
                miniText(g, font, "release", 11, 46, 31, 0xFFF0E7D5);
                miniText(g, font, "cancel", 54, 46, 31, 0xFFF0E7D5);
            }
            case MEND_BEAM -> {
                avatar(g, 13, 30, false, color);
                avatar(g, 81, 30, false, color, true);
                // Eleven 3-wide segments on a 4-unit pitch run from x = 26 to 69. The 1-unit gaps
                // make the beam read as dashed.
                for (int i = 0; i < 11; i++) {
                    g.fill(26 + i * 4, 30, 29 + i * 4, 32, color);
                }
                // A vertical 3×8 bar and a horizontal 9×3 bar overlap into a plus sign above the
                // beam's midpoint.
                g.fill(44, 20, 47, 28, color);
                g.fill(41, 23, 50, 26, color);
                heart(g, 76, 6);
                bar(g, 67, 57, 27, 5, 0.75f, color);
            }
            case HEART_BUFF -> {
                item(g, Items.IRON_SWORD, 8, 8, 1.8f);
                item(g, Items.SHIELD, 59, 8, 1.8f);
                centered(g, font, "+25%", 25, 45, color);
                centered(g, font, "-15%", 74, 45, color);
            }
            case HEART_RANGE -> {
                avatar(g, 18, 30, false, color);
                ring(g, 18, 33, 15, color);
                arrow(g, 39, 37, 65, color);
                avatar(g, 84, 30, false, color, true);
                heart(g, 80, 6);
                item(g, Items.CLOCK, 41, 6, 1.1f);
            }
            case COMBAT_SENSE -> {
                panel(g, 2, 2, 92, 59);
                for (int i = 0; i < 2; i++) {
                    item(g, Items.ZOMBIE_HEAD, 6, 9 + i * 25, 0.8f);
                    bar(g, 24, 10 + i * 25, 39, 5, i == 0 ? 0.2f : 0.9f, i == 0 ? 0xFFF0958B : 0xFFC6ADDF);
                    item(g, Items.SPIDER_EYE, 71, 9 + i * 25, 0.8f);
                    arrow(g, 26, 22 + i * 25, 61, 0xFFE4A080);
                }
            }
            case SHARED_VIEW -> {
                for (int i = 0; i < 3; i++) {
                    item(g, Items.ZOMBIE_HEAD, 7 + i * 30, 3, 1.1f);
                }
                g.hLine(35, 58, 0, color);
                g.hLine(35, 58, 23, color);
                arrow(g, 31, 29, 4, color);
                arrow(g, 64, 29, 92, color);
                item(g, Items.ENDER_EYE, 35, 34, 1.5f);
            }
            // The left avatar is drawn in a muted grey, the right one as a faith-coloured undead.
            // POSSESS_VIEW points the arrow right (x 29 → 66); the other two pictures reverse it
            // (67 → 29).
            case POSSESS_VIEW, VIEW_RETURN, RETURN_BODY -> {
                avatar(g, 15, 30, false, 0xFF8D809A);
                avatar(g, 81, 30, false, color, true);
                heart(g, 11, 5);
                if (picture == GuideVisualPage.Picture.POSSESS_VIEW) {
                    arrow(g, 29, 36, 66, color);
                } else {
                    arrow(g, 67, 36, 29, color);
                }
                icon(g, font, picture == GuideVisualPage.Picture.VIEW_RETURN ? "sense_minions"
                        : "undead_possession", 38, 5, 21);
            }
            case DARK_RESERVE -> {
                for (int i = 0; i < 5; i++) {
                    item(g, Items.STONE, 4 + i * 17, 0, 1f);
                }
                avatar(g, 47, 32, false, color);
                bar(g, 5, 55, 86, 6, 0.8f, color);
                arrow(g, 11, 46, 35, color);
            }
            case SOUL_LIGHT -> {
                item(g, Items.SOUL_TORCH, 4, 17, 1.6f);
                item(g, Items.SOUL_LANTERN, 35, 17, 1.6f);
                item(g, Items.SOUL_CAMPFIRE, 66, 17, 1.6f);
                for (int i = 0; i < 3; i++) {
                    check(g, 12 + i * 31, 51, color);
                }
            }
            case UNDEAD_POTIONS -> {
                potion(g, true, 12, 9);
                potion(g, false, 65, 9);
                g.fill(19, 44, 22, 55, color);
                g.fill(15, 48, 26, 51, color);
                g.fill(67, 48, 78, 51, 0xFF983A35);
            }
            case ASCENDED -> {
                // Uses the base-game zombie skin. `face` draws its 8×8 face area enlarged to
                // 24×24.
                ResourceLocation zombie = ResourceLocation.withDefaultNamespace("textures/entity/zombie/zombie.png");
                face(g, zombie, 5, 20);
                arrow(g, 33, 33, 62, color);
                // The right face uses whatever texture `UndeathAscendedTextures.texture` returns
                // for the zombie skin, so the two faces compare the plain and returned textures
                // side by side.
                face(g, UndeathAscendedTextures.texture(zombie), 66, 20);
                miniCenteredText(g, font, "normal", 17, 7, 32, 0xFF30291F);
                miniCenteredText(g, font, "ascended_xp", 78, 7, 36, 0xFF30291F);
                miniCenteredText(g, font, "ascended_stats", 78, 52, 36, color);
            }
            case DEATH_SETTINGS -> {
                panel(g, 2, 2, 92, 59);
                item(g, Items.ZOMBIE_HEAD, 9, 10, 1f);
                item(g, Items.ENDER_EYE, 9, 36, 1f);
                for (int i = 0; i < 2; i++) {
                    g.fill(43, 12 + i * 26, 85, 23 + i * 26, 0xFF493651);
                    g.fill(64, 13 + i * 26, 83, 22 + i * 26, 0xFFC6ADDF);
                }
            }
            case LOYAL_SUMMONS -> {
                avatar(g, 17, 29, false, color, true);
                arrow(g, 32, 34, 55, color);
                item(g, Items.VEX_SPAWN_EGG, 67, 18, 1.4f);
                item(g, Items.GOLD_NUGGET, 39, 45, 0.8f);
                crossSmall(g, 42, 48, 8);
            }
            case FLORA_CORE -> {
                g.fill(4, 2, 92, 62, 0xFF365644);
                g.fill(5, 3, 91, 61, 0xFF182A21);
                g.fill(37, 6, 59, 28, color);
                g.fill(39, 8, 57, 26, 0xFF182A21);
                item(g, Items.POPPY, 40, 9, 1f);
                // The seed comes from a registry supplier and is resolved at draw time; the other
                // three are base-game items.
                ItemLike[] plants = {Items.POPPY, Items.OAK_SAPLING, Items.CACTUS,
                        GodItems.TERRA_BLOOMLING_SEED.get()};
                // Four 18×18 tiles on a 20-unit pitch start at x = 9, 29, 49 and 69. Each item is
                // inset by one unit so the tile's colour shows as a frame.
                for (int i = 0; i < plants.length; i++) {
                    int xx = 9 + i * 20;
                    g.fill(xx, 39, xx + 18, 57, 0xFF526D52);
                    item(g, plants[i], xx + 1, 40, 1f);
                }
                // Start y 36 lies below end y 30, so the head is drawn at y = 30 pointing up, from
                // the plant row to the framed poppy.
                verticalArrow(g, 48, 36, 30, color);
            }
            case FLORA_ALIGN -> {
                floor(g, Items.GRASS_BLOCK);
                item(g, Items.POPPY, 7, 17, 1.5f);
                arrow(g, 34, 32, 55, color);
                item(g, Items.POPPY, 64, 17, 1.5f);
                // The horizontal base and the three vertical ticks (x = 60, 76, 90) form a bracket
                // under the right-hand poppy.
                g.hLine(60, 90, 45, color);
                g.vLine(60, 41, 46, color);
                g.vLine(90, 41, 46, color);
                g.vLine(76, 39, 46, color);
            }
            case FLORA_POT -> {
                item(g, Items.POPPY, 7, 18, 1.6f);
                arrow(g, 36, 34, 55, color);
                item(g, Items.FLOWER_POT, 63, 36, 1.5f);
                item(g, Items.POPPY, 63, 13, 1.5f);
            }
            case FLORA_GROWTH -> {
                floor(g, Items.FARMLAND);
                sun(g, 70, 0);
                item(g, Items.WHEAT_SEEDS, 5, 29, 1f);
                arrow(g, 27, 37, 44, color);
                item(g, Items.WHEAT, 48, 21, 1.5f);
                item(g, Items.WATER_BUCKET, 8, 4, 1f);
            }
            case FLORA_HARVEST -> {
                floor(g, Items.FARMLAND);
                item(g, Items.WHEAT, 9, 16, 1.8f);
                arrow(g, 42, 35, 60, color);
                item(g, Items.WHEAT, 68, 18, 1f);
                item(g, Items.WHEAT_SEEDS, 77, 33, 0.8f);
            }
            case FLORA_CLEAR -> {
                g.fill(7, 12, 38, 43, color);
                g.fill(9, 14, 36, 41, 0xFF182A21);
                crossSmall(g, 17, 22, 11);
                arrow(g, 43, 30, 65, color);
                avatar(g, 81, 29, false, color);
            }
            case FLORA_BLOOMLING, FLORA_SEED -> {
                if (picture == GuideVisualPage.Picture.FLORA_BLOOMLING) {
                    item(g, GodItems.TERRA_BLOOMLING_SEED.get(), 4, 16, 1.7f);
                    arrow(g, 36, 33, 53, color);
                    bloomling(g, 72, 38, color);
                    check(g, 15, 53, color);
                } else {
                    bloomling(g, 23, 38, color);
                    arrow(g, 44, 34, 62, color);
                    item(g, GodItems.TERRA_BLOOMLING_SEED.get(), 67, 21, 1.4f);
                }
            }
            case FLORA_CRAWL -> {
                for (int i = 0; i < 5; i++) {
                    item(g, Items.STONE, 4 + i * 17, 0, 1f);
                }
                bloomling(g, 47, 39, color);
                vine(g, 31, 34, 19, 12, 4, color);
                vine(g, 61, 34, 78, 12, -4, color);
                verticalArrow(g, 91, 50, 26, color);
            }
            case FLORA_SPIT -> {
                bloomling(g, 23, 39, color);
                item(g, Items.ZOMBIE_HEAD, 74, 21, 1.2f);
                for (int i = 0; i < 5; i++) {
                    // Five 3×3 dots step 5 right and 1 up each, from (44,30) to (64,26). They
                    // trace a rising shot from the bloomling toward the head.
                    g.fill(44 + i * 5, 30 - i, 47 + i * 5, 33 - i, 0xFFE2EDD4);
                }
                g.fill(8, 3, 30, 5, color);
            }
            case FLORA_VINE_SURFACES -> {
                item(g, Items.STONE, 5, 46, 1f);
                item(g, Items.STONE, 41, 23, 1f);
                item(g, Items.STONE, 75, 1, 1f);
                vine(g, 13, 47, 13, 16, 6, color);
                vine(g, 57, 31, 82, 31, -5, color);
                vine(g, 83, 17, 83, 52, 5, color);
                item(g, Items.FERN, 4, 8, 1f);
                item(g, Items.FERN, 76, 39, 1f);
            }
            case FLORA_VINE_EXTEND, FLORA_VINE_FEED -> {
                floor(g, Items.STONE);
                vine(g, 14, 47, 14, 30, 3, color);
                arrow(g, 28, 33, 55, color);
                vine(g, 76, 47, 76, 9, 5, color);
                item(g, Items.FERN, 67, 2, 1f);
                icon(g, font, picture == GuideVisualPage.Picture.FLORA_VINE_FEED ? "fertilize"
                        : "grow_vine", 36, 3, 22);
            }
            case FLORA_VINE_BITE -> {
                floor(g, Items.STONE);
                vine(g, 14, 47, 55, 25, 7, color);
                item(g, Items.ZOMBIE_HEAD, 73, 18, 1.2f);
                g.fill(65, 22, 68, 25, 0xFFBC655A);
                g.fill(61, 28, 64, 30, 0xFFBC655A);
                g.fill(36, 45, 65, 47, color);
                g.fill(36, 43, 39, 49, color);
            }
            case FLORA_GRAPPLE_ANCHOR -> {
                avatar(g, 13, 32, false, color);
                item(g, Items.STONE, 74, 5, 1.2f);
                vine(g, 20, 34, 81, 18, -5, color);
                arrow(g, 30, 52, 62, color);
                icon(g, font, "vine_grapple", 37, 1, 20);
            }
            case FLORA_GRAPPLE_CATCH, FLORA_GRAB_GUIDE -> {
                avatar(g, 13, 32, false, color);
                // For FLORA_GRAB_GUIDE the target avatar and the vine's end both sit 12 units
                // higher, so the vine reaches a lifted target. FLORA_GRAPPLE_CATCH keeps them
                // level.
                avatar(g, 78, picture == GuideVisualPage.Picture.FLORA_GRAB_GUIDE ? 20 : 32, false,
                        0xFF9E6961, true);
                vine(g, 20, 33, 74, picture == GuideVisualPage.Picture.FLORA_GRAB_GUIDE ? 22 : 34,
                        10, color);
                if (picture == GuideVisualPage.Picture.FLORA_GRAB_GUIDE) {
                    verticalArrow(g, 56, 54, 25, color);
                    item(g, Items.STONE, 69, 46, 1.2f);
                } else {
                    icon(g, font, "vine_grapple", 37, 2, 21);
                }
            }
            case FLORA_ESCAPE -> {
                avatar(g, 76, 33, true, color);
                vine(g, 9, 48, 71, 35, -9, color);
                for (int i = 0; i < 3; i++) {
                    // Three 16×17 boxes on a 19-unit pitch. Each number is centred at the box's
                    // middle, 13 + 19·i.
                    g.fill(5 + i * 19, 6, 21 + i * 19, 23, 0xFF365644);
                    centered(g, font, Integer.toString(i + 1), 13 + i * 19, 10, 0xFFE2EDD4);
                }
            }
            case FLORA_GRAPPLE_ADVANCED, FLORA_VINE_CONTROLS -> {
                item(g, Items.STONE, 3, 0, 1f);
                item(g, Items.STONE, 76, 0, 1f);
                avatar(g, 47, 34, false, color);
                vine(g, 43, 36, 11, 12, 8, color);
                vine(g, 51, 36, 83, 12, -8, color);
                if (picture == GuideVisualPage.Picture.FLORA_VINE_CONTROLS) {
                    verticalArrow(g, 24, 54, 27, color);
                    verticalArrow(g, 71, 27, 54, color);
                } else {
                    icon(g, font, "vine_grapple", 37, 0, 21);
                }
            }
            case FLORA_HEDGE, FLORA_HEDGE_CLIMB -> {
                floor(g, Items.GRASS_BLOCK);
                for (int i = 0; i < 3; i++) {
                    item(g, Items.OAK_LEAVES, 58, 32 - i * 14, 1.1f);
                }
                if (picture == GuideVisualPage.Picture.FLORA_HEDGE_CLIMB) {
                    avatar(g, 41, 25, false, color);
                    verticalArrow(g, 20, 45, 14, color);
                } else {
                    icon(g, font, "bramble_hedge", 6, 17, 26);
                    arrow(g, 35, 31, 53, color);
                }
            }
            case FLORA_MASK -> {
                item(g, Items.OAK_LEAVES, 5, 17, 1.7f);
                arrow(g, 37, 32, 57, color);
                item(g, Items.SPRUCE_LEAVES, 65, 17, 1.7f);
                icon(g, font, "bramble_hedge", 37, 0, 19);
            }
            case FLORA_REPAIR -> {
                item(g, Items.OAK_LEAVES, 4, 20, 1.5f);
                crossSmall(g, 9, 44, 10);
                icon(g, font, "fertilize", 38, 2, 22);
                arrow(g, 32, 32, 57, color);
                item(g, Items.OAK_LEAVES, 64, 20, 1.5f);
                check(g, 72, 52, color);
            }
            case FLORA_SNARE, FLORA_SNARE_CATCH -> {
                floor(g, Items.GRASS_BLOCK);
                item(g, Items.SHORT_GRASS, 58, 30, 1.2f);
                if (picture == GuideVisualPage.Picture.FLORA_SNARE_CATCH) {
                    avatar(g, 66, 25, false, 0xFF9E6961, true);
                    vine(g, 43, 48, 72, 43, -8, color);
                    vine(g, 84, 48, 62, 43, 5, color);
                } else {
                    icon(g, font, "plant_snare", 5, 15, 25);
                    arrow(g, 36, 34, 56, color);
                }
            }
            case FLORA_WATER_BLOOM, FLORA_EXTINGUISH -> {
                floor(g, Items.GRASS_BLOCK);
                icon(g, font, "water_bloom", 7, 16, 29);
                if (picture == GuideVisualPage.Picture.FLORA_EXTINGUISH) {
                    item(g, Items.FIRE_CHARGE, 72, 27, 1f);
                    crossSmall(g, 74, 29, 12);
                    for (int i = 0; i < 5; i++) {
                        g.fill(38 + i * 6, 28 + i * 2, 41 + i * 6, 31 + i * 2, 0xFF699EB6);
                    }
                } else {
                    arrow(g, 39, 32, 59, color);
                    item(g, Items.WATER_BUCKET, 67, 18, 1.4f);
                }
            }
            case FLORA_FERTILIZE -> {
                item(g, Items.BONE_MEAL, 4, 16, 1.5f);
                arrow(g, 33, 31, 53, color);
                item(g, Items.WHEAT, 64, 15, 1.6f);
                floor(g, Items.FARMLAND);
            }
            case FLORA_SELF_GROW -> {
                floor(g, Items.SAND);
                item(g, Items.CACTUS, 8, 30, 1f);
                icon(g, font, "fertilize", 37, 2, 23);
                arrow(g, 31, 37, 57, color);
                item(g, Items.CACTUS, 70, 31, 1f);
                item(g, Items.CACTUS, 70, 17, 1f);
            }
            case FLORA_GARRISON -> {
                floor(g, Items.GRASS_BLOCK);
                item(g, GodItems.CHURCH_ALTAR.get(), 32, 4, 1.8f);
                bloomling(g, 22, 43, color);
                bloomling(g, 73, 43, color);
            }
            case WATER_RESERVE, WATER_ACCESS -> {
                water(g, 35);
                avatar(g, 45, 29, false, color);
                item(g, Items.WATER_BUCKET, 7, 5, 1.2f);
                waterGauge(g, 9, 54, 78, 0.8f, color);
                arrow(g, 68, 17, 87, color);
            }
            case WATER_LOGGED -> {
                item(g, Items.OAK_SLAB, 8, 33, 1.5f);
                g.fill(8, 44, 32, 49, 0xAA74B6FF);
                avatar(g, 23, 22, false, color);
                arrow(g, 39, 38, 58, color);
                waterGauge(g, 63, 34, 29, 0.85f, color);
                item(g, Items.WATER_BUCKET, 67, 5, 1.1f);
            }
            case WATER_BOTTLE -> {
                waterBottle(g, 7, 17);
                arrow(g, 37, 32, 58, color);
                avatar(g, 77, 26, false, color);
                waterGauge(g, 61, 54, 32, 0.65f, color);
            }
            case WATER_SURFACE -> {
                water(g, 45);
                avatar(g, 18, 22, false, color);
                avatar(g, 77, 39, true, color);
                arrow(g, 34, 12, 62, color);
                verticalArrow(g, 49, 23, 49, color);
            }
            case WATER_MOISTURE_SIZE -> {
                // The long leviathan (84) is paired with a full gauge and the short one (27) with
                // a 0.15 gauge, so body length tracks the water amount.
                leviathan(g, 4, 19, 84, color, false);
                waterGauge(g, 9, 33, 78, 1f, color);
                leviathan(g, 39, 51, 27, color, false);
                waterGauge(g, 9, 58, 78, 0.15f, color);
            }
            case WATER_SIZE_TIERS -> {
                avatar(g, 13, 34, false, color);
                avatar(g, 46, 25, false, color);
                leviathan(g, 63, 38, 29, color, false);
                arrow(g, 25, 47, 38, color);
                arrow(g, 58, 47, 73, color);
                icon(g, font, "size_shift", 67, 0, 22);
            }
            case WATER_DOLPHIN -> {
                water(g, 30);
                dolphin(g, 23, 35, color);
                icon(g, font, "size_shift", 7, 3, 22);
                ring(g, 79, 14, 2, color);
                ring(g, 86, 22, 2, color);
            }
            case WATER_LEVIATHAN -> {
                avatar(g, 12, 24, false, color);
                arrow(g, 27, 29, 48, color);
                leviathan(g, 50, 29, 43, color, false);
                icon(g, font, "size_shift", 37, 0, 21);
                arrow(g, 66, 52, 27, color);
            }
            case WATER_SWIM, WATER_DASH -> {
                water(g, 8);
                leviathan(g, 23, 33, 60, color, false);
                // WATER_SWIM shows two opposite vertical arrows for up and down. WATER_DASH
                // instead draws speed lines behind the body and an arrow below it.
                if (picture == GuideVisualPage.Picture.WATER_SWIM) {
                    verticalArrow(g, 10, 46, 16, color);
                    verticalArrow(g, 91, 16, 46, color);
                } else {
                    for (int i = 0; i < 3; i++) {
                        // `hLine` includes its end, so the three lines run from x = 3 to 20, 17
                        // and 14 at y = 26, 33 and 40. Each lower line is shorter.
                        g.hLine(3, 20 - i * 3, 26 + i * 7, color);
                    }
                    arrow(g, 47, 53, 90, color);
                }
            }
            case WATER_APPEARANCE -> {
                g.fill(3, 3, 93, 61, 0xFF25434D);
                g.fill(4, 4, 92, 60, 0xFF14272E);
                leviathan(g, 9, 19, 34, color, false);
                leviathan(g, 53, 19, 34, 0xFFB2BE9B, false);
                g.fill(12, 39, 84, 51, 0xFF395765);
                g.hLine(17, 70, 44, 0xFFE2EDF0);
            }
            case WATER_BITE, WATER_CARRY, WATER_CLING, WATER_BLOOD_HELD -> {
                // Only WATER_CLING counts as `dry`: its leviathan is shorter (30) and starts at x
                // = 40, and it gets a 0.3 gauge. WATER_CARRY also draws a gauge, at 0.85.
                boolean dry = picture == GuideVisualPage.Picture.WATER_CLING;
                water(g, 43);
                leviathan(g, dry ? 40 : 5, 31, dry ? 30 : 62, color, false);
                avatar(g, 80, picture == GuideVisualPage.Picture.WATER_CARRY ? 26 : 34, false,
                        0xFF9E6961, true);
                if (picture == GuideVisualPage.Picture.WATER_BITE) icon(g, font, "size_shift", 9, 0, 19);
                if (picture == GuideVisualPage.Picture.WATER_CARRY || dry)
                    waterGauge(g, 5, 54, 27, dry ? 0.3f : 0.85f, color);
                if (picture == GuideVisualPage.Picture.WATER_BLOOD_HELD) {
                    g.fill(2, 43, 94, 62, 0x779A3E4D);
                    heart(g, 42, 4);
                    heart(g, 55, 4);
                    arrow(g, 73, 17, 30, color);
                }
            }
            case WATER_STRUGGLE -> {
                leviathan(g, 7, 42, 50, color, false);
                avatar(g, 78, 34, true, color);
                for (int i = 0; i < 10; i++) {
                    // `i % 5` picks the column and `i / 5` the row, so tiles 1–5 fill the top row
                    // and 6–10 the second. For i = 7: column 2, row 1, corner (41, 15), label "8".
                    int xx = 5 + (i % 5) * 18, yy = 3 + (i / 5) * 12;
                    g.fill(xx, yy, xx + 14, yy + 10, 0xFF395765);
                    centered(g, font, Integer.toString(i + 1), xx + 7, yy + 1, 0xFFE2EDF0);
                }
            }
            case WATER_TUG -> {
                water(g, 44);
                leviathan(g, 3, 29, 43, color, false);
                leviathan(g, 68, 29, 24, color, true);
                g.hLine(44, 70, 31, color);
                arrow(g, 75, 51, 49, color);
                arrow(g, 22, 9, 44, color);
            }
            case WATER_SADDLE -> {
                water(g, 48);
                leviathan(g, 6, 43, 83, color, false);
                avatar(g, 56, 20, true, color);
                g.fill(4, 3, 26, 25, 0xFF395765);
                item(g, Items.SADDLE, 7, 6, 1f);
                arrow(g, 30, 15, 43, color);
            }
            case WATER_BEAST -> {
                avatar(g, 12, 34, false, color);
                vine(g, 23, 32, 82, 26, -4, color);
                vine(g, 23, 34, 82, 28, -4, color);
                g.fill(78, 24, 90, 31, color);
                g.fill(86, 25, 88, 27, 0xFF30291F);
                for (int i = 0; i < 4; i++) {
                    ring(g, 37 + i * 13, 40 + (i % 2) * 5, 2, color);
                }
                icon(g, font, "tidal_wave", 38, 0, 22);
            }
            case WATER_WAVE, WATER_CREST -> {
                avatar(g, 11, 30, false, color);
                water(g, 49);
                // One 1-unit column per i from x = 27 to 77, each filled down to y = 53, builds
                // the wave.
                for (int i = 0; i < 51; i++) {
                    double t = i / 50.0;
                    // The top follows a quadratic: t = 0 gives 47, t = 0.5 gives 47 − ⌊6.75⌋ = 41,
                    // t = 1 gives 20. The wave rises slowly at first and steeply near its crest at
                    // x = 77.
                    int top = 47 - (int) (Math.pow(t, 2) * 27);
                    g.fill(27 + i, top, 28 + i, 53, color);
                }
                ring(g, 75, 28, 8, color);
                if (picture == GuideVisualPage.Picture.WATER_CREST) {
                    g.fill(79, 24, 82, 52, 0xFFAA5A50);
                    arrow(g, 51, 13, 89, 0xFFAA5A50);
                } else {
                    icon(g, font, "wave_control", 41, 0, 20);
                }
            }
            case WATER_CHARGE -> {
                icon(g, font, "tidal_wave", 7, 3, 23);
                icon(g, font, "wave_control", 66, 3, 23);
                item(g, Items.CLOCK, 39, 28, 1.1f);
                waterGauge(g, 3, 32, 31, 0.65f, color);
                waterGauge(g, 62, 32, 31, 0.4f, color);
                verticalArrow(g, 18, 57, 42, color);
                verticalArrow(g, 77, 57, 42, color);
            }
            // All three pictures fill the scene with water from y = 3 over a prismarine floor.
            // ALLIES shows two avatars with downward arrows; the other two show one victim, raised
            // for UNDERTOW and lower for UNDERTOW_FLOOR.
            case WATER_UNDERTOW, WATER_UNDERTOW_ALLIES, WATER_UNDERTOW_FLOOR -> {
                water(g, 3);
                floor(g, Items.PRISMARINE);
                if (picture == GuideVisualPage.Picture.WATER_UNDERTOW_ALLIES) {
                    avatar(g, 22, 24, false, color);
                    avatar(g, 75, 24, false, 0xFF9E6961);
                    verticalArrow(g, 39, 12, 44, color);
                    verticalArrow(g, 91, 12, 44, color);
                } else {
                    avatar(g, 45, picture == GuideVisualPage.Picture.WATER_UNDERTOW_FLOOR ? 24 : 18,
                            false, 0xFF9E6961);
                    verticalArrow(g, 70, 9, 43, color);
                    if (picture == GuideVisualPage.Picture.WATER_UNDERTOW_FLOOR) {
                        g.hLine(32, 59, 46, color);
                        check(g, 10, 40, color);
                    } else {
                        icon(g, font, "undertow", 4, 6, 23);
                    }
                }
            }
            case WATER_BLOOD_TOGGLE -> {
                avatar(g, 47, 27, false, color);
                ring(g, 48, 32, 26, 0xFF9A3E4D);
                g.fill(2, 47, 94, 62, 0x779A3E4D);
                icon(g, font, "blood_sea", 4, 1, 23);
            }
            case WATER_BLOOD_CONTACT -> {
                g.fill(45, 43, 94, 62, 0x779A3E4D);
                g.hLine(45, 94, 43, 0xFF9A3E4D);
                item(g, Items.STONE, 19, 47, 1f);
                avatar(g, 27, 25, false, color);
                ring(g, 42, 31, 27, 0xFF9A3E4D);
            }
            case WATER_BLOOD_TARGETS -> {
                water(g, 44);
                avatar(g, 12, 26, false, color);
                avatar(g, 47, 26, false, 0xFF9E6961);
                avatar(g, 81, 26, false, 0xFF9E6961);
                g.fill(61, 7, 67, 55, 0xFF787C7D);
                check(g, 40, 54, color);
                crossSmall(g, 76, 3, 10);
            }
            case WATER_BLOOD_STEAL -> {
                g.fill(2, 43, 94, 62, 0x779A3E4D);
                avatar(g, 15, 28, false, color);
                avatar(g, 80, 28, false, 0xFF9E6961);
                heart(g, 11, 3);
                heart(g, 76, 3);
                arrow(g, 67, 17, 29, color);
                waterGauge(g, 3, 55, 29, 0.8f, color);
                waterGauge(g, 64, 55, 29, 0.35f, 0xFFAA5A50);
            }
            case WATER_BLOOD_FAITH -> {
                icon(g, font, "blood_sea", 5, 18, 27);
                item(g, Items.CLOCK, 39, 20, 1.3f);
                centered(g, font, "1/s", 77, 18, 0xFF30291F);
                waterGauge(g, 64, 37, 28, 0.35f, color);
            }
            case WATER_SANCTUARY -> {
                floor(g, Items.GRASS_BLOCK);
                item(g, GodItems.CHURCH_ALTAR.get(), 4, 17, 1.7f);
                arrow(g, 35, 33, 60, color);
                avatar(g, 78, 23, false, color);
                waterGauge(g, 61, 56, 33, 0.8f, color);
            }
            case DISGUISE, ROOT -> {
                floor(g, Items.GRASS_BLOCK);
                avatar(g, 20, 28, picture == GuideVisualPage.Picture.ROOT, color);
                arrow(g, 34, 34, 54, color);
                item(g, Items.POPPY, 62, 17, 1.6f);
                if (picture == GuideVisualPage.Picture.ROOT) {
                    g.fill(66, 45, 82, 47, color);
                    g.fill(72, 42, 74, 52, color);
                }
            }
            case GROW -> {
                floor(g, Items.GRASS_BLOCK);
                icon(g, font, "bramble_hedge", 3, 15, 24);
                arrow(g, 31, 29, 49, color);
                item(g, Items.OAK_LEAVES, 53, 16, 1.5f);
                item(g, Items.OAK_LEAVES, 70, 23, 1.5f);
            }
            case WET -> {
                floor(g, Items.PRISMARINE);
                g.fill(3, 33, 93, 48, 0x88389FCA);
                avatar(g, 44, 28, false, color);
                item(g, Items.WATER_BUCKET, 72, 9, 1.1f);
            }
            case FORM, BITE -> {
                avatar(g, 10, 29, false, color);
                arrow(g, 23, 35, 43, color);
                icon(g, font, "size_shift", 45, 8, 40);
                if (picture == GuideVisualPage.Picture.BITE) item(g, Items.ZOMBIE_HEAD, 76, 30, 1f);
            }
            case FIRE_IGNITE -> {
                avatar(g, 14, 31, false, color);
                item(g, Items.IRON_SWORD, 29, 19, 1.2f);
                arrow(g, 49, 33, 64, color);
                avatar(g, 80, 31, false, 0xFF9E6961);
                guideFlame(g, 70, 30, 18, 20, false);
                item(g, Items.CLOCK, 43, 1, 1f);
                centered(g, font, "2s", 51, 52, 0xFF30291F);
            }
            case FIRE_HEAL -> {
                item(g, Items.LAVA_BUCKET, 4, 28, 1.4f);
                avatar(g, 48, 30, false, color);
                guideFlame(g, 36, 30, 25, 22, false);
                arrow(g, 61, 31, 88, color);
                heart(g, 70, 9);
                heart(g, 82, 9);
                centered(g, font, "+1/s", 77, 46, 0xFF30291F);
            }
            case FIRE_WATER -> {
                avatar(g, 26, 28, false, color);
                water(g, 46);
                item(g, Items.WATER_BUCKET, 61, 30, 1.3f);
                for (int i = 0; i < 6; i++) {
                    int xx = 8 + i * 13;
                    g.fill(xx, 4 + (i % 2) * 6, xx + 1, 10 + (i % 2) * 6, 0xFF73A8C5);
                }
                heart(g, 11, 48);
                crossSmall(g, 38, 30, 11);
            }
            case FIRE_EMPOWER -> {
                item(g, Items.NETHERRACK, 4, 3, 1.1f);
                item(g, Items.MAGMA_BLOCK, 4, 35, 1.1f);
                item(g, Items.CAMPFIRE, 27, 35, 1.1f);
                sun(g, 28, 0);
                arrow(g, 48, 32, 64, color);
                avatar(g, 78, 27, false, color);
                heart(g, 69, 6);
                heart(g, 81, 6);
            }
            case FIRE_BREATH_HOLD, FIRE_BREATH_FOCUS -> {
                avatar(g, 12, 30, false, color);
                icon(g, font, "fire_breath", 36, 0, 22);
                for (int i = 0; i < 6; i++) {
                    guideFlame(g, 26 + i * 8, 31 - i * 2, 6, 6 + i * 3, false);
                }
                avatar(g, 81, 30, false, 0xFF9E6961);
                if (picture == GuideVisualPage.Picture.FIRE_BREATH_FOCUS) {
                    brandMarks(g, 68, 8, 3, color);
                } else {
                    arrow(g, 33, 56, 80, color);
                }
            }
            case FIRE_BREATH_RAMP -> {
                avatar(g, 12, 16, false, color);
                avatar(g, 12, 39, false, color);
                guideFlame(g, 28, 11, 15, 12, false);
                for (int i = 0; i < 6; i++) {
                    guideFlame(g, 28 + i * 8, 39 - i, 7, 12 + i, false);
                }
                centered(g, font, "2", 70, 14, 0xFF30291F);
                centered(g, font, "8", 86, 42, 0xFF30291F);
                verticalArrow(g, 88, 8, 32, color);
            }
            case FIRE_BREATH_CHARGE -> {
                icon(g, font, "fire_breath", 5, 6, 26);
                item(g, Items.CLOCK, 39, 11, 1.3f);
                waterGauge(g, 63, 12, 29, 0.8f, color);
                waterGauge(g, 63, 40, 29, 0.25f, color);
                verticalArrow(g, 46, 57, 40, color);
                arrow(g, 9, 49, 32, color);
            }
            case FIRE_BREATH_BLOCK -> {
                avatar(g, 12, 28, false, color);
                item(g, Items.OAK_PLANKS, 71, 40, 1.3f);
                for (int i = 0; i < 4; i++) {
                    guideFlame(g, 29 + i * 10, 33 - i, 7, 9 + i * 2, false);
                }
                guideFlame(g, 73, 22, 18, 19, false);
                item(g, Items.CLOCK, 36, 1, 1.1f);
                centered(g, font, "2s", 61, 5, 0xFF30291F);
            }
            case FIRE_DASH, FIRE_DASH_BRAND -> {
                floor(g, Items.STONE);
                avatar(g, 14, 27, false, color);
                avatar(g, 56, 27, false, color);
                for (int i = 0; i < 4; i++) {
                    guideFlame(g, 17 + i * 9, 42 - i * 2, 7, 9, false);
                }
                arrow(g, 30, 12, 67, color);
                icon(g, font, "fire_dash", 4, 0, 19);
                if (picture == GuideVisualPage.Picture.FIRE_DASH_BRAND) {
                    avatar(g, 82, 24, false, 0xFF9E6961);
                    brandMarks(g, 77, 7, 1, color);
                    ring(g, 65, 35, 24, color);
                } else {
                    for (int i = 0; i < 4; i++) {
                        g.fill(75 + i * 6, 25 - i * 5, 79 + i * 6, 40, color);
                    }
                }
            }
            case FIRE_BRAND -> {
                icon(g, font, "fire_breath", 3, 6, 21);
                icon(g, font, "fire_dash", 3, 35, 21);
                arrow(g, 29, 30, 49, color);
                avatar(g, 67, 28, false, 0xFF9E6961);
                brandMarks(g, 55, 9, 3, color);
                centered(g, font, "10s", 81, 50, 0xFF30291F);
            }
            case FIRE_DETONATE -> {
                avatar(g, 12, 30, false, color);
                icon(g, font, "detonate", 34, 2, 24);
                arrow(g, 30, 36, 56, color);
                avatar(g, 78, 30, false, 0xFF9E6961);
                ring(g, 78, 36, 16, color);
                brandMarks(g, 68, 6, 2, color);
                for (int i = 0; i < 3; i++) {
                    guideFlame(g, 64 + i * 9, 44 - (i % 2) * 4, 7, 12, false);
                }
            }
            case FIRE_DETONATE_FALLBACK -> {
                avatar(g, 19, 30, false, color);
                ring(g, 19, 39, 16, 0xFFAF5552);
                heart(g, 13, 5);
                crossSmall(g, 27, 5, 7);
                avatar(g, 77, 30, false, 0xFF9E6961);
                brandMarks(g, 67, 10, 2, color);
                arrow(g, 36, 34, 62, color);
                icon(g, font, "detonate", 40, 3, 18);
                centered(g, font, "16", 49, 48, 0xFF30291F);
            }
            case FIRE_DETONATE_COST -> {
                for (int i = 0; i < 3; i++) {
                    int cx = 15 + i * 33;
                    avatar(g, cx, 30, false, 0xFF9E6961);
                    ring(g, cx, 38, 12, color);
                    // The first target carries three marks, the others one each.
                    brandMarks(g, cx - 10, 6, i == 0 ? 3 : 1, color);
                    // Only the first two targets get an arrow, which points at the next target 33
                    // units to the right.
                    if (i < 2) arrow(g, cx + 14, 35, cx + 26, color);
                }
                centered(g, font, "6 max", 50, 57, 0xFF30291F);
            }
            case FIRE_DETONATE_FIRE -> {
                floor(g, Items.OAK_PLANKS);
                icon(g, font, "detonate", 10, 0, 23);
                ring(g, 24, 38, 17, color);
                item(g, Items.STONE, 47, 28, 1.4f);
                avatar(g, 79, 28, false, 0xFF73A681);
                heart(g, 74, 4);
            }
            case FIRE_OVERDRIVE -> {
                avatar(g, 48, 28, false, color);
                guideFlame(g, 35, 28, 26, 25, true);
                arrow(g, 6, 28, 30, 0xFFAF5552);
                arrow(g, 65, 28, 90, 0xFF69BEC9);
                centered(g, font, "2x", 18, 14, 0xFF30291F);
                centered(g, font, "2x", 79, 14, 0xFF30291F);
                centered(g, font, "+25%", 48, 55, 0xFF30291F);
            }
            case FIRE_OVERDRIVE_FAITH -> {
                icon(g, font, "fire_overdrive", 7, 16, 28);
                item(g, Items.CLOCK, 40, 19, 1.2f);
                centered(g, font, "1/s", 77, 18, 0xFF30291F);
                waterGauge(g, 64, 37, 28, 0.35f, 0xFF69BEC9);
            }
            case FIRE_ECHO -> {
                avatar(g, 15, 31, false, color);
                item(g, Items.IRON_SWORD, 27, 21, 1f);
                avatar(g, 77, 31, false, 0xFF9E6961);
                arrow(g, 44, 35, 62, 0xFF69BEC9);
                guideFlame(g, 65, 28, 24, 24, true);
                ring(g, 77, 34, 17, 0xFF69BEC9);
                for (int i = 0; i < 3; i++) g.fill(44 + i * 5, 14, 47 + i * 5, 17, 0xFF69BEC9);
            }
            case FIRE_ARROW -> {
                item(g, Items.BOW, 7, 21, 1.5f);
                guideFlame(g, 43, 25, 17, 20, true);
                item(g, Items.ARROW, 41, 23, 1.2f);
                arrow(g, 64, 34, 88, color);
                centered(g, font, "1x", 51, 6, 0xFF30291F);
                crossSmall(g, 77, 48, 9);
            }
            case FIRE_BAPTISM -> {
                item(g, Items.MACE, 3, 31, 1.3f);
                centered(g, font, "75+", 22, 11, 0xFF30291F);
                arrow(g, 32, 34, 54, color);
                guideFlame(g, 62, 3, 21, 53, true);
                avatar(g, 72, 31, false, 0xFF9E6961);
                verticalArrow(g, 89, 5, 49, 0xFF69BEC9);
            }
            case FIRE_BAPTISM_BURST -> {
                guideFlame(g, 39, 4, 19, 48, true);
                ring(g, 48, 46, 16, 0xFF69BEC9);
                avatar(g, 12, 27, false, color);
                heart(g, 8, 9);
                avatar(g, 82, 27, false, 0xFF9E6961);
                arrow(g, 62, 30, 76, color);
                centered(g, font, "6", 48, 53, 0xFF30291F);
                item(g, Items.CLOCK, 7, 47, 1f);
            }
            case FIRE_SANCTUARY -> {
                floor(g, Items.MAGMA_BLOCK);
                item(g, GodItems.CHURCH_ALTAR.get(), 6, 20, 1.6f);
                arrow(g, 37, 35, 59, color);
                avatar(g, 77, 29, false, color);
                heart(g, 68, 7);
                heart(g, 81, 7);
            }
            case FIRE_SCORCH -> {
                floor(g, Items.NETHERRACK);
                avatar(g, 16, 30, false, color);
                avatar(g, 78, 30, false, 0xFF9E6961);
                guideFlame(g, 67, 33, 23, 19, false);
                item(g, Items.CLOCK, 36, 20, 1.2f);
                centered(g, font, "3s", 47, 5, 0xFF30291F);
            }
            case FIRE_JET -> {
                floor(g, Items.NETHERRACK);
                guideFlame(g, 34, 30, 24, 25, false);
                avatar(g, 47, 17, false, 0xFF9E6961);
                verticalArrow(g, 74, 52, 16, color);
            }
            // BREATH uses a narrow zig-zag stream. SPORES and FUNGAL_BREATH use a spreading cone,
            // and each gets its own icon below.
            case BREATH, SPORES, FUNGAL_BREATH -> {
                avatar(g, 13, 29, false, color);
                item(g, Items.ZOMBIE_HEAD, 73, 24, 1.2f);
                for (int i = 0; i < 7; i++) {
                    // This branch covers SPORES and FUNGAL_BREATH.
                    if (picture != GuideVisualPage.Picture.BREATH) {
                        for (int j = -2; j <= 2; j++) {
                            // Each column has five 2×2 dots whose spacing grows with distance.
                            // Column 0 sits at offsets −2…2, and column 6 at −14…14 in steps of 7,
                            // which opens the cloud into a cone.
                            int yy = 31 + j * (i + 1);
                            g.fill(29 + i * 6, yy, 31 + i * 6, yy + 2, color);
                        }
                    } else {
                        // `i % 3 − 1` cycles −1, 0, 1, so successive 3×3 puffs sit at y = 27, 31,
                        // 35 and repeat as a zig-zag.
                        int yy = 31 + (i % 3 - 1) * 4;
                        g.fill(29 + i * 6, yy, 32 + i * 6, yy + 3, color);
                    }
                }
                icon(g, font, picture == GuideVisualPage.Picture.BREATH ? "fire_breath" : "spore_burst",
                        37, 3, 18);
            }
            case DETONATE -> {
                item(g, Items.ZOMBIE_HEAD, 5, 26, 1.3f);
                item(g, Items.FIRE_CHARGE, 16, 11, 1f);
                arrow(g, 33, 37, 53, color);
                icon(g, font, "detonate", 57, 14, 32);
            }
            case OVERDRIVE -> {
                avatar(g, 46, 31, false, color);
                item(g, Items.SOUL_CAMPFIRE, 4, 28, 1.4f);
                icon(g, font, "fire_overdrive", 65, 5, 26);
                arrow(g, 63, 41, 91, color);
            }
            case WIND_LUNGE, WIND_JUMP -> {
                floor(g, Items.GRASS_BLOCK);
                avatar(g, 16, 37, false, color);
                avatar(g, 71, 19, false, color);
                arrow(g, 29, 30, 56, color);
                verticalArrow(g, 88, 45, 16, color);
                if (picture == GuideVisualPage.Picture.WIND_JUMP) {
                    item(g, Items.WIND_CHARGE, 34, 40, 1.1f);
                    icon(g, font, "wind_jump", 6, 0, 19);
                } else {
                    ring(g, 47, 42, 9, color);
                    arrow(g, 34, 12, 52, color);
                }
            }
            case WIND_ELYTRA -> {
                item(g, Items.ELYTRA, 4, 19, 1.7f);
                arrow(g, 33, 32, 48, color);
                wingedAvatar(g, 72, 27, color);
            }
            case WIND_PRESSURE -> {
                wingedAvatar(g, 45, 26, color);
                verticalArrow(g, 12, 8, 42, color);
                verticalArrow(g, 84, 42, 8, color);
                waterGauge(g, 9, 56, 78, 0.7f, color);
                arrow(g, 25, 48, 71, color);
            }
            case WIND_WINGBEAT -> {
                wingedAvatar(g, 48, 26, color);
                verticalArrow(g, 12, 48, 17, color);
                verticalArrow(g, 83, 48, 17, color);
                centered(g, font, "1", 48, 6, 0xFF30291F);
                waterGauge(g, 29, 56, 38, 0.5f, color);
            }
            case WIND_BRAKE -> {
                wingedAvatar(g, 49, 26, color);
                arrow(g, 4, 15, 26, color);
                arrow(g, 74, 15, 86, color);
                for (int i = 0; i < 3; i++) {
                    g.hLine(9, 27 - i * 3, 38 + i * 6, color);
                }
                g.fill(80, 35, 83, 55, 0xFF9E6961);
            }
            case WIND_FOLD -> {
                wingedAvatar(g, 24, 27, color);
                arrow(g, 47, 32, 62, color);
                avatar(g, 79, 27, false, color);
                item(g, Items.ELYTRA, 43, 2, 1f);
            }
            case WIND_LUNGE_HOLD -> {
                avatar(g, 13, 22, false, color);
                avatar(g, 76, 31, false, color);
                vine(g, 25, 41, 64, 47, -6, color);
                arrow(g, 30, 14, 79, color);
                item(g, Items.FEATHER, 42, 31, 1f);
            }
            case WIND_DASH, WIND_DASH_SPACE -> {
                floor(g, Items.STONE);
                ring(g, 14, 34, 10, color);
                avatar(g, 43, 29, false, color);
                arrow(g, 53, 21, 89, color);
                icon(g, font, "wind_dash", 31, 0, 19);
                if (picture == GuideVisualPage.Picture.WIND_DASH_SPACE) {
                    item(g, Items.STONE, 77, 36, 1f);
                    crossSmall(g, 77, 34, 12);
                } else {
                    for (int i = 0; i < 3; i++) g.hLine(16, 27, 47 + i * 5, color);
                }
            }
            case WIND_BLAST -> {
                avatar(g, 12, 31, false, color);
                item(g, Items.WIND_CHARGE, 40, 21, 1.3f);
                arrow(g, 59, 32, 73, color);
                avatar(g, 85, 29, false, 0xFF9E6961);
                icon(g, font, "wind_blast", 32, 0, 19);
            }
            case WIND_ALTITUDE -> {
                item(g, Items.GRASS_BLOCK, 6, 45, 1f);
                item(g, Items.WIND_CHARGE, 29, 39, 0.8f);
                item(g, Items.WIND_CHARGE, 61, 6, 1.6f);
                verticalArrow(g, 16, 37, 6, color);
                waterGauge(g, 52, 48, 39, 0.9f, color);
            }
            case WIND_SWIRL, WIND_MOMENTUM -> {
                if (picture == GuideVisualPage.Picture.WIND_SWIRL) {
                    tornado(g, 73, color);
                    avatar(g, 73, 27, false, 0xFF9E6961);
                    avatar(g, 12, 31, false, color);
                    arrow(g, 27, 34, 49, color);
                    icon(g, font, "wind_swirl", 31, 0, 21);
                    centered(g, font, "12", 43, 51, 0xFF30291F);
                } else {
                    tornado(g, 24, color);
                    avatar(g, 75, 28, false, 0xFF9E6961);
                    arrow(g, 42, 24, 88, color);
                    item(g, Items.FEATHER, 49, 39, 1f);
                }
            }
            case WIND_STRUGGLE -> {
                for (int i = 0; i < 3; i++) {
                    int xx = 8 + i * 29;
                    g.fill(xx, 3, xx + 22, 17, 0xFF658493);
                    centered(g, font, Integer.toString(i + 1), xx + 11, 6, 0xFFEAF2EE);
                }
                avatar(g, 46, 39, true, 0xFF9E6961);
                ring(g, 46, 44, 17, color);
                arrow(g, 67, 41, 89, color);
            }
            case WIND_SWIRL_TARGETS -> {
                avatar(g, 11, 30, false, color);
                avatar(g, 46, 30, false, 0xFF9E6961);
                avatar(g, 82, 30, false, 0xFF9E6961);
                g.fill(63, 7, 68, 55, 0xFF787C7D);
                check(g, 39, 54, color);
                crossSmall(g, 76, 3, 10);
            }
            case WIND_PICKUP, WIND_PLACE -> {
                avatar(g, 16, 29, false, color);
                icon(g, font, "wind_carry", 3, 0, 20);
                item(g, Items.DIRT, 65, picture == GuideVisualPage.Picture.WIND_PICKUP ? 38 : 9, 1.3f);
                if (picture == GuideVisualPage.Picture.WIND_PICKUP) {
                    verticalArrow(g, 54, 52, 18, color);
                } else {
                    verticalArrow(g, 54, 14, 44, color);
                    g.hLine(64, 91, 55, color);
                }
                ring(g, 80, 34, 9, color);
            }
            case WIND_PROTECTED -> {
                item(g, Items.DIRT, 6, 26, 1.3f);
                check(g, 11, 52, color);
                item(g, Items.OAK_LOG, 37, 26, 1.3f);
                check(g, 43, 52, color);
                item(g, Items.STONE, 68, 26, 1.3f);
                crossSmall(g, 73, 51, 9);
                item(g, Items.WOODEN_PICKAXE, 68, 2, 1.1f);
            }
            case WIND_CLOUD -> {
                item(g, Items.WATER_BUCKET, 6, 23, 1.5f);
                arrow(g, 35, 34, 55, color);
                item(g, GodItems.WIND_CLOUD.get(), 61, 19, 1.8f);
            }
            case WIND_DISLODGE -> {
                avatar(g, 20, 31, false, color);
                item(g, Items.DIRT, 36, 6, 1.1f);
                arrow(g, 48, 24, 77, 0xFF9E6961);
                item(g, Items.DIRT, 69, 42, 1.1f);
                verticalArrow(g, 84, 16, 37, color);
                centered(g, font, "4+", 18, 5, 0xFF30291F);
            }
            case WIND_FAIRY_ENTRY -> {
                floor(g, Items.GRASS_BLOCK);
                item(g, GodItems.CHURCH_ALTAR.get(), 4, 27, 1.5f);
                wingedAvatar(g, 69, 27, color);
                verticalArrow(g, 40, 46, 11, color);
            }
            case WIND_FAIRY_STEER -> {
                wingedAvatar(g, 48, 28, color);
                verticalArrow(g, 12, 49, 8, color);
                verticalArrow(g, 84, 8, 49, color);
                arrow(g, 28, 59, 69, color);
            }
            case WIND_FAIRY_END -> {
                wingedAvatar(g, 24, 24, color);
                avatar(g, 80, 35, false, color);
                arrow(g, 48, 32, 64, color);
                centered(g, font, "1  2", 69, 5, 0xFF30291F);
                verticalArrow(g, 57, 41, 58, color);
            }
            case WIND_BOUNDARY -> {
                g.fill(3, 53, 49, 58, color);
                g.fill(49, 53, 93, 58, 0xFF9E6961);
                wingedAvatar(g, 25, 27, color);
                avatar(g, 79, 35, false, color);
                g.fill(49, 6, 50, 61, 0xFF74634B);
                verticalArrow(g, 63, 25, 48, 0xFF9E6961);
            }
            case WIND_GUARDIAN_MOUNT, WIND_GUARDIAN_PILOT -> {
                guardian(g, 48, 50, color);
                avatar(g, 48, 17, true, color);
                if (picture == GuideVisualPage.Picture.WIND_GUARDIAN_MOUNT) {
                    avatar(g, 12, 33, false, color);
                    arrow(g, 22, 10, 40, color);
                } else {
                    verticalArrow(g, 86, 52, 13, color);
                    arrow(g, 27, 5, 70, color);
                }
            }
            case JUMP, BRAKE -> {
                floor(g, Items.GRASS_BLOCK);
                avatar(g, 13, 38, false, color);
                avatar(g, 44, 27, false, color);
                avatar(g, 78, 16, picture == GuideVisualPage.Picture.BRAKE, color);
                arrow(g, 25, 32, 37, color);
                arrow(g, 56, 21, 69, color);
            }
            case CARRY -> {
                avatar(g, 18, 32, false, color);
                item(g, Items.STONE, 53, 6, 1.5f);
                arrow(g, 31, 27, 51, color);
                icon(g, font, "wind_carry", 65, 32, 22);
            }
            case LIGHT_RESERVE, LIGHT_DARK -> {
                if (picture == GuideVisualPage.Picture.LIGHT_RESERVE) {
                    sun(g, 7, 1);
                    avatar(g, 49, 31, false, color);
                    item(g, Items.LANTERN, 72, 8, 1.1f);
                    waterGauge(g, 9, 56, 78, 0.85f, color);
                    arrow(g, 12, 39, 31, color);
                } else {
                    g.fill(52, 2, 94, 62, 0xFF302E36);
                    sun(g, 5, 1);
                    avatar(g, 26, 29, false, color);
                    avatar(g, 76, 29, false, color);
                    // A gauge of 0.02 on a 32-wide bar gives round(30 × 0.02) = round(0.6) = 1
                    // pixel: an almost empty reserve that still shows a sliver.
                    waterGauge(g, 57, 55, 32, 0.02f, color);
                    heart(g, 68, 4);
                    crossSmall(g, 80, 4, 8);
                    arrow(g, 36, 36, 59, color);
                }
            }
            case LIGHT_EMPOWER -> {
                sun(g, 3, 1);
                avatar(g, 47, 29, false, color);
                item(g, Items.SHIELD, 66, 20, 1.4f);
                ring(g, 47, 35, 22, color);
                arrow(g, 22, 13, 35, color);
            }
            case LIGHT_SANCTUARY -> {
                floor(g, Items.GRASS_BLOCK);
                item(g, GodItems.CHURCH_ALTAR.get(), 5, 20, 1.6f);
                avatar(g, 76, 28, false, color);
                heart(g, 69, 6);
                arrow(g, 38, 34, 59, color);
                waterGauge(g, 60, 56, 33, 0.9f, color);
            }
            case LIGHT_VOW_ALTAR, LIGHT_VOW_CHANGE -> {
                item(g, GodItems.CHURCH_ALTAR.get(), 4, 24, 1.9f);
                arrow(g, 37, 38, 54, color);
                icon(g, font, "heal_blessing", 61, 3, 16);
                icon(g, font, "life_aura", 61, 23, 16);
                icon(g, font, "light_beam", 61, 43, 16);
                if (picture == GuideVisualPage.Picture.LIGHT_VOW_CHANGE) {
                    arrow(g, 85, 18, 43, color);
                    item(g, Items.CLOCK, 4, 0, 1f);
                }
            }
            case LIGHT_VOW_CHOICES -> {
                item(g, Items.GOLDEN_APPLE, 7, 22, 1.2f);
                item(g, Items.SHIELD, 38, 22, 1.2f);
                item(g, Items.IRON_SWORD, 69, 22, 1.2f);
            }
            case LIGHT_MERCY -> {
                item(g, Items.APPLE, 5, 6, 1.1f);
                item(g, Items.COOKED_BEEF, 5, 35, 1.1f);
                crossSmall(g, 9, 38, 14);
                avatar(g, 49, 30, false, color);
                heart(g, 43, 7);
                item(g, Items.IRON_SWORD, 71, 25, 1.2f);
                arrow(g, 72, 50, 56, 0xFF9E6961);
            }
            case LIGHT_PROTECTION -> {
                avatar(g, 19, 30, false, color);
                avatar(g, 77, 30, false, color);
                item(g, Items.SHIELD, 4, 3, 1f);
                arrow(g, 32, 35, 63, 0xFF9E6961);
                centered(g, font, "70%", 48, 18, 0xFF30291F);
                heart(g, 72, 4);
            }
            case LIGHT_PURIFICATION, LIGHT_WEAPON_PURIFICATION -> {
                avatar(g, 17, 30, false, color);
                item(g, Items.GOLDEN_SWORD, 30, 21, 1.4f);
                avatar(g, 80, 30, false, 0xFF9E6961, true);
                arrow(g, 54, 34, 66, color);
                guideFlame(g, 70, 36, 19, 18, false);
                ring(g, 42, 31, 16, color);
            }
            // Five aura pictures share the centre avatar, ring and icon. LIGHT_AURA adds a timer,
            // LIGHT_AURA_MERCY a pufferfish bucket and heart, and the other three a second avatar
            // with their own marker.
            case LIGHT_AURA, LIGHT_AURA_ALLIES, LIGHT_AURA_MERCY, LIGHT_AURA_PROTECTION,
                 LIGHT_AURA_UNDEAD -> {
                avatar(g, 46, 30, false, color);
                ring(g, 47, 34, 24, color);
                icon(g, font, "life_aura", 3, 0, 20);
                if (picture == GuideVisualPage.Picture.LIGHT_AURA) {
                    item(g, Items.CLOCK, 73, 5, 1f);
                    centered(g, font, "5s", 82, 24, 0xFF30291F);
                } else if (picture == GuideVisualPage.Picture.LIGHT_AURA_MERCY) {
                    item(g, Items.PUFFERFISH_BUCKET, 73, 31, 1f);
                    heart(g, 76, 13);
                } else {
                    // For LIGHT_AURA_UNDEAD the second avatar gets the zombie face and the enemy
                    // colour and is set alight. ALLIES and PROTECTION keep a faith-coloured
                    // player.
                    boolean undead = picture == GuideVisualPage.Picture.LIGHT_AURA_UNDEAD;
                    avatar(g, 79, 31, false, undead ? 0xFF9E6961 : color, undead);
                    if (undead) {
                        guideFlame(g, 70, 35, 19, 19, false);
                    } else if (picture == GuideVisualPage.Picture.LIGHT_AURA_PROTECTION) {
                        item(g, Items.SHIELD, 71, 4, 1f);
                    } else {
                        heart(g, 75, 8);
                    }
                }
            }
            case LIGHT_AURA_CURSES, LIGHT_PURIFY_EFFECTS -> {
                avatar(g, 16, 30, false, color);
                potion(g, true, 31, 22);
                crossSmall(g, 38, 30, 11);
                arrow(g, 57, 35, 69, color);
                avatar(g, 84, 30, false, color);
                check(g, 76, 4, color);
            }
            // All four beam pictures share the caster, the ring and the beam bar. LIGHT_BEAM_BURN
            // alone turns the target into an undead enemy; the branch below adds each picture's
            // own marker.
            case LIGHT_BEAM, LIGHT_BEAM_MERCY, LIGHT_BEAM_PROTECTION, LIGHT_BEAM_BURN -> {
                avatar(g, 12, 31, false, color);
                ring(g, 36, 32, 10, color);
                g.fill(46, 30, 75, 33, color);
                boolean offensive = picture == GuideVisualPage.Picture.LIGHT_BEAM_BURN;
                avatar(g, 83, 30, false, offensive ? 0xFF9E6961 : color, offensive);
                if (picture == GuideVisualPage.Picture.LIGHT_BEAM) {
                    icon(g, font, "light_beam", 42, 2, 22);
                } else if (picture == GuideVisualPage.Picture.LIGHT_BEAM_MERCY) {
                    heart(g, 76, 6);
                    item(g, Items.APPLE, 4, 0, 1f);
                } else if (picture == GuideVisualPage.Picture.LIGHT_BEAM_PROTECTION) {
                    item(g, Items.SHIELD, 72, 4, 1f);
                    arrow(g, 66, 56, 91, color);
                } else {
                    guideFlame(g, 73, 36, 18, 19, false);
                    centered(g, font, "+35%", 43, 5, 0xFF30291F);
                }
            }
            case LIGHT_BEAM_WALL -> {
                avatar(g, 13, 31, false, color);
                g.fill(28, 29, 56, 32, color);
                g.fill(56, 8, 63, 57, 0xFF787C7D);
                avatar(g, 82, 31, false, 0xFF9E6961);
                crossSmall(g, 76, 5, 10);
                centered(g, font, "32", 40, 49, 0xFF30291F);
            }
            case LIGHT_BEAM_TERRAIN -> {
                avatar(g, 13, 26, false, color);
                g.fill(28, 25, 89, 28, color);
                item(g, Items.MYCELIUM, 36, 39, 1.2f);
                arrow(g, 58, 49, 73, color);
                item(g, Items.GRASS_BLOCK, 75, 39, 1.2f);
                item(g, Items.BEACON, 42, 1, 1f);
            }
            case LIGHT_WEAPON, LIGHT_WEAPON_SHARE -> {
                avatar(g, 15, 31, false, color);
                avatar(g, 80, 31, false, color);
                item(g, Items.GOLDEN_SWORD, 67, 21, 1f);
                arrow(g, 31, 34, 60, color);
                icon(g, font, "light_weapon", 37, 2, 22);
                if (picture == GuideVisualPage.Picture.LIGHT_WEAPON) {
                    centered(g, font, "8s", 48, 49, 0xFF30291F);
                } else {
                    check(g, 41, 50, color);
                }
            }
            case LIGHT_WEAPON_TARGETS -> {
                item(g, Items.GOLDEN_SWORD, 4, 23, 1.6f);
                arrow(g, 33, 35, 54, color);
                item(g, Items.ZOMBIE_HEAD, 65, 6, 1.2f);
                item(g, Items.ROTTEN_FLESH, 65, 39, 1.2f);
                guideFlame(g, 79, 19, 11, 16, false);
            }
            case LIGHT_PURIFY, LIGHT_PURIFY_INFECTION -> {
                avatar(g, 13, 31, false, color);
                avatar(g, 80, 31, false, 0xFF78916C);
                item(g, Items.RED_MUSHROOM, 71, 7, 1f);
                item(g, Items.BROWN_MUSHROOM, 83, 9, 0.7f);
                arrow(g, 30, 35, 62, color);
                crossSmall(g, 76, 9, 11);
                icon(g, font, "purify", 35, 1, 22);
                if (picture == GuideVisualPage.Picture.LIGHT_PURIFY) {
                    centered(g, font, "20", 47, 51, 0xFF30291F);
                } else {
                    check(g, 73, 53, color);
                }
            }
            case LIGHT_PURIFY_TERRAIN -> {
                item(g, Items.MYCELIUM, 4, 7, 1.2f);
                arrow(g, 29, 19, 55, color);
                item(g, Items.GRASS_BLOCK, 64, 7, 1.2f);
                item(g, Items.STONE, 4, 40, 1.2f);
                item(g, Items.STONE, 64, 40, 1.2f);
                for (int i = 0; i < 4; i++) {
                    g.fill(8 + i * 3, 44 + (i % 2) * 4, 10 + i * 3, 48 + (i % 2) * 4, 0xFF78916C);
                }
                arrow(g, 29, 51, 55, color);
            }
            case LIGHT_PURIFY_PROTECTION -> {
                avatar(g, 47, 29, false, color);
                ring(g, 47, 34, 23, color);
                item(g, Items.SHIELD, 4, 21, 1.2f);
                item(g, Items.CLOCK, 74, 9, 1f);
                centered(g, font, "10s", 81, 33, 0xFF30291F);
                item(g, Items.RED_MUSHROOM, 73, 46, 1f);
                crossSmall(g, 77, 48, 11);
            }
            case LIGHT_HEAL, LIGHT_HEAL_AMOUNT, LIGHT_HEAL_TARGETS -> {
                avatar(g, 14, 31, false, color);
                avatar(g, 80, 31, false, color);
                arrow(g, 31, 35, 62, color);
                if (picture == GuideVisualPage.Picture.LIGHT_HEAL) {
                    icon(g, font, "heal_blessing", 35, 2, 24);
                    heart(g, 75, 8);
                } else if (picture == GuideVisualPage.Picture.LIGHT_HEAL_AMOUNT) {
                    miniCenteredText(g, font, "light_heal_base", 47, 8, 68, 0xFF30291F);
                    miniCenteredText(g, font, "light_heal_mercy", 47, 51, 68, 0xFF30291F);
                } else {
                    item(g, Items.PUFFERFISH_BUCKET, 38, 1, 1.1f);
                    check(g, 40, 50, color);
                }
            }
            case LIGHT_GUARD, LIGHT_GUARD_SHARE, LIGHT_GUARD_LIMITS -> {
                avatar(g, 15, 31, false, color);
                avatar(g, 80, 31, false, color);
                if (picture == GuideVisualPage.Picture.LIGHT_GUARD) {
                    arrow(g, 31, 35, 62, color);
                    icon(g, font, "guardian_blessing", 34, 1, 23);
                    centered(g, font, "8s", 48, 51, 0xFF30291F);
                } else if (picture == GuideVisualPage.Picture.LIGHT_GUARD_SHARE) {
                    arrow(g, 63, 36, 30, 0xFF9E6961);
                    heart(g, 9, 5);
                    miniCenteredText(g, font, "light_guard_base", 48, 6, 58, 0xFF30291F);
                    miniCenteredText(g, font, "light_guard_protection", 48, 53, 68, 0xFF30291F);
                } else {
                    item(g, Items.SHIELD, 68, 4, 1f);
                    item(g, Items.ROTTEN_FLESH, 36, 5, 1.2f);
                    crossSmall(g, 42, 11, 11);
                    crossSmall(g, 40, 44, 11);
                }
            }
            case SUN -> {
                sun(g, 38, 0);
                avatar(g, 47, 39, false, color);
                g.fill(19, 47, 76, 50, color);
            }
            case HEAL -> {
                avatar(g, 20, 30, false, color);
                arrow(g, 33, 34, 52, color);
                avatar(g, 75, 30, false, color);
                icon(g, font, "heal_blessing", 40, 2, 24);
            }
            case ALTAR -> {
                item(g, GodItems.CHURCH_ALTAR.get(), 26, 10, 2.5f);
                item(g, Items.EMERALD, 6, 33, 1f);
                arrow(g, 23, 40, 40, color);
            }
            case END_WATER -> {
                avatar(g, 25, 29, false, color);
                water(g, 46);
                item(g, Items.WATER_BUCKET, 64, 25, 1.4f);
                for (int i = 0; i < 6; i++) {
                    g.fill(8 + i * 13, 4 + (i % 2) * 5, 9 + i * 13, 10 + (i % 2) * 5, 0xFF73A8C5);
                }
                heart(g, 12, 49);
                crossSmall(g, 36, 32, 11);
            }
            case END_REACTIVE -> {
                avatar(g, 23, 31, false, color);
                avatar(g, 79, 24, false, color);
                item(g, Items.ARROW, 3, 25, 1f);
                arrow(g, 35, 32, 63, color);
                item(g, Items.CLOCK, 39, 4, 1f);
                ring(g, 22, 39, 15, color);
            }
            case END_VISION, END_SETTINGS -> {
                item(g, picture == GuideVisualPage.Picture.END_VISION ? Items.ENDER_EYE : Items.ENDER_PEARL,
                        6, 20, 1.5f);
                for (int i = 0; i < 3; i++) {
                    g.fill(42, 10 + i * 17, 89, 21 + i * 17, 0xFF493651);
                    // A toggle knob on the left (x 44–58) of a dark slot reads as off, and on the
                    // right (71–87) as on. Here only the middle row is off.
                    g.fill(i == 1 ? 44 : 71, 12 + i * 17, i == 1 ? 58 : 87, 19 + i * 17, color);
                }
            }
            case END_MORPH -> {
                enderman(g, 16, false, color);
                shell(g, 48, 29, color);
                mite(g, 81, 41, color);
                arrow(g, 24, 9, 66, color);
                icon(g, font, "end_shapeshift", 37, 1, 20);
            }
            case END_TALL -> {
                enderman(g, 22, false, color);
                enderman(g, 74, true, color);
                arrow(g, 36, 25, 60, color);
                g.hLine(59, 91, 18, 0xFF30291F);
                g.fill(89, 18, 92, 53, 0xFF30291F);
            }
            case END_SHELL, END_SHELL_BLINK -> {
                floor(g, Items.END_STONE);
                shell(g, 24, 32, color);
                if (picture == GuideVisualPage.Picture.END_SHELL_BLINK) {
                    arrow(g, 42, 30, 62, color);
                    shell(g, 78, 32, color);
                } else {
                    g.fill(23, 43, 26, 49, color);
                    icon(g, font, "shulker_bullet", 64, 14, 23);
                }
            }
            case END_MITE, END_FORM_SPACE -> {
                floor(g, Items.STONE);
                g.fill(6, 25, 48, 29, 0xFF30291F);
                mite(g, 23, 40, color);
                enderman(g, 76, false, color);
                arrow(g, 35, 40, 57, color);
                if (picture == GuideVisualPage.Picture.END_FORM_SPACE) {
                    crossSmall(g, 31, 4, 13);
                } else {
                    icon(g, font, "end_shapeshift", 34, 1, 22);
                }
            }
            case END_BLINK, END_BLINK_SAFE -> {
                avatar(g, 12, 31, false, color);
                arrow(g, 29, 34, 67, color);
                avatar(g, 82, 31, false, color);
                icon(g, font, "end_teleport", 37, 1, 22);
                if (picture == GuideVisualPage.Picture.END_BLINK_SAFE) {
                    floor(g, Items.END_STONE);
                    centered(g, font, "25", 48, 45, 0xFF30291F);
                } else {
                    avatar(g, 65, 35, false, 0xFF9E6961);
                    g.fill(73, 52, 90, 54, color);
                }
            }
            case END_ANCHOR, END_RETURN, END_ANCHOR_LIMITS -> {
                avatar(g, 16, 31, false, color);
                item(g, Items.RESPAWN_ANCHOR, 5, 44, 1f);
                avatar(g, 81, 31, false, color);
                icon(g, font, "void_anchor", 36, 1, 24);
                // END_RETURN reverses the arrow (65 → 31) to point back at the start. Both other
                // pictures point 30 → 65.
                arrow(g, picture == GuideVisualPage.Picture.END_RETURN ? 65 : 30, 35,
                        picture == GuideVisualPage.Picture.END_RETURN ? 31 : 65, color);
                if (picture == GuideVisualPage.Picture.END_ANCHOR) {
                    centered(g, font, "45s", 48, 50, 0xFF30291F);
                } else if (picture == GuideVisualPage.Picture.END_RETURN) {
                    item(g, Items.CLOCK, 41, 44, 1f);
                    crossSmall(g, 44, 47, 10);
                } else {
                    g.fill(45, 29, 49, 62, 0xFF787C7D);
                    crossSmall(g, 56, 49, 10);
                }
            }
            case END_BULLET, END_BULLET_SLOT -> {
                shell(g, 17, 35, color);
                avatar(g, 81, 31, false, 0xFF9E6961);
                if (picture == GuideVisualPage.Picture.END_BULLET) {
                    vine(g, 31, 34, 67, 29, -10, color);
                    g.fill(49, 22, 54, 27, 0xFFEADAF4);
                    icon(g, font, "shulker_bullet", 35, 0, 22);
                } else {
                    icon(g, font, "void_anchor", 29, 1, 21);
                    arrow(g, 51, 11, 64, color);
                    icon(g, font, "shulker_bullet", 68, 1, 21);
                }
            }
            case END_RIFT_MARK, END_RIFT_LINK -> {
                avatar(g, 12, 31, false, color);
                tear(g, 41, 6, 17, 48, color);
                centered(g, font, "A", 49, 55, 0xFF30291F);
                if (picture == GuideVisualPage.Picture.END_RIFT_LINK) {
                    tear(g, 75, 6, 17, 48, color);
                    arrow(g, 59, 29, 71, color);
                    centered(g, font, "B", 83, 55, 0xFF30291F);
                } else {
                    arrow(g, 27, 34, 37, color);
                    icon(g, font, "spatial_rift", 64, 17, 25);
                }
            }
            case END_HALLWAY -> {
                g.fill(3, 4, 93, 61, 0xFF211B30);
                tear(g, 70, 9, 18, 46, color);
                avatar(g, 28, 32, false, color);
                arrow(g, 38, 25, 64, color);
                arrow(g, 46, 49, 12, color);
                item(g, Items.CLOCK, 43, 4, 1f);
            }
            case END_RIFT_FIT -> {
                tear(g, 5, 5, 24, 49, color);
                enderman(g, 17, true, color);
                check(g, 11, 54, color);
                shell(g, 73, 32, color);
                crossSmall(g, 65, 12, 15);
            }
            case END_RIFT_PETS -> {
                avatar(g, 12, 30, false, color);
                item(g, Items.LEAD, 27, 21, 1.1f);
                g.fill(43, 33, 60, 42, 0xFFB1B6B0);
                g.fill(55, 28, 64, 37, 0xFFB1B6B0);
                g.fill(46, 41, 49, 48, 0xFF30291F);
                g.fill(57, 41, 60, 48, 0xFF30291F);
                tear(g, 74, 6, 17, 48, color);
                arrow(g, 42, 13, 65, color);
                centered(g, font, "8", 49, 53, 0xFF30291F);
            }
            case END_RIFT_CLOSE -> {
                tear(g, 10, 6, 22, 48, color);
                crossSmall(g, 13, 20, 16);
                avatar(g, 75, 32, false, color);
                arrow(g, 36, 35, 59, color);
                item(g, Items.ENDER_PEARL, 39, 4, 1f);
            }
            case END_RULE_MENU, END_RULE_CATEGORIES -> {
                item(g, Items.PLAYER_HEAD, 5, 7, 1.1f);
                item(g, Items.SHULKER_SHELL, 37, 7, 1.1f);
                item(g, Items.DIAMOND, 70, 7, 1.1f);
                for (int i = 0; i < 3; i++) {
                    int xx = 5 + i * 32;
                    g.fill(xx, 37, xx + 23, 48, 0xFF493651);
                    // The same knob trick as the settings rows: the middle category's knob sits
                    // left (xx + 2) and the outer two sit right (xx + 13).
                    g.fill(xx + (i == 1 ? 2 : 13), 39, xx + (i == 1 ? 10 : 21), 46, color);
                }
            }
            case END_RULE_MODE -> {
                miniCenteredText(g, font, "end_blacklist", 24, 3, 44, 0xFF30291F);
                miniCenteredText(g, font, "end_whitelist", 72, 3, 44, 0xFF30291F);
                item(g, Items.PLAYER_HEAD, 13, 23, 1.2f);
                item(g, Items.PLAYER_HEAD, 61, 23, 1.2f);
                crossSmall(g, 17, 47, 10);
                check(g, 65, 49, color);
                g.fill(47, 16, 48, 61, 0xFF74634B);
            }
            case END_RULE_PLAYERS -> {
                g.fill(3, 3, 93, 17, 0xFF493651);
                g.hLine(9, 32, 10, 0xFFEADAF4);
                face(g, ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"), 6, 28);
                g.hLine(38, 87, 31, 0xFF30291F);
                g.hLine(38, 74, 40, 0xFF74634B);
                check(g, 72, 52, color);
            }
            case END_RULE_ITEMS -> {
                g.fill(3, 3, 93, 17, 0xFF493651);
                g.hLine(9, 32, 10, 0xFFEADAF4);
                item(g, Items.DIAMOND, 7, 29, 1.2f);
                item(g, Items.LEAD, 38, 29, 1.2f);
                item(g, Items.ENDER_PEARL, 69, 29, 1.2f);
            }
            case END_RULE_SAVE -> {
                face(g, ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"), 7, 3);
                arrow(g, 36, 14, 59, color);
                tear(g, 68, 3, 18, 28, color);
                check(g, 72, 31, color);
                g.fill(14, 44, 83, 61, 0xFF493651);
                miniCenteredText(g, font, "end_save", 48, 49, 62, 0xFFEADAF4);
            }
            case END_ALTAR, END_AGE_NETWORK, END_TERRITORY -> {
                floor(g, Items.END_STONE);
                item(g, GodItems.CHURCH_ALTAR.get(), 5, 22, 1.6f);
                if (picture == GuideVisualPage.Picture.END_ALTAR) {
                    avatar(g, 77, 29, false, color);
                    arrow(g, 37, 34, 59, color);
                } else if (picture == GuideVisualPage.Picture.END_AGE_NETWORK) {
                    item(g, GodItems.CHURCH_ALTAR.get(), 65, 22, 1.6f);
                    arrow(g, 37, 35, 62, color);
                    item(g, Items.CLOCK, 39, 4, 1f);
                } else {
                    tear(g, 68, 6, 20, 44, color);
                    crossSmall(g, 71, 18, 14);
                }
            }
            case TELEPORT, ANCHOR -> {
                avatar(g, 13, 31, false, color);
                arrow(g, 27, 36, 66, color);
                avatar(g, 82, 31, false, color);
                icon(g, font, picture == GuideVisualPage.Picture.ANCHOR ? "void_anchor" : "end_teleport",
                        37, 4, 23);
                if (picture == GuideVisualPage.Picture.ANCHOR) arrow(g, 67, 48, 27, 0xFF74634B);
            }
            case SHAPESHIFT -> {
                item(g, Items.PLAYER_HEAD, 7, 25, 1.3f);
                arrow(g, 29, 36, 48, color);
                item(g, Items.ENDER_PEARL, 56, 16, 1.6f);
                item(g, Items.SHULKER_SHELL, 72, 36, 1.2f);
            }
            case FEAST, FUNGAL_FEAST -> {
                item(g, GodItems.FUNGAL_MULCH.get(), 7, 25, 1.6f);
                arrow(g, 34, 38, 56, color);
                avatar(g, 74, 30, false, color);
                icon(g, font, "biomass_feast", 55, 1, 22);
            }
            case SCOURGE, FUNGAL_METAMORPH -> {
                avatar(g, 12, 34, false, color);
                arrow(g, 25, 39, 44, color);
                icon(g, font, "corpse_recall", 49, 5, 42);
            }
            case FUNGAL_INFECTION -> {
                item(g, Items.ZOMBIE_HEAD, 8, 24, 1.4f);
                item(g, Items.MILK_BUCKET, 42, 18, 1.3f);
                arrow(g, 65, 38, 82, color);
                check(g, 76, 17, color);
            }
            case FUNGAL_PODS -> {
                item(g, GodItems.FUNGAL_SPORE_POD.get(), 7, 24, 1.8f);
                avatar(g, 78, 30, false, color);
                for (int i = 0; i < 5; i++) {
                    int dotX = 41 + i * 5;
                    g.fill(dotX, 22 + (i % 3) * 8, dotX + 2, 24 + (i % 3) * 8, color);
                }
            }
            case FUNGAL_HUNT -> {
                icon(g, font, "hive_hunt", 4, 11, 30);
                arrow(g, 39, 32, 62, color);
                item(g, Items.ZOMBIE_HEAD, 69, 24, 1.2f);
                ring(g, 78, 34, 15, color);
            }
            case FUNGAL_BLESS_TARGET -> {
                avatar(g, 13, 36, false, color);
                icon(g, font, "fungal_blessing", 36, 2, 22);
                arrow(g, 28, 36, 60, color);
                avatar(g, 78, 36, false, 0xFFACC788);
                item(g, Items.PIG_SPAWN_EGG, 66, 44, 0.8f);
            }
            case FUNGAL_BLESS_IMMUNITY -> {
                item(g, Items.BROWN_MUSHROOM, 4, 24, 1.3f);
                crossSmall(g, 26, 34, 13);
                item(g, Items.SHIELD, 42, 15, 1.6f);
                item(g, Items.CLOCK, 72, 8, 1.1f);
                centered(g, font, "5:00", 77, 43, 0xFF30291F);
            }
            case FUNGAL_BLESS_PASSAGE -> {
                floor(g, Items.MYCELIUM);
                avatar(g, 22, 29, false, 0xFFACC788);
                item(g, GodItems.FUNGAL_COLONY_CORE.get(), 57, 27, 1.4f);
                arrow(g, 34, 32, 58, color);
                check(g, 73, 13, 0xFF629551);
            }
        }
        // Every case falls through to this line with no early return, so this pop always balances
        // the push at the top of `render`.
        g.pose().popPose();
    }

    /**
     * Convenience overload that draws a player-skinned figure rather than a zombie.
     */
    private static void avatar(GuiGraphics g, int x, int y, boolean crouch, int color) {
        avatar(g, x, y, crouch, color, false);
    }

    /**
     * Only x is a parameter. All heights are fixed canvas rows, so the figure always stands with
     * its feet at y = 51.
     */
    private static void enderman(GuiGraphics g, int x, boolean crouch, int color) {
        // Crouching lowers the head by 16 and starts the torso 16 lower. The torso then ends at
        // 43, exactly where the arms end and the legs begin, so standing gives long limbs and
        // crouching gives short ones.
        int top = crouch ? 20 : 4;
        int torso = crouch ? 31 : 15;
        g.fill(x - 5, top, x + 5, top + 9, 0xFF28222E);
        g.fill(x - 4, top + 4, x - 1, top + 5, color);
        g.fill(x + 1, top + 4, x + 4, top + 5, color);
        g.fill(x - 3, torso, x + 3, torso + 12, 0xFF28222E);
        // Both arms reach down to y = 43 whatever the pose. Standing they run 28 units from y =
        // 15; crouched only 12 from y = 31.
        g.fill(x - 7, torso, x - 5, 43, 0xFF28222E);
        g.fill(x + 5, torso, x + 7, 43, 0xFF28222E);
        g.fill(x - 3, torso + 12, x - 1, 51, 0xFF28222E);
        g.fill(x + 1, torso + 12, x + 3, 51, 0xFF28222E);
    }

    /**
     * A 16×6 body centred on (x, y), a dark eye near the right end and three 2×3 legs 5 apart
     * beneath it.
     */
    private static void mite(GuiGraphics g, int x, int y, int color) {
        g.fill(x - 8, y - 4, x + 8, y + 2, color);
        g.fill(x + 5, y - 3, x + 7, y - 1, 0xFF30291F);
        for (int i = 0; i < 3; i++) g.fill(x - 6 + i * 5, y + 2, x - 4 + i * 5, y + 5, 0xFF30291F);
    }

    /**
     * A 20×20 block centred on (x, y) with a darker band across the middle and two small dark eyes
     * just above the band.
     */
    private static void shell(GuiGraphics g, int x, int y, int color) {
        g.fill(x - 10, y - 10, x + 10, y + 10, color);
        g.fill(x - 9, y - 1, x + 9, y + 2, 0xFF493651);
        g.fill(x - 4, y - 2, x - 2, y, 0xFF30291F);
        g.fill(x + 2, y - 2, x + 4, y, 0xFF30291F);
    }

    /**
     * Draws a lens-shaped rift `width` wide and `height` tall from (x, y): a coloured 1-pixel edge
     * around a dark interior, with occasional light specks down the middle.
     */
    private static void tear(GuiGraphics g, int x, int y, int width, int height, int color) {
        for (int row = 0; row < height; row++) {
            // The `max(1, …)` keeps a one-row tear from dividing by zero; t then runs from 0 at
            // the top row to 1 at the bottom.
            double t = row / (double) Math.max(1, height - 1);
            // The half-width follows a sine bulge, capped at 45% of the width and never below 1.
            // For width 17 the middle row gets ⌊17 × 0.45⌋ = 7, a 15-pixel span, while the tips
            // shrink to 1.
            int half = Math.max(1, (int) (Math.sin(t * Math.PI) * width * 0.45));
            // `row / 7 % 2` swaps the centre between −1 and +1 every seven rows, which gives the
            // tear a jagged outline.
            int center = x + width / 2 + (row / 7 % 2 == 0 ? -1 : 1);
            g.fill(center - half, y + row, center + half + 1, y + row + 1, color);
            // The dark interior is drawn one pixel narrower on each side after the coloured span,
            // leaving only a 1-pixel coloured edge. This order matters: drawn first, it would be
            // covered.
            g.fill(center - half + 1, y + row, center + half, y + row + 1, 0xFF211B30);
            // Rows 3, 10, 17 and so on each get one light pixel at the centre line.
            if (row % 7 == 3) g.fill(center, y + row, center + 1, y + row + 1, 0xFFEADAF4);
        }
    }

    /**
     * Each wing is a bowed vine from the shoulder out to 21 units away, plus a solid bar below it.
     */
    private static void wingedAvatar(GuiGraphics g, int x, int y, int color) {
        vine(g, x - 3, y + 1, x - 21, y + 10, -9, color);
        vine(g, x + 3, y + 1, x + 21, y + 10, 9, color);
        g.fill(x - 20, y + 6, x - 7, y + 9, color);
        g.fill(x + 7, y + 6, x + 20, y + 9, color);
        // The figure is drawn last so it sits on top of the wing roots.
        avatar(g, x, y, false, color);
    }

    /**
     * Draws seven flattened ellipses of 24 short dashes each, stacked from y = 54 up to y = 12 and
     * centred on x. Only x is a parameter.
     */
    private static void tornado(GuiGraphics g, int x, int color) {
        for (int i = 0; i < 7; i++) {
            // Radius grows by 2 per level, from 4 at the bottom to 16 at the top, so the funnel
            // widens upward; each ellipse is only ±2 tall.
            int radius = 4 + i * 2;
            int y = 54 - i * 7;
            for (int j = 0; j < 24; j++) {
                double angle = j * Math.PI / 12;
                int xx = x + (int) (Math.cos(angle) * radius);
                int yy = y + (int) (Math.sin(angle) * 2);
                g.fill(xx, yy, xx + 2, yy + 1, color);
            }
        }
    }

    /**
     * Three stacked horizontal lines (half-widths 19, 14, 9 at y, y+5, y+10) form a tapering base.
     * A 19×15 block above y with two dark eyes forms the body the rider sits on.
     */
    private static void guardian(GuiGraphics g, int x, int y, int color) {
        for (int i = 0; i < 3; i++) {
            int radius = 19 - i * 5;
            g.hLine(x - radius, x + radius, y + i * 5, color);
        }
        g.fill(x - 9, y - 17, x + 10, y - 2, color);
        g.fill(x - 6, y - 13, x - 2, y - 10, 0xFF30291F);
        g.fill(x + 2, y - 13, x + 6, y - 10, 0xFF30291F);
    }

    /**
     * Draws a flame column by column across `width`, rising from a fixed bottom at y + height.
     * `soul` selects the cool outer and inner colours instead of the warm pair.
     */
    private static void guideFlame(GuiGraphics g, int x, int y, int width, int height, boolean soul) {
        int outer = soul ? 0xFF65B8C5 : 0xFFE58743;
        int inner = soul ? 0xFFC3E8DE : 0xFFFFDB81;
        for (int i = 0; i < width; i++) {
            double t = i / (double) Math.max(1, width - 1);
            // The larger of a single hump and a damped triple hump gives a tall centre and two
            // side tongues. At t = 0.5 it is max(1, −0.8) = 1, full height. At t = 1/6 it is
            // max(0.5, 0.8) = 0.8, so a 20-tall flame has a 16-pixel tongue there.
            double tongue = Math.max(Math.sin(t * Math.PI),
                    Math.sin(t * Math.PI * 3) * 0.8);
            // Every column is at least 2 pixels tall, so the thin ends of the flame never
            // disappear.
            int top = y + height - Math.max(2, (int) (height * tongue));
            g.fill(x + i, top, x + i + 1, y + height, outer);
            // The bright core covers only the middle of the flame (t between 0.24 and 0.76), and
            // only the lower half of each column there.
            if (t > 0.24 && t < 0.76) {
                g.fill(x + i, top + (y + height - top) / 2, x + i + 1, y + height, inner);
            }
        }
    }

    /**
     * Draws `count` small plus-shaped marks, 8 units apart, each 6 wide and 7 tall. A count of 0
     * or less draws nothing.
     */
    private static void brandMarks(GuiGraphics g, int x, int y, int count, int color) {
        for (int i = 0; i < count; i++) {
            int xx = x + i * 8;
            g.fill(xx + 2, y, xx + 4, y + 7, color);
            g.fill(xx, y + 3, xx + 6, y + 5, color);
        }
    }

    /**
     * Fills the canvas width (x 2–94) from `top` down to y = 62 with translucent water, then draws
     * an opaque surface line on the top row.
     */
    private static void water(GuiGraphics g, int top) {
        g.fill(2, top, 94, 62, 0x446EABBF);
        // `hLine` includes its end column, so 93 reaches the same right edge as the fill's
        // exclusive 94.
        g.hLine(2, 93, top, 0xFF76AFC3);
    }

    /**
     * Draws a 6-tall gauge: a dark frame with a 4-tall inner fill inset one pixel. The fill width
     * is `amount` times the inner width, so callers pass 0..1.
     */
    private static void waterGauge(GuiGraphics g, int x, int y, int width, float amount, int color) {
        g.fill(x, y, x + width, y + 6, 0xFF395765);
        // Example: width 78 at 0.8 fills round(76 × 0.8) = round(60.8) = 61 pixels, and 1.0 fills
        // the whole inner 76.
        g.fill(x + 1, y + 1, x + 1 + Math.round((width - 2) * amount), y + 5, color);
    }

    /**
     * Renders the cached water bottle at 1.5×, turning the 16-pixel item into 24 pixels at (x, y).
     */
    private static void waterBottle(GuiGraphics g, int x, int y) {
        // The stack is created on the first call and reused afterwards; it needs the potion
        // registry to be available when it is built.
        if (waterBottle == null) waterBottle = PotionContents.createItemStack(Items.POTION, Potions.WATER);
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(1.5f, 1.5f, 1f);
        g.renderItem(waterBottle, 0, 0);
        g.pose().popPose();
    }

    /**
     * Draws a sea serpent `length` columns long from x. It has an S-shaped spine, a body that
     * thickens toward the head, an eye at the head end and a fan tail at the other. `left` turns
     * it to face left.
     */
    private static void leviathan(GuiGraphics g, int x, int y, int length, int color, boolean left) {
        for (int i = 0; i < length; i++) {
            // t runs from 0 at the first column to 1 at the last.
            double t = i / (double) (length - 1);
            double head = left ? 1 - t : t;
            // One full sine period across the body bends the spine up and down by at most 2 units,
            // which makes the swimming S.
            int center = y + (int) Math.round(Math.sin(t * Math.PI * 2) * 2);
            // The radius goes from 1 at the tail to 5 at the head as `head` goes 0 → 1. For a
            // 43-long right-facing body, column 0 is 3 pixels tall and column 42 is 11.
            int radius = 1 + (int) (Math.sin(head * Math.PI / 2) * 4);
            g.fill(x + i, center - radius, x + i + 1, center + radius + 1, color);
        }
        // The eye sits 5 columns from the head end, or 3 when facing left, just above the spine's
        // rest line.
        int eyeX = x + (left ? 3 : length - 5);
        g.fill(eyeX, y - 3, eyeX + 2, y - 1, 0xFFE2EDF0);
        g.fill(eyeX, y - 2, eyeX + 1, y - 1, 0xFF30291F);
        int tailX = x + (left ? length - 1 : 0);
        // Four tail columns step away from the body, each 2 pixels taller than the last (7 to 13
        // tall), fanning out behind the tail end.
        for (int i = 0; i < 4; i++) {
            g.fill(tailX + (left ? i : -i), y - 3 - i,
                    tailX + (left ? i : -i) + 1, y + 4 + i, color);
        }
    }

    /**
     * Built from rectangles relative to (x, y): a 37-wide body, a snout to its right, a dorsal and
     * a lower fin, and a tail bar and stub on the left, plus a dark eye near the snout.
     */
    private static void dolphin(GuiGraphics g, int x, int y, int color) {
        g.fill(x, y - 4, x + 37, y + 5, color);
        g.fill(x + 35, y - 1, x + 47, y + 3, color);
        g.fill(x + 17, y - 10, x + 22, y - 3, color);
        g.fill(x + 14, y + 4, x + 20, y + 10, color);
        g.fill(x - 6, y - 8, x - 2, y + 9, color);
        g.fill(x - 2, y - 3, x + 2, y + 4, color);
        g.fill(x + 32, y - 3, x + 34, y - 1, 0xFF30291F);
    }

    /**
     * Four bowed vines make two lower legs and two upper arms, and two leaf bars sit on top. (x,
     * y) is the join point of the limbs.
     */
    private static void bloomling(GuiGraphics g, int x, int y, int color) {
        vine(g, x - 3, y, x - 20, y + 11, -4, color);
        vine(g, x + 3, y, x + 20, y + 11, 4, color);
        vine(g, x - 3, y - 2, x - 19, y - 7, 4, color);
        vine(g, x + 3, y - 2, x + 19, y - 7, -4, color);
        g.fill(x - 13, y - 9, x - 3, y - 5, color);
        g.fill(x + 3, y - 9, x + 13, y - 5, color);
        // The seed is drawn at 16 pixels, so x − 8 centres it over the limbs with its top 17 units
        // above the join.
        item(g, GodItems.TERRA_BLOOMLING_SEED.get(), x - 8, y - 17, 1f);
    }

    /**
     * Draws a 1-pixel curve from (x, y) to (endX, endY) using 12 sampled points joined by straight
     * steps. The curve bows sideways by `bend` at its midpoint; positive bows right, negative
     * left.
     */
    private static void vine(GuiGraphics g, int x, int y, int endX, int endY, int bend, int color) {
        int previousX = x, previousY = y;
        for (int i = 1; i <= 12; i++) {
            double t = i / 12.0;
            // The bow only shifts x, so vertical vines curve visibly while a level vine stays on
            // its row. Example from (20,34) to (81,18) with bend −5: at t = 0.5 x = round(50.5 −
            // 5) = 46 and y = 26.
            int xx = (int) Math.round(x + (endX - x) * t + Math.sin(t * Math.PI) * bend);
            int yy = (int) Math.round(y + (endY - y) * t);
            // The step count is the larger of |dx| and |dy|, at least 1, so consecutive points are
            // joined without gaps even on steep segments.
            int steps = Math.max(1, Math.max(Math.abs(xx - previousX), Math.abs(yy - previousY)));
            for (int j = 0; j <= steps; j++) {
                // Integer division truncates, so in-between pixels land slightly toward the
                // previous point. With j running to `steps` inclusive, each segment ends exactly
                // on its sample.
                int px = previousX + (xx - previousX) * j / steps;
                int py = previousY + (yy - previousY) * j / steps;
                g.fill(px, py, px + 1, py + 1, color);
            }
            previousX = xx;
            previousY = yy;
        }
    }

    /**
     * Draws a vertical arrow from y to endY with its head at endY. The shaft includes both end
     * rows.
     */
    private static void verticalArrow(GuiGraphics g, int x, int y, int endY, int color) {
        g.fill(x, Math.min(y, endY), x + 1, Math.max(y, endY) + 1, color);
        // The head widens away from the tip. For y = 52 and endY = 18 the direction is +1, so rows
        // 18–21 are 1, 3, 5 and 7 pixels wide and point up; start above the end and it points
        // down.
        int direction = y < endY ? -1 : 1;
        for (int i = 0; i < 4; i++) {
            g.hLine(x - i, x + i, endY + i * direction, color);
        }
    }

    /**
     * Draws a figure centred on x, where y is roughly the waist: a skin face, a faith-coloured
     * body and two dark legs. `undead` swaps in the zombie skin, and `crouch` lowers the head and
     * bends the figure.
     */
    private static void avatar(GuiGraphics g, int x, int y, boolean crouch, int color, boolean undead) {
        // Blending is on only for the skin blit and turned off right after, so the flat fills
        // below draw with blending disabled.
        RenderSystem.enableBlend();
        // The source region at (8,8), 8×8 in a 64×64 skin, is the standard face area, drawn
        // enlarged to 11×11. Crouched the face top moves from y − 15 to y − 4.
        g.blit(ResourceLocation.withDefaultNamespace(undead
                        ? "textures/entity/zombie/zombie.png"
                        : "textures/entity/player/wide/steve.png"),
                x - 5, y - (crouch ? 4 : 15), 11, 11, 8, 8, 8, 8, 64, 64);
        RenderSystem.disableBlend();
        // The body runs from y − 4 standing, or only from y + 7 crouched, down to y + 13 in both
        // cases, so crouching shortens the torso.
        g.fill(x - 4, y + (crouch ? 7 : -4), x + 5, y + 13, color);
        g.fill(x - 6, y + 13, x - 2, y + 22, 0xFF30291F);
        // The right leg is 4×9 when standing. Crouched it becomes a 9×4 bar sticking out to the
        // right, like a knee bent forward.
        g.fill(x + 2, y + 13, x + (crouch ? 11 : 6), y + (crouch ? 17 : 22), 0xFF30291F);
    }

    /**
     * Five blocks 17 apart from x = 4 to 88 at y = 47 form a ground strip. Any later draw in a
     * case paints over it.
     */
    private static void floor(GuiGraphics g, ItemLike block) {
        for (int i = 0; i < 5; i++) item(g, block, 4 + i * 17, 47, 1f);
    }

    /**
     * Draws a disc centred at (x + 10, y + 10) and eight 2×2 rays on a radius-9 circle, so the sun
     * fills about a 22×22 box from (x, y).
     */
    private static void sun(GuiGraphics g, int x, int y) {
        for (int yy = -5; yy <= 5; yy++) {
            // Half-widths come from a circle of radius √30 ≈ 5.5: row 0 gets 5 and rows ±5 get
            // ⌊√5⌋ = 2, which rounds the disc's top and bottom.
            int half = (int) Math.sqrt(30 - yy * yy);
            g.fill(x + 10 - half, y + 10 + yy, x + 11 + half, y + 11 + yy, 0xFFC19435);
        }
        // Rays are 45° apart. Truncating the cosine and sine puts them on integer offsets such as
        // (9, 0) and (6, 6).
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4;
            int xx = x + 10 + (int) (Math.cos(angle) * 9);
            int yy = y + 10 + (int) (Math.sin(angle) * 9);
            g.fill(xx, yy, xx + 2, yy + 2, 0xFFC19435);
        }
    }

    /**
     * Draws an item icon with its top-left at (x, y), scaled around that corner. Items are 16
     * pixels, so scale 1.5 gives 24.
     */
    private static void item(GuiGraphics g, ItemLike item, int x, int y, float scale) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(scale, scale, 1f);
        // The stack is looked up, or created on first use, in the shared cache so repeated frames
        // reuse one instance per item.
        g.renderItem(ITEMS.computeIfAbsent(item, ItemStack::new), 0, 0);
        g.pose().popPose();
    }

    /**
     * A 1-pixel light frame around a dark fill, sized exactly width × height from (x, y).
     */
    private static void panel(GuiGraphics g, int x, int y, int width, int height) {
        g.fill(x, y, x + width, y + height, 0xFF78648A);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF21182B);
    }

    /**
     * Centres the text on x by moving it left by half its width. Integer division means an odd
     * width sits half a pixel left of centre.
     */
    private static void centered(GuiGraphics g, Font font, String text, int x, int y, int color) {
        g.drawString(font, text, x - font.width(text) / 2, y, color, false);
    }

    /**
     * Draws a bar with a 1-pixel frame and a fill of `fill` times the inner width. Unlike
     * `waterGauge`, the height is a parameter.
     */
    private static void bar(GuiGraphics g, int x, int y, int width, int height, float fill, int color) {
        g.fill(x, y, x + width, y + height, 0xFF493651);
        // Example: width 43 at 0.85 fills round(41 × 0.85) = round(34.85) = 35 pixels, and a 0
        // fill draws nothing inside.
        g.fill(x + 1, y + 1, x + 1 + Math.round((width - 2) * fill), y + height - 1, color);
    }

    /**
     * Draws the base-game full heart HUD sprite at 9×9 with its top-left at (x, y); no colour is
     * applied.
     */
    private static void heart(GuiGraphics g, int x, int y) {
        g.blitSprite(ResourceLocation.withDefaultNamespace("hud/heart/full"), x, y, 9, 9);
    }

    /**
     * A check mark built from 2×2 dots: a short stroke of four going down-right, then a long
     * stroke of seven going up-right from where the first ends.
     */
    private static void check(GuiGraphics g, int x, int y, int color) {
        for (int i = 0; i < 4; i++) g.fill(x + i, y + i, x + i + 2, y + i + 2, color);
        // Starts at (x + 3, y + 3), the last dot of the first stroke, so the two strokes join at
        // the bottom point.
        for (int i = 0; i < 7; i++) g.fill(x + 3 + i, y + 3 - i, x + 5 + i, y + 5 - i, color);
    }

    /**
     * Draws a size × size X of 1-pixel diagonals, always in the same muted red whatever the
     * picture's faith colour.
     */
    private static void crossSmall(GuiGraphics g, int x, int y, int size) {
        for (int i = 0; i < size; i++) {
            g.fill(x + i, y + i, x + i + 1, y + i + 1, 0xFFD59A90);
            g.fill(x + size - i - 1, y + i, x + size - i, y + i + 1, 0xFFD59A90);
        }
    }

    /**
     * Draws a translated caption at 0.65 scale with its top-left at (x, y). The text is cut so
     * that, once scaled, it fits `width` canvas units.
     */
    private static void miniText(GuiGraphics g, Font font, String key, int x, int y, int width, int color) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(0.65f, 0.65f, 1f);
        // Keys get the cyrivan.guide.diagram. prefix. A key with no translation shows the full
        // key, which is cut to width like any other text.
        String text = Component.translatable("cyrivan.guide.diagram." + key).getString();
        // Dividing by the scale converts the canvas width into unscaled font pixels: 21 units
        // allow ⌊21 / 0.65⌋ = 32 font pixels, which shrink back to about 21.
        g.drawString(font, font.plainSubstrByWidth(text, (int) (width / 0.65f)), 0, 0, color, false);
        g.pose().popPose();
    }

    /**
     * Same as `miniText`, but x is the centre of the caption rather than its left edge.
     */
    private static void miniCenteredText(GuiGraphics g, Font font, String key, int x, int y, int width, int color) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(0.65f, 0.65f, 1f);
        String text = Component.translatable("cyrivan.guide.diagram." + key).getString();
        // After the translate, centring on 0 places the cut text's midpoint on x. The width limit
        // is applied before centring, so a long caption is trimmed at its end and the rest stays
        // centred.
        centered(g, font, font.plainSubstrByWidth(text, (int) (width / 0.65f)), 0, 0, color);
        g.pose().popPose();
    }

    /**
     * Draws a cached harming (`true`) or healing (`false`) potion at 1.4×, about 22 pixels, with
     * its top-left at (x, y).
     */
    private static void potion(GuiGraphics g, boolean harming, int x, int y) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(1.4f, 1.4f, 1f);
        // The lambda receives the map key, so each flag builds its own stack once and later calls
        // reuse it.
        g.renderItem(POTIONS.computeIfAbsent(harming, ignored -> PotionContents.createItemStack(
                Items.POTION, ignored ? Potions.HARMING : Potions.HEALING)), 0, 0);
        g.pose().popPose();
    }

    /**
     * Enlarges the 8×8 face area of a 64×64 skin texture to 24×24 at (x, y), with blending on only
     * for this blit.
     */
    private static void face(GuiGraphics g, ResourceLocation texture, int x, int y) {
        RenderSystem.enableBlend();
        g.blit(texture, x, y, 24, 24, 8, 8, 8, 8, 64, 64);
        RenderSystem.disableBlend();
    }

    /**
     * Draws an ability icon by id at (x, y) and `size` pixels, with a fixed dark colour passed to
     * the HUD renderer.
     */
    private static void icon(GuiGraphics g, Font font, String id, int x, int y, int size) {
        GodAbility ability = GodAbility.byId(id);
        // An id that `GodAbility.byId` does not resolve is skipped silently, leaving that spot
        // empty.
        if (ability != null) {
            GodHudRenderer.renderAbilityIcon(g, font, x, y, size, ability, 0xFF30291F);
        }
    }

    /**
     * Draws a horizontal arrow on row y from x toward its tip at the third argument, which can lie
     * on either side of x.
     */
    private static void arrow(GuiGraphics g, int x, int y, int right, int color) {
        // The shaft stops just before the larger end, and the head's first column fills the tip.
        g.fill(Math.min(x, right), y, Math.max(x, right), y + 1, color);
        // The head opens back toward the tail. For arrow(35, 32, 57) the direction is −1, so
        // pixels at x = 57, 56, 55, 54 spread ±0…3 rows and form a right-pointing chevron.
        int direction = x < right ? -1 : 1;
        for (int i = 0; i < 4; i++) {
            int xx = right + i * direction;
            g.fill(xx, y - i, xx + 1, y - i + 1, color);
            g.fill(xx, y + i, xx + 1, y + i + 1, color);
        }
    }

    /**
     * A large dark-red X of 2×2 dots covering 17×17 from (x, y), heavier than `crossSmall`.
     */
    private static void cross(GuiGraphics g, int x, int y) {
        for (int i = 0; i < 16; i++) {
            g.fill(x + i, y + i, x + i + 2, y + i + 2, 0xFF983A35);
            g.fill(x + 15 - i, y + i, x + 17 - i, y + i + 2, 0xFF983A35);
        }
    }

    /**
     * A dotted circle of 40 single pixels around (x, y). Small radii such as 2 collapse the points
     * into a tiny bubble.
     */
    private static void ring(GuiGraphics g, int x, int y, int radius, int color) {
        for (int i = 0; i < 40; i++) {
            // The points are 9° apart, and truncating each offset toward zero pulls points
            // slightly toward the centre on the left and top sides.
            double angle = i * Math.PI / 20;
            int xx = x + (int) (Math.cos(angle) * radius);
            int yy = y + (int) (Math.sin(angle) * radius);
            g.fill(xx, yy, xx + 1, yy + 1, color);
        }
    }
}
