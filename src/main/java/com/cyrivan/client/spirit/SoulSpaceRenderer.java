/*
 * Draws the full-screen spirit-space scene in one batch of coloured triangles, switching between a
 * dark cover pane and a separated scene according to the closing and opening counters. The public
 * draw picks the flora reveal for PLANT or the faith-specific breakthrough for every other faith,
 * then adds ability icons. drawInspection instead draws a static view of the soul, its form scaled
 * by cultivation progress. Both paths go through the private draw, which saves the GL and shader
 * state, issues every vertex into one Tesselator buffer, uploads it, and restores that state in a
 * finally block.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.client.ui.CyriVanHudState;
import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.alignment.FaithColors;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.spirit.SpiritCultivationPolicy;
import com.cyrivan.network.PlayerHudStatePacket;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.DoubleFunction;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.GL11;

/**
 * コードだけで柔らかく形が立ち上がる精神界のフルスクリーン描画。
 */
final class SoulSpaceRenderer {
    private static final int DARK = 0x10171B;

    private SoulSpaceRenderer() {
    }

    /**
     * closingが16に達してから、openingが30に達するまで精神界を分離して描く。
     */
    static boolean separate(double worldClosing, double worldOpening) {
        // Example: closing 20 with opening -1 (the inspection path) separates; the same closing
        // with opening 30 does not, so the scene hands back to the cover pane.
        return worldClosing >= 16
                && (worldOpening < 0 || worldOpening < 30);
    }

    static void draw(double closing, double opening, GodType faith,
                     int budget, int tablets, List<GodAbility> abilities) {
        // With no faith nothing is drawn at all, not even the dark pane, and no GL state is
        // touched.
        if (faith == null) {
            return;
        }
        draw(closing, opening, buffer -> {
            if (faith == GodType.PLANT) {
                SoulSpaceFloraReveal.draw(buffer, closing, budget, tablets);
            } else {
                breakthrough(buffer, closing, opening, faith);
            }
        });
        // Icons are drawn after the main batch has been uploaded, and only while the scene is
        // separated, so they sit on top of the dark pane.
        if (separate(closing, opening)) {
            SoulSpaceAbilityIcons.draw(closing, opening, faith, abilities);
        }
    }

