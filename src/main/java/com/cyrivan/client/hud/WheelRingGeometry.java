/*
 * Draws a ring of 48 three-by-three pixel dots around the origin for a given radius and turns the
 * covered pixels into row spans, each tagged with its nearest angular segment so a renderer can
 * colour the filled part. The span list is built once per radius and cached in a concurrent map.
 */
package com.cyrivan.client.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Cached ring geometry, split into horizontal spans tagged with their segment. */
final class WheelRingGeometry {
    static final int SEGMENTS = 48;

    record Span(int x, int y, int width, int segment) {
    }

    private static final Map<Integer, List<Span>> CACHE = new ConcurrentHashMap<>();

    private WheelRingGeometry() {
    }

    static int filledSegments(double fraction) {
        // The fraction is clamped to [0, 1]: 0.5 gives 24 segments, 0.51 gives round(24.48) = 24,
        // and NaN gives 0.
        return (int) Math.round(Math.max(0.0, Math.min(1.0, fraction)) * SEGMENTS);
    }

    static List<Span> spans(int radius) {
        return CACHE.computeIfAbsent(radius, WheelRingGeometry::build);
    }

    private static List<Span> build(int radius) {
        // Each dot reaches one pixel beyond its rounded centre, so coordinates fall within ±outer;
        // adding outer maps them to grid indices 0..size-1.
        int outer = radius + 2;
        int size = outer * 2 + 1;
        boolean[][] covered = new boolean[size][size];
        for (int segment = 0; segment < SEGMENTS; segment++) {
            // Segment 0 sits at the top, and with y pointing down the segments run clockwise.
            double angle = -Math.PI / 2.0 + segment * Math.PI * 2.0 / SEGMENTS;
            int centerX = (int) Math.round(Math.cos(angle) * radius) - 1;
            int centerY = (int) Math.round(Math.sin(angle) * radius) - 1;
            for (int y = 0; y < 3; y++) {
                for (int x = 0; x < 3; x++) {
                    covered[centerY + y + outer][centerX + x + outer] = true;
                }
            }
        }

        List<Span> spans = new ArrayList<>();
        for (int y = 0; y < size; y++) {
            int x = 0;
            while (x < size) {
                if (!covered[y][x]) {
                    x++;
                    continue;
                }
                int start = x;
                // A span ends where coverage stops or where the pixel's segment changes.
                int segment = segmentAt(x - outer, y - outer);
                while (++x < size && covered[y][x] && segmentAt(x - outer, y - outer) == segment) {
                }
                // Span coordinates are relative to the ring centre.
                spans.add(new Span(start - outer, y - outer, x - start, segment));
            }
        }
        return List.copyOf(spans);
    }

    private static int segmentAt(int offsetX, int offsetY) {
        // Adding pi/2 makes straight up angle 0: offset (0, -r) gives segment 0 and (r, 0) gives
        // 12; floorMod wraps negative results and a rounded 48 back to 0.
        double angle = Math.atan2(offsetY, offsetX) + Math.PI / 2.0;
        return Math.floorMod((int) Math.round(angle * SEGMENTS / (Math.PI * 2.0)), SEGMENTS);
    }
}
