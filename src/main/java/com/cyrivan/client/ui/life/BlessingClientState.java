/*
 * Keeps the chosen mode in one static field. A null argument and reset() both fall back to
 * LIGHT_WEAPON, so selected() never returns null.
 */
package com.cyrivan.client.ui.life;

import com.cyrivan.game.life.BlessingMode;

/** 保存客户端当前选中的祝福模式。 */
public final class BlessingClientState {
    private static BlessingMode selected = BlessingMode.LIGHT_WEAPON;

    private BlessingClientState() {
    }

    public static BlessingMode selected() {
        return selected;
    }

    public static void setSelected(BlessingMode mode) {
        selected = mode == null ? BlessingMode.LIGHT_WEAPON : mode;
    }

    public static void reset() {
        selected = BlessingMode.LIGHT_WEAPON;
    }
}
