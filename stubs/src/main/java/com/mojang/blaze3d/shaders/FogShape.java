// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package com.mojang.blaze3d.shaders;

public enum FogShape {
    ;
}
