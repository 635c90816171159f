/*
 * Turns a guide entry id, the reader's faith and a god flag into a short illustrated page: an
 * ordered list of steps, each pairing a Picture with a text key. forEntry first answers the entry
 * ids shared by every faith, then passes any other id to the single helper for that faith, and
 * returns null when nothing fits. Each step renders its own title and caption as translatable
 * text, and the caption adds live key bindings chosen by its Picture. Every call builds new pages
 * holding unmodifiable lists, so calls share no state.
 */
package com.cyrivan.game.guide;

import com.cyrivan.game.alignment.GodType;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Every builder in this file passes two or three steps, though the constructor also accepts an
 * empty list; the list keeps the order in which each builder names its steps.
 */
public record GuideVisualPage(List<Step> steps) {
    /**
     * picture selects the image and, in caption(), which key bindings are passed into the text.
     * key is the middle segment of both translation keys, so two steps can share a picture but
     * show different text, as COMMAND does in undead_command.
     */
    public record Step(Picture picture, String key) {
        /**
         * For example, key "wheel" gives the title key "cyrivan.guide.visual.wheel.title". The
         * caption uses the same prefix with ".body" on the end.
         */
        public Component title() { return Component.translatable("cyrivan.guide.visual." + key + ".title"); }

        /**
         * Looks up the key's ".body" translation and passes zero to three key-binding components
         * as arguments, chosen only by the picture and never by the key. Argument order decides
         * which placeholder each binding fills: WIND_FOLD passes sneak then jump, while
         * WIND_LUNGE_HOLD passes jump then sneak, so each text must name the keys in those
         * positions.
         */
        public Component caption() {
            return switch (picture) {
                // A keybind component shows whatever key the player has bound when the text is
                // rendered, not a fixed letter, so the caption stays correct after the player
                // rebinds controls.
                case WHEEL -> Component.translatable("cyrivan.guide.visual." + key + ".body", Component.keybind("key.cyrivan.open_ability_wheel"));
                case ACTIVATE -> Component.translatable("cyrivan.guide.visual." + key + ".body", Component.keybind("key.cyrivan.activate_ability"));
                case PRAY -> Component.translatable("cyrivan.guide.visual." + key + ".body", Component.keybind("key.sneak"));
                case CORE_MODE -> Component.translatable("cyrivan.guide.visual." + key + ".body", Component.keybind("key.sneak"), Component.keybind("key.use"));
                case ROOT -> Component.translatable("cyrivan.guide.visual." + key + ".body", Component.keybind("key.sneak"));
                // Pictures that pass the same bindings share one arm. To give one of them
                // different bindings, move it into its own case; leaving it in the shared arm
                // changes nothing for it.
                case BITE, FLORA_SPIT -> Component.translatable("cyrivan.guide.visual." + key + ".body", Component.keybind("key.attack"));
                case JUMP -> Component.translatable("cyrivan.guide.visual." + key + ".body", Component.keybind("key.jump"));
                case FLORA_CRAWL, FLORA_VINE_CONTROLS, FLORA_HEDGE_CLIMB -> Component.translatable("cyrivan.guide.visual." + key + ".body", Component.keybind("key.jump"), Component.keybind("key.sneak"));
                case BRAKE, VIEW_RETURN, WATER_STRUGGLE, WIND_STRUGGLE, WIND_BRAKE, WIND_FAIRY_END -> Component.translatable("cyrivan.guide.visual." + key + ".body", Component.keybind("key.sneak"));
                case SHARED_VIEW -> Component.translatable("cyrivan.guide.visual." + key + ".body", Component.keybind("key.left"), Component.keybind("key.right"));
                case WATER_DASH, WIND_LUNGE, WIND_WINGBEAT, WIND_PRESSURE, WIND_FAIRY_ENTRY, WIND_GUARDIAN_PILOT -> Component.translatable("cyrivan.guide.visual." + key + ".body", Component.keybind("key.jump"));
                case WATER_BITE -> Component.translatable("cyrivan.guide.visual." + key + ".body", Component.keybind("key.attack"));
                // Worked example: the step (WATER_SWIM, "water_swim") produces
                // cyrivan.guide.visual.water_swim.body with jump, sneak and sprint as its first,
                // second and third arguments.
                case WATER_SWIM -> Component.translatable("cyrivan.guide.visual." + key + ".body", Component.keybind("key.jump"), Component.keybind("key.sneak"), Component.keybind("key.sprint"));
                case WATER_SADDLE -> Component.translatable("cyrivan.guide.visual." + key + ".body", Component.keybind("key.use"), Component.keybind("key.sneak"));
                case FLORA_GRAPPLE_ANCHOR, FLORA_GRAPPLE_ADVANCED -> Component.translatable("cyrivan.guide.visual." + key + ".body", Component.keybind("key.cyrivan.activate_ability"));
                case FLORA_ALIGN, FLORA_POT, FLORA_ESCAPE, WATER_SURFACE -> Component.translatable("cyrivan.guide.visual." + key + ".body", Component.keybind("key.sneak"));
                case FLORA_GRAB_GUIDE -> Component.translatable("cyrivan.guide.visual." + key + ".body", Component.keybind("key.use"));
                case FLORA_HARVEST, FLORA_SEED -> Component.translatable("cyrivan.guide.visual." + key + ".body", Component.keybind("key.sneak"), Component.keybind("key.use"));
                case WATER_BEAST, WATER_WAVE, WATER_BLOOD_TOGGLE, FIRE_BREATH_HOLD, FIRE_DASH, FIRE_DETONATE, FIRE_OVERDRIVE -> Component.translatable("cyrivan.guide.visual." + key + ".body", Component.keybind("key.cyrivan.activate_ability"));
                case FIRE_DETONATE_FALLBACK -> Component.translatable("cyrivan.guide.visual." + key + ".body", Component.keybind("key.sneak"));
                case WIND_JUMP, WIND_DASH, WIND_BLAST, WIND_SWIRL, WIND_PICKUP, WIND_PLACE -> Component.translatable("cyrivan.guide.visual." + key + ".body", Component.keybind("key.cyrivan.activate_ability"));
                case WIND_GUARDIAN_MOUNT -> Component.translatable("cyrivan.guide.visual." + key + ".body", Component.keybind("key.use"), Component.keybind("key.sneak"));
                case WIND_LUNGE_HOLD, WIND_FAIRY_STEER -> Component.translatable("cyrivan.guide.visual." + key + ".body", Component.keybind("key.jump"), Component.keybind("key.sneak"));
                case WIND_FOLD -> Component.translatable("cyrivan.guide.visual." + key + ".body", Component.keybind("key.sneak"), Component.keybind("key.jump"));
                case LIGHT_VOW_ALTAR -> Component.translatable("cyrivan.guide.visual." + key + ".body", Component.keybind("key.use"));
                case LIGHT_AURA, LIGHT_BEAM, LIGHT_WEAPON, LIGHT_PURIFY, LIGHT_HEAL, LIGHT_GUARD -> Component.translatable("cyrivan.guide.visual." + key + ".body", Component.keybind("key.cyrivan.activate_ability"));
                // These three pictures get two arguments, activate-ability then sneak. The other
                // End pictures named in caption() get only one of those bindings.
                case END_MORPH, END_RIFT_CLOSE, END_AGE_NETWORK -> Component.translatable("cyrivan.guide.visual." + key + ".body", Component.keybind("key.cyrivan.activate_ability"), Component.keybind("key.sneak"));
                case END_TALL -> Component.translatable("cyrivan.guide.visual." + key + ".body", Component.keybind("key.sneak"));
                case END_BLINK, END_SHELL_BLINK, END_ANCHOR, END_RETURN, END_BULLET, END_RIFT_MARK, END_RIFT_LINK -> Component.translatable("cyrivan.guide.visual." + key + ".body", Component.keybind("key.cyrivan.activate_ability"));
                case FUNGAL_BREATH, FUNGAL_FEAST, FUNGAL_METAMORPH, FUNGAL_HUNT, FUNGAL_BLESS_TARGET -> Component.translatable("cyrivan.guide.visual." + key + ".body", Component.keybind("key.cyrivan.activate_ability"));
                // Every picture not named above, such as SETTINGS, CAVE, FEED or COMBAT_SENSE,
                // ends up here and gets its body text with no arguments. A placeholder in that
                // text would have nothing to fill it.
                default -> Component.translatable("cyrivan.guide.visual." + key + ".body");
            };
        }
    }

