/*
 * Turns spirit signals, each placed on an 8-block cell, into packed mist colours and motion for
 * any world point. Each query finds the four cell centres around the point, weights them with
 * smoothed bilinear factors, and averages colour and Flow by each corner's strength. An optional
 * terrain or surface signal and a snow or water amount are then blended in on top. Patch helpers
 * build that surface signal and wetness from a patch's own sample lattice, and pigments runs
 * sample over a 9x9 grid to give one cell's tint table.
 */
package com.cyrivan.game.spirit;

import com.cyrivan.game.alignment.FaithColors;
import com.cyrivan.game.alignment.GodType;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;

/** Terrain mist colour and motion, blended from spirit signals placed on an 8-block grid of cells. */
public final class SpiritTerrainMist {
    public static final int SILVER = 0xD0D0D0;
    private static final GodType[] FAITHS = GodType.values();
    /** Block width of one mist cell. */
    private static final int CELL = 8;
    public static final int GRID = 9;
    public static final int PIGMENTS_PER_PATCH = GRID * GRID;

    /**
     * Immutable map from packed cell key to signal; cells with no entry read as Signal.NEUTRAL,
     * whose zero strength adds nothing to a blend.
     */
    private final Map<Long, Signal> sources;

    /**
     * Each block position is reduced to its cell by floor division, so negative blocks map
     * correctly (x = -1 gives cell -1); if two positions fall in one cell, only one of their
     * signals is kept.
     */
    public SpiritTerrainMist(Map<BlockPos, Signal> sources) {
        Map<Long, Signal> indexed = new HashMap<>();
        sources.forEach((pos, signal) -> indexed.put(key(
                Math.floorDiv(pos.getX(), CELL), Math.floorDiv(pos.getZ(), CELL)), signal));
        this.sources = Map.copyOf(indexed);
    }

    public int sample(double x, double z, double snow) { return sample(x, z, snow, Signal.NEUTRAL); }
    public int sample(double x, double z, double snow, Signal terrain) {
        // Shifting by half a cell puts each cell's centre on a whole u, so at x = 12 u is 1.0 and
        // cell 1 alone decides the colour, while at x = 8 u is 0.5 and cells 0 and 1 share it
        // equally.
        double u = (x - CELL / 2.0) / CELL, v = (z - CELL / 2.0) / CELL;
        int cellX = (int) Math.floor(u), cellZ = (int) Math.floor(v);
        double su = smooth(u - cellX), sv = smooth(v - cellZ);
        Signal nw = source(cellX, cellZ), ne = source(cellX + 1, cellZ),
                sw = source(cellX, cellZ + 1), se = source(cellX + 1, cellZ + 1);
        // Colours are strength-weighted and then divided by this blended strength, so a faint
        // corner barely tints the result instead of dragging it toward its own hue.
        double strength = blend(nw.strength(), ne.strength(), sw.strength(), se.strength(), su, sv);
        double red = channel(nw, ne, sw, se, 16, su, sv, strength);
        double green = channel(nw, ne, sw, se, 8, su, sv, strength);
        double blue = channel(nw, ne, sw, se, 0, su, sv, strength);
        if (terrain.strength() > 0.0) {
            // The terrain share grows with its strength relative to the cell blend: cell strength
            // 0.3 and terrain 0.6 give t = 0.667 and a combined strength of 0.9, capped at 1.
            double t = terrain.strength() / (strength + terrain.strength());
            red = mix(red, terrain.color() >> 16 & 255, t);
            green = mix(green, terrain.color() >> 8 & 255, t);
            blue = mix(blue, terrain.color() & 255, t);
            strength = Math.min(1.0, strength + terrain.strength());
        }
        // Non-finite snow counts as none; full snow pulls the colour to the water faith colour and
        // raises strength to at least 0.9.
        double frost = Double.isFinite(snow) ? Math.clamp(snow, 0.0, 1.0) : 0.0;
        int ice = FaithColors.rgb(GodType.WATER);
        red = mix(red, ice >> 16 & 255, frost);
        green = mix(green, ice >> 8 & 255, frost);
        blue = mix(blue, ice & 255, frost);
        strength = mix(strength, Math.max(strength, 0.9), frost);
        // Packs red, green, blue and strength-as-alpha into the four bytes from high to low, so
        // red sits in the sign byte and the int may be negative.
        return (int) Math.round(red) << 24 | (int) Math.round(green) << 16
                | (int) Math.round(blue) << 8 | (int) Math.round(strength * 255.0);
    }

