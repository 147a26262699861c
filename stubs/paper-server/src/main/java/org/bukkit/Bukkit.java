// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Orientable;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.stub.StubServer;

/** The static door to the running server, the stand-in host. */
public final class Bukkit {
    private static StubServer server;

    private Bukkit() {
    }

    public static void setServer(final StubServer running) { server = running; }
    public static StubServer getServer() { return server; }

    public static World getWorld(final String name) { return server.getWorld(name); }
    public static World getWorld(final UUID uid) { return server.getWorld(uid); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static World createWorld(final WorldCreator creator) { return server.createWorld(creator); }
    public static boolean unloadWorld(final World world, final boolean save) { return server.unloadWorld(world); }
    public static File getWorldContainer() { return server.getWorldContainer(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
    /** The host ticks no worlds of its own; tasks run between ticks. */
    public static boolean isTickingWorlds() { return false; }
    public static Logger getLogger() { return server.getLogger(); }

    public static BlockData createBlockData(final Material material) {
        return material == Material.NETHER_PORTAL ? new Orientable(material) : new BlockData(material);
    }
}