    /**
     * Names the image drawn for a step and, through caption(), the key bindings its text receives.
     * A shared set comes first, then groups by prefix. LIGHT_ constants serve the LIFE faith and
     * FLORA_ constants serve PLANT.
     */
    public enum Picture {
        WHEEL, ACTIVATE, PRAY, SETTINGS, CAVE, CORE_MODE, FEED, RESERVES, CORPSE, RAISE, COMMAND, DISGUISE,
        ROOT, GROW, WET, FORM, BITE, BREATH, DETONATE, OVERDRIVE, JUMP, BRAKE, CARRY, SUN, HEAL, ALTAR, TELEPORT, ANCHOR, SHAPESHIFT,
        SPORES, FEAST, SCOURGE,
        ARMY_ROSTER, ARMY_STATS, ARMY_PARTIES, ARMY_RESERVES, GUARD_POST, STORAGE, RECOVERY, RECALL, SAFE_RELEASE, CONFIRM_RELEASE,
        MEND_BEAM, HEART_RALLY, HEART_BUFF, HEART_RANGE, COMBAT_SENSE, SHARED_VIEW, POSSESS_VIEW, VIEW_RETURN, RETURN_BODY,
        DARK_RESERVE, SOUL_LIGHT, UNDEAD_POTIONS, ASCENDED, DEATH_SETTINGS, LOYAL_SUMMONS,
        FLORA_CORE, FLORA_ALIGN, FLORA_POT, FLORA_GROWTH, FLORA_HARVEST, FLORA_CLEAR, FLORA_BLOOMLING, FLORA_CRAWL,
        FLORA_SPIT, FLORA_SEED, FLORA_GARRISON, FLORA_VINE_SURFACES, FLORA_VINE_EXTEND, FLORA_VINE_FEED, FLORA_VINE_BITE,
        FLORA_GRAPPLE_ANCHOR, FLORA_GRAPPLE_CATCH, FLORA_GRAB_GUIDE, FLORA_ESCAPE, FLORA_GRAPPLE_ADVANCED, FLORA_VINE_CONTROLS,
        FLORA_HEDGE, FLORA_HEDGE_CLIMB, FLORA_MASK, FLORA_REPAIR, FLORA_SNARE, FLORA_SNARE_CATCH, FLORA_WATER_BLOOM,
        FLORA_EXTINGUISH, FLORA_FERTILIZE, FLORA_SELF_GROW,
        WATER_RESERVE, WATER_LOGGED, WATER_BOTTLE, WATER_SURFACE, WATER_MOISTURE_SIZE, WATER_SIZE_TIERS, WATER_DOLPHIN,
        WATER_LEVIATHAN, WATER_SWIM, WATER_DASH, WATER_APPEARANCE, WATER_BITE, WATER_CARRY, WATER_CLING, WATER_STRUGGLE,
        WATER_TUG, WATER_SADDLE, WATER_BEAST, WATER_WAVE, WATER_CREST, WATER_CHARGE, WATER_ACCESS, WATER_UNDERTOW,
        WATER_UNDERTOW_ALLIES, WATER_UNDERTOW_FLOOR, WATER_BLOOD_TOGGLE, WATER_BLOOD_CONTACT, WATER_BLOOD_TARGETS,
        WATER_BLOOD_STEAL, WATER_BLOOD_HELD, WATER_BLOOD_FAITH, WATER_SANCTUARY,
        FIRE_IGNITE, FIRE_HEAL, FIRE_WATER, FIRE_EMPOWER, FIRE_BREATH_HOLD, FIRE_BREATH_RAMP, FIRE_BREATH_CHARGE,
        FIRE_BREATH_FOCUS, FIRE_BREATH_BLOCK, FIRE_DASH, FIRE_DASH_BRAND, FIRE_BRAND, FIRE_DETONATE,
        FIRE_DETONATE_FALLBACK, FIRE_DETONATE_COST, FIRE_DETONATE_FIRE, FIRE_OVERDRIVE, FIRE_OVERDRIVE_FAITH,
        FIRE_ECHO, FIRE_ARROW, FIRE_BAPTISM, FIRE_BAPTISM_BURST, FIRE_SANCTUARY, FIRE_SCORCH, FIRE_JET,
        WIND_LUNGE, WIND_ELYTRA, WIND_PRESSURE, WIND_WINGBEAT, WIND_BRAKE, WIND_FOLD, WIND_JUMP,
        WIND_LUNGE_HOLD, WIND_DASH, WIND_DASH_SPACE, WIND_BLAST, WIND_ALTITUDE, WIND_SWIRL,
        WIND_STRUGGLE, WIND_MOMENTUM, WIND_SWIRL_TARGETS, WIND_PICKUP, WIND_PLACE, WIND_PROTECTED, WIND_CLOUD,
        WIND_DISLODGE, WIND_FAIRY_ENTRY, WIND_FAIRY_STEER, WIND_FAIRY_END, WIND_BOUNDARY,
        WIND_GUARDIAN_MOUNT, WIND_GUARDIAN_PILOT,
        LIGHT_RESERVE, LIGHT_DARK, LIGHT_EMPOWER, LIGHT_SANCTUARY, LIGHT_VOW_ALTAR, LIGHT_VOW_CHOICES,
        LIGHT_MERCY, LIGHT_PROTECTION, LIGHT_PURIFICATION, LIGHT_VOW_CHANGE, LIGHT_AURA, LIGHT_AURA_ALLIES,
        LIGHT_AURA_MERCY, LIGHT_AURA_PROTECTION, LIGHT_AURA_UNDEAD, LIGHT_AURA_CURSES, LIGHT_BEAM,
        LIGHT_BEAM_MERCY, LIGHT_BEAM_PROTECTION, LIGHT_BEAM_BURN, LIGHT_BEAM_WALL, LIGHT_BEAM_TERRAIN,
        LIGHT_WEAPON, LIGHT_WEAPON_SHARE, LIGHT_WEAPON_PURIFICATION, LIGHT_WEAPON_TARGETS, LIGHT_PURIFY,
        LIGHT_PURIFY_INFECTION, LIGHT_PURIFY_TERRAIN, LIGHT_PURIFY_EFFECTS, LIGHT_PURIFY_PROTECTION, LIGHT_HEAL,
        LIGHT_HEAL_AMOUNT, LIGHT_HEAL_TARGETS, LIGHT_GUARD, LIGHT_GUARD_SHARE, LIGHT_GUARD_LIMITS,
        END_WATER, END_REACTIVE, END_VISION, END_SETTINGS,
        END_MORPH, END_TALL, END_SHELL, END_MITE, END_FORM_SPACE, END_BLINK, END_BLINK_SAFE,
        END_SHELL_BLINK, END_ANCHOR, END_RETURN, END_ANCHOR_LIMITS, END_BULLET, END_BULLET_SLOT,
        END_RIFT_MARK, END_RIFT_LINK, END_HALLWAY, END_RIFT_FIT, END_RIFT_PETS, END_RIFT_CLOSE,
        END_RULE_MENU, END_RULE_MODE, END_RULE_CATEGORIES, END_RULE_PLAYERS, END_RULE_ITEMS,
        END_RULE_SAVE, END_ALTAR, END_AGE_NETWORK, END_TERRITORY,
        FUNGAL_BREATH, FUNGAL_INFECTION, FUNGAL_PODS, FUNGAL_FEAST, FUNGAL_METAMORPH, FUNGAL_HUNT,
        FUNGAL_BLESS_TARGET, FUNGAL_BLESS_IMMUNITY, FUNGAL_BLESS_PASSAGE
    }

