/*
 * Interface for getting and setting a player's carrier UUID.
 */
package com.cyrivan.game.water.form;

import java.util.UUID;

public interface LeviathanCapturedPlayer {

    UUID cyrivan$leviathanCarrier();

    void cyrivan$setLeviathanCarrier(UUID carrier);
}
