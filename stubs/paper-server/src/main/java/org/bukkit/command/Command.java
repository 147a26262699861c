// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit.command;

public abstract class Command {
    private final String name;

    protected Command(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
