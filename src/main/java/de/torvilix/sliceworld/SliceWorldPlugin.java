/*
 * Runs a Bukkit/Paper plugin that manages three challenge worlds: an overworld, a nether and an
 * end. All three are built by one shared chunk generator, and the generator asks the plugin
 * through a callback whether slicing is on for a world; that answer is fixed per world by a marker
 * file and an in-memory cache. The "sliceworld" command creates, enters, leaves and resets the
 * challenge worlds. Around every plugin teleport the player's inventory is swapped between a
 * NORMAL and a SLICE area, with rollback when the teleport fails. Spawn points are found by an
 * asynchronous chunk-by-chunk search, and a generation counter makes stale searches cancel
 * themselves. Event handlers keep inventories matched to worlds, reroute nether and end portals
 * out of challenge worlds, and redirect challenge respawns.
 */
package de.torvilix.sliceworld;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.util.TriState;

import org.bukkit.Axis;
import org.bukkit.Bukkit;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Orientable;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The single plugin instance is its own command executor, tab completer and event listener.
 * onEnable registers it as all three. Mutable non-concurrent fields such as resetInProgress and
 * the spawn-search fields are only touched from methods guarded by requirePrimaryThread or from
 * callbacks marshalled through runOnPrimaryThread.
 */
public final class SliceWorldPlugin extends JavaPlugin implements TabExecutor, Listener {
    /**
     * These three names are compared case-insensitively almost everywhere. The lowercase forms are
     * also the keys of fixedSlicingModes and dimensionPreparations.
     */
    public static final String WORLD_NAME = "sliceworld";
    public static final String NETHER_WORLD_NAME = "sliceworld_nether";
    public static final String END_WORLD_NAME = "sliceworld_the_end";

    /**
     * deriveNetherSeed and deriveEndSeed XOR the slice overworld seed with these salts. Each
     * dimension seed therefore follows from the overworld seed alone, and a given overworld seed
     * maps to the same nether and end seeds after every restart.
     */
    private static final long NETHER_SEED_SALT = 0x6A09E667F3BCC909L;
    private static final long END_SEED_SALT = 0xBB67AE8584CAA73BL;
    /**
     * A portal event sets the player's entry in portalCooldowns to now plus this value. Events
     * before that instant are dropped. Example: a portal at t=10000 ms blocks until 13000; an
     * event at 12999 is ignored, and one at 13000 passes because the check is strictly
     * greater-than.
     */
    private static final long PORTAL_COOLDOWN_MILLIS = 3_000L;
    /**
     * spiralChunkCoordinates stops at this count. Tracing the spiral, 25 coordinates cover exactly
     * the 5x5 chunk square from -2 to 2 on both axes around chunk 0,0.
     */
    private static final int MAX_SPAWN_SEARCH_CHUNKS = 25;
    /**
     * candidateYValues orders heights by their distance from this value, and scoreSpawnCandidate
     * caps the height score here. Feet at y=100 and y=140 therefore earn the same height score.
     */
    private static final int PREFERRED_Y = 100;
    /**
     * This is the target feet height of the fallback platform. createFallbackPlatform clamps it
     * into the world's height range first.
     */
    private static final int FALLBACK_Y = 120;
    /**
     * The marker lives inside each challenge world folder and holds the text slicing=true or
     * slicing=false. It is written through a .tmp sibling by writeGenerationMarkerIfPossible.
     */
    private static final String GENERATION_MARKER = ".sliceworld-generation";

    /**
     * isDangerous treats these materials, plus any liquid, as unfit for floor, feet or head blocks
     * in isSafeStand and canBuildNaturalPortal. WATER and LAVA are also caught by the liquid
     * check.
     */
    private static final Set<Material> DANGEROUS_BLOCKS = EnumSet.of(
        Material.LAVA,
        Material.WATER,
        Material.FIRE,
        Material.SOUL_FIRE,
        Material.POWDER_SNOW,
        Material.MAGMA_BLOCK,
        Material.CAMPFIRE,
        Material.SOUL_CAMPFIRE,
        Material.CACTUS,
        Material.SWEET_BERRY_BUSH,
        Material.WITHER_ROSE,
        Material.POINTED_DRIPSTONE,
        Material.END_PORTAL,
        Material.NETHER_PORTAL
    );

    /**
     * The generator receives this same instance. Blocks registered here by buildPortal and
     * prepareSliceEndPlatform are therefore visible to it. performReset clears the set before new
     * worlds are created.
     */
    private final ProtectedPortalBlocks protectedPortalBlocks = new ProtectedPortalBlocks();
    /**
     * getDefaultWorldGenerator and every WorldCreator use this one instance. Per-world behaviour
     * comes from the isSlicingEnabledForWorldName callback rather than from separate generator
     * objects.
     */
    private final SliceChunkGenerator generator = new SliceChunkGenerator(
        protectedPortalBlocks,
        this::isSlicingEnabledForWorldName
    );
    /**
     * This source is only drawn from by performReset, to pick the seed of the recreated slice
     * overworld.
     */
    private final SecureRandom seedRandom = new SecureRandom();
    /**
     * Maps each player to the epoch-millisecond instant until which further portal events are
     * ignored. onPlayerQuit removes the entry.
     */
    private final Map<UUID, Long> portalCooldowns = new ConcurrentHashMap<>();
    /**
     * configureVanillaNetherPortal fills this map. logCompletedVanillaPortal empties it on the
     * player's next world change, so an entry lives for one crossing at most.
     */
    private final Map<UUID, NetherPortalDiagnostics> pendingVanillaPortalDiagnostics = new ConcurrentHashMap<>();
    /**
     * The keys are lowercased world names. Once a world's mode is stored here it stays until
     * performReset removes the three challenge names, so a config change cannot alter an existing
     * world's generation.
     */
    private final Map<String, Boolean> fixedSlicingModes = new ConcurrentHashMap<>();
    /**
     * Holds in-flight world creations from ensureDimensionReady, so players entering a portal
     * while the dimension is still being created share one future. reset refuses to run while any
     * entry is unfinished.
     */
    private final Map<String, CompletableFuture<World>> dimensionPreparations = new ConcurrentHashMap<>();
    /**
     * Holds the players who already entered the slice end since the last reset. It only decides
     * whether enterSliceEnd logs a first-entry line.
     */
    private final Set<UUID> firstSliceEndEntries = ConcurrentHashMap.newKeySet();
    private PlayerPositionStore positionStore;
    private SliceWorldConfig sliceWorldConfig;
    private MessageManager messageManager;
    private PlayerInventoryManager inventoryManager;
    private SliceRespawnManager respawnManager;
    private SafeSpawnStore safeSpawnStore;
    /**
     * Works as a per-player lock for start and end. add returning false means a transition is
     * already running. Every exit path of those commands and of the deferred teleports removes the
     * entry again.
     */
    private final Set<UUID> pendingInventoryCommands = ConcurrentHashMap.newKeySet();
    /**
     * Marks players for the duration of a plugin-made teleport whose inventory was already
     * switched, or deliberately not switched. onCrossAreaTeleport skips them instead of switching
     * a second time.
     */
    private final Set<UUID> internalInventoryTeleports = ConcurrentHashMap.newKeySet();
    /**
     * Carries a transition from onCrossAreaTeleport, at HIGHEST priority, to
     * onCrossAreaTeleportFinished, at MONITOR priority. The later handler can then roll it back if
     * the teleport was cancelled or did not land in the expected area.
     */
    private final Map<UUID, PlayerInventoryManager.Transition> externalInventoryTransitions =
        new ConcurrentHashMap<>();
    /**
     * While true, commands other than reset are refused, teleports into challenge worlds and
     * portals out of them are cancelled, and deferred teleports abort.
     */
    private boolean resetInProgress;

    /**
     * At most one spawn search is tracked at a time. prepareSafeSpawn hands the running future
     * back to a second caller for the same world UID.
     */
    private CompletableFuture<Location> activeSpawnPreparation;
    private UUID activeSpawnPreparationWorld;
    /**
     * invalidateSpawnPreparation increments this counter. Each SpawnSearch keeps the value it
     * started with, and isCurrentSearch compares the two, so callbacks of an outdated search
     * cancel its future instead of touching the world.
     */
    private long spawnPreparationGeneration;

    @Override
    public void onEnable() {
        // The command must be declared in plugin.yml; if it is missing, enabling stops with an
        // exception before any state is built.
        final PluginCommand command = getCommand("sliceworld");
        if (command == null) {
            throw new IllegalStateException("Command 'sliceworld' fehlt in plugin.yml");
        }
        command.setExecutor(this);
        command.setTabCompleter(this);
        // Migration runs before SliceWorldConfig and the stores are created, so they read and
        // write the migrated data folder.
        migrateLegacyDataFolder();
        sliceWorldConfig = new SliceWorldConfig(this);
        sliceWorldConfig.initialize();
        messageManager = new MessageManager(this);
        // Fixes and persists the mode of challenge worlds that already exist before any world is
        // created, so an older world without a marker gets slicing=true written once.
        registerLoadedDimensionModes();
        positionStore = new PlayerPositionStore(this);
        inventoryManager = new PlayerInventoryManager(this);
        respawnManager = new SliceRespawnManager(this);
        safeSpawnStore = new SafeSpawnStore(this);
        // The listener is registered last, so no event handler can run while one of the managers
        // above is still null.
        Bukkit.getPluginManager().registerEvents(this, this);
    }

    /**
     * Moves the legacy sibling data folder into place, but only when that folder is a directory
     * and the target does not exist yet. An atomic rename is tried first. If it fails, the tree is
     * copied to a staging sibling and renamed to the target, and the legacy folder stays as a
     * backup. Any IOException aborts plugin enabling with an IllegalStateException.
     */
    private void migrateLegacyDataFolder() {
        final Path target = getDataFolder().toPath().toAbsolutePath().normalize();
        final Path parent = target.getParent();
        if (parent == null) {
            return;
        }
        final Path legacy = parent.resolve("SimplySliceWorld").toAbsolutePath().normalize();
        if (!Files.isDirectory(legacy) || Files.exists(target)) {
            return;
        }
        try {
            try {
                Files.move(legacy, target, StandardCopyOption.ATOMIC_MOVE);
            } catch (final IOException moveFailure) {
                // The random UUID keeps the staging name from clashing with leftovers of an
                // earlier interrupted copy. The final rename makes a complete copy appear at the
                // target in one step.
                final Path staging = target.resolveSibling("SliceWorld-migration-" + UUID.randomUUID());
                copyDirectory(legacy, staging);
                Files.move(staging, target);
                getLogger().log(Level.INFO, "Alter Plugin-Datenordner wurde kopiert; der ursprüngliche Ordner bleibt als Sicherung erhalten.", moveFailure);
            }
            getLogger().info("Bestehende Daten wurden einmalig von plugins/SimplySliceWorld nach plugins/SliceWorld migriert.");
        } catch (final IOException exception) {
            throw new IllegalStateException("Bestehende Plugin-Daten konnten nicht sicher migriert werden.", exception);
        }
    }

