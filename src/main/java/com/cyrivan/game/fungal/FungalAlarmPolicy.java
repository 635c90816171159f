/*
 * Holds the alarm limits and the pure pursuit and search tests that FungalAlarmLogic applies.
 */
package com.cyrivan.game.fungal;

public final class FungalAlarmPolicy {
	private FungalAlarmPolicy() {
	}
	public static final int RANGE=24,PURSUIT_RANGE=48,MAX_RESPONDERS=6,MAX_CANDIDATES=24,MAX_ORDERS=128,SEARCH_TICKS=100,ORDER_TICKS=20*60;public static boolean track(boolean marked,boolean eligible,boolean sameLevel,double distanceSquared){return marked&&eligible&&sameLevel&&distanceSquared<=(double)PURSUIT_RANGE*PURSUIT_RANGE;}
	/**
	 * The search window is 100 ticks: if lastSeen is 1000, this is true through 1099 and false
	 * from 1100 on, and it is false if now is before lastSeen.
	 */
	public static boolean search(long now,long lastSeen){return now>=lastSeen&&now-lastSeen<SEARCH_TICKS;}
}
