// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** A mob with an age: negative while a baby. */
public abstract class AgeableMob extends PathfinderMob {
    protected int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    public int getAge() { return this.age; }

    public void setAge(int age) { this.age = age; }

    @Override
    public boolean isBaby() { return this.age < 0; }

    public void setBaby(boolean baby) { this.setAge(baby ? -24000 : 0); }

    /** A new mob of this type. */
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return this.getType().create(level) instanceof AgeableMob child ? child : null;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Age", this.age);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.age = tag.getInt("Age");
    }
}
