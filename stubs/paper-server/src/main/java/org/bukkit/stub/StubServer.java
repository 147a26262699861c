// Stand-in for the Paper server, written for this project: a plain host that loads the plug-in jar and
// turns console lines into what players do. It is no Minecraft server; it does the host's part of each job.
package org.bukkit.stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Loads the plug-in jars from the plugins folder, creates or loads the main world and then enables
 * the plug-ins. After that it turns each console line into a command, a tab completion or a player
 * action. Player actions fire the matching event through the PluginManager and then apply the
 * result to the Player. Worlds, players, operators, quit locations and commands all live in this
 * one instance, which registers itself with Bukkit when it is built. After every line, handle runs
 * the BukkitScheduler until nothing is pending or MAX_TICKS_PER_LINE ticks have passed.
 */
public final class StubServer {
    public static final String MAIN_WORLD = "world";
    private static final int MAX_TICKS_PER_LINE = 2_000;
    private static final String LINES = "join NAME | quit NAME | op NAME | as NAME /COMMAND ARGS | /COMMAND ARGS"
            + " | tab NAME /COMMAND PARTIAL | tp NAME WORLD X Y Z | portal NAME nether|end | bed NAME | die NAME"
            + " | respawn NAME | give NAME MATERIAL [AMOUNT] | inv NAME | where NAME | chunk WORLD CX CZ | stop";

