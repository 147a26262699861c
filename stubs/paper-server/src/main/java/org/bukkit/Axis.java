// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit;

/** The horizontal axes a nether portal can span. */
public enum Axis { X, Z }
