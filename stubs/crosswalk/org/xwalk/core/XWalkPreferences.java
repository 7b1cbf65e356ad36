package org.xwalk.core;

/**
 * Stand-in for the Crosswalk runtime's preferences: this stand-in runs no web engine that they
 * could change, so a value set is not kept.
 */
public class XWalkPreferences {
    public static void setValue(String key, boolean enabled) {
    }
}
