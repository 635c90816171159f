// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.schedule;

/** A named activity of a brain. */
public class Activity {
    public static final Activity CORE = new Activity("core");
    public static final Activity IDLE = new Activity("idle");
    public static final Activity WORK = new Activity("work");
    public static final Activity REST = new Activity("rest");
    public static final Activity MEET = new Activity("meet");
    public static final Activity PANIC = new Activity("panic");
    public static final Activity RAID = new Activity("raid");
    public static final Activity HIDE = new Activity("hide");
    public static final Activity FIGHT = new Activity("fight");

    private final String name;

    public Activity(String name) {
        this.name = name;
    }

    public String getName() { return this.name; }

    @Override
    public String toString() { return this.name; }
}