    /**
     * 信仰ごとの本質形態が集まった光から立ち上がる演出。
     */
    private static void breakthrough(BufferBuilder out, double closing,
                                     double opening, GodType faith) {
        // Every stage factor below comes from SoulSpaceGeometry.smooth over its own closing
        // window; rise also fades out as opening moves from 0 to 23.
        int rgb = FaithColors.rgb(faith);
        int light = SoulSpaceGeometry.tint(rgb, 128);
        double gather = SoulSpaceGeometry.smooth(19, 42, closing);
        double bloom = SoulSpaceGeometry.smooth(27, 60, closing);
        double settle = SoulSpaceGeometry.smooth(59, 83, closing);
        double rise = SoulSpaceGeometry.smooth(67, 82, closing)
                * (1 - SoulSpaceGeometry.smooth(0, 23, opening));

        // 種の位置から魂の根へ向かって形が移っていく。
        Vec3 origin = SoulSpaceGeometry.SEED.lerp(
                SoulSpaceGeometry.SOUL_ROOT, settle);
        if (faith == GodType.WIND) {
            // The vertical term 0.62·sin(settle·π) is zero at settle 0 and 1 and largest at settle
            // 0.5, so the wind form arcs upward on its way to the root and lands there.
            origin = origin.add(0.17 * Math.sin(closing * 0.085) * bloom
                    * (1 - settle), 0.62 * Math.sin(settle * Math.PI), 0);
        }
        // 水の変化では、種の近くから魂の中心へ魚が泳ぐ。
        Vec3 water = SoulSpaceGeometry.SEED.add(0, 0.4, 0);
        Vec3 agreed = SoulSpaceGeometry.SOUL_CENTER;
        SoulSpaceSwim.Pose swim = faith == GodType.WATER
                ? SoulSpaceSwim.pose(water, agreed, closing) : null;
        if (swim != null) {
            // For water the swim pose replaces the settle interpolation entirely, so the fish
            // position depends only on closing.
            origin = swim.center();
        }
        for (int i = 0; i < 36; i++) {
            double angle = i * 2.399963 + closing * 0.027;
            // drift shrinks the dust cloud onto SEED as gather grows; e.g. with gather 0, mote i=5
            // sits 1.35+5·0.2 = 2.35 out and i=6 falls back to 1.35.
            double drift = (1 - gather) * (1.35 + (i % 6) * 0.2);
            Vec3 dust = SoulSpaceGeometry.SEED.add(
                    Math.cos(angle) * drift,
                    Math.sin(angle) * drift * 0.65,
                    -.6 + .32 * Math.sin(angle * 2));
            SoulSpaceGeometry.shard(out, dust, 0.009 + (i % 4) * 0.006,
                    i % 3 == 0 ? light : rgb, (int) ((1 - gather) * 164));
        }
        // The seed spark is drawn before the bloom check so it stays visible while the form has
        // not started; its size goes to zero as bloom reaches full.
        SoulSpaceGeometry.shard(out, origin, .047 * gather * (1 - bloom),
                light, 215);
        if (bloom <= 0) {
            return;
        }

        double size = 1.07;
        // Presence keeps at least 32% of bloom once settle is complete (1 - 0.68), so the element
        // motion thins out but never vanishes.
        elementMotion(out, faith, origin, rgb, closing,
                bloom * (1 - settle * .68));
        gatheredLight(out, SoulSpaceGeometry.SOUL_CENTER, rgb, closing,
                rise);
        if (swim != null) {
            swimmingWake(out, water, agreed, closing, bloom);
            // Only the water branch passes the swim pose's yaw and pitch; the LIFE, FIRE and END
            // branches pass true as their last argument, while growth covers the remaining faiths.
            SoulSpaceMotifs.fish(out, origin,
                    size * SoulSpaceGeometry.smooth(0, .8, bloom),
                    swim.yaw(), swim.pitch(), closing, bloom, 234);
        } else if (faith == GodType.LIFE) {
            SoulSpaceMotifs.prism(out, origin,
                    size * SoulSpaceGeometry.smooth(0, .8, bloom), bloom,
                    closing, 232, true);
        } else if (faith == GodType.FIRE) {
            SoulSpaceForge.draw(out, origin,
                    size * SoulSpaceGeometry.smooth(0, .8, bloom), bloom,
                    closing, 232, true);
        } else if (faith == GodType.END) {
            SoulSpaceRift.draw(out, origin,
                    size * SoulSpaceGeometry.smooth(0, .8, bloom), bloom,
                    closing, 231, true);
        } else {
            growth(out, faith, origin, bloom, size, closing, 230);
        }
        if (faith == GodType.FUNGAL) {
            // FUNGAL adds a second, smaller growth offset to one side, with its own closing window
            // and its sway shifted by 9 closing units.
            growth(out, faith, origin.add(.41, -.08, -.17),
                    SoulSpaceGeometry.smooth(40, 67, closing), .43,
                    closing + 9, 145);
        }
    }

