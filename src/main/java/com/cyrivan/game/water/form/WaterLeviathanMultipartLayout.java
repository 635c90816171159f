/*
 * Describes the leviathan's multipart body as a fixed list of fourteen parts: segments 1 to 13 are
 * named by number and segment 14 is named tail. The overall body length is 17.5 for the god form
 * and 9.5 otherwise.
 */
package com.cyrivan.game.water.form;

import java.util.List;
import java.util.stream.IntStream;

public final class WaterLeviathanMultipartLayout {
    private static final float FOLLOWER_LENGTH = 9.5F;
    private static final float GOD_LENGTH = 17.5F;
    private static final List<PartSpec> PARTS = IntStream.rangeClosed(1, 14)
            .mapToObj(index -> new PartSpec(index == 14 ? "tail" : "segment " + index, index))
            .toList();

    private WaterLeviathanMultipartLayout() {
    }

    public static float bodyLength(boolean godForm) {
        return godForm ? GOD_LENGTH : FOLLOWER_LENGTH;
    }

    public static List<PartSpec> parts() {
        return PARTS;
    }

    public record PartSpec(String name, int segment) {
    }
}