    public int[] pigments(int cellX, int cellZ, SpiritTerrainTrace.Patch patch) {
        int[] tint = new int[PIGMENTS_PER_PATCH];
        for (int dz = 0; dz < GRID; dz++) for (int dx = 0; dx < GRID; dx++) {
            // The nine samples per axis are one block apart (8 / 8), running from the cell's
            // origin to its far edge inclusive, so the last row and column land on the
            // neighbouring cell's first block.
            double x = dx * (double) CELL / (GRID - 1), z = dz * (double) CELL / (GRID - 1);
            tint[dz * GRID + dx] = sample(cellX * (double) CELL + x,
                    cellZ * (double) CELL + z, water(patch, x, z), surface(patch, x, z));
        }
        return tint;
    }

    /** Mist motion at a point, blended the same way as the colour in {@link #sample}. */
    public Flow flow(double x, double z, double water, Signal surface) {
        double u = (x - CELL / 2.0) / CELL, v = (z - CELL / 2.0) / CELL;
        int cellX = (int) Math.floor(u), cellZ = (int) Math.floor(v);
        double su = smooth(u - cellX), sv = smooth(v - cellZ);
        Signal nw = source(cellX, cellZ), ne = source(cellX + 1, cellZ),
                sw = source(cellX, cellZ + 1), se = source(cellX + 1, cellZ + 1);
        double strength = blend(nw.strength(), ne.strength(), sw.strength(), se.strength(), su, sv);
        Flow result = blendedFlow(nw, ne, sw, se, su, sv, strength);
        if (surface.strength() > 0.0) {
            result = result.mix(surface.flow(), surface.strength() / (strength + surface.strength()));
            strength = Math.min(1.0, strength + surface.strength());
        }
        // Motion fades toward Flow.NEUTRAL as the blended strength drops, so weak mist barely
        // moves in its faith's way; water is applied last and can override everything.
        result = Flow.NEUTRAL.mix(result, strength);
        double wet = Double.isFinite(water) ? Math.clamp(water, 0.0, 1.0) : 0.0;
        return result.mix(flow(GodType.WATER), wet);
    }

    /**
     * Inverse of the pigments layout: an offset of 3.6 blocks into the cell scales to 3.6 and
     * rounds to column 4, and points outside the cell are clamped to the edge row or column.
     */
    public static int index(double localX, double localZ, int cellX, int cellZ) {
        int pigmentX = (int) Math.round((localX - cellX * (double) CELL)
                * (GRID - 1) / (double) CELL);
        int pigmentZ = (int) Math.round((localZ - cellZ * (double) CELL)
                * (GRID - 1) / (double) CELL);
        return Math.clamp(pigmentZ, 0, GRID - 1) * GRID + Math.clamp(pigmentX, 0, GRID - 1);
    }

    /** Continuous wetness across a patch, never a hard water-cell rectangle. */
    public static double water(SpiritTerrainTrace.Patch patch, double x, double z) {
        // Positions are measured in patch sample steps and clamped to the patch; capping the
        // corner index at the last span makes the far edge use that span with a fraction of 1
        // instead of reading past it.
        int step = patch.spacing(); double u = Math.clamp(x / step, 0.0, CELL / step), v = Math.clamp(z / step, 0.0, CELL / step);
        int cx = Math.min(CELL / step - 1, (int) u), cz = Math.min(CELL / step - 1, (int) v);
        var nw = patch.sampleAt(cx * step, cz * step); var ne = patch.sampleAt((cx + 1) * step, cz * step);
        var sw = patch.sampleAt(cx * step, (cz + 1) * step); var se = patch.sampleAt((cx + 1) * step, (cz + 1) * step);
        // One unknown corner makes the whole point dry rather than blending partial data.
        if (!nw.known() || !ne.known() || !sw.known() || !se.known()) return 0.0;
        return blend(nw.water() ? 1 : 0, ne.water() ? 1 : 0, sw.water() ? 1 : 0, se.water() ? 1 : 0, smooth(u - cx), smooth(v - cz));
    }

