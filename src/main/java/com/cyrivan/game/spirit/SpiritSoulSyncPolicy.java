package com.cyrivan.game.spirit;

import com.cyrivan.network.SpiritSoulSnapshotPacket;

/** Resends when the snapshot changes, the clock runs backwards, or the heartbeat elapses. */
public final class SpiritSoulSyncPolicy {
	public record Sent(SpiritSoulSnapshotPacket snapshot, long at) {
	}

	private SpiritSoulSyncPolicy() {
	}

	public static boolean shouldSend(Sent previous, SpiritSoulSnapshotPacket next, long now) {
		// A previous send time later than now is treated as the clock running backwards and forces
		// a send. Change detection relies on the snapshot packet's equals.
		return previous == null || now < previous.at()
				|| now - previous.at() >= SpiritSoulPolicy.HEARTBEAT_TICKS
				|| !next.equals(previous.snapshot());
	}
}