    /** 本質形態の周りに残る風と粒子の動き。 */
    private static void elementMotion(BufferBuilder out, GodType faith,
                                      Vec3 origin, int rgb, double closing,
                                      double presence) {
        int light = SoulSpaceGeometry.tint(rgb, 117);
        int alpha = (int) (presence * 122);
        // Faiths other than WIND, FUNGAL and UNDEATH add no element motion.
        switch (faith) {
            case WIND -> {
                for (int i = 0; i < 2; i++) {
                    double phase = i * Math.PI + closing * 0.063;
                    // Two spiral ribbons half a turn apart rise about 1.23 above the origin; the
                    // second uses the lighter tint and 14 less alpha.
                    SoulSpaceGeometry.curve(out, t -> origin.add(
                            0.64 * Math.cos(phase + t * 4.9) * Math.sin(t * 2.4),
                            .06 + t * 1.23,
                            -.24 + .31 * Math.sin(phase + t * 4.9)),
                            1, 28, .027, i == 1 ? light : rgb,
                            alpha - i * 14);
                }
            }
            case FUNGAL, UNDEATH -> {
                int motes = faith == GodType.UNDEATH ? 10 : 22;
                for (int i = 0; i < motes; i++) {
                    // u runs from 0 to 1 once every 31 closing units, with each mote offset by
                    // 3.77; e.g. closing 40 and i=0 gives u = 9/31 ≈ 0.29.
                    double u = ((closing + i * 3.77) % 31) / 31;
                    double angle = i * 2.399963 + u * .6;
                    double radius = u * (.54 + (i % 4) * .14);
                    // Undeath motes sink from .31 to -.30 while fungal motes rise from .12 to 1.0;
                    // the sin(u·π) alpha fades each mote in and out over its cycle.
                    double y = faith == GodType.UNDEATH
                            ? .31 - u * .61 : .12 + u * .88;
                    Vec3 p = origin.add(Math.cos(angle) * radius, y,
                            Math.sin(angle) * radius);
                    SoulSpaceGeometry.shard(out, p,
                            .012 + (1 - u) * .016, i % 3 == 0
                                    ? light : rgb,
                            (int) (alpha * Math.sin(u * Math.PI)));
                }
            }
            default -> {
            }
        }
    }

    /** 泳ぐ魚の後ろに残り、徐々に薄れていく航跡。 */
    private static void swimmingWake(BufferBuilder out, Vec3 water, Vec3 agreed,
                                     double closing, double bloom) {
        // The wake fades in over closing 35–45 and out over 80–88.
        double entry = SoulSpaceGeometry.smooth(35, 45, closing)
                * (1 - SoulSpaceGeometry.smooth(80, 88, closing));
        for (int i = 0; i < 14; i++) {
            // Each wake point replays the swim pose 1.3 closing units further in the past; e.g. at
            // closing 40 the samples are 38.7, 37.4, 36.1 and 34.8, then 33.5 falls below 34 and
            // ends the loop with four points.
            double t = closing - (i + 1) * 1.3;
            if (t < 34 || entry <= 0) {
                break;
            }
            SoulSpaceSwim.Pose p = SoulSpaceSwim.pose(water, agreed, t);
            // fade falls linearly from 1 at the newest point to 1/14 at the oldest, shrinking and
            // dimming the trail.
            double fade = 1 - (double) i / 14;
            Vec3 trail = SoulSpaceMotifs.fishPoint(p.center(), 1.07,
                    p.yaw(), p.pitch(), t, -.78, 0, 0)
                    .add(0, .09 * Math.sin(i * 2.4), -.044 * i);
            SoulSpaceGeometry.shard(out, trail, .009 + .023 * fade,
                    i % 3 == 0 ? 0xB9F2FC : 0x538FB8,
                    (int) (180 * entry * bloom * fade));
        }
    }

    static void drawInspection(double closing, SpiritCultivationPolicy.State soul) {
        PlayerHudStatePacket hud = CyriVanHudState.current();
        GodType display = identity(hud.aligned(), hud.godId());
        // Opening is fixed at -1, so the inspection scene is separated exactly when closing is at
        // least 16.
        draw(closing, -1, buf -> inspection(buf, closing, soul, display));
    }

    /** 信仰していない場合や不明なIDではnullを返す。 */
    static GodType identity(boolean believing, String godId) {
        // Returns null when not believing, and also when byId yields no GodType for the ID.
        return believing ? GodType.byId(godId).orElse(null) : null;
    }

