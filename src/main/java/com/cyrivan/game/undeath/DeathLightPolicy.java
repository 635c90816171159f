package com.cyrivan.game.undeath;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Pure bounded search that discounts block light reaching a position only from ignored sources. */
public final class DeathLightPolicy {
    /** Upper bound on cells visited before the search gives up and keeps the raw light. */
    public static final int MAX_CELLS = 575;

    /**
     * light is the cell's current block light, and emission is what its block emits.
     */
    public record Cell(int light, int emission, boolean ignored) {
    }

    public interface View {
        /** Returns the cell at the position, or null when it is not loaded. */
        Cell cell(BlockPos pos);

        /** Returns light blocking between two face-adjacent cells. */
        int loss(BlockPos receiver, BlockPos source, Direction towardSource);
    }

    private record Step(BlockPos pos, int loss) {
    }

    private DeathLightPolicy() {
    }

    /**
     * Returns the raw light unless the search shows the light above darknessLimit comes only from
     * ignored sources. In that case it returns the best non-ignored level, which is never below
     * darknessLimit.
     */
    public static int effectiveBlockLight(View view, BlockPos origin, int darknessLimit) {
        Cell first = view.cell(origin);
        if (first == null) {
            // An unloaded origin counts as fully lit.
            return 15;
        }
        int raw = first.light();
        if (raw <= darknessLimit) {
            return raw;
        }

        // Starting at the limit prunes any source that could not lift the origin out of darkness.
        int best = darknessLimit;
        boolean ignoredContributed = false;
        Map<BlockPos, Cell> cells = new HashMap<>();
        cells.put(origin, first);
        Map<BlockPos, Integer> losses = new HashMap<>();
        losses.put(origin, 0);
        // Cells are expanded in order of lowest accumulated loss, so the first time a cell is
        // expanded it has its smallest loss.
        PriorityQueue<Step> queue = new PriorityQueue<>(Comparator.comparingInt(Step::loss));
        queue.add(new Step(origin, 0));

        while (!queue.isEmpty()) {
            Step step = queue.remove();
            // Skips stale entries for cells later reached with a smaller loss.
            if (step.loss() != losses.get(step.pos())) {
                continue;
            }
            Cell cell = cells.get(step.pos());
            if (cell.light() - step.loss() <= best) {
                continue;
            }

            // An ignored source is noted only if its emission, after loss, would lift the origin
            // out of darkness.
            if (cell.ignored() && cell.emission() - step.loss() > darknessLimit) {
                ignoredContributed = true;
            }
            if (!cell.ignored()) {
                // Emission is capped at 15 and reduced by the path loss. For example, 14 at a loss
                // of 3 gives 11.
                best = Math.max(best, Math.min(15, cell.emission()) - step.loss());
            }
            // A non-ignored source already explains the full raw level, so no discount applies.
            if (best >= raw) {
                return raw;
            }
            // A neighbor loses at least one extra level, so exhausted beams cannot help.
            if (best + step.loss() + 1 >= 15) {
                continue;
            }

            for (Direction direction : Direction.values()) {
                BlockPos next = step.pos().relative(direction);
                // A default of 16 marks an unvisited cell. The neighbour is skipped when it was
                // already reached at no more than one step beyond this one.
                if (losses.getOrDefault(next, 16) <= step.loss() + 1) {
                    continue;
                }
                Cell candidate = cells.get(next);
                if (candidate == null) {
                    // Hitting the cell cap or an unloaded neighbour stops the search with raw
                    // light, so an uncertain result never reports less light.
                    if (cells.size() >= MAX_CELLS) {
                        return raw;
                    }
                    candidate = view.cell(next);
                    if (candidate == null) {
                        return raw;
                    }
                    cells.put(next, candidate);
                }
                // Vanilla brightness itself loses at least one level per block.
                if (candidate.light() - step.loss() - 1 <= best) {
                    continue;
                }
                int loss = step.loss() + Math.max(1, view.loss(step.pos(), next, direction));
                if (candidate.light() - loss > best && losses.getOrDefault(next, 16) > loss) {
                    losses.put(next, loss);
                    queue.add(new Step(next, loss));
                }
            }
        }

        // If no ignored source could have lit the origin, the raw light stands.
        return ignoredContributed ? best : raw;
    }
}
