/*
 * Undoes the fivefold airborne dig-speed penalty only for wind followers who are not grounded,
 * climbing or wet, so 1.6 becomes 8.0.
 */
package com.cyrivan.game.wind;

public final class WindMiningPolicy {
    private WindMiningPolicy() {}

    public static float restore(float speed, boolean wind, boolean grounded,
                                boolean climbing, boolean wet) {
        return wind && !grounded && !climbing && !wet ? speed * 5.0F : speed;
    }
}
