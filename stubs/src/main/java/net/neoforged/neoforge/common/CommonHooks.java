// Stand-in of the host (NeoForge): a plain replacement, written from the mod's calls.
package net.neoforged.neoforge.common;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Where the game hands over to the event bus; the stand-in keeps the few hooks the mod calls. */
public class CommonHooks {
    /** Posts AttackEntityEvent; false if a listener cancelled the attack. */
    public static boolean onPlayerAttackTarget(Player player, Entity target) {
        return !NeoForge.EVENT_BUS.post(new AttackEntityEvent(player, target)).isCanceled();
    }

    /** Posts LivingChangeTargetEvent and hands it back. */
    public static LivingChangeTargetEvent onLivingChangeTarget(LivingEntity entity, LivingEntity originalTarget,
            LivingChangeTargetEvent.ILivingTargetType targetType) {
        return NeoForge.EVENT_BUS.post(new LivingChangeTargetEvent(entity, originalTarget, targetType));
    }

    /**
     * Posts BlockEvent.BreakEvent for a player about to break a block. A spectator, or an
     * adventure-mode player, may not break blocks: the event is then cancelled before it is posted.
     */
    public static BlockEvent.BreakEvent fireBlockBreak(Level level, GameType gameType, ServerPlayer player, BlockPos pos, BlockState state) {
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, player);
        if (gameType == GameType.SPECTATOR || gameType == GameType.ADVENTURE) {
            event.setCanceled(true);
        }
        NeoForge.EVENT_BUS.post(event);
        return event;
    }
}