    /** 表示中の信仰と魂の信仰が一致する場合だけ進行度を返す。 */
    static double inspectionProgress(SpiritCultivationPolicy.State soul,
                                     GodType shownOrigin) {
        // Example: a WATER soul shown while the HUD reports FIRE gets 0, so the displayed form
        // stays at its base size.
        return shownOrigin != null && soul.faith() == shownOrigin
                ? soul.progress() : 0;
    }

    private static void draw(double closing, double opening,
                             Consumer<BufferBuilder> layout) {
        // Every piece of state changed below is captured first so the finally block can put it
        // back even if a layout callback throws.
        ShaderInstance previous = RenderSystem.getShader();
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        // The clone keeps a snapshot; without it the saved array could be the same one
        // setShaderColor writes into.
        float[] color = RenderSystem.getShaderColor().clone();
        try {
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            RenderSystem.setShaderColor(1, 1, 1, 1);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // Depth test, depth writes and culling are off so the screen-space pane and both faces
            // of every triangle draw in submission order.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();

            BufferBuilder out = Tesselator.getInstance().begin(
                    VertexFormat.Mode.TRIANGLES,
                    DefaultVertexFormat.POSITION_COLOR);
            if (separate(closing, opening)) {
                // The layout is emitted before the pane, so a partly transparent pane darkens the
                // scene drawn under it.
                layout.accept(out);
                // 分離直後と終了時に暗幕を重ねる。
                double reveal = Math.max(
                        1 - SoulSpaceGeometry.smooth(16, 27, closing),
                        SoulSpaceGeometry.smooth(21, 30, opening));
                if (reveal > 0) {
                    pane(out, DARK, (int) (reveal * 255));
                }
            } else {
                // Before separation the cover darkens over closing 1–16; after it, once opening
                // has passed 30, the cover lifts as opening goes from 30 to 46.
                double cover = closing < 16
                        ? SoulSpaceGeometry.smooth(1, 16, closing)
                        : 1 - SoulSpaceGeometry.smooth(30, 46, opening);
                if (cover > 0) {
                    pane(out, DARK, (int) (cover * 255));
                }
            }
            MeshData mesh = out.build();
            // When build yields no mesh the upload is skipped.
            if (mesh != null) {
                BufferUploader.drawWithShader(mesh);
            }
        } finally {
            if (blend) {
                RenderSystem.enableBlend();
            } else {
                RenderSystem.disableBlend();
            }
            if (depth) {
                RenderSystem.enableDepthTest();
            } else {
                RenderSystem.disableDepthTest();
            }
            if (cull) {
                RenderSystem.enableCull();
            } else {
                RenderSystem.disableCull();
            }
            RenderSystem.depthMask(depthMask);
            RenderSystem.setShader(() -> previous);
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
        }
    }

