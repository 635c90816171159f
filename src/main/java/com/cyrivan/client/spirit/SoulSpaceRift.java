/*
 * Draws a void rift as a strip of quads between a near and a far edge that follow a fixed zig-zag
 * centreline, then scatters star shards inside it and adds folded glass shards and edge lines
 * along both sides. The open factor derived from progress widens and deepens the strip, and every
 * point goes through rift, which turns the local point about the y axis, scales it by size and
 * offsets it from the centre. With reveal set, foldingEdges adds shards that close back in as
 * progress completes.
 */
package com.cyrivan.client.spirit;

import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.world.phys.Vec3;

/**
 * 虚空の裂け目。折りたたまれたガラス片が暗い奥行きをわずかにのぞかせる。
 */
final class SoulSpaceRift {
    private static final double[] X = {.47, .22, .18, -.06, -.10, -.27, -.54};
    private static final double[] Y = {.66, .45, .19, .03, -.18, -.39, -.55};
    /**
     * Zero width at both ends pinches the rift into points; the colour tables have six entries,
     * one per segment between the seven centreline points.
     */
    private static final double[] OPEN_WIDTH = {
            0, .068, .205, .278, .153, .056, 0
    };
    private static final int[] FAR_COLOR = {
            0x3B2A55, 0x593C71, 0x3A294F, 0x51416D, 0x322045, 0x4B315E
    };
    private static final int[] NEAR_COLOR = {
            0x7D629A, 0xA083BC, 0x6B4A99, 0x9675B1, 0x5C427E, 0x705390
    };

    private SoulSpaceRift() {
    }

    static void draw(BufferBuilder out, Vec3 feet, double size,
                     double progress, double closing, int alpha, boolean reveal) {
        double open = SoulSpaceGeometry.smooth(.15, .92, progress);
        // Before progress .15 or below a tiny size the rift is skipped entirely.
        if (open <= 0 || size <= .005) {
            return;
        }
        Vec3 center = feet.add(0, .54 * size, 0);
        double turn = .26 + .19 * Math.sin(closing * .061);
        Vec3[] near = new Vec3[X.length];
        Vec3[] far = new Vec3[X.length];
        for (int i = 0; i < X.length; i++) {
            double shimmer = 1 + .063
                    * Math.sin(closing * .074 + i * 1.18);
            double width = OPEN_WIDTH[i] * open * shimmer;
            // The depth is normalised by .278, the largest width, so the widest point gets the
            // full .14; e.g. point 2 gets .14·√(.205/.278) ≈ .12 before open is applied.
            double depth = .14 * Math.sqrt(OPEN_WIDTH[i] / .278)
                    * open;
            near[i] = rift(center, size, turn,
                    X[i] + width, Y[i], depth);
            far[i] = rift(center, size, turn,
                    X[i] - width * .89, Y[i], -depth);
        }

        for (int i = 0; i < X.length - 1; i++) {
            SoulSpaceGeometry.quad(out, far[i], near[i], near[i + 1],
                    far[i + 1], i % 2 == 0 ? 0x130D26 : 0x1A1230, alpha);
        }
        for (int i = 0; i < 28; i++) {
            // The fractional parts of fixed steps spread the 28 stars over the strip without
            // randomness, so they hold still from frame to frame.
            double u = fraction(.371 + i * .618034);
            double v = fraction(.29 + i * .75487767);
            Vec3 inside = interpolate(near, far,
                    .08 + .84 * u, .12 + .76 * v);
            double star = .68 + .32
                    * Math.sin(closing * .09 + i * 1.28);
            SoulSpaceGeometry.shard(out, inside.add(0, 0, .010),
                    (.006 + (i % 4) * .003) * size,
                    i % 4 == 0 ? 0xBAC2EC : 0x9676BE,
                    (int) (alpha * open * star * .94));
        }

        for (int i = 0; i < X.length - 1; i++) {
            // A copy of the loop index is needed because the curve lambdas cannot capture a
            // changing loop variable.
            int edge = i;
            Vec3 backTip = rift(center, size, turn,
                    X[i] - (OPEN_WIDTH[i] + .13) * open,
                    Y[i] + .021, -.25);
            Vec3 frontTip = rift(center, size, turn,
                    X[i + 1] + (OPEN_WIDTH[i + 1] + .13) * open,
                    Y[i + 1] - .031, .26);
            SoulSpaceGeometry.triangle(out, far[i], backTip, far[i + 1],
                    FAR_COLOR[i], (int) (alpha * .86));
            SoulSpaceGeometry.triangle(out, near[i], frontTip,
                    near[i + 1], NEAR_COLOR[i], (int) (alpha * .83));
            SoulSpaceGeometry.curve(out, t -> far[edge].lerp(
                    far[edge + 1], t), 1, 5, .017 * size,
                    0xBB98DF, (int) (alpha * .85));
            SoulSpaceGeometry.curve(out, t -> near[edge].lerp(
                    near[edge + 1], t), 1, 5, .013 * size,
                    0xECDDFC, alpha);
        }
        if (reveal) {
            foldingEdges(out, center, size, turn, progress,
                    closing, alpha);
        }
    }

    /** 演出時だけ、開いたガラス片が再び閉じていく。 */
    private static void foldingEdges(BufferBuilder out, Vec3 center,
                                     double size, double turn,
                                     double progress, double closing,
                                     int alpha) {
        double fold = SoulSpaceGeometry.smooth(.10, .47, progress)
                * (1 - SoulSpaceGeometry.smooth(.73, .98, progress));
        if (fold <= .005) {
            return;
        }
        for (int i = 1; i < X.length - 1; i++) {
            double side = i % 2 == 0 ? 1 : -1;
            // reach shrinks as progress rises, pulling the shards in toward the centreline while
            // fold fades them out after .73.
            double reach = .13 + (1 - progress) * .62;
            Vec3 root = rift(center, size, turn,
                    X[i] + side * reach, Y[i], -.24 * side);
            Vec3 tip = rift(center, size, turn,
                    X[i] + side * reach * 1.26, Y[i] + .15,
                    -.24 * side + .14
                            * Math.sin(closing * .12 + i));
            SoulSpaceGeometry.triangle(out, root, tip,
                    tip.add(.11 * side * size, -.054 * size,
                            .12 * size),
                    NEAR_COLOR[i - 1], (int) (alpha * fold * .79));
        }
    }

    private static Vec3 interpolate(Vec3[] near, Vec3[] far,
                                    double u, double v) {
        double row = v * (near.length - 1);
        // The segment index is clamped so v = 1 uses the last segment with t = 1; e.g. v = .5
        // gives row 3, i = 3, t = 0, which lands exactly on point 3.
        int i = Math.min(near.length - 2, (int) row);
        double t = row - i;
        return far[i].lerp(far[i + 1], t)
                .lerp(near[i].lerp(near[i + 1], t), u);
    }

    private static double fraction(double value) {
        return value - Math.floor(value);
    }

    private static Vec3 rift(Vec3 center, double size, double turn,
                              double x, double y, double z) {
        return center.add(new Vec3(x, y, z).yRot((float) turn)
                .scale(size));
    }
}
