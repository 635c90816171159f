package com.cyrivan.mixin;

public interface LeviathanMultipartPlayer {
    /**
     * The cyrivan$ prefix keeps this name from clashing with other player methods.
     */
    void cyrivan$assignLeviathanPartIds(int startingEntityId);
}
