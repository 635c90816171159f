// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** One hit's cause: its damage type, the entity that dealt it directly and the one responsible. */
public class DamageSource {
    private final ResourceKey<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;
    private final Vec3 damageSourcePosition;

    public DamageSource(ResourceKey<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 position) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = position;
    }

    public DamageSource(ResourceKey<DamageType> type, Entity directEntity, Entity causingEntity) { this(type, directEntity, causingEntity, null); }
    public DamageSource(ResourceKey<DamageType> type, Vec3 position) { this(type, null, null, position); }
    public DamageSource(ResourceKey<DamageType> type, Entity entity) { this(type, entity, entity); }
    public DamageSource(ResourceKey<DamageType> type) { this(type, null, null, null); }

    public Entity getEntity() { return causingEntity; }
    public Entity getDirectEntity() { return directEntity; }
    public boolean isDirect() { return causingEntity == directEntity; }
    public DamageType type() { return DamageTypes.get(type); }
    public ResourceKey<DamageType> typeKey() { return type; }
    public String getMsgId() { return type().msgId(); }
    public float getFoodExhaustion() { return type().exhaustion(); }
    public boolean is(ResourceKey<DamageType> key) { return type == key || type.location().equals(key.location()); }

    public boolean is(TagKey<DamageType> tag) {
        if (DamageTypes.registry().isTagged(tag, type())) return true;
        java.util.Set<ResourceKey<DamageType>> members = DamageTypes.TAGS.get(tag.location());
        if (members == null) return false;
        for (ResourceKey<DamageType> k : members) if (is(k)) return true;
        return false;
    }

    /** Stand-in helper: membership in a vanilla damage-type tag by its path. */
    public boolean inVanillaTag(String path) {
        java.util.Set<ResourceKey<DamageType>> members = DamageTypes.TAGS.get(net.minecraft.resources.ResourceLocation.withDefaultNamespace(path));
        if (members == null) return false;
        for (ResourceKey<DamageType> k : members) if (is(k)) return true;
        return false;
    }

    public boolean isCreativePlayer() { return causingEntity instanceof Player player && player.getAbilities().instabuild; }

    public Component getLocalizedDeathMessage(LivingEntity victim) {
        String key = "death.attack." + getMsgId();
        Entity credit = causingEntity == null ? directEntity : causingEntity;
        // When a causing or direct entity exists, this stub always uses the ".player" key with
        // that entity's name. Minecraft uses the bare key with the entity's name there, or the
        // ".item" key when a living attacker's main-hand item has a custom name, and keeps
        // ".player" for the kill-credit case below.
        if (credit != null) return Component.translatable(key + ".player", victim.getDisplayName(), credit.getDisplayName());
        LivingEntity killer = victim.getKillCredit();
        return killer != null ? Component.translatable(key + ".player", victim.getDisplayName(), killer.getDisplayName())
                : Component.translatable(key, victim.getDisplayName());
    }

    @Override public String toString() { return "DamageSource (" + getMsgId() + ")"; }
}