    /**
     * List.copyOf stores an unmodifiable list, so later changes to a caller's mutable list cannot
     * alter the page. A null list or a null element throws NullPointerException here.
     */
    public GuideVisualPage { steps = List.copyOf(steps); }

    /**
     * Shorthand that keeps the long List.of tables below readable. It adds no checks, so a null
     * picture or key is only caught later, when title() or caption() runs.
     */
    private static Step step(Picture picture, String key) { return new Step(picture, key); }

    /**
     * Returns the page for an entry id, or null when the faith is null or the faith has no page
     * for that id, so callers must handle null. welcome, first_steps and colony_care are tested
     * before any faith helper, so no helper can override them. god changes only the welcome and
     * first_steps pages.
     */
    public static GuideVisualPage forEntry(String entry, GodType faith, boolean god) {
        // This check runs before entry is read, so a null faith returns null even when entry is
        // null. With a non-null faith, entry must be non-null or entry.equals throws.
        if (faith == null) return null;
        // The third step goes by precedence. A god always gets settings, even with FUNGAL faith.
        // Otherwise FUNGAL gets FEED with fungal_food, and every other faith gets pray. Example: a
        // non-god WATER reader sees wheel, activate, pray.
        if (entry.equals("welcome")) return new GuideVisualPage(List.of(step(Picture.WHEEL,"wheel"), step(Picture.ACTIVATE,"activate"),
                god ? step(Picture.SETTINGS,"settings") : faith == GodType.FUNGAL ? step(Picture.FEED,"fungal_food") : step(Picture.PRAY,"pray")));
        if (entry.equals("first_steps")) return firstSteps(faith, god);
        // colony_care does not depend on faith or god; every non-null faith gets the same three
        // steps.
        if (entry.equals("colony_care")) return new GuideVisualPage(List.of(step(Picture.CAVE,"cave"), step(Picture.CORE_MODE,"core_mode"), step(Picture.FEED,"feed")));
        // At most one of these faith blocks can match. Each helper returns null for ids it does
        // not know, and that null falls through to the final return.
        if (faith == GodType.FUNGAL) {
            GuideVisualPage fungal = fungalEntry(entry);
            if (fungal != null) return fungal;
        }
        if (faith == GodType.UNDEATH) {
            GuideVisualPage death = deathEntry(entry);
            if (death != null) return death;
        }
        if (faith == GodType.PLANT) {
            GuideVisualPage flora = floraEntry(entry);
            if (flora != null) return flora;
        }
        if (faith == GodType.WATER) {
            GuideVisualPage water = waterEntry(entry);
            if (water != null) return water;
        }
        if (faith == GodType.FIRE) {
            GuideVisualPage fire = fireEntry(entry, god);
            if (fire != null) return fire;
        }
        if (faith == GodType.WIND) {
            GuideVisualPage wind = windEntry(entry);
            if (wind != null) return wind;
        }
        // The LIFE faith is served by the light helper, whose pictures and text keys use the
        // LIGHT_ and light_ prefixes.
        if (faith == GodType.LIFE) {
            GuideVisualPage light = lightEntry(entry);
            if (light != null) return light;
        }
        if (faith == GodType.END) {
            GuideVisualPage end = endEntry(entry);
            if (end != null) return end;
        }
        // Reached when the faith's helper has no case for the id. Example: entry "wind_jump" with
        // faith FIRE, because fireEntry has no such case.
        return null;
    }

