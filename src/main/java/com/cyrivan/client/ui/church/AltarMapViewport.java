/*
 * Converts altar positions between world X/Z and screen pixels for the altar war map. View is
 * immutable: pan, zoom and center each return a new view, and its constructor repairs non-finite
 * inputs so every derived view stays usable. fit picks the starting view from the entries, and
 * gridStep picks a round spacing for grid lines. nearest hit-tests the cursor against markers,
 * circleVisible culls border outlines, and Filter cycles through and applies the entry categories.
 */
package com.cyrivan.client.ui.church;

import com.cyrivan.network.OpenAltarWarMapPacket;

import java.util.List;

/** Pure world-to-screen mapping, fitting, culling, hit-testing, and grid-step policy. */
public final class AltarMapViewport {
    public static final int MAX_BORDERS = 128;
    public static final int CIRCLE_SEGMENTS = 64;
    /********
     * Clamps the viewport scale to a finite positive range.
     */
    private static final double MIN_SCALE = 1.0E-8D;
    private static final double MAX_SCALE = 16.0D;

    private AltarMapViewport() {
    }

    /**
     * A screen rectangle in pixels with exclusive right and bottom edges; width and height never
     * drop below 1, so divisions by them stay defined.
     */
    public record Plot(int left, int top, int right, int bottom) {
        public int width() {
            return Math.max(1, right - left);
        }

        public int height() {
            return Math.max(1, bottom - top);
        }

        public double centerX() {
            return (left + right) * 0.5D;
        }

        public double centerY() {
            return (top + bottom) * 0.5D;
        }

        public boolean contains(double x, double y) {
            return x >= left && x < right && y >= top && y < bottom;
        }
    }

    /**
     * Scale is pixels per block, and world Z maps to screen Y.
     */
    public record View(double centerX, double centerZ, double scale) {
        public View {
            if (!Double.isFinite(centerX)) centerX = 0.0D;
            if (!Double.isFinite(centerZ)) centerZ = 0.0D;
            // A NaN or infinite scale becomes 1; any other value is clamped to the range MIN_SCALE
            // to MAX_SCALE.
            scale = Double.isFinite(scale) ? Math.clamp(scale, MIN_SCALE, MAX_SCALE) : 1.0D;
        }

        public double x(double worldX, Plot p) {
            return p.centerX() + (worldX - centerX) * scale;
        }

        public double y(double worldZ, Plot p) {
            return p.centerY() + (worldZ - centerZ) * scale;
        }

        public double worldX(double screenX, Plot p) {
            return centerX + (screenX - p.centerX()) / scale;
        }

        public double worldZ(double screenY, Plot p) {
            return centerZ + (screenY - p.centerY()) / scale;
        }

        /**
         * Drag deltas are in pixels, so they are divided by scale to get blocks. The center moves
         * opposite the drag, so the map follows the cursor.
         */
        public View pan(double dx, double dy) {
            return new View(centerX - dx / scale, centerZ - dy / scale, scale);
        }

        /*******
         * Scrolls anchored at the cursor so the hovered world point stays fixed.
         */
        public View zoom(double factor, double screenX, double screenY, Plot p) {
            if (!Double.isFinite(factor) || factor <= 0.0D) return this;
            // The new center is chosen so worldX(screenX) gives the same result before and after.
            // If clamping leaves the scale unchanged, the returned view has the same center too.
            double next = Math.clamp(scale * factor, MIN_SCALE, MAX_SCALE);
            return new View(
                worldX(screenX, p) - (screenX - p.centerX()) / next,
                worldZ(screenY, p) - (screenY - p.centerY()) / next,
                next);
        }

        public View center(double x, double z) {
            return new View(x, z, scale);
        }

        public double radius(int worldRadius) {
            return Math.max(0, worldRadius) * scale;
        }
    }

    /**
     * next wraps from RUINS back to ALL.
     */
    public enum Filter {
        ALL, OWN, FOREIGN, CONTESTED, RUINS;

        public Filter next() {
            return values()[(ordinal() + 1) % values().length];
        }