    /** Surface mist smoothly blended from the four surrounding known patch samples. */
    public static Signal surface(SpiritTerrainTrace.Patch patch, double x, double z) {
        int step = patch.spacing(); double u = Math.clamp(x / step, 0.0, CELL / step), v = Math.clamp(z / step, 0.0, CELL / step);
        int cx = Math.min(CELL / step - 1, (int) u), cz = Math.min(CELL / step - 1, (int) v);
        var nwSample = patch.sampleAt(cx * step, cz * step); var neSample = patch.sampleAt((cx + 1) * step, cz * step);
        var swSample = patch.sampleAt(cx * step, (cz + 1) * step); var seSample = patch.sampleAt((cx + 1) * step, (cz + 1) * step);
        if (!nwSample.known() || !neSample.known() || !swSample.known() || !seSample.known()) return Signal.NEUTRAL;
        Signal nw = nwSample.surfaceMist(), ne = neSample.surfaceMist(),
                sw = swSample.surfaceMist(), se = seSample.surfaceMist();
        double su = smooth(u - cx), sv = smooth(v - cz), strength = blend(nw.strength(), ne.strength(), sw.strength(), se.strength(), su, sv);
        // Without any strength there is no colour to average, so neutral is returned rather than
        // dividing by nearly zero.
        if (strength < 1e-8) return Signal.NEUTRAL;
        int red = (int) Math.round(channel(nw, ne, sw, se, 16, su, sv, strength));
        int green = (int) Math.round(channel(nw, ne, sw, se, 8, su, sv, strength));
        int blue = (int) Math.round(channel(nw, ne, sw, se, 0, su, sv, strength));
        return new Signal(red << 16 | green << 8 | blue, strength, blendedFlow(nw, ne, sw, se, su, sv, strength));
    }

    /**
     * Two faiths get their own mist colours here; every other faith uses its general faith colour.
     */
    public static int color(GodType faith) {
        return switch (faith) {
            case WIND -> 0x8BDFC9;
            case FUNGAL -> 0x986A46;
            default -> FaithColors.rgb(faith);
        };
    }

    /** Faith-characteristic motion of the mist. */
    public static Flow flow(GodType faith) {
        // The switch has no default, so it compiles only while it names every GodType constant.
        return switch (faith) {
            case FIRE -> new Flow(0.70, 0.45, 1.00, 0.08);
            case WATER -> new Flow(0.50, 0.12, 0.00, 0.85);
            case WIND -> new Flow(1.10, 0.95, 0.30, 0.12);
            case END -> new Flow(0.20, -0.85, 0.40, 0.40);
            case LIFE -> new Flow(0.40, 0.20, 0.85, 0.18);
            case UNDEATH -> new Flow(0.12, 0.15, 0.00, 1.00);
            case PLANT -> new Flow(0.30, 0.65, 0.20, 0.50);
            case FUNGAL -> new Flow(0.18, 0.80, 0.08, 0.88);
        };
    }

    public static Signal faith(GodType faith, double strength) {
        return new Signal(color(faith), strength, flow(faith));
    }

    /**
     * Averages the colour and motion of all faiths present, weighted by strength: FIRE 0.3 and
     * WATER 0.1 give a total of 0.4 and shares of 0.75 and 0.25; totals under 0.12 give no mist.
     */
    public static Signal presence(SpiritPresence presence) {
        double total = presence.total();
        if (total < 0.12) return Signal.NEUTRAL;
        double red = 0, green = 0, blue = 0, drift = 0, curl = 0, rise = 0, settle = 0;
        for (GodType faith : FAITHS) {
            double weight = presence.strength(faith);
            if (weight <= 0) continue;
            int color = color(faith);
            red += (color >> 16 & 255) * weight; green += (color >> 8 & 255) * weight;
            blue += (color & 255) * weight; Flow motion = flow(faith); double share = weight / total;
            drift += motion.drift() * share; curl += motion.curl() * share;
            rise += motion.rise() * share; settle += motion.settle() * share;
        }
        // Colour channels are truncated rather than rounded, and the total becomes the strength,
        // which Signal caps at 1.
        return new Signal((int) (red / total) << 16 | (int) (green / total) << 8 | (int) (blue / total), total,
                new Flow(drift, curl, rise, settle));
    }

