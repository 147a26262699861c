// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit.attribute;

public enum Attribute { MAX_HEALTH }
