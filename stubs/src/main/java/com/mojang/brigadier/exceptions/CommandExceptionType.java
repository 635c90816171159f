// Stand-in of the host (Mojang brigadier): a plain replacement, written from the mod's calls.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
