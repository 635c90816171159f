// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
    public int getId() { return id; }

    @Override public boolean equals(Object o) { return o instanceof EntityDataAccessor<?> other && other.id == id; }
    @Override public int hashCode() { return id; }
}