    /**
     * For most faiths this builds two faith-specific steps and then the recovery step. Recovery
     * shows settings with start_god for a god, and pray with start_faith otherwise.
     */
    private static GuideVisualPage firstSteps(GodType faith, boolean god) {
        Step recovery = god ? step(Picture.SETTINGS, "start_god") : step(Picture.PRAY, "start_faith");
        // This switch has no default, so adding a constant to GodType stops this method from
        // compiling until a case is added for it. faith is already known to be non-null here.
        List<Step> steps = switch (faith) {
            case UNDEATH -> List.of(step(Picture.DARK_RESERVE, "start_death_darkness"), step(Picture.UNDEAD_POTIONS, "start_death_potions"), recovery);
            case PLANT -> List.of(step(Picture.FLORA_GROWTH, "start_flora_growing"), step(Picture.FLORA_EXTINGUISH, "start_flora_fire"), recovery);
            case WATER -> List.of(step(Picture.WATER_RESERVE, "start_water_reserve"), step(Picture.WATER_BOTTLE, "start_water_bottle"), recovery);
            // FIRE takes its list from fireEntry's first_steps case. That case always returns a
            // list, so calling steps() is sound, and it ends with its own god-dependent step
            // (FIRE_EMPOWER or PRAY) instead of recovery.
            case FIRE -> fireEntry("first_steps", god).steps();
            case WIND -> List.of(step(Picture.WIND_ELYTRA, "start_wind_elytra"), step(Picture.WIND_ALTITUDE, "start_wind_height"), recovery);
            case LIFE -> List.of(step(Picture.LIGHT_RESERVE, "start_light_reserve"), step(Picture.LIGHT_DARK, "start_light_darkness"), recovery);
            case END -> List.of(step(Picture.END_WATER, "start_end_water"), step(Picture.END_TALL, "start_end_space"), recovery);
            // FUNGAL gets three fixed steps and no recovery step, so the god flag has no effect on
            // this page.
            case FUNGAL -> List.of(step(Picture.CAVE,"start_fungal_dark"), step(Picture.FEED,"start_fungal_hunger"), step(Picture.RESERVES,"start_fungal_reserves"));
        };
        return new GuideVisualPage(steps);
    }

