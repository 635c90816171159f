// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package com.mojang.math;

public class Axis {
}
