// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit;

/** Only the height map the plug-in asks for: the highest block that blocks motion and is no leaf. */
public enum HeightMap { MOTION_BLOCKING_NO_LEAVES }