    private final File folder;
    private final PrintStream out;
    private final Thread mainThread = Thread.currentThread();
    private final Logger logger = logger("Server");
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<World> worlds = new ArrayList<>();
    private final List<Player> players = new ArrayList<>();
    private final Set<String> ops = new LinkedHashSet<>();
    private final Map<UUID, Location> quitLocations = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override public String getName() { return "CONSOLE"; }
        @Override public void sendMessage(final Component message) { print("[console] " + plainText(message)); }
        @Override public boolean hasPermission(final String permission) { return true; }
    };

    public StubServer(final File folder, final PrintStream out) {
        this.folder = folder.getAbsoluteFile();
        this.out = out;
        Bukkit.setServer(this);
    }

    /** Reads console lines until "stop" or the end of input; the first argument is the server folder. */
    public static void main(final String[] args) throws IOException {
        final StubServer server = new StubServer(new File(args.length > 0 ? args[0] : "."), System.out);
        server.start();
        final BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.trim().equals("stop"); line = input.readLine()) {
            server.handle(line);
        }
        server.stop();
    }

    /** Loads the plug-ins, creates or loads the main world with its bukkit.yml generator, then enables them. */
    public void start() throws IOException {
        Files.createDirectories(new File(folder, "plugins").toPath());
        final File opsFile = new File(folder, "ops.txt");
        if (opsFile.isFile()) {
            ops.addAll(Files.readAllLines(opsFile.toPath()));
        }
        final File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        Arrays.sort(jars);
        for (final File jar : jars) {
            try {
                loadPlugin(jar);
            } catch (final IOException | ReflectiveOperationException | InvalidConfigurationException | RuntimeException exception) {
                logger.log(Level.SEVERE, "Could not load " + jar, exception);
            }
        }
        createWorld(new WorldCreator(MAIN_WORLD).generator(configuredGenerator(MAIN_WORLD)));
        for (final JavaPlugin plugin : List.copyOf(plugins)) {
            logger.info("Enabling " + plugin.getName());
            try {
                plugin.onEnable();
            } catch (final RuntimeException exception) {
                logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), exception);
                plugins.remove(plugin);
                commands.values().removeIf(command -> command.getExecutor() == plugin);
            }
        }
        runTicks();
        logger.info("Done. Lines: " + LINES);
    }

    public void stop() {
        // If an onDisable throws, this loop stops there and later plug-ins never get onDisable.
        // Paper instead logs the error and goes on disabling the rest.
        for (final JavaPlugin plugin : plugins) {
            logger.info("Disabling " + plugin.getName());
            plugin.onDisable();
        }
        logger.info("Server stopped");
    }

    /** plugin.yml is read as plain YAML, since permission names hold dots that are no paths. */
    private void loadPlugin(final File jar) throws IOException, ReflectiveOperationException, InvalidConfigurationException {
        final Map<?, ?> description;
        try (JarFile file = new JarFile(jar)) {
            if (file.getEntry("plugin.yml") == null) {
                throw new InvalidConfigurationException("Jar does not contain plugin.yml", null);
            }
            description = new Yaml(new SafeConstructor(new LoaderOptions()))
                    .load(file.getInputStream(file.getEntry("plugin.yml")));
        }
        final String name = String.valueOf(description.get("name"));
        logger.info("Loading " + name + " v" + description.get("version"));
        final Map<String, PluginCommand> own = new HashMap<>();
        final Map<?, ?> commandEntries = description.get("commands") instanceof Map<?, ?> map ? map : Map.of();
        commandEntries.forEach((command, settings) -> own.put(String.valueOf(command).toLowerCase(),
                new PluginCommand(String.valueOf(command), settings instanceof Map<?, ?> entry && entry.get("usage") != null
                        ? String.valueOf(entry.get("usage")) : "/" + command)));
        final Map<?, ?> permissions = description.get("permissions") instanceof Map<?, ?> map ? map : Map.of();
        permissions.forEach((permission, settings) -> pluginManager.addPermission(String.valueOf(permission),
                settings instanceof Map<?, ?> entry && entry.get("default") != null ? String.valueOf(entry.get("default")) : "op"));
        final URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
        final JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(description.get("main")))
                .getDeclaredConstructor().newInstance();
        plugin.init(name, jar, new File(folder, "plugins/" + name), logger(name), own);
        commands.putAll(own);
        plugins.add(plugin);
    }

    /** bukkit.yml names a plug-in for a world as "worlds.NAME.generator: PLUGIN[:ID]". */
    private ChunkGenerator configuredGenerator(final String worldName) {
        final String entry = YamlConfiguration.loadConfiguration(new File(folder, "bukkit.yml"))
                .getString("worlds." + worldName + ".generator");
        if (entry == null) {
            return null;
        }
        final String[] parts = entry.split(":", 2);
        return plugins.stream().filter(plugin -> plugin.getName().equalsIgnoreCase(parts[0])).findFirst()
                .map(plugin -> plugin.getDefaultWorldGenerator(worldName, parts.length > 1 ? parts[1] : null))
                .orElse(null);
    }

    /** Runs one console line, then the ticks until nothing is scheduled. */
    public void handle(final String line) {
        print("> " + line);
        try {
            run(line.trim());
        } catch (final RuntimeException exception) {
            logger.log(Level.SEVERE, "Line failed: " + line, exception);
        }
        runTicks();
    }

    private void runTicks() {
        for (int tick = 0; tick < MAX_TICKS_PER_LINE && scheduler.hasPendingTasks(); tick++) {
            scheduler.tick();
        }
    }

    private void run(final String line) {
        if (line.startsWith("/")) {
            dispatch(console, line.substring(1));
            return;
        }
        final String[] words = line.split("\\s+");
        if (words.length < 2) {
            print("Lines: " + LINES);
            return;
        }
        final String name = words[1];
        switch (words[0]) {
            case "join" -> {
                if (online(name) != null) {
                    print(name + " is already online");
                    return;
                }
                join(name);
            }
            case "op" -> {
                ops.add(name);
                writeOps();
                print(name + " is now an operator");
            }
            case "chunk" -> printChunk(words);
            default -> {
                final Player player = online(name);
                if (player == null) {
                    print(name + " is not online");
                    return;
                }
                playerLine(player, words, line);
            }
        }
    }

    private Player online(final String name) {
        return players.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    private void playerLine(final Player player, final String[] words, final String line) {
        final String rest = line.substring(line.indexOf(words[1]) + words[1].length()).trim();
        switch (words[0]) {
            case "quit" -> quit(player);
            case "as" -> dispatch(player, rest.startsWith("/") ? rest.substring(1) : rest);
            case "tab" -> complete(player, rest.startsWith("/") ? rest.substring(1) : rest);
            case "tp" -> {
                final World world = getWorld(words[2]);
                if (world == null) {
                    print("World " + words[2] + " is not loaded");
                    return;
                }
                final Location target = new Location(world, Double.parseDouble(words[3]), Double.parseDouble(words[4]),
                        Double.parseDouble(words[5]));
                print(player.teleport(target, PlayerTeleportEvent.TeleportCause.COMMAND)
                        ? "Teleported " + player.getName() + " to " + position(target)
                        : "Teleport of " + player.getName() + " was cancelled");
            }
            case "portal" -> portal(player, words[2].equalsIgnoreCase("end")
                    ? PlayerTeleportEvent.TeleportCause.END_PORTAL : PlayerTeleportEvent.TeleportCause.NETHER_PORTAL);
            case "bed" -> {
                final Location at = player.getLocation();
                // The result is always OK and the block is wherever the player stands. None of
                // Paper's checks run here: there is no test for a bed block, for night or for
                // nearby monsters.
                final PlayerBedEnterEvent event = new PlayerBedEnterEvent(player,
                        at.getWorld().getBlockAt(at.getBlockX(), at.getBlockY(), at.getBlockZ()),
                        PlayerBedEnterEvent.BedEnterResult.OK);
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    player.setBedSpawnLocation(player.getLocation());
                    print(player.getName() + " sleeps in a bed at " + position(player.getLocation()));
                }
            }
            case "die" -> {
                // Inventory, level and experience are cleared whatever the death event's handlers
                // did. In Paper, a handler that sets keep inventory or keep level on the event
                // prevents this.
                pluginManager.callEvent(new PlayerDeathEvent(player));
                player.getInventory().clear();
                player.setLevel(0);
                player.setTotalExperience(0);
                player.setExp(0F);
                player.setHealth(0);
                print(player.getName() + " died");
            }
            case "respawn" -> respawn(player);
            case "give" -> {
                final ItemStack item = new ItemStack(Material.valueOf(words[2].toUpperCase()),
                        words.length > 3 ? Integer.parseInt(words[3]) : 1);
                print(player.getInventory().addItem(item) ? "Gave " + item + " to " + player.getName()
                        : player.getName() + " has no free slot");
            }
            case "inv" -> print(player.getName() + ": " + player.getInventory().stacks().stream()
                    .map(ItemStack::toString).collect(Collectors.joining(", ", "[", "]"))
                    + " level " + player.getLevel() + " health " + player.getHealth() + " food " + player.getFoodLevel());
            case "where" -> print(player.getName() + " is at " + position(player.getLocation()));
            default -> print("Lines: " + LINES);
        }
    }

    /** A player joins where they quit while that world is loaded, else at the main world's spawn. */
    public Player join(final String name) {
        final UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        final Location last = quitLocations.get(uuid);
        final Player player = new Player(name, uuid, last != null && getWorld(last.getWorld().getUID()) == last.getWorld()
                ? last : getWorld(MAIN_WORLD).getSpawnLocation());
        players.add(player);
        print(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(final Player player) {
        if (!players.contains(player)) {
            return;
        }
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player);
        quitLocations.put(player.getUniqueId(), player.getLocation());
        player.setOnline(false);
        print(player.getName() + " left the game");
    }

    private void dispatch(final CommandSender sender, final String commandLine) {
        final String[] parts = commandLine.trim().split("\\s+");
        final PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage(Component.text("Unknown command: " + parts[0]));
            return;
        }
        final String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            // The executor is called straight away. The command's plugin.yml permission is never
            // tested, which Paper's PluginCommand does before running an executor.
            if (!command.getExecutor().onCommand(sender, command, parts[0], args)) {
                sender.sendMessage(Component.text(command.getUsage(parts[0])));
            }
        } catch (final RuntimeException exception) {
            logger.log(Level.SEVERE, "Unhandled exception executing /" + commandLine, exception);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
        }
    }

    /** The arguments after the command, the last one possibly empty, go to the tab completer. */
    private void complete(final Player player, final String commandLine) {
        final String[] parts = commandLine.split(" ", -1);
        final PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null || command.getTabCompleter() == null) {
            print("[" + player.getName() + "] no completions");
            return;
        }
        final String[] args = parts.length > 1 ? Arrays.copyOfRange(parts, 1, parts.length) : new String[]{""};
        print("[" + player.getName() + "] completions: "
                + String.join(", ", command.getTabCompleter().onTabComplete(player, command, parts[0], args)));
    }

    /** The server itself finds no portal target; a plug-in may set one. */
    private void portal(final Player player, final PlayerTeleportEvent.TeleportCause cause) {
        final PlayerPortalEvent event = new PlayerPortalEvent(player, player.getLocation(), null, cause, 128, 16);
        pluginManager.callEvent(event);
        if (!event.isCancelled() && event.getTo() != null) {
            player.moveTo(event.getTo());
            print(player.getName() + " went through the portal to " + position(event.getTo()));
        }
    }

    /** The bed spawn counts while its world is loaded; otherwise the player respawns at the main world's spawn. */
    private void respawn(final Player player) {
        final Location bed = player.getBedSpawnLocation();
        final boolean bedSpawn = bed != null && getWorld(bed.getWorld().getUID()) == bed.getWorld();
        final PlayerRespawnEvent event = new PlayerRespawnEvent(player,
                bedSpawn ? bed : getWorld(MAIN_WORLD).getSpawnLocation(), bedSpawn, false);
        pluginManager.callEvent(event);
        player.setHealth(20.0D);
        player.setFoodLevel(20);
        player.moveTo(event.getRespawnLocation());
        print(player.getName() + " respawned at " + position(player.getLocation()));
    }

    private void printChunk(final String[] words) {
        final World world = words.length == 4 ? getWorld(words[1]) : null;
        if (world == null) {
            print("Usage: chunk WORLD CX CZ, with a loaded world");
            return;
        }
        final Chunk chunk = world.getChunkAt(Integer.parseInt(words[2]), Integer.parseInt(words[3]));
        final int[] range = {16, -1, 16, -1, Integer.MAX_VALUE, Integer.MIN_VALUE};
        int count = 0;
        for (int localX = 0; localX < 16; localX++) {
            for (int localZ = 0; localZ < 16; localZ++) {
                for (int y = world.getMinHeight(); y < world.getMaxHeight(); y++) {
                    if (!chunk.getType((chunk.getX() << 4) + localX, y, (chunk.getZ() << 4) + localZ).isAir()) {
                        count++;
                        range[0] = Math.min(range[0], localX);
                        range[1] = Math.max(range[1], localX);
                        range[2] = Math.min(range[2], localZ);
                        range[3] = Math.max(range[3], localZ);
                        range[4] = Math.min(range[4], y);
                        range[5] = Math.max(range[5], y);
                    }
                }
            }
        }
        print("chunk " + world.getName() + " " + chunk.getX() + " " + chunk.getZ() + ": " + count + " blocks"
                + (count == 0 ? "" : ", x " + range[0] + ".." + range[1] + ", z " + range[2] + ".." + range[3]
                + ", y " + range[4] + ".." + range[5]));
    }

    private void writeOps() {
        try {
            Files.write(new File(folder, "ops.txt").toPath(), ops);
        } catch (final IOException exception) {
            logger.log(Level.WARNING, "ops.txt could not be saved", exception);
        }
    }

    private static String position(final Location location) {
        return location.getWorld().getName() + " " + location.getBlockX() + " " + location.getBlockY() + " "
                + location.getBlockZ();
    }

    public void print(final String line) {
        out.println(line);
        out.flush();
    }

    /** The text of a component and its children, without colours or events. */
    public String plainText(final Component component) {
        final StringBuilder text = new StringBuilder();
        if (component instanceof TextComponent textComponent) {
            text.append(textComponent.content());
        }
        component.children().forEach(child -> text.append(plainText(child)));
        return text.toString();
    }

    private Logger logger(final String name) {
        final Logger result = Logger.getAnonymousLogger();
        result.setUseParentHandlers(false);
        result.addHandler(new Handler() {
            @Override
            public void publish(final LogRecord record) {
                if (!isLoggable(record)) {
                    return;
                }
                final StringBuilder line = new StringBuilder("[" + record.getLevel() + "] [" + name + "] "
                        + record.getMessage());
                for (Throwable cause = record.getThrown(); cause != null; cause = cause.getCause()) {
                    line.append(System.lineSeparator()).append("    caused by ").append(cause);
                }
                print(line.toString());
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
        return result;
    }

    public World getWorld(final String name) {
        return worlds.stream().filter(world -> world.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public World getWorld(final UUID uid) {
        return worlds.stream().filter(world -> world.getUID().equals(uid)).findFirst().orElse(null);
    }

    public List<World> getWorlds() { return List.copyOf(worlds); }
    public File getWorldContainer() { return folder; }
    public List<Player> getOnlinePlayers() { return List.copyOf(players); }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    public Logger getLogger() { return logger; }
    public boolean isOp(final String name) { return ops.contains(name); }
    public PluginCommand getPluginCommand(final String name) { return commands.get(name.toLowerCase()); }

    /**
     * A world folder keeps seed, UID and environment in world.yml, so it loads as the same world;
     * the creator's seed only counts for a new world.
     */
    public World createWorld(final WorldCreator creator) {
        final World loaded = getWorld(creator.name());
        if (loaded != null) {
            return loaded;
        }
        final File worldFolder = new File(folder, creator.name());
        final File levelFile = new File(worldFolder, "world.yml");
        final YamlConfiguration level = YamlConfiguration.loadConfiguration(levelFile);
        if (!levelFile.isFile()) {
            level.set("seed", creator.seed() != null ? creator.seed() : new Random().nextLong());
            level.set("uid", UUID.randomUUID().toString());
            level.set("environment", creator.environment().name());
            try {
                level.save(levelFile);
            } catch (final IOException exception) {
                throw new IllegalStateException("World " + creator.name() + " could not be saved", exception);
            }
        }
        logger.info("Preparing level \"" + creator.name() + "\"");
        final World world = new World(creator.name(), UUID.fromString(level.getString("uid")), level.getLong("seed"),
                World.Environment.valueOf(level.getString("environment")), worldFolder, creator.generator());
        worlds.add(world);
        return world;
    }

    /** Refused while players are in the world, as a server does. */
    public boolean unloadWorld(final World world) {
        // Unlike Paper, which refuses to unload the main world, this stub unloads any loaded world
        // that has no players in it, the main world included.
        if (!world.getPlayers().isEmpty() || !worlds.contains(world)) {
            return false;
        }
        worlds.remove(world);
        logger.info("Unloaded world " + world.getName());
        return true;
    }
}
