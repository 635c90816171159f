/*
 * Grants new servants, adopts loaded mobs and edits existing servants for a player who follows
 * Death, working on either a live loaded minion or a dormant NBT entry in world data. Each public
 * path checks alignment first, and give and adopt also check roster capacity. It then builds a
 * detached preview Mob from copied NBT, applies the requested change to that preview, and only
 * then writes a compressed backup before touching world data or the live mob. Rule breaks surface
 * as IllegalArgumentException with a player-facing message, and file failures as IOException.
 */
package com.cyrivan.game.undeath;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.network.undeath.UndeathMinionVisualPacket;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Administration for saved underworld servants. All validation and serialization
 * completes into local NBT before a backup or save-data change.
 */
public final class UndeathSummonAdmin {
    private UndeathSummonAdmin() {
    }

    /**
     * Reads the owner's alignment from saved data and throws if it is absent or belongs to any god
     * other than UNDEATH; the alignment is returned because capacity needs it for the roster
     * limit.
     */
    public static CyriVanSavedData.DivineAlignment requireDeath(ServerPlayer owner) {
        CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(owner.serverLevel())
                .getAlignment(owner.getUUID()).orElse(null);
        require(alignment != null && alignment.godType() == GodType.UNDEATH,
                "The recipient must already follow Death. No faith was changed.");
        return alignment;
    }

    public static UUID give(ServerPlayer owner, ResourceLocation typeId, int level, double xpMultiplier,
                            String name, String actor) throws IOException {
        // Capacity is checked before anything is created, so a full roster fails without side
        // effects.
        capacity(owner);
        require(BuiltInRegistries.ENTITY_TYPE.containsKey(typeId), "Unknown entity type: " + typeId);
        // create may yield null; the instanceof test on the next line rejects null as well as
        // non-mob entities.
        Entity created = BuiltInRegistries.ENTITY_TYPE.get(typeId).create(owner.serverLevel());
        require(created instanceof Mob, "Only living mob types can become servants.");
        Mob mob = (Mob) created;
        // The fresh UUID is the key that later edit calls match against entry.entityId(), and it
        // is the value returned.
        mob.setUUID(UUID.randomUUID());
        prepare(mob, owner);
        // Level is set before the multiplier; each setNumber call recomputes stats and rescales
        // health by the previous fraction.
        setNumber(mob, "level", level);
        setNumber(mob, "xp_multiplier", xpMultiplier);
        mob.setCustomName(name == null
                ? Component.translatable("cyrivan.minion.name", mob.getType().getDescription())
                : literalName(name));
        // Health is filled after all stat recalculation, because setNumber only preserved the
        // earlier fraction.
        mob.setHealth(mob.getMaxHealth());
        CompoundTag entry = GodUndeathLogic.createDormantUndeathMinionTag(mob);
        // The new entry itself is recorded as the selected data, and the roster snapshot in the
        // backup is taken before the entry is added.
        backup(owner, actor, "give " + typeId, entry);
        // The mob is never added to a level; it exists only as a manually stored entry with no
        // revive tick.
        world(owner).addDormantUndeathMinion(new CyriVanWorldData.DormantUndeathMinion(
                owner.getUUID(), owner.level().dimension(), entry, 0L, true));
        GodUndeathLogic.recountOwnedUndeathMinions(owner);
        return mob.getUUID();
    }

    /**
     * Turns an existing loaded, unowned mob into a stored servant and removes the original from
     * the world.
     */
    public static UUID adopt(ServerPlayer owner, Entity selected, String actor) throws IOException {
        capacity(owner);
        require(selected instanceof Mob && selected.isAlive() && !selected.isRemoved(),
                "Select a living, loaded mob.");
        Mob mob = (Mob) selected;
        require(!mob.isPassenger() && !mob.isVehicle(),
                "Dismount it and remove its passengers first.");
        // Rejects mobs that already carry an owner key, summon origin, corpse flags or the corpse
        // tag.
        require(!mob.getPersistentData().hasUUID(GodTuning.undeathMinionOwnerKey())
                && !UndeathSummonAllegiance.hasSummonedOrigin(mob)
                && !mob.getPersistentData().getBoolean("cyrivan_undeath_native_corpse")
                && !mob.getPersistentData().getBoolean("cyrivan_undeath_detached_corpse")
                && !mob.getPersistentData().getBoolean("cyrivan_undeath_recovery_committed")
                && !mob.getTags().contains("cyrivan_undeath_corpse"),
                "Owned servants, temporary summons and corpses cannot be adopted.");
        // A UUID already present anywhere in the stored roster cannot be added a second time.
        require(world(owner).dormantUndeathMinionsView().stream().noneMatch(entry ->
                mob.getUUID().equals(entry.entityId())), "That creature already has a stored roster entry.");
        // The snapshot is taken before any change; it feeds the preview and is also what gets
        // backed up.
        CompoundTag before = raw(mob);
        // The preview is loaded from a copy and carries the saved UUID, so preparing it leaves the
        // live mob untouched.
        Mob preview = load(before, owner);
        prepare(preview, owner);
        // A multiplier of 1 is written only when none exists, so an existing multiplier survives
        // adoption.
        if (!preview.getPersistentData().contains(GodTuning.undeathMinionExperienceMultiplierKey())) {
            preview.getPersistentData().putDouble(GodTuning.undeathMinionExperienceMultiplierKey(), 1D);
        }
        GodUndeathLogic.initializeUndeathMinionStats(preview);
        CompoundTag entry = GodUndeathLogic.createDormantUndeathMinionTag(preview);
        backup(owner, actor, "adopt " + mob.getUUID(), before);
        world(owner).addDormantUndeathMinion(new CyriVanWorldData.DormantUndeathMinion(owner.getUUID(),
                mob.level().dimension(), entry, 0L, true));
        // The original is discarded only after the backup and roster insert succeed, so a failed
        // write leaves it in the world.
        mob.discard();
        GodUndeathLogic.recountOwnedUndeathMinions(owner);
        return preview.getUUID();
    }

