// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package com.mojang.blaze3d.shaders;

/** A named shader uniform. */
public class Uniform extends AbstractUniform implements AutoCloseable {
    private final String name;

    public Uniform(String name) { this.name = name; }

    public String getName() { return name; }
    public void upload() {}
    @Override public void close() {}
}
