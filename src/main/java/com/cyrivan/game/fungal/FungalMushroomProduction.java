package com.cyrivan.game.fungal;

/** Small and large mushroom production counts, clamped to a capacity of sixteen small units. */
public record FungalMushroomProduction(int small, int large) {
	/**
	 * small is clamped to 0..16, then large to the space left in quarters. For example, small 10
	 * allows one large and small 16 allows none.
	 */
	public FungalMushroomProduction {
		small = Math.max(0, Math.min(16, small));
		large = Math.max(0, Math.min((16 - small) / 4, large));
	}

	public FungalMushroomProduction plus(FungalMushroomProduction other) {
		// The sum is clamped again, so units over capacity are dropped.
		return new FungalMushroomProduction(small + other.small, large + other.large);
	}

	/** Items due this cycle: the large count plus the scaled small count, with the remainder spread evenly over cycles. */
	public int due(long elapsedPollTicks, int smallPollTicks, int largePollTicks) {
		// Non-positive poll ticks count as 1. Example: small 3, largePoll 5, smallPoll 4 gives
		// scaled 15, base 3, remainder 3. Elapsed 0, 1, 2, 3 add 0, 1, 1, 1, so four cycles yield
		// 15 plus four times large.
		long denominator = Math.max(1, smallPollTicks);
		long scaled = small * (long) Math.max(1, largePollTicks);
		long base = scaled / denominator;
		long remainder = scaled % denominator;
		long offset = Math.floorMod(elapsedPollTicks, denominator) * remainder;
		long next = (offset + remainder) / denominator;
		return (int) Math.min(Integer.MAX_VALUE, large + base + next - offset / denominator);
	}

	/** One quarter of this production; leftover units go to the lowest indices. */
	public FungalMushroomProduction share(int index) {
		// small 6 splits 2, 2, 1, 1 over indices 0..3, and those four shares sum to the whole.
		return new FungalMushroomProduction(small / 4 + (index < small % 4 ? 1 : 0),
				large / 4 + (index < large % 4 ? 1 : 0));
	}
}
