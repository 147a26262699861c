// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit.block;

/** The state of a block beyond its type; the plug-in only asks whether it is a spawner. */
public interface BlockState {
}
