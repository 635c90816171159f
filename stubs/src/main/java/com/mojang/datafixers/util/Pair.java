// Stand-in of the host (DataFixerUpper): a plain replacement, written from the mod's calls.
package com.mojang.datafixers.util;

public class Pair<F, S> {
}