    private static void inspection(BufferBuilder out, double closing,
                                   SpiritCultivationPolicy.State soul,
                                   GodType display) {
        // Without a shown faith the scene uses a neutral grey-cyan instead of a faith colour.
        int rgb = display == null ? 0xADC7CC : FaithColors.rgb(display);
        Vec3 center = new Vec3(0, .12, -3.90);
        // 44 faint background motes, placed further back than the soul centre, turn slowly with
        // closing.
        for (int i = 0; i < 44; i++) {
            double angle = i * 2.399963 + closing * .011;
            double radius = 1.55 + (i % 8) * .29;
            Vec3 dust = center.add(Math.cos(angle) * radius,
                    Math.sin(angle) * radius * .80,
                    -1 - (i % 6) * .20);
            SoulSpaceGeometry.shard(out, dust, .010 + (i % 3) * .007,
                    rgb, 18 + (i % 6) * 8);
        }

        if (display == null) {
            // Unknown faith: three spirit curves with evenly spread phases, each drawn twice as a
            // wide faint stroke and a thin bright core, plus a pulsing centre spark, and then
            // nothing else.
            for (int i = 0; i < 3; i++) {
                double phase = i * 6.2831855f / 3f;
                SoulSpaceGeometry.curve(out,
                        t -> SoulSpaceGeometry.spirit(t, closing, phase),
                        1, 36, .063, rgb, 32);
                SoulSpaceGeometry.curve(out,
                        t -> SoulSpaceGeometry.spirit(t, closing, phase),
                        1, 36, .017, SoulSpaceGeometry.tint(rgb, 108), 145);
            }
            SoulSpaceGeometry.shard(out, SoulSpaceGeometry.SOUL_CENTER,
                    .065 + .009 * Math.sin(closing * .08), 0xFFF1BD, 214);
            return;
        }

        double strength = inspectionProgress(soul, display);
        // Full progress makes the form 1.20 instead of .98 and lowers its root by .10.
        double size = .98 + .22 * strength;
        Vec3 root = SoulSpaceGeometry.SOUL_ROOT.add(
                0, .045 * Math.sin(closing * .05) - .10 * strength, 0);
        gatheredLight(out, SoulSpaceGeometry.SOUL_CENTER, rgb, closing,
                strength);
        // Progress is fixed at 1, so growth draws the finished form; only size and root change
        // with cultivation.
        growth(out, display, root, 1, size, closing, 238);
        if (display == GodType.FUNGAL) {
            growth(out, display, root.add(.42, -.01, -.17), 1,
                    .43 * size, closing + 9, 162);
        }
    }

    private static void gatheredLight(BufferBuilder out, Vec3 center, int rgb,
                                      double closing, double strength) {
        for (int i = 0; i < 24; i++) {
            // strength acts as a count: mote i is lit only as strength passes i/24, and the loop
            // stops at the first mote whose delay is not positive.
            double delay = SoulSpaceGeometry.smooth(i / 24.0,
                    (i + 1) / 24.0, strength);
            if (delay <= 0) {
                break;
            }
            // Each mote spirals inward as its cycle advances, from radius 1.24 to .52, with alpha
            // peaking halfway through the cycle.
            double progress = (closing * 0.014 + i * .61803398875) % 1;
            double angle = i * 2.399963 + progress * 2.6;
            double radius = 1.24 - progress * .72;
            Vec3 mote = center.add(Math.cos(angle) * radius,
                    Math.sin(angle) * radius * .69,
                    -.17 + .19 * Math.sin(angle * 2));
            SoulSpaceGeometry.shard(out, mote, .015 + .018 * progress,
                    i % 4 == 0 ? SoulSpaceGeometry.tint(rgb, 115) : rgb,
                    (int) (delay * Math.sin(progress * Math.PI) * 194));
        }
    }

