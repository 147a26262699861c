// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit.entity;

/** The creatures a spawner can name; the plug-in keeps only blaze spawners. */
public enum EntityType { BLAZE, ZOMBIE }
