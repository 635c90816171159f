// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** A shader uniform; the stand-in accepts values and keeps the last floats/ints set. */
public class AbstractUniform {
    /**
     * Values set here are kept for reading back through floats and ints; Minecraft's
     * AbstractUniform ignores every set and leaves storing values to Uniform.
     */
    protected float[] floats = new float[0];
    protected int[] ints = new int[0];

    public void set(float x) { floats = new float[] {x}; }
    public void set(float x, float y) { floats = new float[] {x, y}; }
    public void set(float x, float y, float z) { floats = new float[] {x, y, z}; }
    public void set(float x, float y, float z, float w) { floats = new float[] {x, y, z, w}; }
    public void set(int x) { ints = new int[] {x}; }
    public void set(int x, int y) { ints = new int[] {x, y}; }
    public void set(int x, int y, int z) { ints = new int[] {x, y, z}; }
    public void set(int x, int y, int z, int w) { ints = new int[] {x, y, z, w}; }
    public void set(float[] values) { floats = values.clone(); }
    public void set(Vector3f vector) { set(vector.x(), vector.y(), vector.z()); }
    public void set(Vector4f vector) { set(vector.x(), vector.y(), vector.z(), vector.w()); }
    public void set(Matrix4f matrix) { set(matrix.get(new float[16])); }
    public void set(Matrix3f matrix) { set(matrix.get(new float[9])); }

    public float[] floats() { return floats; }
    public int[] ints() { return ints; }
}
