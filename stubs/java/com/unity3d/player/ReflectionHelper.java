/*
 * Stand-in for the Unity player's ReflectionHelper (com.unity3d.player.ReflectionHelper) and its
 * static debug-logging switch.
 */
package com.unity3d.player;

class ReflectionHelper {
    protected static boolean LOG = false;
}
