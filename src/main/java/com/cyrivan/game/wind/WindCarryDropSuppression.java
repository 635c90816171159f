package com.cyrivan.game.wind;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Keeps a block lifted by wind carry from dropping anything where it stood. Its contents and its
 * loot travel with the carried block (the saved block entity data), so any item the removal would
 * spill is a duplicate.
 *
 * A transfer marks a position for as long as the lift runs. Removal scopes wrap the vanilla code
 * that removes a block or pops its resources; an item entity that joins a level while the
 * innermost removal scope belongs to a transferring position is cancelled. The state is kept per
 * thread, so the client and server threads of one game never see each other's scopes.
 */
public final class WindCarryDropSuppression {
    private static final ThreadLocal<State> STATE = ThreadLocal.withInitial(State::new);

    private WindCarryDropSuppression() {
    }

    private record Site(Level level, BlockPos pos) {
    }

    private static final class State {
        // Counts, so nested transfers of one position stay active until the outermost closes.
        private final Map<Site, Integer> transfers = new HashMap<>();
        private final Deque<Site> removals = new ArrayDeque<>();
    }

    /**
     * Opens a transfer of the block at pos. Close it once the lift is done, whether or not the
     * block was removed.
     */
    public static Transfer begin(Level level, BlockPos pos) {
        Site site = new Site(level, pos.immutable());
        STATE.get().transfers.merge(site, 1, Integer::sum);
        return new Transfer(site);
    }

    /**
     * Opens a removal scope for pos. Drops spawned inside it are tied to that position.
     */
    public static Removal removal(Level level, BlockPos pos) {
        Site site = new Site(level, pos.immutable());
        STATE.get().removals.push(site);
        return new Removal(site);
    }

    /**
     * True when a resource popped at pos belongs to a block being carried, so it must not spawn.
     * Client levels never suppress.
     */
    public static boolean suppressResource(Level level, BlockPos pos) {
        return level != null && pos != null && !level.isClientSide()
                && transferring(new Site(level, pos.immutable()));
    }

    private static boolean transferring(Site site) {
        return STATE.get().transfers.containsKey(site);
    }

    /**
     * Spilled items, such as a container's contents dropped by its onRemove, are cancelled while
     * the innermost removal scope belongs to a carried block of the same level.
     */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof ItemEntity)) {
            return;
        }
        State state = STATE.get();
        Site innermost = state.removals.peek();
        if (innermost != null && innermost.level() == event.getLevel() && state.transfers.containsKey(innermost)) {
            event.setCanceled(true);
        }
    }

    public static final class Transfer implements AutoCloseable {
        private final Site site;
        private boolean closed;

        private Transfer(Site site) {
            this.site = site;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            STATE.get().transfers.computeIfPresent(site, (key, count) -> count > 1 ? count - 1 : null);
        }
    }

    public static final class Removal implements AutoCloseable {
        private final Site site;
        private boolean closed;

        private Removal(Site site) {
            this.site = site;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            // Scopes close in reverse order of opening; a scope left open by a throw further in is
            // dropped with it.
            Deque<Site> removals = STATE.get().removals;
            while (!removals.isEmpty()) {
                if (removals.pop() == site) {
                    break;
                }
            }
        }
    }
}
