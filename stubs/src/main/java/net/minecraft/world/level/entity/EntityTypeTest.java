// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.entity;

/** Tests an entity against a class (or type) and casts it. */
public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
        return new EntityTypeTest<>() {
            @Override public T tryCast(B value) { return type.isInstance(value) ? type.cast(value) : null; }
            @Override public Class<? extends B> getBaseClass() { return type; }
        };
    }
    static <B, T extends B> EntityTypeTest<B, T> forExactClass(Class<T> type) {
        return new EntityTypeTest<>() {
            @Override public T tryCast(B value) { return value != null && value.getClass() == type ? type.cast(value) : null; }
            @Override public Class<? extends B> getBaseClass() { return type; }
        };
    }
    T tryCast(B value);
    Class<? extends B> getBaseClass();
}