    private Signal source(int x, int z) { return sources.getOrDefault(key(x, z), Signal.NEUTRAL); }
    /**
     * Reuses block-position packing with y fixed at 0 to make one long key per cell.
     */
    private static long key(int x, int z) { return BlockPos.asLong(x, 0, z); }
    /**
     * Averages one colour byte, chosen by shift, premultiplied by each corner's strength; with no
     * strength it falls back to silver.
     */
    private static double channel(Signal nw, Signal ne, Signal sw, Signal se, int shift, double u, double v, double strength) {
        if (strength < 1e-8) return SILVER >> shift & 255;
        return blend((nw.color() >> shift & 255) * nw.strength(), (ne.color() >> shift & 255) * ne.strength(),
                (sw.color() >> shift & 255) * sw.strength(), (se.color() >> shift & 255) * se.strength(), u, v) / strength;
    }
    private static Flow blendedFlow(Signal nw, Signal ne, Signal sw, Signal se, double u, double v, double strength) {
        if (strength < 1e-8) return Flow.NEUTRAL;
        // These four weights sum to 1, because the blended strength is the same bilinear sum of
        // corner strengths that they are divided by.
        double a = (1 - u) * (1 - v) * nw.strength() / strength, b = u * (1 - v) * ne.strength() / strength,
                c = (1 - u) * v * sw.strength() / strength, d = u * v * se.strength() / strength;
        return new Flow(nw.flow().drift() * a + ne.flow().drift() * b + sw.flow().drift() * c + se.flow().drift() * d,
                nw.flow().curl() * a + ne.flow().curl() * b + sw.flow().curl() * c + se.flow().curl() * d,
                nw.flow().rise() * a + ne.flow().rise() * b + sw.flow().rise() * c + se.flow().rise() * d,
                nw.flow().settle() * a + ne.flow().settle() * b + sw.flow().settle() * c + se.flow().settle() * d);
    }
    /**
     * Smoothstep: 0 stays 0, 0.5 stays 0.5 and 1 stays 1, with zero slope at both ends so cell
     * borders show no crease.
     */
    private static double smooth(double value) { return value * value * (3.0 - 2.0 * value); }
    private static double mix(double a, double b, double t) { return a + (b - a) * t; }
    /**
     * Bilinear interpolation: first across u on the north and south edges, then across v between
     * them.
     */
    private static double blend(double nw, double ne, double sw, double se, double u, double v) {
        return mix(mix(nw, ne, u), mix(sw, se, u), v);
    }

    public record Flow(double drift, double curl, double rise, double settle) {
        public static final Flow NEUTRAL = new Flow(0.35, 0.30, 0.10, 0.55);

        public Flow {
            // Each component is clamped to its range, curl alone may be negative, and a non-finite
            // value takes NEUTRAL's value for that component.
            drift = Double.isFinite(drift) ? Math.clamp(drift, 0.0, 1.2) : 0.35;
            curl = Double.isFinite(curl) ? Math.clamp(curl, -1.0, 1.0) : 0.30;
            rise = Double.isFinite(rise) ? Math.clamp(rise, 0.0, 1.0) : 0.10;
            settle = Double.isFinite(settle) ? Math.clamp(settle, 0.0, 1.0) : 0.55;
        }

        /**
         * Amounts outside 0..1 return an endpoint unchanged instead of extrapolating.
         */
        Flow mix(Flow other, double amount) {
            if (amount <= 0.0) return this;
            if (amount >= 1.0) return other;
            return new Flow(SpiritTerrainMist.mix(drift, other.drift, amount),
                    SpiritTerrainMist.mix(curl, other.curl, amount),
                    SpiritTerrainMist.mix(rise, other.rise, amount),
                    SpiritTerrainMist.mix(settle, other.settle, amount));
        }
    }

    public record Signal(int color, double strength, Flow flow) {
        public static final Signal NEUTRAL = new Signal(SILVER, 0.0);
        public Signal(int color, double strength) { this(color, strength, Flow.NEUTRAL); }
        /**
         * Colour is cut to 24 RGB bits, strength is clamped to 0..1 with non-finite values as 0,
         * and a null flow becomes neutral motion.
         */
        public Signal { color &= 0xFFFFFF; strength = Double.isFinite(strength) ? Math.clamp(strength, 0.0, 1.0) : 0.0; flow = flow == null ? Flow.NEUTRAL : flow; }
    }
}
