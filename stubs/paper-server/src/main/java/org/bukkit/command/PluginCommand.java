// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit.command;

/** A command of plugin.yml; its plug-in sets who executes and completes it. */
public final class PluginCommand extends Command {
    private final String usage;
    private TabExecutor executor;
    private TabExecutor tabCompleter;

    public PluginCommand(final String name, final String usage) {
        super(name);
        this.usage = usage;
    }

    public void setExecutor(final TabExecutor executor) { this.executor = executor; }
    public void setTabCompleter(final TabExecutor tabCompleter) { this.tabCompleter = tabCompleter; }
    public TabExecutor getExecutor() { return executor; }
    public TabExecutor getTabCompleter() { return tabCompleter; }

    /** The usage of plugin.yml, with <command> replaced by the label that was typed. */
    public String getUsage(final String label) {
        return usage.replace("<command>", label);
    }
}