        public boolean includes(OpenAltarWarMapPacket.Entry e, String faith) {
            return switch (this) {
                case ALL -> true;
                // faith is the viewer's faith id, and an empty faith matches no entry under OWN.
                // Inactive entries appear only under ALL and RUINS.
                case OWN -> e.active() && !faith.isEmpty() && faith.equals(e.controllingFaithId());
                case FOREIGN -> e.active() && !e.controllingFaithId().isEmpty()
                    && !faith.equals(e.controllingFaithId());
                case CONTESTED -> e.active() && e.contested();
                case RUINS -> !e.active();
            };
        }
    }

    /*******
     * Fits every retained border; one altar centers at a sensible default scale.
     */
    public static View fit(List<OpenAltarWarMapPacket.Entry> entries, Plot plot,
        double fallbackX, double fallbackZ) {
        double minX = Double.POSITIVE_INFINITY;
        double minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxZ = maxX;
        // Inactive entries count as bare points, while active ones add their radius on every side.
        for (var e : entries) {
            double r = e.active() ? Math.max(0, e.radius()) : 0.0D;
            minX = Math.min(minX, e.pos().getX() - r);
            maxX = Math.max(maxX, e.pos().getX() + r);
            minZ = Math.min(minZ, e.pos().getZ() - r);
            maxZ = Math.max(maxZ, e.pos().getZ() + r);
        }
        // With nothing to fit, the fallback point is centered with 256 blocks across the shorter
        // plot side.
        if (entries.isEmpty()) {
            return new View(fallbackX, fallbackZ,
                Math.min(plot.width(), plot.height()) / 256.0D);
        }
        // Spans below 256 blocks are widened so a single altar is not zoomed to the cap, and 32
        // pixels of margin are kept. For example, one altar of radius 10 on a 400 by 300 plot
        // gives spans of 256 and a scale of 268/256, about 1.05.
        double spanX = Math.max(256.0D, maxX - minX);
        double spanZ = Math.max(256.0D, maxZ - minZ);
        double scale = Math.min(
            Math.max(1, plot.width() - 32) / spanX,
            Math.max(1, plot.height() - 32) / spanZ);
        return new View((minX + maxX) * 0.5D, (minZ + maxZ) * 0.5D, scale);
    }

    /**
     * Aims for roughly 64 pixels between lines, rounded up to 1, 2, 5 or 10 times a power of ten.
     * At scale 1 the desired 64 blocks becomes 100, and at scale 0.5 the desired 128 becomes 200.
     */
    public static double gridStep(double scale) {
        double desired = 64.0D / Math.max(MIN_SCALE, scale);
        double base = Math.pow(10.0D, Math.floor(Math.log10(desired)));
        double units = desired / base;
        double unit = units <= 1.0D ? 1.0D
            : units <= 2.0D ? 2.0D : units <= 5.0D ? 5.0D : 10.0D;
        return unit * base;
    }

    public static OpenAltarWarMapPacket.Entry nearest(List<OpenAltarWarMapPacket.Entry> entries,
        View view, Plot plot, double x, double y) {
        if (!plot.contains(x, y)) return null;
        OpenAltarWarMapPacket.Entry result = null;
        // This is a squared pixel distance, so only a marker within 9 pixels of the cursor is
        // picked, and the closest one wins. A cursor outside the plot picks nothing.
        double best = 81.0D;
        for (var entry : entries) {
            double dx = view.x(entry.pos().getX(), plot) - x;
            double dy = view.y(entry.pos().getZ(), plot) - y;
            double distance = dx * dx + dy * dy;
            if (distance < best) {
                best = distance;
                result = entry;
            }
        }
        return result;
    }

    /*******
     * Whether the circle's outline can cross the plot: false when the circle lies
     * wholly outside it or encloses the whole plot.
     */
    public static boolean circleVisible(double x, double y, double radius, Plot p) {
        // The closest and farthest points of the plot (edges inclusive here) give the smallest and
        // largest distances from the center. The outline crosses the plot when the radius lies
        // between them.
        double nearestX = Math.clamp(x, p.left, p.right);
        double nearestY = Math.clamp(y, p.top, p.bottom);
        double min = (x - nearestX) * (x - nearestX) + (y - nearestY) * (y - nearestY);
        double farX = Math.max(Math.abs(x - p.left), Math.abs(x - p.right));
        double farY = Math.max(Math.abs(y - p.top), Math.abs(y - p.bottom));
        return radius * radius >= min && radius * radius <= farX * farX + farY * farY;
    }
}