    /**
     * Stamps the owner key, clears invulnerability and no-AI, and marks the mob persistent so it
     * is not despawned.
     */
    private static void prepare(Mob mob, ServerPlayer owner) {
        mob.getPersistentData().putUUID(GodTuning.undeathMinionOwnerKey(), owner.getUUID());
        mob.setInvulnerable(false);
        mob.setNoAi(false);
        mob.setPersistenceRequired();
    }

    public static void number(ServerPlayer owner, UUID uuid, String stat, double value,
                              String actor) throws IOException {
        edit(owner, uuid, actor, "set " + stat + " " + value, mob -> setNumber(mob, stat, value), false);
    }

    public static void rename(ServerPlayer owner, UUID uuid, String name, String actor) throws IOException {
        Component component = literalName(name);
        edit(owner, uuid, actor, "rename " + name, mob -> mob.setCustomName(component), false);
    }

    /**
     * Heal passes true so a stored entry's pending revive tick is reset to zero.
     */
    public static void heal(ServerPlayer owner, UUID uuid, String actor) throws IOException {
        edit(owner, uuid, actor, "heal", mob -> mob.setHealth(mob.getMaxHealth()), true);
    }

    public static void equip(ServerPlayer owner, UUID uuid, EquipmentSlot slot, ItemStack desired,
                             String actor) throws IOException {
        require(slot != EquipmentSlot.BODY, "Use a hand or ordinary armor slot.");
        // The stack is reduced to one item, and each application receives its own copy because
        // edit may apply the change twice, once to the preview and once to the live mob.
        ItemStack copy = desired.copy();
        if (!copy.isEmpty()) {
            copy.setCount(1);
        }
        edit(owner, uuid, actor, "equip " + slot.getName(), mob ->
                mob.setItemSlot(slot, copy.copy()), false);
    }