    /**
     * Fungal-only pages keyed by entry id. An unknown id makes the switch yield null, and the last
     * line turns that into a null page so forEntry falls through.
     */
    private static GuideVisualPage fungalEntry(String entryId) {
        List<Step> steps = switch (entryId) {
            case "passives" -> List.of(step(Picture.FEED,"fungal_food"), step(Picture.CAVE,"fungal_ground"));
            case "spore_burst" -> List.of(step(Picture.FUNGAL_BREATH,"fungal_breath"), step(Picture.FUNGAL_INFECTION,"fungal_infection"), step(Picture.FUNGAL_PODS,"fungal_pods"));
            case "biomass_feast" -> List.of(step(Picture.FUNGAL_FEAST,"fungal_feast_use"), step(Picture.FEED,"fungal_feast_recovery"));
            // SCOURGE is used again in hive_hunt with a different key, so one image carries two
            // captions depending on the entry.
            case "corpse_recall" -> List.of(step(Picture.FUNGAL_METAMORPH,"fungal_morph_use"), step(Picture.SCOURGE,"fungal_morph_combat"), step(Picture.CORPSE,"fungal_morph_corpses"));
            case "hive_hunt" -> List.of(step(Picture.FUNGAL_HUNT,"fungal_hunt_use"), step(Picture.SCOURGE,"fungal_hunt_limits"));
            case "fungal_blessing" -> List.of(step(Picture.FUNGAL_BLESS_TARGET,"fungal_bless_target"), step(Picture.FUNGAL_BLESS_IMMUNITY,"fungal_bless_immunity"), step(Picture.FUNGAL_BLESS_PASSAGE,"fungal_bless_passage"));
            default -> null;
        };
        // Building the page only when steps is non-null keeps the constructor's List.copyOf from
        // ever receiving null. Every helper below uses the same pattern.
        return steps == null ? null : new GuideVisualPage(steps);
    }

    /**
     * Pages for the End faith. Each has three steps except shulker_bullet, which has two. Texts
     * for END_MORPH, END_RIFT_CLOSE and END_AGE_NETWORK receive both the activate-ability and
     * sneak bindings.
     */
    private static GuideVisualPage endEntry(String entryId) {
        List<Step> steps = switch (entryId) {
            case "passives" -> List.of(step(Picture.END_WATER, "end_water"), step(Picture.END_REACTIVE, "end_reactive"), step(Picture.END_VISION, "end_vision"));
            case "end_shapeshift" -> List.of(step(Picture.END_MORPH, "end_morph"), step(Picture.END_SHELL, "end_shell"), step(Picture.END_MITE, "end_mite"));
            case "end_teleport" -> List.of(step(Picture.END_BLINK, "end_blink"), step(Picture.END_BLINK_SAFE, "end_blink_safe"), step(Picture.END_SHELL_BLINK, "end_shell_blink"));
            case "void_anchor" -> List.of(step(Picture.END_ANCHOR, "end_anchor"), step(Picture.END_RETURN, "end_return"), step(Picture.END_ANCHOR_LIMITS, "end_anchor_limits"));
            case "shulker_bullet" -> List.of(step(Picture.END_BULLET, "end_bullet"), step(Picture.END_BULLET_SLOT, "end_bullet_slot"));
            case "spatial_rift" -> List.of(step(Picture.END_RIFT_MARK, "end_rift_mark"), step(Picture.END_RIFT_LINK, "end_rift_link"), step(Picture.END_RIFT_CLOSE, "end_rift_close"));
            case "portal_rules" -> List.of(step(Picture.END_RULE_MENU, "end_rule_menu"), step(Picture.END_RULE_MODE, "end_rule_mode"), step(Picture.END_RULE_SAVE, "end_rule_save"));
            case "holy_ground" -> List.of(step(Picture.END_ALTAR, "end_altar"), step(Picture.END_AGE_NETWORK, "end_age_network"), step(Picture.END_TERRITORY, "end_territory"));
            default -> null;
        };
        return steps == null ? null : new GuideVisualPage(steps);
    }

