/*
 * Runs a breadth-first search over six-direction neighbours from a start until a RECEIVER cell is
 * found, spreading the work over calls to advance that each get a node budget. A search state is a
 * position plus the length of the GROUND run before it, so one block may be queued once per run
 * length. Runs over MAX_GROUND_STEPS are cut, total states stop at cellsLimit and routes at
 * pathLimit positions. validPath rechecks a stored route against the same rules.
 */
package com.cyrivan.world.block.entity.fungal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Bounded, incremental breadth-first route search towards a receiver. */
final class FungalCorpseRoute {
	static final int MAX_GROUND_STEPS = 8;

	enum Cell { BLOCKED, TERRAIN, GROUND, RECEIVER }
	/**
	 * groundBefore counts the consecutive GROUND cells ending at the predecessor; it is part of
	 * the map key.
	 */
	private record Step(BlockPos pos, int groundBefore) {}
	private record Node(Step parent, int depth) {}

	private final ArrayDeque<Step> pending = new ArrayDeque<>();
	private final Map<Step, Node> visited = new HashMap<>();
	private final int cellsLimit;
	private final int pathLimit;
	/**
	 * Stays empty until a receiver is reached; once set, advance does no more work.
	 */
	private List<BlockPos> path = List.of();

	FungalCorpseRoute(BlockPos start, int cellsLimit, int pathLimit) {
		this.cellsLimit = Math.max(1, cellsLimit);
		this.pathLimit = Math.max(1, pathLimit);
		Step begin = new Step(start.immutable(), 0);
		// The start has no parent and depth 0; depth counts moves from the start.
		visited.put(begin, new Node(null, 0));
		pending.add(begin);
	}

	boolean advance(int nodeBudget, Function<BlockPos, Cell> cellAt) {
		// Every move between neighbours is allowed.
		return advance(nodeBudget, cellAt, (from, to) -> true);
	}

	boolean advance(int nodeBudget, Function<BlockPos, Cell> cellAt, BiPredicate<BlockPos, BlockPos> canStep) {
		// Returns true once the search is over, whether found or exhausted; false means it needs
		// more budget.
		for (int spent = 0; spent < nodeBudget && !pending.isEmpty() && path.isEmpty(); spent++) {
			Step current = pending.removeFirst();
			Node node = visited.get(current);
			Cell kind = cellAt.apply(current.pos());
			int groundBefore = kind == Cell.GROUND ? current.groundBefore() + 1 : 0;
			// Only the start may be BLOCKED. The canStep test applies only to moves into a GROUND
			// cell or out of a ground run.
			if ((kind == Cell.BLOCKED && node.parent() != null) || groundBefore > MAX_GROUND_STEPS
					|| (node.parent() != null && (kind == Cell.GROUND || current.groundBefore() > 0)
					&& !canStep.test(node.parent().pos(), current.pos()))) continue;
			if (kind == Cell.RECEIVER) {
				var reversed = new ArrayList<BlockPos>();
				// Follows parent links back to the start, then reverses the list into
				// start-to-receiver order.
				for (Step cursor = current; cursor != null; cursor = visited.get(cursor).parent()) {
					reversed.add(cursor.pos());
				}
				Collections.reverse(reversed);
				path = List.copyOf(reversed);
				pending.clear();
				return true;
			}

			// With a pathLimit of 3, depths 0 and 1 expand and depth 2 does not, so a route holds
			// at most pathLimit positions.
			if (node.depth() + 1 >= pathLimit) continue;
			for (Direction direction : Direction.values()) {
				Step next = new Step(current.pos().relative(direction), groundBefore);
				// After cellsLimit states exist no new ones are added, and the queue drains.
				if (visited.size() >= cellsLimit || visited.containsKey(next)) continue;
				visited.put(next, new Node(current, node.depth() + 1));
				pending.addLast(next);
			}
		}
		return pending.isEmpty();
	}

	List<BlockPos> path() { return path; }
	int retainedCells() { return visited.size(); }

	/** Revalidates a cached route: list/distance correctness and full current walkability. */
	static boolean validPath(List<BlockPos> positions, Function<BlockPos, Cell> cellAt,
			BiPredicate<BlockPos, BlockPos> canStep) {
		// 128 caps cached routes no matter what pathLimit the search used.
		if (positions.isEmpty() || positions.size() > 128) return false;
		int groundRun = 0;
		// Starting from BLOCKED means a one-element list passes only if that element is itself the
		// RECEIVER.
		Cell previousKind = Cell.BLOCKED;
		for (int i = 0; i < positions.size(); i++) {
			Cell kind = cellAt.apply(positions.get(i));
			if (kind == Cell.BLOCKED && i != 0) return false;
			groundRun = kind == Cell.GROUND ? groundRun + 1 : 0;
			if (groundRun > MAX_GROUND_STEPS) return false;
			if (i > 0 && (positions.get(i - 1).distManhattan(positions.get(i)) != 1
					|| (kind == Cell.GROUND || previousKind == Cell.GROUND)
					&& !canStep.test(positions.get(i - 1), positions.get(i)))) return false;
			previousKind = kind;
		}
		return previousKind == Cell.RECEIVER;
	}
}