    /**
     * Applies one change to whichever single copy of the servant exists, loaded or stored, after
     * validating it on a preview and backing up the original.
     */
    private static void edit(ServerPlayer owner, UUID uuid, String actor, String operation,
                             Consumer<Mob> change, boolean clearRecovery) throws IOException {
        requireDeath(owner);
        MinecraftServer server = owner.serverLevel().getServer();
        List<Mob> live = UndeathMinionRegistry.loadedMinions(server, owner.getUUID()).stream()
                .filter(mob -> uuid.equals(mob.getUUID())).toList();
        List<CyriVanWorldData.DormantUndeathMinion> stored =
                world(owner).dormantUndeathMinionsFor(owner.getUUID());
        List<CyriVanWorldData.DormantUndeathMinion> dormant = stored.stream()
                .filter(entry -> uuid.equals(entry.entityId())).toList();
        // Exactly one match is required: a UUID found both loaded and stored (2) or found nowhere
        // (0) is refused.
        require(live.size() + dormant.size() == 1,
                "Select exactly one owned, loaded or stored servant. Refresh the list if it changed.");
        Mob active = live.isEmpty() ? null : live.getFirst();
        require(active == null || active.isAlive() && !active.isDeadOrDying(),
                "Wait for its death recovery to finish first.");
        CyriVanWorldData.DormantUndeathMinion old = dormant.isEmpty() ? null : dormant.getFirst();
        // The pre-change source is the stored tag for a dormant servant or a fresh snapshot of the
        // live one.
        CompoundTag lossless = active == null ? old.entityTag() : raw(active);
        Mob preview = load(lossless, owner);
        // Ownership is checked on the loaded data, not on the roster entry's owner field.
        require(preview.getPersistentData().hasUUID(GodTuning.undeathMinionOwnerKey())
                        && owner.getUUID().equals(preview.getPersistentData()
                        .getUUID(GodTuning.undeathMinionOwnerKey())),
                "The saved creature's ownership does not match. No data was changed.");
        double recoveredHealth = preview.getHealth();
        // Stored servants get their current health recomputed: with reviveAtTick 500 and game time
        // 600 they are at full health, while a tick of 0 falls through to
        // UndeathStorageRecovery.healthAt.
        if (old != null) {
            recoveredHealth = old.reviveAtTick() > 0L && old.reviveAtTick() <= now(owner)
                    ? preview.getMaxHealth() : UndeathStorageRecovery.healthAt(lossless, now(owner),
                    preview.getMaxHealth(), preview.getHealth());
            preview.setHealth((float) recoveredHealth);
        }
        // Running the change on the preview first means validation errors from setNumber or
        // literalName throw before any backup or write.
        change.accept(preview);
        CompoundTag after = GodUndeathLogic.createDormantUndeathMinionTag(preview);
        // The backup holds the pre-change data under the UUID and operation label.
        backup(owner, actor, uuid + " " + operation, lossless);
        if (active != null) {
            // If the change fails on the live mob, it is reloaded from the snapshot before the
            // error is rethrown.
            try {
                change.accept(active);
            } catch (RuntimeException failed) {
                active.load(lossless);
                throw failed;
            }
            // Players tracking the mob receive a refreshed visual state, including whether it is
            // ascended.
            PacketDistributor.sendToPlayersTrackingEntity(active, new UndeathMinionVisualPacket(
                    uuid, true, GodUndeathLogic.isAscendedUndeathMinion(active)), new CustomPacketPayload[0]);
        } else {
            // The old entry is located by equality in the same list it was read from, and the
            // whole list is written back.
            int index = stored.indexOf(old);
            stored.set(index, new CyriVanWorldData.DormantUndeathMinion(owner.getUUID(), old.dimension(),
                    after, clearRecovery ? 0L : old.reviveAtTick(), old.manuallyStored()));
            world(owner).replaceDormantUndeathMinions(owner.getUUID(), stored);
        }
        GodUndeathLogic.recountOwnedUndeathMinions(owner);
    }

    /**
     * Validates and writes one named stat, then recomputes derived stats while keeping the health
     * fraction; with 10 of 20 health, raising max health to 40 gives 20.
     */
    static void setNumber(Mob mob, String stat, double value) {
        require(Double.isFinite(value), "Enter a finite number.");
        double healthFraction = Math.max(0F, mob.getHealth() / mob.getMaxHealth());
        CompoundTag data = mob.getPersistentData();
        switch (stat) {
            case "level" -> {
                require(value >= 0D && value <= 1000D && value == Math.floor(value),
                        "Level must be a whole number from 0 to 1000.");
                // Level is stored in the kills key, and experience restarts at zero for the new
                // level.
                data.putInt(GodTuning.undeathMinionKillsKey(), (int) value);
                data.putDouble(GodTuning.undeathMinionExperienceKey(), 0D);
            }
            case "xp_multiplier" -> {
                require(value >= 0.1D && value <= 1000D, "XP multiplier must be between 0.1 and 1000.");
                data.putDouble(GodTuning.undeathMinionExperienceMultiplierKey(), value);
            }
            case "xp" -> {
                // The experience ceiling comes from the kills key already stored, so the level
                // must be set before xp.
                require(value >= 0D && value < GodUndeathLogic.getUndeathMinionNextLevelExperience(
                        data.getInt(GodTuning.undeathMinionKillsKey())),
                        "XP must be below the next-level requirement. Set level first.");
                data.putDouble(GodTuning.undeathMinionExperienceKey(), value);
            }
            case "base_health", "base_attack", "base_speed" -> {
                // Base health must be at least 1, attack and speed at least 0.001, and all at most
                // 1,000,000.
                require(value >= (stat.equals("base_health") ? 1D : 0.001D) && value <= 1_000_000D,
                        "Base stat is outside the allowed range.");
                Holder<Attribute> attribute = stat.equals("base_health") ? Attributes.MAX_HEALTH
                        : stat.equals("base_attack") ? Attributes.ATTACK_DAMAGE : Attributes.MOVEMENT_SPEED;
                require(mob.getAttribute(attribute) != null, "This mob does not expose that attribute.");
                data.putDouble(stat.equals("base_health") ? GodTuning.undeathMinionBaseHealthKey()
                        : stat.equals("base_attack") ? GodTuning.undeathMinionBaseAttackKey()
                        : GodTuning.undeathMinionBaseSpeedKey(), value);
            }
            case "health" -> {
                require(value >= 1D && value <= mob.getMaxHealth(),
                        "Health must be between 1 and the current maximum.");
                mob.setHealth((float) value);
                // Setting health returns early, so stats are not recomputed and the fraction is
                // not reapplied.
                return;
            }
            default -> throw new IllegalArgumentException("Unknown stat: " + stat);
        }
        GodUndeathLogic.initializeUndeathMinionStats(mob);
        mob.setHealth((float) Math.max(0D, Math.min(mob.getMaxHealth(), healthFraction * mob.getMaxHealth())));
    }

