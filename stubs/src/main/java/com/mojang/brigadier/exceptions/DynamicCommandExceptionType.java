// Stand-in of the host (Brigadier): a plain replacement, written from the mod's calls.
package com.mojang.brigadier.exceptions;

public class DynamicCommandExceptionType {
}
