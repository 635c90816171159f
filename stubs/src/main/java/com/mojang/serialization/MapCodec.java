// Stand-in of the host (DataFixerUpper): a plain replacement, written from the mod's calls.
package com.mojang.serialization;

public abstract class MapCodec<A> {
}
