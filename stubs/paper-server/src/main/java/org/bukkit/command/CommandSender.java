// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    String getName();
    void sendMessage(Component message);
    boolean hasPermission(String permission);
}