    /**
     * Pages for the LIFE faith. LIGHT_VOW_CHOICES appears in holy_ground and in light_beam under
     * different keys, light_vows and light_beam_vows, so each entry shows its own text beside the
     * same image.
     */
    private static GuideVisualPage lightEntry(String entryId) {
        List<Step> steps = switch (entryId) {
            case "passives" -> List.of(step(Picture.LIGHT_RESERVE, "light_reserve"), step(Picture.LIGHT_DARK, "light_dark"), step(Picture.LIGHT_EMPOWER, "light_empower"));
            case "holy_ground" -> List.of(step(Picture.LIGHT_SANCTUARY, "light_sanctuary"), step(Picture.LIGHT_VOW_ALTAR, "light_vow_altar"), step(Picture.LIGHT_VOW_CHOICES, "light_vows"));
            case "life_aura" -> List.of(step(Picture.LIGHT_AURA, "light_aura"), step(Picture.LIGHT_AURA_ALLIES, "light_aura_allies"), step(Picture.LIGHT_AURA_UNDEAD, "light_aura_undead"));
            case "light_beam" -> List.of(step(Picture.LIGHT_BEAM, "light_beam"), step(Picture.LIGHT_VOW_CHOICES, "light_beam_vows"), step(Picture.LIGHT_BEAM_WALL, "light_beam_wall"));
            case "light_weapon" -> List.of(step(Picture.LIGHT_WEAPON, "light_weapon"), step(Picture.LIGHT_WEAPON_PURIFICATION, "light_weapon_purification"), step(Picture.LIGHT_WEAPON_TARGETS, "light_weapon_targets"));
            case "purify" -> List.of(step(Picture.LIGHT_PURIFY, "light_purify"), step(Picture.LIGHT_PURIFY_INFECTION, "light_purify_infection"), step(Picture.LIGHT_PURIFY_TERRAIN, "light_purify_terrain"));
            case "heal_blessing" -> List.of(step(Picture.LIGHT_HEAL, "light_heal"), step(Picture.LIGHT_HEAL_AMOUNT, "light_heal_amount"), step(Picture.LIGHT_HEAL_TARGETS, "light_heal_targets"));
            case "guardian_blessing" -> List.of(step(Picture.LIGHT_GUARD, "light_guard"), step(Picture.LIGHT_GUARD_SHARE, "light_guard_share"), step(Picture.LIGHT_GUARD_LIMITS, "light_guard_limits"));
            default -> null;
        };
        return steps == null ? null : new GuideVisualPage(steps);
    }

    /**
     * wind_jump and wind_blast end with the identical step (WIND_ALTITUDE, "wind_altitude"), so
     * editing that translation changes both pages.
     */
    private static GuideVisualPage windEntry(String entryId) {
        List<Step> steps = switch (entryId) {
            case "passives" -> List.of(step(Picture.WIND_LUNGE, "wind_lunge"), step(Picture.WIND_ELYTRA, "wind_elytra"), step(Picture.WIND_PRESSURE, "wind_pressure"));
            case "wind_jump" -> List.of(step(Picture.WIND_JUMP, "wind_jump"), step(Picture.WIND_ALTITUDE, "wind_altitude"));
            case "wind_dash" -> List.of(step(Picture.WIND_DASH, "wind_dash"), step(Picture.WIND_DASH_SPACE, "wind_dash_space"));
            case "wind_blast" -> List.of(step(Picture.WIND_BLAST, "wind_blast"), step(Picture.WIND_ALTITUDE, "wind_altitude"));
            case "wind_swirl" -> List.of(step(Picture.WIND_SWIRL, "wind_swirl"), step(Picture.WIND_STRUGGLE, "wind_struggle"), step(Picture.WIND_SWIRL_TARGETS, "wind_swirl_targets"));
            case "wind_carry" -> List.of(step(Picture.WIND_PICKUP, "wind_pickup"), step(Picture.WIND_PLACE, "wind_place"), step(Picture.WIND_PROTECTED, "wind_protected"));
            // WIND_FAIRY_STEER passes jump then sneak and WIND_GUARDIAN_MOUNT passes use then
            // sneak, so these two captions use opposite binding orders.
            case "holy_ground" -> List.of(step(Picture.WIND_FAIRY_ENTRY, "wind_fairy_entry"), step(Picture.WIND_FAIRY_STEER, "wind_fairy_steer"), step(Picture.WIND_GUARDIAN_MOUNT, "wind_guardian_mount"));
            default -> null;
        };
        return steps == null ? null : new GuideVisualPage(steps);
    }

