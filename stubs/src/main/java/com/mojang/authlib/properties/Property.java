// Stand-in of the host (authlib): a plain replacement, written from the mod's calls.
package com.mojang.authlib.properties;

public class Property {
}
