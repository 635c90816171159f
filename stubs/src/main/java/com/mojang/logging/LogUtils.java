// Stand-in of the host (Mojang logging): a plain replacement, written from the mod's calls.
package com.mojang.logging;

public class LogUtils {
}