    /**
     * god matters only in the first_steps case. forEntry reaches that case only through
     * firstSteps, because it answers first_steps itself before calling this helper.
     */
    private static GuideVisualPage fireEntry(String entryId, boolean god) {
        List<Step> steps = switch (entryId) {
            case "first_steps" -> List.of(
                    step(Picture.FIRE_WATER, "fire_start_shelter"), step(Picture.FIRE_HEAL, "fire_start_heal"),
                    god ? step(Picture.FIRE_EMPOWER, "fire_start_heat") : step(Picture.PRAY, "fire_start_faith"));
            case "passives" -> List.of(step(Picture.FIRE_IGNITE, "fire_ignite"), step(Picture.FIRE_HEAL, "fire_heal"), step(Picture.FIRE_WATER, "fire_water"));
            case "fire_breath" -> List.of(step(Picture.FIRE_BREATH_HOLD, "fire_breath_hold"), step(Picture.FIRE_BREATH_CHARGE, "fire_breath_charge"), step(Picture.FIRE_BREATH_BLOCK, "fire_breath_block"));
            case "fire_dash" -> List.of(step(Picture.FIRE_DASH, "fire_dash"), step(Picture.FIRE_DASH_BRAND, "fire_dash_brand"));
            // The detonate page pairs FIRE_DETONATE, whose text gets activate-ability, with
            // FIRE_DETONATE_FALLBACK, whose text gets sneak. FIRE_BRAND gets no binding.
            case "detonate" -> List.of(step(Picture.FIRE_BRAND, "fire_brand"), step(Picture.FIRE_DETONATE, "fire_detonate"), step(Picture.FIRE_DETONATE_FALLBACK, "fire_detonate_fallback"));
            case "fire_overdrive" -> List.of(step(Picture.FIRE_OVERDRIVE, "fire_overdrive"), step(Picture.FIRE_OVERDRIVE_FAITH, "fire_overdrive_faith"), step(Picture.FIRE_BAPTISM, "fire_baptism"));
            case "holy_ground" -> List.of(step(Picture.FIRE_SANCTUARY, "fire_sanctuary"), step(Picture.FIRE_SCORCH, "fire_scorch"), step(Picture.FIRE_JET, "fire_jet"));
            default -> null;
        };
        return steps == null ? null : new GuideVisualPage(steps);
    }

    /**
     * Water pages. The step (WATER_CHARGE, "water_charge") ends both tidal_wave and wave_control,
     * so one translation serves both pages.
     */
    private static GuideVisualPage waterEntry(String entryId) {
        List<Step> steps = switch (entryId) {
            case "passives" -> List.of(step(Picture.WATER_RESERVE,"water_reserve"), step(Picture.WATER_LOGGED,"water_logged"), step(Picture.WATER_SURFACE,"water_surface"));
            // Here WATER_BITE gets attack, WATER_SADDLE gets use then sneak, and WATER_CARRY falls
            // to caption()'s default with no binding.
            case "leviathan_care" -> List.of(step(Picture.WATER_BITE,"water_bite"), step(Picture.WATER_CARRY,"water_carry"), step(Picture.WATER_SADDLE,"water_saddle"));
            case "size_shift" -> List.of(step(Picture.WATER_SIZE_TIERS,"water_size_tiers"), step(Picture.WATER_LEVIATHAN,"water_leviathan"), step(Picture.WATER_SWIM,"water_swim"));
            case "tidal_wave" -> List.of(step(Picture.WATER_BEAST,"water_beast"), step(Picture.WATER_ACCESS,"water_access"), step(Picture.WATER_CHARGE,"water_charge"));
            case "wave_control" -> List.of(step(Picture.WATER_WAVE,"water_wave"), step(Picture.WATER_CREST,"water_crest"), step(Picture.WATER_CHARGE,"water_charge"));
            case "undertow" -> List.of(step(Picture.WATER_UNDERTOW,"water_undertow"), step(Picture.WATER_UNDERTOW_ALLIES,"water_undertow_allies"), step(Picture.WATER_UNDERTOW_FLOOR,"water_undertow_floor"));
            case "blood_sea" -> List.of(step(Picture.WATER_BLOOD_TOGGLE,"water_blood_toggle"), step(Picture.WATER_BLOOD_CONTACT,"water_blood_contact"), step(Picture.WATER_BLOOD_HELD,"water_blood_held"));
            case "holy_ground" -> List.of(step(Picture.WATER_SANCTUARY,"water_sanctuary"), step(Picture.WATER_MOISTURE_SIZE,"water_moisture_size"));
            default -> null;
        };
        return steps == null ? null : new GuideVisualPage(steps);
    }

