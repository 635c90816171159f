/*
 * Declares two constants, GOD and FOLLOWER, with no fields or behaviour.
 */
package com.cyrivan.data;

public enum DivineRole {
    GOD,
    FOLLOWER
}
