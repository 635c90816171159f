// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.phys;

/**
 * The game's Vec2 also has constants such as ONE, and methods such as negated and distanceToSqr;
 * this stub lacks them.
 */
public class Vec2 {
    public static final Vec2 ZERO = new Vec2(0.0F, 0.0F);
    public final float x;
    public final float y;
    public Vec2(float x, float y) { this.x = x; this.y = y; }
    public Vec2 scale(float f) { return new Vec2(x * f, y * f); }
    public Vec2 add(Vec2 o) { return new Vec2(x + o.x, y + o.y); }
    public float length() { return (float) Math.sqrt(x * x + y * y); }
    public float lengthSquared() { return x * x + y * y; }
    public Vec2 normalized() { float l = length(); return l < 1.0E-4F ? ZERO : new Vec2(x / l, y / l); }
    public float dot(Vec2 o) { return x * o.x + y * o.y; }
}