    /**
     * preVisitDirectory recreates each directory before its files are visited. Each file is then
     * copied with its attributes, replacing whatever already sits at the target path.
     */
    private void copyDirectory(final Path source, final Path target) throws IOException {
        Files.walkFileTree(source, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(final Path directory, final BasicFileAttributes attributes) throws IOException {
                Files.createDirectories(target.resolve(source.relativize(directory)));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(final Path file, final BasicFileAttributes attributes) throws IOException {
                Files.copy(
                    file,
                    target.resolve(source.relativize(file)),
                    StandardCopyOption.COPY_ATTRIBUTES,
                    StandardCopyOption.REPLACE_EXISTING
                );
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Answers the generator's question per world name. Names outside the three challenge worlds
     * get false. For a challenge world, the first lookup reads the marker from the expected folder
     * and caches the result under the lowercase name. A missing or unreadable marker yields true,
     * which is cached as well. Example: a marker reading "slicing=false" caches false, and later
     * calls do not touch the disk.
     */
    private boolean isSlicingEnabledForWorldName(final String worldName) {
        if (!isChallengeWorldName(worldName)) {
            return false;
        }
        return fixedSlicingModes.computeIfAbsent(worldName.toLowerCase(), ignored -> {
            final Boolean stored = readGenerationMarker(expectedWorldFolder(worldName));
            if (stored != null) {
                return stored;
            }
            getLogger().warning("Kein Generierungsmarker für bestehende Welt " + worldName
                + " gefunden; zur Kompatibilität wird Slice-Generation beibehalten.");
            return true;
        });
    }

    /**
     * Skips a name only when the world is neither loaded nor has a folder. For the others it
     * resolves the mode and writes the marker back. writeGenerationMarkerIfPossible returns
     * without writing if the expected folder is not a directory.
     */
    private void registerLoadedDimensionModes() {
        for (final String worldName : List.of(WORLD_NAME, NETHER_WORLD_NAME, END_WORLD_NAME)) {
            if (Bukkit.getWorld(worldName) == null
                && !Files.isDirectory(expectedWorldFolder(worldName))) {
                continue;
            }
            final boolean slicing = isSlicingEnabledForWorldName(worldName);
            writeGenerationMarkerIfPossible(expectedWorldFolder(worldName), slicing);
        }
    }

    /**
     * Precedence is the cached mode first, then the marker of an existing folder, then a fresh
     * config read for a new world. Caching the config value here means the generator callback
     * finds it during Bukkit.createWorld instead of falling back to true for the still-missing
     * marker.
     */
    private boolean resolveSlicingModeForCreation(final String worldName,
                                                  final SliceWorldConfig.Dimension dimension) {
        final Boolean fixed = fixedSlicingModes.get(worldName.toLowerCase());
        if (fixed != null) {
            return fixed;
        }
        final Path worldFolder = expectedWorldFolder(worldName);
        if (Files.isDirectory(worldFolder)) {
            return isSlicingEnabledForWorldName(worldName);
        }
        final boolean selected = sliceWorldConfig.readFreshForCreation(dimension);
        fixedSlicingModes.put(worldName.toLowerCase(), selected);
        return selected;
    }

    /**
     * Returns null for a missing file, unrecognised content or a read failure. Content is trimmed
     * and compared without case, so "SLICING=TRUE\n" counts as true.
     */
    @Nullable
    private Boolean readGenerationMarker(final Path worldFolder) {
        final Path marker = worldFolder.resolve(GENERATION_MARKER);
        if (!Files.isRegularFile(marker)) {
            return null;
        }
        try {
            final String value = Files.readString(marker, StandardCharsets.UTF_8).trim();
            if (value.equalsIgnoreCase("slicing=true")) {
                return true;
            }
            if (value.equalsIgnoreCase("slicing=false")) {
                return false;
            }
            getLogger().warning("Ungültiger Generierungsmarker: " + marker);
        } catch (final IOException exception) {
            getLogger().log(Level.WARNING, "Generierungsmarker konnte nicht gelesen werden: " + marker, exception);
        }
        return null;
    }

    /**
     * Does nothing when the folder does not exist. The value is written to a .tmp file and then
     * moved over the marker; an atomic move is tried first so a reader sees either the old or the
     * new content. A failure is logged and rethrown as IllegalStateException, which aborts
     * onEnable or reaches the RuntimeException handlers of the callers that create worlds.
     */
    private void writeGenerationMarkerIfPossible(final Path worldFolder, final boolean slicing) {
        if (!Files.isDirectory(worldFolder)) {
            return;
        }
        final Path marker = worldFolder.resolve(GENERATION_MARKER);
        final Path temporary = worldFolder.resolve(GENERATION_MARKER + ".tmp");
        try {
            Files.writeString(
                temporary,
                "slicing=" + slicing + System.lineSeparator(),
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE
            );
            try {
                Files.move(
                    temporary,
                    marker,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
                );
            } catch (final IOException atomicMoveFailure) {
                // This fallback is for file systems that reject ATOMIC_MOVE. It still replaces the
                // marker, just without the atomicity guarantee.
                Files.move(temporary, marker, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (final IOException exception) {
            getLogger().log(
                Level.SEVERE,
                "Generierungsmodus konnte nicht in " + marker + " festgeschrieben werden",
                exception
            );
            throw new IllegalStateException(
                "Generierungsmodus für " + worldFolder.getFileName()
                    + " konnte nicht dauerhaft gespeichert werden",
                exception
            );
        }
    }

    private boolean isChallengeWorldName(final String worldName) {
        return worldName.equalsIgnoreCase(WORLD_NAME)
            || worldName.equalsIgnoreCase(NETHER_WORLD_NAME)
            || worldName.equalsIgnoreCase(END_WORLD_NAME);
    }

    /**
     * Invalidating first bumps the generation, so spawn-search callbacks still queued see
     * themselves as stale. Inventories and positions of online players are saved next. Each of the
     * three stores is then flushed in its own try, so one failing flush does not prevent the
     * others.
     */
    @Override
    public void onDisable() {
        invalidateSpawnPreparation();
        // The managers are missing when onEnable failed before creating them.
        if (inventoryManager != null) {
            for (final Player player : Bukkit.getOnlinePlayers()) {
                try {
                    inventoryManager.saveCurrent(player);
                } catch (final IOException exception) {
                    getLogger().log(Level.SEVERE,
                        "Inventardaten von " + player.getName() + " konnten beim Shutdown nicht gespeichert werden",
                        exception);
                }
                // Only players standing in one of the three challenge worlds get their position
                // stored. Players elsewhere keep their last challenge position.
                if (isInSliceFamily(player)) {
                    savePlayerPosition(player, "Server-Shutdown");
                }
            }
        }
        if (positionStore != null) {
            try {
                positionStore.flush();
            } catch (final IOException exception) {
                getLogger().log(Level.SEVERE, "playerdata.yml konnte beim Shutdown nicht gespeichert werden", exception);
            }
        }
        if (inventoryManager != null) {
            try {
                inventoryManager.flush();
            } catch (final IOException exception) {
                getLogger().log(Level.SEVERE, "inventories.yml konnte beim Shutdown nicht gespeichert werden", exception);
            }
        }
        if (respawnManager != null) {
            try {
                respawnManager.flush();
            } catch (final IOException exception) {
                getLogger().log(Level.SEVERE, "respawns.yml konnte beim Shutdown nicht gespeichert werden", exception);
            }
        }
    }

    @Nullable
    @Override
    public ChunkGenerator getDefaultWorldGenerator(@NotNull final String worldName, @Nullable final String id) {
        // The same generator is returned for any world name and id. Whether a world is sliced is
        // decided inside it through isSlicingEnabledForWorldName.
        return generator;
    }

    /**
     * Expects exactly one argument. reset needs sliceworld.admin; every other word, even an
     * unknown one, needs sliceworld.use. Example: "/sliceworld foo" from a sender without
     * sliceworld.use gets the no-permission message rather than the usage text.
     */
    @Override
    public boolean onCommand(@NotNull final CommandSender sender, @NotNull final Command command, @NotNull final String label, @NotNull final String[] args) {
        requirePrimaryThread();
        if (args.length != 1) {
            sendUsage(sender, label);
            return true;
        }

        final String subcommand = args[0].toLowerCase();
        // The subcommand is lowercased before both the permission choice and the switch, so
        // "RESET" is treated as reset.
        final String permission = subcommand.equals("reset") ? "sliceworld.admin" : "sliceworld.use";
        if (!sender.hasPermission(permission)) {
            messageManager.send(sender, "general.no-permission", NamedTextColor.RED,
                Map.of("permission", permission));
            return true;
        }

        // Während eines Resets wird nur der Reset-Befehl selbst angenommen
        if (resetInProgress && !subcommand.equals("reset")) {
            messageManager.send(sender, "commands.reset.already-running", NamedTextColor.YELLOW);
            return true;
        }

        return switch (subcommand) {
            case "create" -> createWorld(sender);
            case "start" -> start(sender);
            case "end" -> end(sender);
            case "reset" -> reset(sender);
            default -> {
                sendUsage(sender, label);
                yield true;
            }
        };
    }

    /**
     * Remembers whether the slice world was loaded or had a folder before this call, to choose
     * between the already-exists and success messages. Creation passes a null seed, so Bukkit
     * picks one. Spawn preparation runs in the background and reports later, so the immediate
     * success message usually reaches the sender before spawn-ready.
     */
    private boolean createWorld(final CommandSender sender) {
        try {
            getLogger().info("Creating SliceWorld challenge worlds ...");
            final boolean sliceExisted = Bukkit.getWorld(WORLD_NAME) != null
                || Files.exists(expectedWorldFolder(WORLD_NAME));
            World sliceWorld = Bukkit.getWorld(WORLD_NAME);
            if (sliceWorld == null) {
                sliceWorld = createSliceWorld(null);
            }
            if (sliceWorld == null) {
                messageManager.send(sender, "commands.create.failed", NamedTextColor.RED);
                getLogger().severe("Bukkit.createWorld gab für die SliceWorld null zurück.");
                return true;
            }

            messageManager.send(sender, "commands.create.spawn-preparing", NamedTextColor.GRAY);
            // The future can complete from a chunk-loading callback. Routing through
            // runOnPrimaryThread keeps message sending and logging on the server thread.
            prepareSafeSpawn(sliceWorld).whenComplete((location, error) -> runOnPrimaryThread(() -> {
                if (error != null) {
                    getLogger().log(Level.SEVERE, "Die sichere SliceWorld-Startposition konnte nicht vorbereitet werden", error);
                    messageManager.send(sender, "commands.create.spawn-failed", NamedTextColor.RED);
                    return;
                }
                messageManager.send(sender, "commands.create.spawn-ready", NamedTextColor.GREEN);
            }));
            if (sliceExisted) {
                messageManager.send(sender, "commands.create.already-exists", NamedTextColor.YELLOW);
            } else {
                messageManager.send(sender, "commands.create.success", NamedTextColor.GREEN,
                    Map.of("seed", sliceWorld.getSeed()));
            }

        } catch (final RuntimeException exception) {
            getLogger().log(Level.SEVERE, "Fehler beim Erstellen oder Laden der Slice-Welten", exception);
            messageManager.send(sender, "commands.create.general-failed", NamedTextColor.RED);
        }
        return true;
    }

    /**
     * Claims the per-player lock first. A world folder that exists but is not loaded gets loaded;
     * no folder at all means the world has never been created. After this point the lock is
     * released by teleportToSliceWorld or by the failure branch of teleportToPersistentSpawn, and
     * not by this method, unless something throws.
     */
    private boolean start(final CommandSender sender) {
        if (!(sender instanceof Player player)) {
            messageManager.send(sender, "general.players-only", NamedTextColor.RED);
            return true;
        }
        if (!pendingInventoryCommands.add(player.getUniqueId())) {
            messageManager.send(player, "general.transition-running", NamedTextColor.YELLOW);
            return true;
        }

        final Path worldFolder = expectedWorldFolder(WORLD_NAME);
        World world = Bukkit.getWorld(WORLD_NAME);
        if (world == null && !Files.isDirectory(worldFolder)) {
            pendingInventoryCommands.remove(player.getUniqueId());
            messageManager.send(sender, "commands.start.world-missing", NamedTextColor.RED);
            return true;
        }
        if (world == null) {
            try {
                world = createSliceWorld(null);
            } catch (final RuntimeException exception) {
                getLogger().log(Level.SEVERE, "Die vorhandene SliceWorld konnte nicht geladen werden", exception);
                messageManager.send(player, "commands.start.world-load-failed", NamedTextColor.RED);
                pendingInventoryCommands.remove(player.getUniqueId());
                return true;
            }
        }
        if (world == null) {
            pendingInventoryCommands.remove(player.getUniqueId());
            messageManager.send(player, "commands.start.world-load-failed", NamedTextColor.RED);
            return true;
        }
        final World targetWorld = world;

        try {
            // A stored position is only used if the store holds one for the slice world name. It
            // is then loaded against the currently loaded world instance.
            final Location stored = positionStore.contains(player.getUniqueId(), WORLD_NAME)
                ? positionStore.load(player.getUniqueId(), targetWorld)
                : null;
            if (stored != null) {
                messageManager.send(player, "commands.start.checking-position", NamedTextColor.GRAY);
                // validatePositionAsync loads the chunk before inspecting blocks. A load error and
                // an unsafe result both lead to the persistent spawn instead.
                validatePositionAsync(stored).whenComplete((safe, error) -> runOnPrimaryThread(() -> {
                    if (error == null && Boolean.TRUE.equals(safe)) {
                        teleportToSliceWorld(player, stored);
                    } else {
                        teleportToPersistentSpawn(player, targetWorld);
                    }
                }));
            } else {
                teleportToPersistentSpawn(player, targetWorld);
            }
        } catch (final RuntimeException exception) {
            pendingInventoryCommands.remove(player.getUniqueId());
            getLogger().log(Level.SEVERE, "Fehler bei der Suche nach einem sicheren SliceWorld-Spawn", exception);
            messageManager.send(player, "commands.start.safe-position-failed", NamedTextColor.RED);
        }
        return true;
    }

    /**
     * The challenge position is saved before leaving. The target overworld and a standable spot on
     * it are found before the inventory is touched, so those failures leave the inventory
     * unchanged. The inventory switches to NORMAL before the teleport; if the teleport returns
     * false, the transition is rolled back.
     */
    private boolean end(final CommandSender sender) {
        if (!(sender instanceof Player player)) {
            messageManager.send(sender, "general.players-only", NamedTextColor.RED);
            return true;
        }
        if (!pendingInventoryCommands.add(player.getUniqueId())) {
            messageManager.send(player, "general.transition-running", NamedTextColor.YELLOW);
            return true;
        }
        if (isInSliceFamily(player)) {
            savePlayerPosition(player, "/sliceworld end");
        }
        final World overworld = findNormalOverworld();
        if (overworld == null) {
            pendingInventoryCommands.remove(player.getUniqueId());
            messageManager.send(player, "commands.end.no-overworld", NamedTextColor.RED);
            return true;
        }
        final Location destination = findSafeOverworldSpawn(overworld);
        if (destination == null) {
            pendingInventoryCommands.remove(player.getUniqueId());
            messageManager.send(player, "commands.end.no-safe-spawn", NamedTextColor.RED);
            return true;
        }
        final PlayerInventoryManager.Transition transition;
        try {
            transition = inventoryManager.switchArea(player, PlayerInventoryManager.Area.NORMAL);
        } catch (IOException | RuntimeException exception) {
            pendingInventoryCommands.remove(player.getUniqueId());
            getLogger().log(Level.SEVERE,
                "Normales Inventar von " + player.getName() + " konnte nicht geladen werden",
                exception);
            messageManager.send(player, "commands.end.inventory-failed", NamedTextColor.RED);
            return true;
        }
        // The marker covers only the synchronous teleport call, during which Bukkit fires
        // PlayerTeleportEvent. onCrossAreaTeleport therefore skips this teleport instead of
        // switching the inventory a second time.
        internalInventoryTeleports.add(player.getUniqueId());
        final boolean teleported;
        try {
            teleported = player.teleport(destination, PlayerTeleportEvent.TeleportCause.PLUGIN);
        } finally {
            internalInventoryTeleports.remove(player.getUniqueId());
            pendingInventoryCommands.remove(player.getUniqueId());
        }
        if (teleported) {
            player.setFallDistance(0F);
            messageManager.send(player, "commands.end.success", NamedTextColor.GREEN);
        } else {
            inventoryManager.rollback(player, transition);
            messageManager.send(player, "commands.end.teleport-rollback", NamedTextColor.RED);
        }
        return true;
    }

    /**
     * Every precondition is checked before resetInProgress is set. A pending ensureDimensionReady
     * task would otherwise recreate a challenge world while the reset is deleting it. The
     * evacuation target is computed up front, so a missing overworld or a missing standable spot
     * stops the reset before anything changes.
     */
    private boolean reset(final CommandSender sender) {
        if (resetInProgress) {
            messageManager.send(sender, "commands.reset.already-running", NamedTextColor.YELLOW);
            return true;
        }
        if (dimensionPreparations.values().stream().anyMatch(preparation -> !preparation.isDone())) {
            messageManager.send(sender, "commands.reset.dimension-preparing", NamedTextColor.YELLOW);
            return true;
        }

        final World oldWorld = Bukkit.getWorld(WORLD_NAME);
        if (oldWorld == null) {
            messageManager.send(sender, "commands.reset.world-unavailable", NamedTextColor.RED);
            return true;
        }
        final World oldNetherWorld = Bukkit.getWorld(NETHER_WORLD_NAME);
        final World oldEndWorld = Bukkit.getWorld(END_WORLD_NAME);
        final World overworld = findNormalOverworld();
        if (overworld == null) {
            messageManager.send(sender, "commands.reset.no-overworld", NamedTextColor.RED);
            return true;
        }
        final Location evacuationTarget = findSafeOverworldSpawn(overworld);
        if (evacuationTarget == null) {
            messageManager.send(sender, "commands.reset.no-safe-return", NamedTextColor.RED);
            return true;
        }

        // resetInProgress is cleared either in performReset's finally, when the new world's spawn
        // preparation was not started, or by the callback of that spawn preparation.
        resetInProgress = true;
        messageManager.send(sender, "commands.reset.preparing", NamedTextColor.GRAY);
        // The actual work is deferred until the server is not ticking worlds, because it unloads
        // and creates worlds.
        runWhenWorldOperationsAreSafe(() ->
            performReset(sender, oldWorld, oldNetherWorld, oldEndWorld, evacuationTarget));
        return true;
    }

    /**
     * Steps, each aborting on failure: snapshot all players in the three worlds; switch their
     * inventories to NORMAL and teleport them out; save their snapshot positions, then clear the
     * position store; unload the worlds without saving; delete the folders and confirm they are
     * gone; clear challenge inventories, beds and in-memory caches; create a fresh world and start
     * spawn preparation. Players already evacuated stay out when a later step aborts.
     */
    private void performReset(final CommandSender sender,
                              final World oldWorld,
                              @Nullable final World oldNetherWorld,
                              @Nullable final World oldEndWorld,
                              final Location evacuationTarget) {
        requirePrimaryThread();
        boolean newSpawnPreparationStarted = false;
        try {
            final List<PlayerSnapshot> playersToEvacuate = new ArrayList<>();
            // The location is captured before evacuation, so the saved position is the one inside
            // the challenge world and not the overworld target.
            for (final Player player : oldWorld.getPlayers()) {
                playersToEvacuate.add(new PlayerSnapshot(player, player.getLocation().clone()));
            }
            if (oldNetherWorld != null) {
                for (final Player player : oldNetherWorld.getPlayers()) {
                    playersToEvacuate.add(new PlayerSnapshot(player, player.getLocation().clone()));
                }
            }
            if (oldEndWorld != null) {
                for (final Player player : oldEndWorld.getPlayers()) {
                    playersToEvacuate.add(new PlayerSnapshot(player, player.getLocation().clone()));
                }
            }
            for (final PlayerSnapshot snapshot : playersToEvacuate) {
                final Player player = snapshot.player();
                final PlayerInventoryManager.Transition inventoryTransition;
                try {
                    inventoryTransition = inventoryManager.switchArea(
                        player,
                        PlayerInventoryManager.Area.NORMAL
                    );
                } catch (final IOException | RuntimeException exception) {
                    getLogger().log(Level.SEVERE,
                        "Inventar von " + player.getName() + " konnte vor dem Reset nicht gewechselt werden",
                        exception
                    );
                    messageManager.send(sender, "commands.reset.player-inventory-failed", NamedTextColor.RED,
                        Map.of("player", player.getName()));
                    // An early return here leaves newSpawnPreparationStarted false, so the finally
                    // block clears resetInProgress.
                    return;
                }
                internalInventoryTeleports.add(player.getUniqueId());
                final boolean teleported;
                try {
                    teleported = player.teleport(evacuationTarget);
                } finally {
                    internalInventoryTeleports.remove(player.getUniqueId());
                }
                if (!teleported) {
                    inventoryManager.rollback(player, inventoryTransition);
                    messageManager.send(sender, "commands.reset.player-evacuation-failed", NamedTextColor.RED,
                        Map.of("player", player.getName()));
                    getLogger().warning("Reset abgebrochen, da Spieler " + player.getName()
                        + " nicht aus der SliceWorld teleportiert werden konnte.");
                    return;
                }
                player.setFallDistance(0F);
            }
            // Positions are saved from the snapshots first and clearAll runs afterwards. A failure
            // in either step returns before any world is unloaded.
            for (final PlayerSnapshot snapshot : playersToEvacuate) {
                try {
                    positionStore.save(snapshot.player().getUniqueId(), snapshot.sliceLocation());
                } catch (final IOException exception) {
                    getLogger().log(Level.SEVERE,
                        "Position von " + snapshot.player().getName()
                            + " konnte vor dem Reset nicht gespeichert werden",
                        exception);
                    messageManager.send(sender, "commands.reset.position-save-failed", NamedTextColor.RED);
                    return;
                }
            }
            try {
                positionStore.clearAll();
            } catch (final IOException exception) {
                getLogger().log(Level.SEVERE,
                    "Gespeicherte Spielerpositionen konnten vor dem Reset nicht gelöscht werden",
                    exception);
                messageManager.send(sender, "commands.reset.playerdata-clear-failed", NamedTextColor.RED);
                return;
            }
            // Invalidates before unloading, so a spawn search on the old world cancels itself
            // instead of loading chunks in a world about to disappear.
            invalidateSpawnPreparation();

            // Folder paths are validated while the worlds are still loaded. A mismatched path
            // throws IOException into the outer catch before anything is unloaded. Dimensions that
            // are not loaded fall back to their expected folder.
            final Path worldFolder = validateWorldFolder(oldWorld.getWorldFolder().toPath(), WORLD_NAME);
            final Path netherWorldFolder = oldNetherWorld == null
                ? expectedWorldFolder(NETHER_WORLD_NAME)
                : validateWorldFolder(oldNetherWorld.getWorldFolder().toPath(), NETHER_WORLD_NAME);
            final Path endWorldFolder = oldEndWorld == null
                ? expectedWorldFolder(END_WORLD_NAME)
                : validateWorldFolder(oldEndWorld.getWorldFolder().toPath(), END_WORLD_NAME);

            // Passing false discards unsaved chunk data. When an unload returns false the reset
            // stops; worlds unloaded by earlier calls stay unloaded.
            if (!Bukkit.unloadWorld(oldWorld, false)) {
                messageManager.send(sender, "commands.reset.unload-failed", NamedTextColor.RED,
                    Map.of("world", WORLD_NAME));
                getLogger().severe("Bukkit.unloadWorld(..., false) ist für die SliceWorld fehlgeschlagen.");
                return;
            }
            if (oldNetherWorld != null && !Bukkit.unloadWorld(oldNetherWorld, false)) {
                messageManager.send(sender, "commands.reset.unload-failed", NamedTextColor.RED,
                    Map.of("world", NETHER_WORLD_NAME));
                getLogger().severe("Bukkit.unloadWorld(..., false) ist für die Slice-Netherwelt fehlgeschlagen.");
                return;
            }
            if (oldEndWorld != null && !Bukkit.unloadWorld(oldEndWorld, false)) {
                messageManager.send(sender, "commands.reset.unload-failed", NamedTextColor.RED,
                    Map.of("world", END_WORLD_NAME));
                getLogger().severe("Bukkit.unloadWorld(..., false) ist für die Slice-Endwelt fehlgeschlagen.");
                return;
            }

            // The slice overworld folder must exist, because deleteWorldDirectory throws
            // otherwise. The nether and end folders are deleted only if present.
            try {
                deleteWorldDirectory(worldFolder, WORLD_NAME);
                if (Files.exists(netherWorldFolder)) {
                    deleteWorldDirectory(netherWorldFolder, NETHER_WORLD_NAME);
                }
                if (Files.exists(endWorldFolder)) {
                    deleteWorldDirectory(endWorldFolder, END_WORLD_NAME);
                }
            } catch (final IOException exception) {
                getLogger().log(Level.SEVERE, "Slice-Weltordner konnten nicht vollständig gelöscht werden", exception);
                messageManager.send(sender, "commands.reset.delete-failed", NamedTextColor.RED);
                return;
            }

            // Existence is checked again after deletion, so anything left in place stops the reset
            // before a new world is created on top of it.
            if (Files.exists(worldFolder) || Files.exists(netherWorldFolder)
                || Files.exists(endWorldFolder)) {
                getLogger().severe("Mindestens ein Slice-Weltordner existiert nach dem Löschvorgang weiterhin.");
                messageManager.send(sender, "commands.reset.folder-remains", NamedTextColor.RED);
                return;
            }
            try {
                inventoryManager.clearSliceInventories();
                respawnManager.clearSliceBedsAndPending();
            } catch (final IOException exception) {
                getLogger().log(Level.SEVERE,
                    "Gespeicherte Challenge-Inventare oder Respawnpunkte konnten nicht gelöscht werden",
                    exception);
                messageManager.send(sender, "commands.reset.challenge-data-failed",
                    NamedTextColor.RED);
                return;
            }
            // Clearing the mode cache means resolveSlicingModeForCreation finds no folder and no
            // cached value, so the recreated worlds read their mode freshly from the config.
            protectedPortalBlocks.clear();
            firstSliceEndEntries.clear();
            fixedSlicingModes.remove(WORLD_NAME);
            fixedSlicingModes.remove(NETHER_WORLD_NAME);
            fixedSlicingModes.remove(END_WORLD_NAME);

            // The new seed is chosen here. The nether and end seeds follow from it through the XOR
            // derivation when those worlds are next created.
            final long newSeed = seedRandom.nextLong();
            final World newWorld = createSliceWorld(newSeed);
            if (newWorld == null) {
                getLogger().severe("Bukkit.createWorld gab nach dem Reset null zurück.");
                messageManager.send(sender, "commands.reset.new-world-failed", NamedTextColor.RED);
                return;
            }
            // The stored spawn is cleared after creation, so prepareSafeSpawn runs a new search
            // instead of returning the old world's spawn.
            clearStoredSafeSpawn();
            invalidateSpawnPreparation();
            messageManager.send(sender, "commands.create.spawn-preparing", NamedTextColor.GRAY);
            // The callback clears resetInProgress in its finally, both on success and on failure.
            // A search cancelled by invalidation arrives here as an error and also clears the
            // flag.
            prepareSafeSpawn(newWorld).whenComplete((safeSpawn, error) -> runOnPrimaryThread(() -> {
                try {
                    if (error != null) {
                        getLogger().log(Level.SEVERE, "Spawnvorbereitung nach dem Reset fehlgeschlagen", error);
                        messageManager.send(sender, "commands.reset.spawn-failed", NamedTextColor.RED);
                        return;
                    }
                    messageManager.send(sender, "commands.reset.success", NamedTextColor.GREEN,
                        Map.of("seed", newSeed));
                } finally {
                    resetInProgress = false;
                }
            }));
            // This is set only after the callback is registered. From here on, the finally below
            // leaves the flag to that callback.
            newSpawnPreparationStarted = true;
        } catch (final IOException | RuntimeException exception) {
            getLogger().log(Level.SEVERE, "Unerwarteter Fehler beim Zurücksetzen der SliceWorld", exception);
            messageManager.send(sender, "commands.reset.failed", NamedTextColor.RED);
        } finally {
            if (!newSpawnPreparationStarted) {
                resetInProgress = false;
            }
        }
    }

    /**
     * A null seed leaves the seed choice to Bukkit, or keeps the seed of an existing world.
     */
    @Nullable
    private World createSliceWorld(@Nullable final Long seed) {
        return createChallengeWorld(
            WORLD_NAME,
            World.Environment.NORMAL,
            seed,
            SliceWorldConfig.Dimension.OVERWORLD
        );
    }

    /**
     * Resolves the mode before Bukkit.createWorld, so the generator callback sees the cached value
     * during initial chunk generation. The spawn area is not kept loaded. The marker is written
     * after creation, when the world folder exists. A null world is returned unchanged to the
     * caller.
     */
    @Nullable
    private World createChallengeWorld(final String worldName,
                                       final World.Environment environment,
                                       @Nullable final Long seed,
                                       final SliceWorldConfig.Dimension dimension) {
        final boolean slicing = resolveSlicingModeForCreation(worldName, dimension);
        getLogger().info("Creating/loading " + worldName + " with "
            + generationMode(slicing) + (seed == null ? "." : " and seed " + seed + "."));
        final WorldCreator creator = new WorldCreator(worldName)
            .environment(environment)
            .keepSpawnLoaded(TriState.FALSE)
            .generator(generator);
        if (seed != null) {
            creator.seed(seed);
        }
        final World world = Bukkit.createWorld(creator);
        if (world != null) {
            writeGenerationMarkerIfPossible(world.getWorldFolder().toPath(), slicing);
        }
        return world;
    }

    /**
     * Returns a loaded world at once, or the unfinished future of an earlier call. Otherwise it
     * registers a new future and creates the world on the next tick. putIfAbsent covers a racing
     * registration. A finished future left in the map is replaced by the new one. The finally
     * removes the entry only if it still maps to this result. Example: two players entering the
     * same portal in one tick share one creation and both callbacks fire when it completes.
     */
    private CompletableFuture<World> ensureDimensionReady(final String worldName,
                                                          final World.Environment environment,
                                                          final long seed,
                                                          final SliceWorldConfig.Dimension dimension) {
        requirePrimaryThread();
        final World loaded = Bukkit.getWorld(worldName);
        if (loaded != null) {
            return CompletableFuture.completedFuture(loaded);
        }
        final CompletableFuture<World> existing = dimensionPreparations.get(worldName);
        if (existing != null && !existing.isDone()) {
            return existing;
        }
        final CompletableFuture<World> result = new CompletableFuture<>();
        final CompletableFuture<World> competing =
            dimensionPreparations.putIfAbsent(worldName, result);
        if (competing != null && !competing.isDone()) {
            return competing;
        }
        if (competing != null) {
            dimensionPreparations.replace(worldName, competing, result);
        }
        Bukkit.getScheduler().runTask(this, () -> {
            try {
                final World world = createChallengeWorld(worldName, environment, seed, dimension);
                if (world == null) {
                    throw new IllegalStateException("Bukkit.createWorld gab für " + worldName
                        + " null zurück.");
                }
                result.complete(world);
            } catch (final RuntimeException exception) {
                result.completeExceptionally(exception);
            } finally {
                // The two-argument remove leaves a newer future in place if another call has
                // already replaced this one.
                dimensionPreparations.remove(worldName, result);
            }
        });
        return result;
    }

    /**
     * XOR with a fixed salt keeps the derivation deterministic per overworld seed.
     */
    private long deriveNetherSeed(final long sliceSeed) {
        return sliceSeed ^ NETHER_SEED_SALT;
    }

    private long deriveEndSeed(final long sliceSeed) {
        return sliceSeed ^ END_SEED_SALT;
    }

    private String generationMode(final boolean slicingEnabled) {
        return slicingEnabled ? "Slice-Generation" : "Vanilla-Generation";
    }

    /**
     * A stored spawn wins immediately and is also applied as the world spawn. Otherwise a search
     * already running for the same world is reused. A search for another world is cancelled, and a
     * new one starts with the current generation. The search loads one chunk at a time
     * asynchronously and handles each chunk on the server thread. Callers may see the returned
     * future cancelled if a later invalidation occurs.
     */
    private CompletableFuture<Location> prepareSafeSpawn(final World world) {
        requirePrimaryThread();
        final Location stored = loadStoredSafeSpawn(world);
        if (stored != null) {
            setWorldSpawn(world, stored);
            return CompletableFuture.completedFuture(stored);
        }

        if (activeSpawnPreparation != null
            && !activeSpawnPreparation.isDone()
            && world.getUID().equals(activeSpawnPreparationWorld)) {
            return activeSpawnPreparation;
        }
        invalidateSpawnPreparation();

        final CompletableFuture<Location> result = new CompletableFuture<>();
        activeSpawnPreparation = result;
        activeSpawnPreparationWorld = world.getUID();
        final SpawnSearch search = new SpawnSearch(
            world,
            spiralChunkCoordinates(),
            result,
            spawnPreparationGeneration,
            System.nanoTime()
        );
        processNextSpawnChunk(search);
        return result;
    }

    /**
     * Processes one spiral coordinate per step. When the coordinates are used up, the best
     * candidate is centred on its block, or the fallback platform is built if none was found. A
     * chunk that fails to load is logged and skipped rather than failing the search. The next step
     * is queued with runTask, spreading the work over ticks.
     */
    private void processNextSpawnChunk(final SpawnSearch search) {
        requirePrimaryThread();
        // A stale search is cancelled right here, so a caller waiting on the future learns about
        // it.
        if (!isCurrentSearch(search)) {
            search.result().cancel(false);
            return;
        }
        if (search.index() >= search.coordinates().size()) {
            if (search.bestCandidate() != null) {
                finishSpawnSearch(search, centered(search.bestCandidate().location()), false);
            } else {
                finishWithFallback(search);
            }
            return;
        }

        final ChunkCoordinate coordinate = search.coordinates().get(search.index());
        // The index advances before the asynchronous request, so the callback's follow-up step
        // moves on to the next coordinate.
        search.advance();
        search.world().getChunkAtAsyncUrgently(coordinate.x(), coordinate.z()).whenComplete((chunk, error)
            -> runOnPrimaryThread(() -> {
                if (!isCurrentSearch(search)) {
                    search.result().cancel(false);
                    return;
                }
                if (error != null) {
                    getLogger().log(Level.WARNING,
                        "Chunk " + coordinate.x() + "," + coordinate.z()
                            + " konnte bei der Spawn-Suche nicht vorbereitet werden", error);
                } else {
                    search.loadedOneChunk();
                    final SpawnCandidate candidate = findBestCandidateInChunk(
                        search.world(),
                        coordinate.x(),
                        coordinate.z()
                    );
                    if (candidate != null) {
                        search.consider(candidate);
                    }
                }
                // The next chunk is queued through the scheduler rather than called directly, so
                // each step starts on a fresh tick.
                Bukkit.getScheduler().runTask(this, () -> processNextSpawnChunk(search));
            }));
    }

    /**
     * Loads chunk 0,0 because createFallbackPlatform builds at block x and z 6 to 10, which lie
     * inside that chunk. Unlike the spiral steps, a load failure here fails the whole search.
     */
    private void finishWithFallback(final SpawnSearch search) {
        search.world().getChunkAtAsyncUrgently(0, 0).whenComplete((chunk, error)
            -> runOnPrimaryThread(() -> {
                if (!isCurrentSearch(search)) {
                    search.result().cancel(false);
                    return;
                }
                if (error != null) {
                    failSpawnSearch(search, error);
                    return;
                }
                search.loadedOneChunk();
                final Location fallback = createFallbackPlatform(search.world());
                finishSpawnSearch(search, fallback, true);
            }));
    }

    /**
     * Sets the world spawn, persists it, logs the time taken and the number of chunks, and then
     * clears the active-search fields. The elapsed time is nanoseconds divided by one million, so
     * 1,250,000,000 ns is logged as 1250 ms.
     */
    private void finishSpawnSearch(final SpawnSearch search,
                                   final Location location,
                                   final boolean fallback) {
        requirePrimaryThread();
        setWorldSpawn(search.world(), location);
        saveStoredSafeSpawn(search.world(), location);
        final long millis = (System.nanoTime() - search.startedNanos()) / 1_000_000L;
        final String diagnostic = "Sichere SliceWorld-Startposition nach "
            + millis + " ms und " + search.loadedChunks()
            + " vorbereiteten Chunks bestimmt: " + location;
        if (fallback) {
            getLogger().warning(diagnostic + " (5x5-Fallback-Plattform)");
        } else {
            getLogger().info(diagnostic);
        }
        search.result().complete(location);
        activeSpawnPreparation = null;
        activeSpawnPreparationWorld = null;
    }

    private void failSpawnSearch(final SpawnSearch search, final Throwable error) {
        search.result().completeExceptionally(error);
        activeSpawnPreparation = null;
        activeSpawnPreparationWorld = null;
    }

    /**
     * A search is current only if no invalidation happened since it started and its world is still
     * the instance Bukkit has loaded under that UID. After an unload, getWorld returns null and
     * the search counts as stale.
     */
    private boolean isCurrentSearch(final SpawnSearch search) {
        return search.generation() == spawnPreparationGeneration
            && Bukkit.getWorld(search.world().getUID()) == search.world();
    }

    /**
     * Skips chunks whose slice is empty. Columns are visited from the chunk centre outward, and
     * only columns the slice keeps are considered. Each height from candidateYValues must be above
     * 20, have no motion-blocking non-leaf block at or above the feet, and pass isSafeStand. The
     * highest score wins; replacement needs a strictly higher score, so ties keep the more central
     * column and the height nearer 100.
     */
    @Nullable
    private SpawnCandidate findBestCandidateInChunk(final World world,
                                                    final int chunkX,
                                                    final int chunkZ) {
        final Slice slice = SliceSelector.forChunk(
            world.getSeed(),
            chunkX,
            chunkZ,
            world.getMinHeight(),
            world.getMaxHeight()
        );
        if (slice.empty()) {
            return null;
        }

        // Shifting by 4 turns chunk coordinates into the block coordinates of the chunk's corner,
        // including for negative chunks: chunk -1 starts at block -16.
        final int baseX = chunkX << 4;
        final int baseZ = chunkZ << 4;
        SpawnCandidate best = null;
        for (final int localX : coordinatesNearCenter()) {
            for (final int localZ : coordinatesNearCenter()) {
                if (!slice.keeps(localX, localZ)) {
                    continue;
                }
                final int x = baseX + localX;
                final int z = baseZ + localZ;
                final int highestTerrainY = world.getHighestBlockYAt(
                    x,
                    z,
                    HeightMap.MOTION_BLOCKING_NO_LEAVES
                );
                for (final int y : candidateYValues(slice, world)) {
                    // A heightmap top strictly below the feet means the column is open to the sky,
                    // ignoring leaves.
                    final boolean openSky = highestTerrainY < y;
                    if (y <= 20 || !openSky || !isSafeStand(world, x, y, z)) {
                        continue;
                    }
                    final boolean platform3x3 = hasWalkablePlatform(world, x, y, z, 1);
                    final int score = scoreSpawnCandidate(
                        y,
                        platform3x3,
                        chunkX,
                        chunkZ,
                        localX,
                        localZ,
                        world.getBlockAt(x, y - 1, z).getType()
                    );
                    final SpawnCandidate candidate =
                        new SpawnCandidate(new Location(world, x, y, z), platform3x3, score);
                    if (best == null || candidate.score() > best.score()) {
                        best = candidate;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Example: y=100 on grass with a 3x3 platform in chunk 1,0 at local 8,8 scores 20000 + 8000 +
     * 4000 + 3000 - 80 - 0 = 34920. The distance penalty grows with the square of the chunk
     * distance, so chunk 2,2 costs 640. The centre penalty for local 3,12 is (5 + 4) * 5 = 45.
     */
    private int scoreSpawnCandidate(final int y,
                                    final boolean platform3x3,
                                    final int chunkX,
                                    final int chunkZ,
                                    final int localX,
                                    final int localZ,
                                    final Material floorMaterial) {
        final int heightScore = Math.min(y, PREFERRED_Y) * 200;
        final int aboveFortyBonus = y >= 40 ? 8_000 : 0;
        final int platformBonus = platform3x3 ? 4_000 : 0;
        final int distancePenalty = (chunkX * chunkX + chunkZ * chunkZ) * 80;
        final int centerPenalty = (Math.abs(localX - 8) + Math.abs(localZ - 8)) * 5;
        return heightScore + aboveFortyBonus + platformBonus + floorMaterialScore(floorMaterial)
            - distancePenalty
            - centerPenalty;
    }

    /**
     * Leaf, log, wood, stem and hyphae floors get -50000. Even the best tree candidate (20000 +
     * 8000 + 4000 - 50000 = -18000) loses to the weakest other candidate: y=21 in chunk 2,2 at a
     * corner scores 4200 - 640 - 80 = 3480.
     */
    private int floorMaterialScore(final Material material) {
        final String name = material.name();
        if (name.endsWith("_LEAVES")
            || name.endsWith("_LOG")
            || name.endsWith("_WOOD")
            || name.endsWith("_STEM")
            || name.endsWith("_HYPHAE")) {
            return -50_000;
        }
        // The suffix checks run first. A stripped log therefore gets the penalty even though no
        // case below names it.
        return switch (material) {
            case GRASS_BLOCK -> 3_000;
            case DIRT, COARSE_DIRT, ROOTED_DIRT, PODZOL, MYCELIUM, MUD -> 2_500;
            case STONE, DEEPSLATE, GRAVEL, SAND, RED_SAND, CLAY -> 1_500;
            default -> name.endsWith("TERRACOTTA") ? 1_500 : 0;
        };
    }

    /**
     * The range is clamped to the world, from one above minimum height up to two below maximum
     * height, and to the slice, from slice.minY through slice.minY plus slice.height inclusive.
     * List.sort is stable, so on equal distance the lower height comes first. Example: a range of
     * 95 to 105 is tried as 100, 99, 101, 98, 102 and so on.
     */
    private List<Integer> candidateYValues(final Slice slice, final World world) {
        final List<Integer> values = new ArrayList<>();
        final int minimum = Math.max(world.getMinHeight() + 1, slice.minY());
        final int maximum = Math.min(world.getMaxHeight() - 2, slice.minY() + slice.height());
        for (int y = minimum; y <= maximum; y++) {
            values.add(y);
        }
        values.sort(Comparator.comparingInt(candidateY -> Math.abs(candidateY - PREFERRED_Y)));
        return values;
    }

    /**
     * Walks an outward square spiral from chunk 0,0: one step +x, one +z, two -x, two -z, three
     * +x, and so on. Each leg is cut off at MAX_SPAWN_SEARCH_CHUNKS. The first coordinates are
     * 0,0; 1,0; 1,1; 0,1; -1,1; -1,0; -1,-1.
     */
    private List<ChunkCoordinate> spiralChunkCoordinates() {
        final List<ChunkCoordinate> coordinates = new ArrayList<>();
        int x = 0;
        int z = 0;
        coordinates.add(new ChunkCoordinate(x, z));
        int stepLength = 1;
        while (coordinates.size() < MAX_SPAWN_SEARCH_CHUNKS) {
            for (int i = 0; i < stepLength && coordinates.size() < MAX_SPAWN_SEARCH_CHUNKS; i++) {
                coordinates.add(new ChunkCoordinate(++x, z));
            }
            for (int i = 0; i < stepLength && coordinates.size() < MAX_SPAWN_SEARCH_CHUNKS; i++) {
                coordinates.add(new ChunkCoordinate(x, ++z));
            }
            stepLength++;
            for (int i = 0; i < stepLength && coordinates.size() < MAX_SPAWN_SEARCH_CHUNKS; i++) {
                coordinates.add(new ChunkCoordinate(--x, z));
            }
            for (int i = 0; i < stepLength && coordinates.size() < MAX_SPAWN_SEARCH_CHUNKS; i++) {
                coordinates.add(new ChunkCoordinate(x, --z));
            }
            stepLength++;
        }
        return coordinates;
    }

    /**
     * Lists each of the 16 local coordinates once, ordered by distance from 8. The lower neighbour
     * comes first, which sets the tie-break order in findBestCandidateInChunk.
     */
    private int[] coordinatesNearCenter() {
        return new int[]{8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15, 0};
    }

    /**
     * Every column of the (2 * radius + 1) squared square must pass isSafeStand at the same feet
     * height. Radius 1 checks 9 columns.
     */
    private boolean hasWalkablePlatform(final World world,
                                        final int centerX,
                                        final int feetY,
                                        final int centerZ,
                                        final int radius) {
        for (int x = centerX - radius; x <= centerX + radius; x++) {
            for (int z = centerZ - radius; z <= centerZ + radius; z++) {
                if (!isSafeStand(world, x, feetY, z)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Feet must lie strictly above minimum height, so the floor block is in range. Feet must also
     * lie below maximum height minus one, so the head block stays in range. Example: with maximum
     * height 320, feet at 318 are allowed, with the head at 319, while feet at 319 are rejected.
     */
    private boolean isSafeStand(final World world, final int x, final int feetY, final int z) {
        if (feetY <= world.getMinHeight() || feetY >= world.getMaxHeight() - 1) {
            return false;
        }
        final Block floor = world.getBlockAt(x, feetY - 1, z);
        final Block feet = world.getBlockAt(x, feetY, z);
        final Block head = world.getBlockAt(x, feetY + 1, z);
        return floor.isSolid()
            && !isDangerous(floor)
            && feet.isPassable()
            && head.isPassable()
            && !isDangerous(feet)
            && !isDangerous(head);
    }

    /**
     * Accepts only finite coordinates in one of the three challenge worlds. Every block column
     * touched by the player's 0.6-wide footprint must pass isSafeStand at the feet height.
     * Example: x = 10.8 spans floor(10.5) to floor(11.1), giving columns 10 and 11, while x = 10.5
     * covers column 10 alone.
     */
    private boolean isSafeStoredPosition(final Location location) {
        final World world = location.getWorld();
        if (world == null || !isSliceFamilyWorld(world)) {
            return false;
        }
        if (!Double.isFinite(location.getX())
            || !Double.isFinite(location.getY())
            || !Double.isFinite(location.getZ())) {
            return false;
        }
        final int feetY = location.getBlockY();
        if (feetY <= world.getMinHeight() || feetY >= world.getMaxHeight() - 1) {
            return false;
        }

        // Die gesamte Spieler-Hitbox prüfen statt nur des Mittelpunktes des Zielblocks
        final int minX = (int) Math.floor(location.getX() - 0.3D);
        final int maxX = (int) Math.floor(location.getX() + 0.3D);
        final int minZ = (int) Math.floor(location.getZ() - 0.3D);
        final int maxZ = (int) Math.floor(location.getZ() + 0.3D);
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!isSafeStand(world, x, feetY, z)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean isDangerous(final Block block) {
        return block.isLiquid() || DANGEROUS_BLOCKS.contains(block.getType());
    }

    /**
     * Worlds outside the challenge family yield false without loading anything. Otherwise the
     * chunk is loaded asynchronously, and the check runs on the server thread. It yields false if
     * loading failed or if the world was unloaded or replaced meanwhile.
     */
    private CompletableFuture<Boolean> validatePositionAsync(final Location location) {
        final World world = location.getWorld();
        if (world == null || !isSliceFamilyWorld(world)) {
            return CompletableFuture.completedFuture(false);
        }
        final CompletableFuture<Boolean> result = new CompletableFuture<>();
        world.getChunkAtAsyncUrgently(location.getBlockX() >> 4, location.getBlockZ() >> 4)
            .whenComplete((chunk, error) -> runOnPrimaryThread(() -> {
                if (error != null || Bukkit.getWorld(world.getUID()) != world) {
                    result.complete(false);
                    return;
                }
                result.complete(isSafeStoredPosition(location));
            }));
        return result;
    }

    /**
     * A stored spawn is rechecked after its chunk loads. If the check fails, the stored spawn is
     * cleared and a fresh search result is bridged into a replacement future. Without a stored
     * spawn, the player is told a search is starting. On failure the command lock is released
     * here; on success teleportToSliceWorld releases it.
     */
    private void teleportToPersistentSpawn(final Player player, final World world) {
        if (!player.isOnline()) {
            return;
        }
        final Location storedSpawn = loadStoredSafeSpawn(world);
        final CompletableFuture<Location> spawnFuture;
        if (storedSpawn != null) {
            spawnFuture = validatePositionAsync(storedSpawn).thenCompose(safe -> {
                if (Boolean.TRUE.equals(safe)) {
                    return CompletableFuture.completedFuture(storedSpawn);
                }
                final CompletableFuture<Location> replacement = new CompletableFuture<>();
                // prepareSafeSpawn calls requirePrimaryThread, so clearing and restarting the
                // search are routed through runOnPrimaryThread.
                runOnPrimaryThread(() -> {
                    clearStoredSafeSpawn();
                    prepareSafeSpawn(world).whenComplete((location, error) -> {
                        if (error != null) {
                            replacement.completeExceptionally(error);
                        } else {
                            replacement.complete(location);
                        }
                    });
                });
                return replacement;
            });
        } else {
            messageManager.send(player, "spawn.preparing", NamedTextColor.GRAY);
            spawnFuture = prepareSafeSpawn(world);
        }
        spawnFuture.whenComplete((destination, error) -> runOnPrimaryThread(() -> {
            if (error != null || destination == null) {
                pendingInventoryCommands.remove(player.getUniqueId());
                getLogger().log(Level.SEVERE, "Sichere SliceWorld-Startposition ist nicht verfügbar", error);
                messageManager.send(player, "spawn.failed", NamedTextColor.RED);
                return;
            }
            teleportToSliceWorld(player, destination);
        }));
    }

    /**
     * Runs after asynchronous waits, so being online and the reset flag are checked again. The
     * inventory switches to SLICE before the teleport and is rolled back if the teleport returns
     * false. The position is saved only after a successful arrival.
     */
    private void teleportToSliceWorld(final Player player, final Location destination) {
        requirePrimaryThread();
        if (!player.isOnline()) {
            pendingInventoryCommands.remove(player.getUniqueId());
            return;
        }
        if (resetInProgress) {
            pendingInventoryCommands.remove(player.getUniqueId());
            messageManager.send(player, "commands.reset.already-running", NamedTextColor.YELLOW);
            return;
        }
        final PlayerInventoryManager.Transition transition;
        try {
            transition = inventoryManager.switchArea(player, PlayerInventoryManager.Area.SLICE);
        } catch (IOException | RuntimeException exception) {
            pendingInventoryCommands.remove(player.getUniqueId());
            getLogger().log(Level.SEVERE,
                "Challenge-Inventar von " + player.getName() + " konnte nicht geladen werden",
                exception);
            messageManager.send(player, "commands.start.inventory-failed", NamedTextColor.RED);
            return;
        }
        internalInventoryTeleports.add(player.getUniqueId());
        final boolean teleported;
        try {
            teleported = player.teleport(destination, PlayerTeleportEvent.TeleportCause.PLUGIN);
        } finally {
            internalInventoryTeleports.remove(player.getUniqueId());
            pendingInventoryCommands.remove(player.getUniqueId());
        }
        if (!teleported) {
            inventoryManager.rollback(player, transition);
            messageManager.send(player, "commands.start.teleport-rollback", NamedTextColor.RED);
            return;
        }
        player.setFallDistance(0F);
        savePlayerPosition(player, "Start-Teleport");
        messageManager.send(player, "commands.start.success", NamedTextColor.GREEN);
    }

    @Nullable
    private Location loadStoredSafeSpawn(final World world) {
        return safeSpawnStore.load(world);
    }

    private void saveStoredSafeSpawn(final World world, final Location location) {
        safeSpawnStore.save(world, location);
    }

    private void clearStoredSafeSpawn() {
        safeSpawnStore.clear();
    }

    /**
     * The counter is raised before cancelling, so callbacks already queued fail isCurrentSearch
     * even if the future had already completed. cancel(false) completes waiting callers with a
     * CancellationException.
     */
    private void invalidateSpawnPreparation() {
        spawnPreparationGeneration++;
        if (activeSpawnPreparation != null && !activeSpawnPreparation.isDone()) {
            activeSpawnPreparation.cancel(false);
        }
        activeSpawnPreparation = null;
        activeSpawnPreparationWorld = null;
    }

    /**
     * Already on the server thread, the action runs inline, so callbacks of futures completed
     * there act synchronously. From other threads it is scheduled for the next tick.
     */
    private void runOnPrimaryThread(final Runnable action) {
        if (Bukkit.isPrimaryThread()) {
            action.run();
        } else {
            Bukkit.getScheduler().runTask(this, action);
        }
    }

    /**
     * Overwrites a 5x5 area at x and z 6 to 10 with a stone floor and two air layers, without
     * physics updates. Height is FALLBACK_Y clamped into the world. Example: a world from -64 to
     * 320 gives min(120, 317) = 120, then max(-62, 120) = 120. The returned location is the block
     * centre at 8.5, 8.5.
     */
    private Location createFallbackPlatform(final World world) {
        final int y = Math.max(world.getMinHeight() + 2, Math.min(FALLBACK_Y, world.getMaxHeight() - 3));
        final int centerX = 8;
        final int centerZ = 8;
        for (int x = centerX - 2; x <= centerX + 2; x++) {
            for (int z = centerZ - 2; z <= centerZ + 2; z++) {
                world.getBlockAt(x, y - 1, z).setType(Material.STONE, false);
                world.getBlockAt(x, y, z).setType(Material.AIR, false);
                world.getBlockAt(x, y + 1, z).setType(Material.AIR, false);
            }
        }
        return new Location(world, centerX + 0.5D, y, centerZ + 0.5D, 0F, 0F);
    }

    /**
     * Picks the first loaded NORMAL-environment world in Bukkit's world list whose name is not the
     * slice overworld.
     */
    @Nullable
    private World findNormalOverworld() {
        return Bukkit.getWorlds().stream()
            .filter(world -> world.getEnvironment() == World.Environment.NORMAL)
            .filter(world -> !world.getName().equalsIgnoreCase(WORLD_NAME))
            .findFirst()
            .orElse(null);
    }

    /**
     * Checks square rings of radius 0 to 16 around the world spawn and visits only each ring's
     * border. The chunk is loaded synchronously, then the heights surface+1, +2, 0, +3 and -1 are
     * tried in that order. The first standable spot keeps the spawn's yaw and pitch. In total the
     * 33x33 square holds 1089 columns.
     */
    @Nullable
    private Location findSafeOverworldSpawn(final World world) {
        final Location spawn = world.getSpawnLocation();
        final int originX = spawn.getBlockX();
        final int originZ = spawn.getBlockZ();
        for (int radius = 0; radius <= 16; radius++) {
            for (int x = originX - radius; x <= originX + radius; x++) {
                for (int z = originZ - radius; z <= originZ + radius; z++) {
                    // The interior cells of each square were already visited by smaller radii.
                    // Radius 2, for example, adds 25 - 9 = 16 border columns.
                    if (radius > 0
                        && x > originX - radius
                        && x < originX + radius
                        && z > originZ - radius
                        && z < originZ + radius) {
                        continue;
                    }
                    world.getChunkAt(x >> 4, z >> 4);
                    final int surfaceY = world.getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING_NO_LEAVES);
                    for (final int offset : new int[]{0, 1, -1, 2, -2}) {
                        final int y = surfaceY + 1 + offset;
                        if (isSafeStand(world, x, y, z)) {
                            return new Location(world, x + 0.5D, y, z + 0.5D,
                                spawn.getYaw(), spawn.getPitch());
                        }
                    }
                }
            }
        }
        return null;
    }

    private void setWorldSpawn(final World world, final Location location) {
        if (!world.setSpawnLocation(location)) {
            getLogger().warning("Der World-Spawn der SliceWorld konnte nicht gesetzt werden: " + location);
        }
    }

    /**
     * Keeps the block's integer Y and moves x and z to the block centre. Example: (10.2, 64.7,
     * -3.9) becomes (10.5, 64, -3.5), since getBlockZ floors -3.9 to -4.
     */
    private Location centered(final Location location) {
        return new Location(
            location.getWorld(),
            location.getBlockX() + 0.5D,
            location.getBlockY(),
            location.getBlockZ() + 0.5D,
            location.getYaw(),
            location.getPitch()
        );
    }

    /**
     * The method reschedules itself each tick until Bukkit reports that no world is being ticked,
     * then runs the operation on that tick.
     */
    private void runWhenWorldOperationsAreSafe(final Runnable operation) {
        // Solange gerade Welten getickt werden, wird die Operation auf den nächsten Tick verschoben.
        if (Bukkit.isTickingWorlds()) {
            Bukkit.getScheduler().runTask(this, () -> runWhenWorldOperationsAreSafe(operation));
            return;
        }
        operation.run();
    }

    /**
     * Resolves the world name against the absolute, normalised world container. This is the only
     * folder layout validateWorldFolder accepts.
     */
    private Path expectedWorldFolder(final String worldName) {
        return Bukkit.getWorldContainer().toPath().toAbsolutePath().normalize()
            .resolve(worldName)
            .normalize();
    }

    /**
     * The candidate must normalise to exactly the expected path, with the same parent and a file
     * name equal to the world name, including case. Example: a world folder outside the server's
     * world container throws IOException, which performReset's catch turns into a failed reset.
     */
    private Path validateWorldFolder(final Path candidate, final String worldName) throws IOException {
        final Path expected = expectedWorldFolder(worldName);
        final Path normalized = candidate.toAbsolutePath().normalize();
        if (!normalized.equals(expected)
            || normalized.getParent() == null
            || !normalized.getParent().equals(expected.getParent())
            || !worldName.equals(normalized.getFileName().toString())) {
            throw new IOException("Unsicherer oder unerwarteter Weltpfad: " + normalized);
        }
        return normalized;
    }

    /**
     * Validates again and requires the folder to exist. It then deletes files on visit and
     * directories after their contents. A directory traversal error is rethrown, so a partially
     * deleted tree surfaces as IOException. walkFileTree does not follow symbolic links by
     * default, so a link is removed itself rather than its target.
     */
    private void deleteWorldDirectory(final Path worldFolder, final String worldName) throws IOException {
        final Path validated = validateWorldFolder(worldFolder, worldName);
        if (!Files.exists(validated)) {
            throw new IOException("Weltordner existiert nicht: " + validated);
        }
        Files.walkFileTree(validated, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(final Path file, final BasicFileAttributes attributes)
                throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(final Path directory, final IOException exception)
                throws IOException {
                if (exception != null) {
                    throw exception;
                }
                Files.delete(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private void requirePrimaryThread() {
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("Weltoperation wurde außerhalb des Server-Threads aufgerufen.");
        }
    }

    /**
     * Per-player portal and diagnostic state is dropped first. A player in a challenge world has
     * their position saved before the inventory save. The finally forgets the player and releases
     * every per-player marker, even when the inventory save fails and the catch returns.
     */
    @EventHandler
    public void onPlayerQuit(final PlayerQuitEvent event) {
        requirePrimaryThread();
        final Player player = event.getPlayer();
        portalCooldowns.remove(player.getUniqueId());
        pendingVanillaPortalDiagnostics.remove(player.getUniqueId());
        if (isInSliceFamily(player)) {
            savePlayerPosition(player, "Spieler-Logout");
        }
        try {
            inventoryManager.saveCurrent(player);
        } catch (final IOException exception) {
            getLogger().log(Level.SEVERE,
                "Inventar von " + player.getName() + " konnte beim Logout nicht gespeichert werden",
                exception);
            return;
        } finally {
            inventoryManager.forgetPlayer(player);
            pendingInventoryCommands.remove(player.getUniqueId());
            internalInventoryTeleports.remove(player.getUniqueId());
            externalInventoryTransitions.remove(player.getUniqueId());
        }
    }

    /**
     * Runs at MONITOR priority. The language file is reloaded from disk on each join. A player
     * with a pending challenge respawn is loaded into the SLICE inventory area explicitly. The
     * welcome is sent 10 ticks later, half a second at 20 ticks per second, if the player is still
     * online.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(final PlayerJoinEvent event) {
        requirePrimaryThread();
        messageManager.reloadLanguageFromDisk();
        final Player player = event.getPlayer();
        try {
            if (respawnManager.hasPendingChallengeRespawn(player.getUniqueId())) {
                inventoryManager.loadForJoin(player, PlayerInventoryManager.Area.SLICE);
                getLogger().info("Ausstehender Challenge-Respawn von " + player.getName()
                    + " wurde beim Login wiederhergestellt.");
            } else {
                inventoryManager.loadForJoin(player);
            }
        } catch (IOException | RuntimeException exception) {
            getLogger().log(Level.SEVERE,
                "Inventarbereich von " + player.getName() + " konnte beim Login nicht geladen werden",
                exception);
            messageManager.send(player, "inventory.join-load-failed", NamedTextColor.RED);
        }
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (player.isOnline()) {
                sendJoinWelcome(player);
            }
        }, 10L);
    }

    /**
     * Players already in a challenge world get the challenge text. Others get CONTINUE if a slice
     * overworld is loaded or has a folder, and NEW otherwise.
     */
    private void sendJoinWelcome(final Player player) {
        requirePrimaryThread();
        final MessageManager.WelcomeType type;
        if (isChallengeWorldName(player.getWorld().getName())) {
            type = MessageManager.WelcomeType.CHALLENGE;
        } else {
            final boolean sliceWorldExists = Bukkit.getWorld(WORLD_NAME) != null
                || Files.isDirectory(expectedWorldFolder(WORLD_NAME));
            type = sliceWorldExists
                ? MessageManager.WelcomeType.CONTINUE
                : MessageManager.WelcomeType.NEW;
        }
        messageManager.sendWelcome(player, type);
    }

    /**
     * Runs at HIGHEST priority on uncancelled events. Plugin-internal teleports, teleports during
     * a running switch and teleports without a target are left alone. During a reset, entering a
     * challenge world is blocked. When the source and target worlds map to different inventory
     * areas, the switch happens now and the transition is stored for the MONITOR handler. A switch
     * failure cancels the teleport.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCrossAreaTeleport(final PlayerTeleportEvent event) {
        requirePrimaryThread();
        final Player player = event.getPlayer();
        if (internalInventoryTeleports.contains(player.getUniqueId())
            || inventoryManager.isSwitching(player)
            || event.getTo() == null) {
            return;
        }
        if (resetInProgress && isChallengeWorldName(event.getTo().getWorld().getName())) {
            event.setCancelled(true);
            messageManager.send(player, "commands.reset.already-running", NamedTextColor.YELLOW);
            return;
        }
        final PlayerInventoryManager.Area from = inventoryManager.areaForWorldName(
            event.getFrom().getWorld().getName()
        );
        final PlayerInventoryManager.Area to = inventoryManager.areaForWorldName(
            event.getTo().getWorld().getName()
        );
        if (from == to) {
            return;
        }
        try {
            final PlayerInventoryManager.Transition transition =
                inventoryManager.switchArea(player, to);
            externalInventoryTransitions.put(player.getUniqueId(), transition);
        } catch (IOException | RuntimeException exception) {
            event.setCancelled(true);
            getLogger().log(Level.SEVERE,
                "Externer Weltwechsel von " + player.getName() + " wurde wegen eines Inventarfehlers abgebrochen",
                exception);
            messageManager.send(player, "inventory.world-switch-failed", NamedTextColor.RED);
        }
    }

    /**
     * Runs at MONITOR priority and also sees cancelled events. The stored transition is removed on
     * every teleport event. A cancellation by a later handler rolls the switch back. Otherwise,
     * one tick later, the inventory is rolled back if the player's current world does not belong
     * to the expected area.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onCrossAreaTeleportFinished(final PlayerTeleportEvent event) {
        final PlayerInventoryManager.Transition transition =
            externalInventoryTransitions.remove(event.getPlayer().getUniqueId());
        if (transition == null) {
            return;
        }
        if (event.isCancelled()) {
            inventoryManager.rollback(event.getPlayer(), transition);
            return;
        }
        final Player player = event.getPlayer();
        final PlayerInventoryManager.Area expected = inventoryManager.areaForWorldName(
            event.getTo().getWorld().getName()
        );
        Bukkit.getScheduler().runTask(this, () -> {
            if (player.isOnline()
                && inventoryManager.areaForWorldName(player.getWorld().getName()) != expected) {
                inventoryManager.rollback(player, transition);
                getLogger().warning("Inventarwechsel von " + player.getName()
                    + " wurde zurückgerollt, weil der externe Teleport nicht abgeschlossen wurde.");
            }
        });
    }

    /**
     * Handles world changes whose teleport did not leave the inventory in the right area. Pending
     * vanilla-portal diagnostics are logged first. If the current area already matches or a switch
     * is running, nothing changes. A failed correction kicks the player rather than leaving the
     * wrong inventory in the new world.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onUnexpectedWorldChange(final PlayerChangedWorldEvent event) {
        requirePrimaryThread();
        final Player player = event.getPlayer();
        logCompletedVanillaPortal(player);
        final PlayerInventoryManager.Area actual = inventoryManager.areaForWorldName(
            player.getWorld().getName()
        );
        if (inventoryManager.currentArea(player) == actual || inventoryManager.isSwitching(player)) {
            return;
        }
        try {
            inventoryManager.switchArea(player, actual);
            getLogger().warning("Inventarbereich von " + player.getName()
                + " wurde nach einem unerwarteten Weltwechsel korrigiert.");
        } catch (IOException | RuntimeException exception) {
            getLogger().log(Level.SEVERE,
                "Inventarbereich von " + player.getName() + " konnte nach einem Weltwechsel nicht korrigiert werden",
                exception);
            player.kick(messageManager.component("inventory.kick-load-failed", NamedTextColor.RED));
        }
    }

    /**
     * Runs at HIGH priority on uncancelled events. End portals leaving a challenge world go to
     * handleSliceEndPortal. Only nether portals from the slice overworld or slice nether are
     * handled further. Missing worlds are loaded synchronously. In vanilla nether mode the event
     * is redirected and Bukkit completes the crossing. In slice mode the event is cancelled and
     * the plugin routes the player itself on the next tick.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerPortal(final PlayerPortalEvent event) {
        requirePrimaryThread();
        final String sourceName = event.getFrom().getWorld().getName();
        if (resetInProgress && isChallengeWorldName(sourceName)) {
            event.setCancelled(true);
            messageManager.send(event.getPlayer(), "commands.reset.already-running", NamedTextColor.YELLOW);
            return;
        }
        if (event.getCause() == PlayerTeleportEvent.TeleportCause.END_PORTAL
            && isSliceFamilyWorld(event.getFrom().getWorld())) {
            handleSliceEndPortal(event, sourceName);
            return;
        }
        if (event.getCause() != PlayerTeleportEvent.TeleportCause.NETHER_PORTAL) {
            return;
        }
        if (!sourceName.equalsIgnoreCase(WORLD_NAME)
            && !sourceName.equalsIgnoreCase(NETHER_WORLD_NAME)) {
            return;
        }

        final Player player = event.getPlayer();
        // A nether portal in the slice overworld leads to the nether; from the slice nether it
        // leads back to the overworld.
        final boolean toNether = sourceName.equalsIgnoreCase(WORLD_NAME);
        World sliceWorld = toNether ? event.getFrom().getWorld() : Bukkit.getWorld(WORLD_NAME);
        World netherWorld = toNether ? Bukkit.getWorld(NETHER_WORLD_NAME) : event.getFrom().getWorld();
        if (sliceWorld == null && Files.isDirectory(expectedWorldFolder(WORLD_NAME))) {
            sliceWorld = createSliceWorld(null);
        }
        if (sliceWorld == null) {
            event.setCancelled(true);
            messageManager.send(player, "dimension.sliceworld-unavailable", NamedTextColor.RED);
            return;
        }
        if (netherWorld == null) {
            messageManager.send(player, "dimension.nether.preparing", NamedTextColor.GRAY);
            try {
                netherWorld = createChallengeWorld(
                    NETHER_WORLD_NAME,
                    World.Environment.NETHER,
                    deriveNetherSeed(sliceWorld.getSeed()),
                    SliceWorldConfig.Dimension.NETHER
                );
            } catch (final RuntimeException exception) {
                event.setCancelled(true);
                getLogger().log(Level.SEVERE, "SliceWorld Nether konnte nicht vorbereitet werden", exception);
                messageManager.send(player, "dimension.nether.failed", NamedTextColor.RED);
                return;
            }
        }
        if (netherWorld == null) {
            event.setCancelled(true);
            messageManager.send(player, "dimension.nether.failed", NamedTextColor.RED);
            return;
        }

        // The target mode is read from the nether world's fixed mode, whichever direction the
        // player travels.
        final boolean sliceNether = isSlicingEnabledForWorldName(NETHER_WORLD_NAME);
        if (!sliceNether) {
            configureVanillaNetherPortal(event, sliceWorld, netherWorld, toNether);
            return;
        }

        // The event is cancelled in slice mode even during the cooldown, so standing in the portal
        // never triggers Bukkit's own travel.
        event.setCancelled(true);
        final long now = System.currentTimeMillis();
        if (portalCooldowns.getOrDefault(player.getUniqueId(), 0L) > now) {
            return;
        }
        portalCooldowns.put(player.getUniqueId(), now + PORTAL_COOLDOWN_MILLIS);
        // The source is cloned because it is read one tick later, after the event object has been
        // handled.
        final Location source = event.getFrom().clone();
        getLogger().info("Erkannter Slice-Portalwechsel von "
            + player.getName() + " aus " + sourceName + ".");
        Bukkit.getScheduler().runTask(this, () -> routeSlicePortal(player, source));
    }

    /**
     * Scales horizontal coordinates by 8, dividing into the nether and multiplying out of it.
     * Example: source (800, 70, -160) gives nether target x = 100 and z = -20. The height comes
     * from vanillaPortalSearchY. The position is saved, the event's target is set, and the
     * expected arrival is stored for logCompletedVanillaPortal.
     */
    private void configureVanillaNetherPortal(final PlayerPortalEvent event,
                                              final World sliceWorld,
                                              final World netherWorld,
                                              final boolean toNether) {
        final Player player = event.getPlayer();
        final Location source = event.getFrom();
        final World targetWorld = toNether ? netherWorld : sliceWorld;
        final double targetX = toNether ? source.getX() / 8.0D : source.getX() * 8.0D;
        final double targetZ = toNether ? source.getZ() / 8.0D : source.getZ() * 8.0D;
        final int searchStartY = vanillaPortalSearchY(targetWorld, source.getBlockY());
        final Location searchStart = new Location(
            targetWorld,
            targetX,
            searchStartY,
            targetZ,
            source.getYaw(),
            source.getPitch()
        );
        savePlayerPosition(player, "Verlassen einer Slice-Welt durch Vanilla-Netherportal");
        event.setTo(searchStart);
        pendingVanillaPortalDiagnostics.put(
            player.getUniqueId(),
            new NetherPortalDiagnostics(targetWorld.getName(), targetX, targetZ, searchStartY)
        );
        getLogger().info("Nether generation mode: VANILLA; player=" + player.getName()
            + "; source=" + formatBlockPosition(source)
            + "; targetXZ=" + Math.floor(targetX) + "," + Math.floor(targetZ)
            + "; portalSearchStartY=" + searchStartY
            + "; searchRadius=" + event.getSearchRadius()
            + "; creationRadius=" + event.getCreationRadius());
    }

    /**
     * Clamps the source height to the range from minimum height + 3 to maximum height - 3. In the
     * nether, the upper bound is further kept max(24, logicalHeight / 5) below the logical top.
     * Example: minimum 0, maximum 256, logical height 128 gives a top of 128 and a clearance of
     * 25, so the range is 3 to 103; source y 150 becomes 103 and 64 stays 64.
     */
    private int vanillaPortalSearchY(final World targetWorld, final int sourceY) {
        final int minimum = targetWorld.getMinHeight() + 3;
        int maximum = targetWorld.getMaxHeight() - 3;
        if (targetWorld.getEnvironment() == World.Environment.NETHER) {
            final int logicalTop = Math.min(
                targetWorld.getMaxHeight(),
                targetWorld.getMinHeight() + targetWorld.getLogicalHeight()
            );
            final int ceilingClearance = Math.max(24, targetWorld.getLogicalHeight() / 5);
            maximum = Math.min(maximum, logicalTop - ceilingClearance);
        }
        // If the bounds cross in a very short world, the lower bound is used.
        if (maximum < minimum) {
            return minimum;
        }
        return Math.max(minimum, Math.min(sourceY, maximum));
    }

    /**
     * The entry is consumed on any world change. The log line is written only when the player
     * actually arrived in the expected target world.
     */
    private void logCompletedVanillaPortal(final Player player) {
        final NetherPortalDiagnostics diagnostics =
            pendingVanillaPortalDiagnostics.remove(player.getUniqueId());
        if (diagnostics == null
            || !player.getWorld().getName().equalsIgnoreCase(diagnostics.targetWorld())) {
            return;
        }
        final Location finalLocation = player.getLocation();
        getLogger().info("Vanilla-Netherportal abgeschlossen; player=" + player.getName()
            + "; targetXZ=" + Math.floor(diagnostics.targetX())
            + "," + Math.floor(diagnostics.targetZ())
            + "; portalSearchStartY=" + diagnostics.searchStartY()
            + "; final=" + formatBlockPosition(finalLocation));
        warnIfAtNetherCeiling(player.getName(), finalLocation);
    }

    /**
     * Example: with minimum 0 and logical height 128 the logical top is 128, so arrivals at y 123
     * or higher are reported.
     */
    private void warnIfAtNetherCeiling(final String playerName, final Location location) {
        if (location.getWorld().getEnvironment() != World.Environment.NETHER) {
            return;
        }
        final int logicalTop = Math.min(
            location.getWorld().getMaxHeight(),
            location.getWorld().getMinHeight() + location.getWorld().getLogicalHeight()
        );
        final int ceilingLayerStart = logicalTop - 5;
        if (location.getBlockY() >= ceilingLayerStart) {
            getLogger().warning("Netherportal von " + playerName
                + " liegt innerhalb oder oberhalb der Nether-Bedrock-Decke: "
                + formatBlockPosition(location) + "; logicalTop=" + logicalTop);
        }
    }

    private String formatBlockPosition(final Location location) {
        return location.getWorld().getName() + "@"
            + location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ();
    }

    /**
     * The cooldown applies to both directions. Leaving the slice end, the player goes to a
     * standable spot near their remembered slice bed, or else to the known respawn, and Bukkit
     * performs that teleport through setTo. Entering the end, the event is cancelled and
     * enterSliceEnd teleports the player itself, after the end world has been created
     * asynchronously if needed.
     */
    private void handleSliceEndPortal(final PlayerPortalEvent event, final String sourceName) {
        final Player player = event.getPlayer();
        final long now = System.currentTimeMillis();
        if (portalCooldowns.getOrDefault(player.getUniqueId(), 0L) > now) {
            event.setCancelled(true);
            return;
        }
        portalCooldowns.put(player.getUniqueId(), now + PORTAL_COOLDOWN_MILLIS);
        if (sourceName.equalsIgnoreCase(END_WORLD_NAME)) {
            World sliceWorld = Bukkit.getWorld(WORLD_NAME);
            if (sliceWorld == null && Files.isDirectory(expectedWorldFolder(WORLD_NAME))) {
                sliceWorld = createSliceWorld(null);
            }
            if (sliceWorld == null) {
                event.setCancelled(true);
                messageManager.send(player, "dimension.end.return-load-failed", NamedTextColor.RED);
                getLogger().severe("Rückkehr aus der Slice-Endwelt für " + player.getName()
                    + " abgebrochen: SliceWorld ist nicht verfügbar.");
                return;
            }
            // loadSliceBed may return null, which findLoadedSafePositionNearBed handles by
            // returning null, so the known respawn is used.
            final Location bed = respawnManager.loadSliceBed(player.getUniqueId(), sliceWorld);
            Location destination = findLoadedSafePositionNearBed(bed);
            if (destination == null) {
                destination = knownSafeSliceRespawn(sliceWorld);
            }
            savePlayerPosition(player, "Rückkehr aus der Slice-Endwelt");
            event.setTo(destination);
            getLogger().info("Rückkehr von " + player.getName()
                + " aus der Slice-Endwelt in die SliceWorld.");
            return;
        }

        final World sliceWorld = Bukkit.getWorld(WORLD_NAME);
        if (sliceWorld == null) {
            event.setCancelled(true);
            messageManager.send(player, "dimension.end.world-not-loaded", NamedTextColor.RED);
            return;
        }
        // The end seed comes from the loaded slice overworld, so it is reproducible from that
        // world's seed.
        final long endSeed = deriveEndSeed(sliceWorld.getSeed());
        final World endWorld = Bukkit.getWorld(END_WORLD_NAME);
        if (endWorld == null) {
            event.setCancelled(true);
            messageManager.send(player, "dimension.end.preparing", NamedTextColor.GRAY);
            ensureDimensionReady(
                END_WORLD_NAME,
                World.Environment.THE_END,
                endSeed,
                SliceWorldConfig.Dimension.END
            ).whenComplete((prepared, error) -> runOnPrimaryThread(() -> {
                if (error != null) {
                    getLogger().log(Level.SEVERE, "SliceWorld End konnte nicht vorbereitet werden", error);
                    messageManager.send(player, "dimension.end.failed", NamedTextColor.RED);
                    return;
                }
                enterSliceEnd(player, prepared);
            }));
            return;
        }
        event.setCancelled(true);
        enterSliceEnd(player, endWorld);
    }

    /**
     * Checked again after the wait for world creation. The arrival platform is rebuilt on every
     * entry and the player is teleported with the END_PORTAL cause. The internal marker makes
     * onCrossAreaTeleport leave the inventory as it is. The position is saved both before leaving
     * and after arriving.
     */
    private void enterSliceEnd(final Player player, final World endWorld) {
        requirePrimaryThread();
        if (!player.isOnline()) {
            return;
        }
        if (resetInProgress) {
            messageManager.send(player, "commands.reset.already-running", NamedTextColor.YELLOW);
            return;
        }
        if (firstSliceEndEntries.add(player.getUniqueId())) {
            getLogger().info("Erster Slice-End-Portalwechsel von " + player.getName()
                + " mit End-Seed " + endWorld.getSeed() + ".");
        }
        prepareSliceEndPlatform(endWorld).whenComplete((destination, error) -> runOnPrimaryThread(() -> {
            if (error != null) {
                getLogger().log(Level.SEVERE, "Slice-End-Plattform konnte nicht vorbereitet werden", error);
                messageManager.send(player, "dimension.end.entry-failed", NamedTextColor.RED);
                return;
            }
            if (!player.isOnline()) {
                return;
            }
            if (resetInProgress) {
                messageManager.send(player, "commands.reset.already-running", NamedTextColor.YELLOW);
                return;
            }
            savePlayerPosition(player, "Eintritt in die Slice-Endwelt");
            internalInventoryTeleports.add(player.getUniqueId());
            final boolean teleported;
            try {
                teleported = player.teleport(destination,
                    PlayerTeleportEvent.TeleportCause.END_PORTAL);
            } finally {
                internalInventoryTeleports.remove(player.getUniqueId());
            }
            if (!teleported) {
                messageManager.send(player, "dimension.end.entry-failed", NamedTextColor.RED);
                return;
            }
            player.setFallDistance(0F);
            savePlayerPosition(player, "Ankunft in der Slice-Endwelt");
        }));
    }

    /**
     * Chunks 6,-1 and 6,0 cover block x 96 to 111 and z -16 to 15, which holds the whole 5x5
     * platform at x 98 to 102 and z -2 to 2. If the world was unloaded during loading, the future
     * fails. Otherwise obsidian is placed at y 48, three air layers are cleared above, and the
     * floor blocks are registered as protected. The player lands at (100.5, 49, 0.5) facing yaw
     * 90.
     */
    private CompletableFuture<Location> prepareSliceEndPlatform(final World endWorld) {
        final CompletableFuture<Location> result = new CompletableFuture<>();
        final CompletableFuture<?> firstChunk = endWorld.getChunkAtAsyncUrgently(6, -1);
        final CompletableFuture<?> secondChunk = endWorld.getChunkAtAsyncUrgently(6, 0);
        CompletableFuture.allOf(firstChunk, secondChunk).whenComplete((ignored, error) ->
            runOnPrimaryThread(() -> {
                if (error != null || Bukkit.getWorld(endWorld.getUID()) != endWorld) {
                    result.completeExceptionally(error != null ? error
                        : new IllegalStateException("Slice-Endwelt wurde während der Plattformvorbereitung entladen."));
                    return;
                }
                final int platformY = 48;
                for (int x = 98; x <= 102; x++) {
                    for (int z = -2; z <= 2; z++) {
                        endWorld.getBlockAt(x, platformY, z).setType(Material.OBSIDIAN, false);
                        protectedPortalBlocks.protect(endWorld.getUID(), x, platformY, z);
                        for (int y = platformY + 1; y <= platformY + 3; y++) {
                            endWorld.getBlockAt(x, y, z).setType(Material.AIR, false);
                        }
                    }
                }
                final Location destination = new Location(endWorld, 100.5D, platformY + 1, 0.5D, 90F, 0F);
                getLogger().info("Sichere Vanilla-Endplattform in " + END_WORLD_NAME
                    + " bei 100, 48, 0 vorbereitet.");
                result.complete(destination);
            }));
        return result;
    }

    /**
     * Runs one tick after the portal event. The challenge position is saved first. The nether
     * target may need asynchronous creation through ensureDimensionReady, while the overworld
     * target is loaded synchronously if only its folder exists. Unexpected runtime errors are
     * reported to the player instead of escaping the scheduled task.
     */
    private void routeSlicePortal(final Player player, final Location source) {
        requirePrimaryThread();
        if (!player.isOnline()) {
            return;
        }
        if (resetInProgress) {
            messageManager.send(player, "commands.reset.already-running", NamedTextColor.YELLOW);
            return;
        }
        try {
            savePlayerPosition(player, "Verlassen einer Slice-Welt durch Netherportal");
            final boolean toNether = source.getWorld().getName().equalsIgnoreCase(WORLD_NAME);
            if (toNether) {
                final World sliceWorld = source.getWorld();
                final World targetWorld = Bukkit.getWorld(NETHER_WORLD_NAME);
                if (targetWorld == null) {
                    messageManager.send(player, "dimension.nether.preparing", NamedTextColor.GRAY);
                    ensureDimensionReady(
                        NETHER_WORLD_NAME,
                        World.Environment.NETHER,
                        deriveNetherSeed(sliceWorld.getSeed()),
                        SliceWorldConfig.Dimension.NETHER
                    ).whenComplete((prepared, error) -> runOnPrimaryThread(() -> {
                        if (error != null) {
                            getLogger().log(Level.SEVERE, "SliceWorld Nether konnte nicht vorbereitet werden", error);
                            messageManager.send(player, "dimension.nether.failed", NamedTextColor.RED);
                            return;
                        }
                        completeSlicePortalRoute(player, source, prepared, true);
                    }));
                    return;
                }
                completeSlicePortalRoute(player, source, targetWorld, true);
                return;
            }

            World targetWorld = Bukkit.getWorld(WORLD_NAME);
            if (targetWorld == null && Files.isDirectory(expectedWorldFolder(WORLD_NAME))) {
                targetWorld = createSliceWorld(null);
            }
            if (targetWorld == null) {
                messageManager.send(player, "dimension.target-load-failed", NamedTextColor.RED);
                getLogger().severe("Portalzielwelt konnte für " + player.getName() + " nicht geladen werden.");
                return;
            }
            completeSlicePortalRoute(player, source, targetWorld, false);
        } catch (final RuntimeException exception) {
            getLogger().log(Level.SEVERE, "Fehler beim Slice-Portalwechsel von " + player.getName(), exception);
            messageManager.send(player, "portal.transition-failed", NamedTextColor.RED);
        }
    }

    /**
     * Scales the coordinates by 8 and clamps the preferred height between minimum height + 3 and
     * maximum height - 6. It reuses a portal within 16 blocks, otherwise builds one, and loads and
     * rechecks the target before teleporting. Example: source y 255 into a world from 0 to 256
     * gives 250. The PLUGIN-cause teleport passes through onCrossAreaTeleport, which switches the
     * inventory only if the two worlds map to different areas.
     */
    private void completeSlicePortalRoute(final Player player,
                                          final Location source,
                                          final World targetWorld,
                                          final boolean toNether) {
        requirePrimaryThread();
        if (!player.isOnline()) {
            return;
        }
        if (resetInProgress) {
            messageManager.send(player, "commands.reset.already-running", NamedTextColor.YELLOW);
            return;
        }
        try {
            final double targetX = toNether ? source.getX() / 8.0D : source.getX() * 8.0D;
            final double targetZ = toNether ? source.getZ() / 8.0D : source.getZ() * 8.0D;
            final int preferredY = Math.max(
                targetWorld.getMinHeight() + 3,
                Math.min(source.getBlockY(), targetWorld.getMaxHeight() - 6)
            );

            getLogger().info("Nether generation mode: SLICE; player=" + player.getName()
                + "; source=" + formatBlockPosition(source)
                + "; targetXZ=" + Math.floor(targetX) + "," + Math.floor(targetZ)
                + "; portalSearchStartY=" + preferredY);
            Location destination = findExistingSafePortal(
                targetWorld,
                (int) Math.floor(targetX),
                (int) Math.floor(targetZ),
                preferredY
            );
            if (destination == null) {
                destination = createSafePortalNear(
                    targetWorld,
                    (int) Math.floor(targetX),
                    (int) Math.floor(targetZ),
                    preferredY
                );
            }
            targetWorld.getChunkAt(destination.getBlockX() >> 4, destination.getBlockZ() >> 4);
            // A prepared target that fails isSafeStoredPosition throws, and the catch below
            // reports a failed transition instead of teleporting.
            if (!isSafeStoredPosition(destination)) {
                throw new IllegalStateException("Vorbereitetes Portalziel ist nicht sicher: " + destination);
            }
            if (!player.teleport(destination, PlayerTeleportEvent.TeleportCause.PLUGIN)) {
                messageManager.send(player, "portal.teleport-failed", NamedTextColor.RED);
                return;
            }
            player.setFallDistance(0F);
            getLogger().info("Slice-Netherportal abgeschlossen; player=" + player.getName()
                + "; final=" + formatBlockPosition(destination));
            warnIfAtNetherCeiling(player.getName(), destination);
            savePlayerPosition(player, "Slice-Portalwechsel");
        } catch (final RuntimeException exception) {
            getLogger().log(Level.SEVERE, "Fehler beim Slice-Portalwechsel von " + player.getName(), exception);
            messageManager.send(player, "portal.transition-failed", NamedTextColor.RED);
        }
    }

    /**
     * First loads the chunks covering a 33x33 block square. It then scans every height of every
     * column for nether portal blocks, which is 1089 columns times the world height, for example
     * 278,784 block reads in a 256-tall nether. A standable spot beside a portal block at the same
     * height scores its horizontal distance plus twice its vertical distance. The lowest score
     * wins, and ties keep the first found.
     */
    @Nullable
    private Location findExistingSafePortal(final World world,
                                            final int targetX,
                                            final int targetZ,
                                            final int preferredY) {
        final int radius = 16;
        Location best = null;
        int bestScore = Integer.MAX_VALUE;
        // An arithmetic shift floors negative values, so a target x of -5 gives chunks from (-21
        // >> 4) = -2 up to (11 >> 4) = 0.
        for (int chunkX = (targetX - radius) >> 4; chunkX <= (targetX + radius) >> 4; chunkX++) {
            for (int chunkZ = (targetZ - radius) >> 4; chunkZ <= (targetZ + radius) >> 4; chunkZ++) {
                world.getChunkAt(chunkX, chunkZ);
            }
        }
        for (int x = targetX - radius; x <= targetX + radius; x++) {
            for (int z = targetZ - radius; z <= targetZ + radius; z++) {
                for (int y = world.getMinHeight(); y < world.getMaxHeight(); y++) {
                    if (world.getBlockAt(x, y, z).getType() != Material.NETHER_PORTAL) {
                        continue;
                    }
                    for (final int[] offset : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                        final int standX = x + offset[0];
                        final int standZ = z + offset[1];
                        if (!isSafeStand(world, standX, y, standZ)) {
                            continue;
                        }
                        final int score = Math.abs(standX - targetX) + Math.abs(standZ - targetZ)
                            + Math.abs(y - preferredY) * 2;
                        if (score < bestScore) {
                            bestScore = score;
                            best = new Location(world, standX + 0.5D, y, standZ + 0.5D);
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Checks square rings of radius 0 to 12 around the target, border columns only, with the feet
     * one above the heightmap top. At each column an X-facing frame is tried before a Z-facing
     * one. The first site whose frame fits and whose destination passes isSafeStoredPosition is
     * built. If none of the 625 columns works, a fallback platform portal is built at the target.
     */
    private Location createSafePortalNear(final World world,
                                          final int targetX,
                                          final int targetZ,
                                          final int preferredY) {
        for (int radius = 0; radius <= 12; radius++) {
            for (int x = targetX - radius; x <= targetX + radius; x++) {
                for (int z = targetZ - radius; z <= targetZ + radius; z++) {
                    if (radius > 0
                        && x > targetX - radius
                        && x < targetX + radius
                        && z > targetZ - radius
                        && z < targetZ + radius) {
                        continue;
                    }
                    world.getChunkAt(x >> 4, z >> 4);
                    final int surfaceY = world.getHighestBlockYAt(
                        x,
                        z,
                        HeightMap.MOTION_BLOCKING_NO_LEAVES
                    );
                    for (final Axis axis : new Axis[]{Axis.X, Axis.Z}) {
                        final PortalSite site = new PortalSite(x, surfaceY + 1, z, axis);
                        loadPortalChunks(world, site);
                        final Location destination = portalDestination(site, world);
                        if (canBuildNaturalPortal(world, site) && isSafeStoredPosition(destination)) {
                            buildPortal(world, site);
                            getLogger().info("Neues Slice-Portal auf natürlichem Fragment bei "
                                + x + ", " + (surfaceY + 1) + ", " + z + " erstellt.");
                            return destination;
                        }
                    }
                }
            }
        }
        return createFallbackPortal(world, targetX, targetZ, preferredY);
    }

    /**
     * The destination column must pass isSafeStand. Frame positions in the floor row (feetY - 1)
     * must be solid and not dangerous. Every other frame position must be passable and not
     * dangerous, so the frame is only placed into air-like space over solid ground. The six
     * interior positions are not checked.
     */
    private boolean canBuildNaturalPortal(final World world,
                                          final PortalSite site) {
        final Location destination = portalDestination(site, world);
        if (!isSafeStand(world, destination.getBlockX(), site.feetY(), destination.getBlockZ())) {
            return false;
        }
        for (final BlockPosition position : portalStructurePositions(site, false)) {
            final Block block = world.getBlockAt(position.x(), position.y(), position.z());
            if (position.y() == site.feetY() - 1) {
                if (!block.isSolid() || isDangerous(block)) {
                    return false;
                }
            } else if (!block.isPassable() || isDangerous(block)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lays a 7x7 floor of polished blackstone bricks at feetY - 1 around the target and clears
     * five layers above, ignoring the terrain. The frame starts one block west of the target along
     * X, so it spans x from targetX - 1 to targetX + 2 and sits inside the cleared area.
     */
    private Location createFallbackPortal(final World world,
                                          final int targetX,
                                          final int targetZ,
                                          final int preferredY) {
        final int feetY = Math.max(
            world.getMinHeight() + 3,
            Math.min(preferredY, world.getMaxHeight() - 6)
        );
        final int centerX = targetX;
        final int centerZ = targetZ;
        world.getChunkAt(centerX >> 4, centerZ >> 4);
        for (int x = centerX - 3; x <= centerX + 3; x++) {
            for (int z = centerZ - 3; z <= centerZ + 3; z++) {
                world.getChunkAt(x >> 4, z >> 4);
                world.getBlockAt(x, feetY - 1, z)
                    .setType(Material.POLISHED_BLACKSTONE_BRICKS, false);
                for (int y = feetY; y <= feetY + 4; y++) {
                    world.getBlockAt(x, y, z).setType(Material.AIR, false);
                }
            }
        }
        final PortalSite site = new PortalSite(centerX - 1, feetY, centerZ, Axis.X);
        buildPortal(world, site);
        getLogger().info("7x7-Fallback-Portalplattform in " + world.getName()
            + " bei " + centerX + ", " + feetY + ", " + centerZ + " erstellt.");
        return portalDestination(site, world);
    }

    /**
     * Places the obsidian frame first and then the portal blocks, all without physics updates. The
     * portal block data gets the site's axis when it is Orientable. Every placed block is
     * registered in protectedPortalBlocks under the world's UID.
     */
    private void buildPortal(final World world, final PortalSite site) {
        loadPortalChunks(world, site);
        final UUID worldId = world.getUID();
        for (final BlockPosition position : portalStructurePositions(site, false)) {
            world.getBlockAt(position.x(), position.y(), position.z())
                .setType(Material.OBSIDIAN, false);
            protectedPortalBlocks.protect(worldId, position.x(), position.y(), position.z());
        }
        final BlockData portalData = Bukkit.createBlockData(Material.NETHER_PORTAL);
        if (portalData instanceof Orientable orientable) {
            orientable.setAxis(site.axis());
        }
        for (final BlockPosition position : portalStructurePositions(site, true)) {
            world.getBlockAt(position.x(), position.y(), position.z())
                .setBlockData(portalData, false);
            protectedPortalBlocks.protect(worldId, position.x(), position.y(), position.z());
        }
    }

    /**
     * Covers a grid 4 blocks wide and 5 tall, from one below the feet to three above. The 6
     * interior cells, columns 1 to 2 and rows 0 to 2, are returned when interiorOnly is true.
     * Otherwise the 14 frame cells are returned: the bottom and top rows of 4, corners included,
     * plus the two side columns of 3.
     */
    private List<BlockPosition> portalStructurePositions(final PortalSite site,
                                                         final boolean interiorOnly) {
        final List<BlockPosition> positions = new ArrayList<>();
        for (int horizontal = 0; horizontal < 4; horizontal++) {
            for (int vertical = -1; vertical <= 3; vertical++) {
                final boolean interior = horizontal >= 1
                    && horizontal <= 2
                    && vertical >= 0
                    && vertical <= 2;
                if (interiorOnly != interior) {
                    continue;
                }
                if (!interior
                    && horizontal > 0
                    && horizontal < 3
                    && vertical > -1
                    && vertical < 3) {
                    continue;
                }
                // The frame extends along the site's axis from the base. The other horizontal
                // coordinate stays fixed at the base value.
                final int x = site.axis() == Axis.X ? site.baseX() + horizontal : site.baseX();
                final int z = site.axis() == Axis.Z ? site.baseZ() + horizontal : site.baseZ();
                positions.add(new BlockPosition(x, site.feetY() + vertical, z));
            }
        }
        return positions;
    }

    /**
     * Example: an X-axis site based at (10, 64, 5) has its frame at x 10 to 13 on z 5. The
     * destination (11.5, 64, 6.5) is the block in front of the first interior column, one step off
     * the portal plane. For a Z-axis site at the same base, the frame runs z 5 to 8 on x 10, and
     * the same destination lies beside the plane at z 6, inside the frame's span.
     */
    private Location portalDestination(final PortalSite site, final World world) {
        if (site.axis() == Axis.X) {
            return new Location(world, site.baseX() + 1.5D, site.feetY(), site.baseZ() + 1.5D);
        }
        return new Location(world, site.baseX() + 1.5D, site.feetY(), site.baseZ() + 1.5D);
    }

    /**
     * Loads every chunk touched by the frame, plus the destination's chunk, before blocks are read
     * or written. A frame crossing a chunk border therefore never touches an unloaded chunk.
     */
    private void loadPortalChunks(final World world, final PortalSite site) {
        for (final BlockPosition position : portalStructurePositions(site, false)) {
            world.getChunkAt(position.x() >> 4, position.z() >> 4);
        }
        final Location destination = portalDestination(site, world);
        world.getChunkAt(destination.getBlockX() >> 4, destination.getBlockZ() >> 4);
    }

    /**
     * Only deaths in a world of the SLICE inventory area are recorded. The pending flag set by
     * markChallengeDeath is what onPlayerRespawn and onPlayerJoin later act on. The position is
     * saved even when marking fails.
     */
    @EventHandler
    public void onPlayerDeath(final PlayerDeathEvent event) {
        final Player player = event.getEntity();
        if (inventoryManager.areaForWorldName(player.getWorld().getName())
            == PlayerInventoryManager.Area.SLICE) {
            try {
                respawnManager.markChallengeDeath(player);
                getLogger().info(player.getName() + " ist in der Challenge-Welt "
                    + player.getWorld().getName() + " gestorben.");
            } catch (final IOException exception) {
                getLogger().log(Level.SEVERE,
                    "Challenge-Respawnstatus von " + player.getName() + " konnte nicht gespeichert werden",
                    exception);
            }
            savePlayerPosition(player, "Tod in einer SliceWorld-Challenge-Welt");
        }
    }

    /**
     * Runs at MONITOR priority on uncancelled events. Only successful bed entries in the slice
     * overworld are remembered; beds in other worlds are ignored.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSliceBedEnter(final PlayerBedEnterEvent event) {
        if (event.getBedEnterResult() != PlayerBedEnterEvent.BedEnterResult.OK
            || !event.getBed().getWorld().getName().equalsIgnoreCase(WORLD_NAME)) {
            return;
        }
        try {
            respawnManager.rememberSliceBed(event.getPlayer(), event.getBed().getLocation());
        } catch (final IOException exception) {
            getLogger().log(Level.WARNING,
                "Bett-Respawnpunkt von " + event.getPlayer().getName() + " konnte nicht gespeichert werden",
                exception);
        }
    }

    /**
     * Acts only on pending challenge respawns. The order is: a nether respawn anchor that is
     * loaded and standable, for deaths in the slice nether; then the vanilla bed spawn if it lies
     * in the loaded slice overworld; then a standable spot near the remembered slice bed; then the
     * known respawn. If the slice overworld is not loaded, the vanilla destination stays and the
     * pending flag is not cleared.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerRespawn(final PlayerRespawnEvent event) {
        final Player player = event.getPlayer();
        if (!respawnManager.hasPendingChallengeRespawn(player.getUniqueId())) {
            return;
        }
        final String deathWorld = respawnManager.deathWorld(player.getUniqueId());
        if (deathWorld.equalsIgnoreCase(END_WORLD_NAME)) {
            getLogger().info("Respawn von " + player.getName()
                + " nach einem Tod in der Slice-Endwelt wird in die SliceWorld umgeleitet.");
        }
        final Location vanillaDestination = event.getRespawnLocation();
        if (deathWorld.equalsIgnoreCase(NETHER_WORLD_NAME)
            && event.isAnchorSpawn()
            && isLoadedSafeChallengeLocation(vanillaDestination, NETHER_WORLD_NAME)) {
            finishChallengeRespawn(player, "Respawn-Anker", vanillaDestination);
            return;
        }
        final World sliceWorld = Bukkit.getWorld(WORLD_NAME);
        if (sliceWorld == null) {
            getLogger().severe("SliceWorld ist für den ausstehenden Challenge-Respawn von "
                + player.getName() + " nicht geladen.");
            return;
        }
        if (event.isBedSpawn()
            && isLoadedSafeChallengeLocation(vanillaDestination, WORLD_NAME)) {
            event.setRespawnLocation(centered(vanillaDestination));
            finishChallengeRespawn(player, "Bett", event.getRespawnLocation());
            return;
        }
        final Location bed = respawnManager.loadSliceBed(player.getUniqueId(), sliceWorld);
        final Location safeBed = findLoadedSafePositionNearBed(bed);
        if (safeBed != null) {
            event.setRespawnLocation(safeBed);
            finishChallengeRespawn(player, "Bett", safeBed);
            return;
        }
        if (bed != null || event.isBedSpawn() || event.isAnchorSpawn()) {
            getLogger().warning("Ungültiger oder nicht geladener Bett-/Anker-Respawnpunkt von "
                + player.getName() + "; sicherer SliceWorld-Spawn wird verwendet.");
        }
        final Location destination = knownSafeSliceRespawn(sliceWorld);
        event.setRespawnLocation(destination);
        finishChallengeRespawn(player, "sicherer SliceWorld-Spawn", destination);
    }

    /**
     * Only checks chunks that are already loaded. An unloaded chunk yields false instead of being
     * loaded during the respawn event.
     */
    private boolean isLoadedSafeChallengeLocation(final Location location,
                                                  final String expectedWorld) {
        final World world = location.getWorld();
        return world != null
            && world.getName().equalsIgnoreCase(expectedWorld)
            && world.isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4)
            && isSafeStoredPosition(location);
    }

    /**
     * Accepts only beds in the slice overworld. It scans squares of radius 0 to 2 around the bed
     * and heights from one below to two above the bed, skipping columns in unloaded chunks. The
     * first standable spot is returned at its block centre with the bed's yaw and pitch.
     */
    @Nullable
    private Location findLoadedSafePositionNearBed(@Nullable final Location bed) {
        if (bed == null || bed.getWorld() == null
            || !bed.getWorld().getName().equalsIgnoreCase(WORLD_NAME)) {
            return null;
        }
        final World world = bed.getWorld();
        for (int radius = 0; radius <= 2; radius++) {
            for (int x = bed.getBlockX() - radius; x <= bed.getBlockX() + radius; x++) {
                for (int z = bed.getBlockZ() - radius; z <= bed.getBlockZ() + radius; z++) {
                    if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                        continue;
                    }
                    for (int y = bed.getBlockY() - 1; y <= bed.getBlockY() + 2; y++) {
                        if (isSafeStand(world, x, y, z)) {
                            return new Location(
                                world,
                                x + 0.5D,
                                y,
                                z + 0.5D,
                                bed.getYaw(),
                                bed.getPitch()
                            );
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * A stored spawn is returned if its chunk is not loaded, since it cannot be checked without
     * loading it, or if it passes the check; otherwise it is cleared. The loaded and passing world
     * spawn comes next. If chunk 0,0 is loaded, the fallback platform is rebuilt and stored. As a
     * last step a new search is started and the unchecked world spawn is returned.
     */
    private Location knownSafeSliceRespawn(final World sliceWorld) {
        final Location stored = loadStoredSafeSpawn(sliceWorld);
        if (stored != null) {
            final boolean loaded = sliceWorld.isChunkLoaded(
                stored.getBlockX() >> 4,
                stored.getBlockZ() >> 4
            );
            if (!loaded || isSafeStoredPosition(stored)) {
                return centered(stored);
            }
            getLogger().warning("Der dauerhaft gespeicherte SliceWorld-Spawn ist nicht mehr sicher.");
            clearStoredSafeSpawn();
        }
        final Location worldSpawn = centered(sliceWorld.getSpawnLocation());
        if (sliceWorld.isChunkLoaded(worldSpawn.getBlockX() >> 4, worldSpawn.getBlockZ() >> 4)
            && isSafeStoredPosition(worldSpawn)) {
            return worldSpawn;
        }
        if (sliceWorld.isChunkLoaded(0, 0)) {
            final Location fallback = createFallbackPlatform(sliceWorld);
            setWorldSpawn(sliceWorld, fallback);
            saveStoredSafeSpawn(sliceWorld, fallback);
            getLogger().warning("Für den Challenge-Respawn wurde die vorhandene 5x5-Fallback-Plattform erneuert.");
            return fallback;
        }
        // The future is not awaited here; it only refreshes the stored spawn for later respawns.
        prepareSafeSpawn(sliceWorld);
        getLogger().warning("Spawnprüfung wird asynchron erneuert; für diesen Respawn wird der bekannte World-Spawn verwendet.");
        return worldSpawn;
    }

    /**
     * Clearing the pending flag marks the challenge respawn as handled. A failure is only logged,
     * so the respawn itself still proceeds.
     */
    private void finishChallengeRespawn(final Player player,
                                        final String type,
                                        final Location destination) {
        try {
            respawnManager.clearPending(player.getUniqueId());
        } catch (final IOException exception) {
            getLogger().log(Level.WARNING,
                "Challenge-Respawnstatus von " + player.getName()
                    + " konnte nach dem Respawn nicht gelöscht werden",
                exception);
        }
        getLogger().info("Challenge-Respawn für " + player.getName() + ": " + type
            + " bei " + destination.getWorld().getName()
            + " " + destination.getBlockX() + ", "
            + destination.getBlockY() + ", " + destination.getBlockZ() + ".");
    }

    /**
     * Runs at MONITOR priority and defers one tick, so the inventory is saved after the server has
     * applied the respawn.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void saveInventoryAfterRespawn(final PlayerRespawnEvent event) {
        Bukkit.getScheduler().runTask(this, () -> {
            final Player player = event.getPlayer();
            if (!player.isOnline()) {
                return;
            }
            try {
                inventoryManager.saveCurrent(player);
            } catch (final IOException exception) {
                getLogger().log(Level.SEVERE,
                    "Inventar von " + player.getName() + " konnte nach dem Respawn nicht gespeichert werden",
                    exception);
            }
        });
    }

    private boolean isInSliceWorld(final Player player) {
        return player.getWorld().getName().equalsIgnoreCase(WORLD_NAME);
    }

    private boolean isInSliceFamily(final Player player) {
        return isSliceFamilyWorld(player.getWorld());
    }

    private boolean isSliceFamilyWorld(final World world) {
        return world.getName().equalsIgnoreCase(WORLD_NAME)
            || world.getName().equalsIgnoreCase(NETHER_WORLD_NAME)
            || world.getName().equalsIgnoreCase(END_WORLD_NAME);
    }

    /**
     * Saves the player's current location whatever world it is in. Callers check the world first
     * where that matters. On failure the player is told, if still online.
     */
    private void savePlayerPosition(final Player player, final String reason) {
        try {
            positionStore.save(player.getUniqueId(), player.getLocation());
        } catch (final IOException exception) {
            getLogger().log(Level.SEVERE,
                "SliceWorld-Position von " + player.getName() + " konnte nicht gespeichert werden (" + reason + ")",
                exception);
            if (player.isOnline()) {
                messageManager.send(player, "playerdata.position-save-failed", NamedTextColor.RED);
            }
        }
    }

    private void sendUsage(final CommandSender sender, final String label) {
        messageManager.send(sender, "commands.usage", NamedTextColor.YELLOW, Map.of("label", label));
    }

    /**
     * Completes only the first argument. Offering reset only to holders of sliceworld.admin
     * matches the permission onCommand requires. The typed prefix is lowercased to match the
     * lowercase subcommands.
     */
    @NotNull
    @Override
    public List<String> onTabComplete(@NotNull final CommandSender sender, @NotNull final Command command, @NotNull final String alias, @NotNull final String[] args) {
        if (args.length != 1) {
            return List.of();
        }
        final String prefix = args[0].toLowerCase();
        return List.of("create", "start", "end", "reset").stream()
            .filter(value -> !value.equals("reset") || sender.hasPermission("sliceworld.admin"))
            .filter(value -> value.startsWith(prefix))
            .toList();
    }
    /**
     * These are chunk coordinates, not block coordinates.
     */
    private record ChunkCoordinate(int x, int z) {}

    /**
     * sliceLocation is the position captured before evacuation, saved later by performReset.
     */
    private record PlayerSnapshot(Player player, Location sliceLocation) {}

    /**
     * baseX and baseZ are the frame's first column, feetY is the lowest interior row, and axis is
     * the direction in which the frame extends.
     */
    private record PortalSite(int baseX, int feetY, int baseZ, Axis axis) {}

    private record BlockPosition(int x, int y, int z) {}

    /**
     * Records where a vanilla portal crossing was aimed, so logCompletedVanillaPortal can compare
     * it with the arrival.
     */
    private record NetherPortalDiagnostics(
        String targetWorld,
        double targetX,
        double targetZ,
        int searchStartY
    ) {}

    /**
     * Holds the mutable state of one spawn search. It is only read and changed on the server
     * thread by processNextSpawnChunk and its callbacks. generation ties the search to the counter
     * value at its start; index points at the next spiral coordinate.
     */
    private static final class SpawnSearch {
        private final World world;
        private final List<ChunkCoordinate> coordinates;
        private final CompletableFuture<Location> result;
        private final long generation;
        private final long startedNanos;
        private int index;
        /**
         * Counts chunks that loaded successfully, including the fallback chunk. It only feeds the
         * log line in finishSpawnSearch.
         */
        private int loadedChunks;
        private SpawnCandidate bestCandidate;

        private SpawnSearch(final World world,
                            final List<ChunkCoordinate> coordinates,
                            final CompletableFuture<Location> result,
                            final long generation,
                            final long startedNanos) {
            this.world = world;
            this.coordinates = coordinates;
            this.result = result;
            this.generation = generation;
            this.startedNanos = startedNanos;
        }

        private World world() {
            return world;
        }

        private List<ChunkCoordinate> coordinates() {
            return coordinates;
        }

        private CompletableFuture<Location> result() {
            return result;
        }

        private long generation() {
            return generation;
        }

        private long startedNanos() {
            return startedNanos;
        }

        private int index() {
            return index;
        }

        private int loadedChunks() {
            return loadedChunks;
        }

        private SpawnCandidate bestCandidate() {
            return bestCandidate;
        }

        private void advance() {
            index++;
        }

        private void loadedOneChunk() {
            loadedChunks++;
        }

        /**
         * A strictly higher score is required, so on ties the candidate from a chunk earlier in
         * the spiral, nearer chunk 0,0, is kept.
         */
        private void consider(final SpawnCandidate candidate) {
            if (bestCandidate == null || candidate.score() > bestCandidate.score()) {
                bestCandidate = candidate;
            }
        }
    }

    /**
     * consider compares candidates by score only. finishSpawnSearch uses the location of the
     * winner.
     */
    private record SpawnCandidate(Location location, boolean platform3x3, int score) {}
}
