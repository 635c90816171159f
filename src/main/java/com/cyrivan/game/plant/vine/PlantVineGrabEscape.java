/*
 * Counts rising edges of a per-call crouch flag, capped at REQUIRED_PRESSES, and reports escape
 * once the cap is reached.
 */
package com.cyrivan.game.plant.vine;

public final class PlantVineGrabEscape {
    public static final int REQUIRED_PRESSES = 3;

    private boolean wasCrouching;
    private int presses;

    public PlantVineGrabEscape(boolean initiallyCrouching) {
        // Seeding this means a crouch already held at creation is not counted as a press.
        wasCrouching = initiallyCrouching;
    }

    public boolean update(boolean crouching) {
        // Only off-to-on changes count, so holding crouch across many calls adds one press.
        if (crouching && !wasCrouching) {
            presses = Math.min(REQUIRED_PRESSES, presses + 1);
        }
        wasCrouching = crouching;
        return presses >= REQUIRED_PRESSES;
    }

    public int presses() {
        return presses;
    }

    public static boolean timedOut(boolean playerHeld, int age, int maximumAge) {
        return !playerHeld && age >= maximumAge;
    }
}
