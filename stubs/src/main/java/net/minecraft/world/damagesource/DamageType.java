// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.damagesource;

/** A kind of damage: its message id and the food exhaustion it causes (one object per kind). */
public final class DamageType {
    private final String msgId;
    private final float exhaustion;

    public DamageType(String msgId, float exhaustion) {
        this.msgId = msgId;
        this.exhaustion = exhaustion;
    }

    public DamageType(String msgId) { this(msgId, 0.1F); }

    public String msgId() { return msgId; }
    public float exhaustion() { return exhaustion; }
    @Override public String toString() { return "DamageType[" + msgId + "]"; }
}