    private static Component literalName(String name) {
        // Null, blank and names longer than 128 characters are rejected.
        require(name != null && !name.isBlank() && name.length() <= 128,
                "Use a name between 1 and 128 characters.");
        return Component.literal(name);
    }

    private static Mob load(CompoundTag data, ServerPlayer owner) {
        CompoundTag copy = data.copy();
        // Riders are stripped so only this mob is loaded; the identity callback returns the entity
        // without adding it to a level.
        copy.remove("Passengers");
        Entity loaded = EntityType.loadEntityRecursive(copy, owner.serverLevel(), value -> value);
        require(loaded instanceof Mob, "This creature cannot be loaded. Its saved data was left untouched.");
        return (Mob) loaded;
    }

    private static CompoundTag raw(Mob mob) {
        CompoundTag data = new CompoundTag();
        mob.saveWithoutId(data);
        // saveWithoutId omits the type id, which load needs to recreate the right entity type.
        data.putString("id", EntityType.getKey(mob.getType()).toString());
        return data;
    }

    private static void capacity(ServerPlayer owner) {
        CyriVanSavedData.DivineAlignment alignment = requireDeath(owner);
        // The recount serves as the current roster size, which must stay strictly below the
        // alignment's limit.
        require(GodUndeathLogic.recountOwnedUndeathMinions(owner)
                        < GodUndeathLogic.getUndeathTotalMinionLimit(alignment),
                "The recipient's roster is full. Repair an existing entry or release an unwanted servant before granting another.");
    }

    private static long now(ServerPlayer owner) {
        // Overworld game time gives one clock for revive ticks regardless of the owner's
        // dimension.
        return owner.serverLevel().getServer().overworld().getGameTime();
    }

    private static CyriVanWorldData world(ServerPlayer owner) {
        return CyriVanWorldData.get(owner.serverLevel());
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /** Writes a backup of the selected entry and the whole roster, moved into place atomically. */
    private static void backup(ServerPlayer owner, String actor, String operation, CompoundTag selected)
            throws IOException {
        // The backup records format, owner, actor, action, wall and game time, the selected data,
        // every stored entry and every loaded minion of this owner.
        CompoundTag root = new CompoundTag();
        root.putInt("format", 1);
        root.putUUID("owner", owner.getUUID());
        root.putString("actor", actor);
        root.putString("action", operation);
        root.putLong("time", System.currentTimeMillis());
        root.putLong("gameTime", now(owner));
        root.put("selected", selected.copy());
        ListTag rosterCopy = new ListTag();
        for (CyriVanWorldData.DormantUndeathMinion minion :
                world(owner).dormantUndeathMinionsFor(owner.getUUID())) {
            CompoundTag entry = new CompoundTag();
            entry.putString("dimension", minion.dimension().location().toString());
            entry.putLong("reviveAt", minion.reviveAtTick());
            entry.putBoolean("manuallyStored", minion.manuallyStored());
            entry.put("entity", minion.entityTag());
            rosterCopy.add(entry);
        }
        root.put("stored", rosterCopy);
        ListTag activeCopy = new ListTag();
        for (Mob active : UndeathMinionRegistry.loadedMinions(
                owner.serverLevel().getServer(), owner.getUUID())) {
            CompoundTag entry = new CompoundTag();
            entry.putString("dimension", active.level().dimension().location().toString());
            entry.put("entity", raw(active));
            activeCopy.add(entry);
        }
        root.put("active", activeCopy);
        Path parent = owner.serverLevel().getServer().getWorldPath(LevelResource.ROOT)
                .resolve("cyrivan/admin-summon-backups").resolve(owner.getUUID().toString());
        Files.createDirectories(parent);
        // The temporary file sits in the target directory, so the atomic move stays on one
        // filesystem; the timestamp and random UUID keep backup names distinct.
        Path temporary = Files.createTempFile(parent, "repair-", ".tmp");
        try {
            NbtIo.writeCompressed(root, temporary);
            Files.move(temporary, parent.resolve(System.currentTimeMillis() + "-" + UUID.randomUUID() + ".nbt"),
                    StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temporary path no longer exists; on failure this removes
            // any partial file.
            Files.deleteIfExists(temporary);
        }
    }
}