    /**
     * Pages for the PLANT faith. FLORA_GROWTH appears in passives with flora_growth and in
     * holy_ground with flora_holy_growth, and firstSteps uses it a third time with
     * start_flora_growing.
     */
    private static GuideVisualPage floraEntry(String entryId) {
        List<Step> steps = switch (entryId) {
            case "passives" -> List.of(step(Picture.FLORA_ALIGN,"flora_align"), step(Picture.FLORA_GROWTH,"flora_growth"), step(Picture.FLORA_HARVEST,"flora_harvest"));
            case "heart_core" -> List.of(step(Picture.FLORA_CORE,"flora_core"), step(Picture.ROOT,"flora_root"), step(Picture.FLORA_BLOOMLING,"flora_bloomling"));
            // FLORA_GRAB_GUIDE is paired with the key flora_grapple_guide, not a name matching the
            // picture. Its text gets the use binding, while the anchor text gets activate-ability.
            case "vine_grapple" -> List.of(step(Picture.FLORA_GRAPPLE_ANCHOR,"flora_grapple_anchor"), step(Picture.FLORA_GRAPPLE_CATCH,"flora_grapple_catch"), step(Picture.FLORA_GRAB_GUIDE,"flora_grapple_guide"));
            case "grow_vine" -> List.of(step(Picture.FLORA_VINE_SURFACES,"flora_vine_surfaces"), step(Picture.FLORA_VINE_EXTEND,"flora_vine_extend"), step(Picture.FLORA_VINE_BITE,"flora_vine_bite"));
            case "fertilize" -> List.of(step(Picture.FLORA_FERTILIZE,"flora_fertilize"), step(Picture.FLORA_VINE_FEED,"flora_fertilize_vine"), step(Picture.FLORA_SELF_GROW,"flora_self_grow"));
            case "bramble_hedge" -> List.of(step(Picture.FLORA_HEDGE,"flora_hedge"), step(Picture.FLORA_HEDGE_CLIMB,"flora_hedge_climb"), step(Picture.FLORA_MASK,"flora_mask"));
            case "plant_snare" -> List.of(step(Picture.FLORA_SNARE,"flora_snare"), step(Picture.FLORA_SNARE_CATCH,"flora_snare_catch"));
            case "water_bloom" -> List.of(step(Picture.FLORA_WATER_BLOOM,"flora_water_bloom"), step(Picture.FLORA_EXTINGUISH,"flora_extinguish"));
            case "holy_ground" -> List.of(step(Picture.FLORA_GARRISON,"flora_garrison"), step(Picture.FLORA_SEED,"flora_seed"), step(Picture.FLORA_GROWTH,"flora_holy_growth"));
            default -> null;
        };
        return steps == null ? null : new GuideVisualPage(steps);
    }

    /**
     * Pages for the UNDEATH faith. The step (SAFE_RELEASE, "death_store_safe") ends army_care,
     * store_minions and release_minion, and death_parties appears in both army_care and
     * recall_minions, so those shared texts must fit each of those pages.
     */
    private static GuideVisualPage deathEntry(String entryId) {
        List<Step> steps = switch (entryId) {
            case "army_care" -> List.of(step(Picture.ARMY_ROSTER,"death_roster"), step(Picture.ARMY_PARTIES,"death_parties"), step(Picture.SAFE_RELEASE,"death_store_safe"));
            case "passives" -> List.of(step(Picture.DARK_RESERVE,"death_darkness"), step(Picture.UNDEAD_POTIONS,"death_potions"), step(Picture.ASCENDED,"death_ascended"));
            case "deaths_grip" -> List.of(step(Picture.CORPSE,"corpse"), step(Picture.RAISE, "raise"), step(Picture.ASCENDED,"death_ascended"));
            // COMMAND appears twice with different keys, command and death_follow, giving two
            // captions over one image. MEND_BEAM does the same in undead_mend.
            case "undead_command" -> List.of(step(Picture.COMMAND,"command"), step(Picture.GUARD_POST,"death_guard"), step(Picture.COMMAND,"death_follow"));
            case "deaths_heart" -> List.of(step(Picture.HEART_RALLY,"death_heart_rally"), step(Picture.HEART_BUFF,"death_heart_buff"), step(Picture.HEART_RANGE,"death_heart_charge"));
            case "undead_mend" -> List.of(step(Picture.MEND_BEAM,"death_mend"), step(Picture.MEND_BEAM,"death_mend_rate"), step(Picture.STORAGE,"death_mend_store"));
            // In this entry SHARED_VIEW's text gets the left and right movement bindings and
            // VIEW_RETURN's text gets sneak. COMBAT_SENSE gets no arguments, both here and in
            // undead_possession.
            case "sense_minions" -> List.of(step(Picture.COMBAT_SENSE,"death_sense"), step(Picture.SHARED_VIEW,"death_view"), step(Picture.VIEW_RETURN,"death_view_return"));
            case "undead_possession" -> List.of(step(Picture.POSSESS_VIEW,"death_possess"), step(Picture.COMBAT_SENSE,"death_view_possess"), step(Picture.RETURN_BODY,"death_possess_return"));
            case "store_minions" -> List.of(step(Picture.STORAGE,"death_storage"), step(Picture.RECOVERY,"death_recovery"), step(Picture.SAFE_RELEASE,"death_store_safe"));
            // RECOVERY is paired with death_fallen here but with death_recovery in store_minions,
            // so the same image gets a different caption on each page.
            case "recall_minions" -> List.of(step(Picture.RECALL,"death_recall"), step(Picture.ARMY_PARTIES,"death_parties"), step(Picture.RECOVERY,"death_fallen"));
            case "release_minion" -> List.of(step(Picture.ARMY_ROSTER,"death_release_choose"), step(Picture.ARMY_STATS,"death_stats"), step(Picture.SAFE_RELEASE,"death_store_safe"));
            default -> null;
        };
        return steps == null ? null : new GuideVisualPage(steps);
    }
}
