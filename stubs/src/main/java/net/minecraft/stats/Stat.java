// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.stats;

/** One statistic: a stat type and a value of its registry (e.g. "killed" + zombie). */
public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    protected Stat(StatType<T> type, T value) { this.type = type; this.value = value; }
    public StatType<T> getType() { return type; }
    public T getValue() { return value; }
    @Override public String toString() { return "Stat{type=" + type + ", value=" + value + "}"; }
}
