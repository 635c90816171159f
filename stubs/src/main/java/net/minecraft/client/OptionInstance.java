// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client;

/** One option's value. */
public class OptionInstance<T> {
    private final String caption;
    private T value;

    public OptionInstance(String caption, T initialValue) {
        this.caption = caption;
        this.value = initialValue;
    }

    public T get() { return value; }
    public void set(T value) { this.value = value; }
    public String caption() { return caption; }
    @Override public String toString() { return caption + "=" + value; }
}