    private static void growth(BufferBuilder out, GodType faith, Vec3 root,
                               double progress, double size, double closing,
                               int alpha) {
        int rgb = FaithColors.rgb(faith);
        int light = SoulSpaceGeometry.tint(rgb, 115);
        // Below .005 the form would be too small to see, so nothing is emitted.
        double appear = SoulSpaceGeometry.smooth(0, .8, progress) * size;
        if (appear < .005) {
            return;
        }
        double sway = Math.sin(closing * .057) * .10;
        double turn = Math.sin(closing * .037) * .45;
        switch (faith) {
            case WIND -> SoulSpaceMotifs.feather(out, root, appear,
                    progress, closing, alpha);
            case UNDEATH -> SoulSpaceMotifs.hood(out, root, appear,
                    progress, closing, alpha);
            case WATER -> SoulSpaceMotifs.fish(out,
                    root.add(0, .40 * appear, 0), appear, turn,
                    .12 * sway, closing, progress, alpha);
            case LIFE -> SoulSpaceMotifs.prism(out, root, appear,
                    progress, closing, alpha, false);
            case FIRE -> SoulSpaceForge.draw(out, root, appear,
                    progress, closing, alpha, false);
            case END -> SoulSpaceRift.draw(out, root, appear,
                    progress, closing, alpha, false);
            case FUNGAL, PLANT -> {
                // The stem is built in local space and turned and scaled by shape; FUNGAL stems
                // are .78 tall against 1.13 for PLANT, and the .13·t² term bends them back as they
                // rise.
                DoubleFunction<Vec3> axis = t -> shape(root, appear, turn,
                        .20 * Math.sin(t * 2.6) + sway * t,
                        t * (faith == GodType.FUNGAL ? .78 : 1.13),
                        .13 * t * t);
                SoulSpaceGeometry.curve(out, axis, SoulSpaceGeometry.smooth(0, .75,
                        progress), 26, size * .043, rgb, alpha);
                int leaves = faith == GodType.FUNGAL ? 3 : 6;
                for (int i = 0; i < leaves; i++) {
                    // Leaves sit at fixed points up the stem and open one after another; each
                    // reveal window starts .105 of progress later than the previous one,
                    // alternating sides.
                    double t = .16 + .115 * i;
                    double reveal = SoulSpaceGeometry.smooth(.12 + .105 * i,
                            .34 + .105 * i, progress);
                    if (reveal <= 0) {
                        continue;
                    }
                    double width = reveal * appear * (.37 - i * .023);
                    double side = i % 2 == 0 ? 1 : -1;
                    Vec3 offset = new Vec3(side * width, width * .69,
                            -.085 * side * reveal).yRot((float) turn);
                    SoulSpaceGeometry.leaf(out, axis.apply(t), offset,
                            width * .40, light, rgb, alpha);
                }
                // The crown only appears once progress passes .65, sized by the same appear factor
                // as the stem.
                double crown = SoulSpaceGeometry.smooth(.65, 1, progress)
                        * appear;
                Vec3 tip = axis.apply(1);
                if (faith == GodType.FUNGAL && crown > 0) {
                    // The fungal cap is a fan of 14 triangles from a point raised above the stem
                    // tip down to a flattened ring around it.
                    for (int i = 0; i < 14; i++) {
                        double a = i * 6.2831855f / 14f;
                        double b = (i + 1) * 6.2831855f / 14f;
                        SoulSpaceGeometry.triangle(out, tip.add(0, .24 * crown, 0),
                                tip.add(.36 * crown * Math.cos(a), 0,
                                        .30 * crown * Math.sin(a)),
                                tip.add(.36 * crown * Math.cos(b), 0,
                                        .30 * crown * Math.sin(b)),
                                i % 3 == 0 ? light : rgb, alpha);
                    }
                } else if (faith == GodType.PLANT && crown > 0) {
                    // Plant tips get five leaves that rotate slowly with closing.
                    for (int i = 0; i < 5; i++) {
                        double a = i * 6.2831855f / 5f + closing * .019;
                        SoulSpaceGeometry.leaf(out, tip, new Vec3(.22 * Math.cos(a),
                                .18 * Math.sin(a), -.08).scale(crown),
                                crown * .073, light, rgb, alpha);
                    }
                }
            }
            // GodType values without a case here draw nothing.
            default -> {
            }
        }
    }

    private static Vec3 shape(Vec3 root, double size, double turn,
                              double x, double y, double z) {
        // Rotation about the y axis happens before scaling, so turn does not depend on size.
        return root.add(new Vec3(x, y, z).yRot((float) turn)
                .scale(size));
    }

    private static void pane(BufferBuilder out, int rgb, int alpha) {
        // One large quad at z -6, wide enough to cover the whole view, used for both the darkening
        // and the cover.
        SoulSpaceGeometry.quad(out, new Vec3(-82, -52, -6),
                new Vec3(82, -52, -6), new Vec3(82, 52, -6),
                new Vec3(-82, 52, -6), rgb, alpha);
    }
}
