package de.torvilix.sliceworld;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.stub.StubServer;

/**
 * Starts the stand-in server in a folder with the packaged plug-in jar in its plugins/, as an
 * administrator would, and returns what each console line printed.
 */
final class ServerHarness {
    final Path folder;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StubServer server;

    ServerHarness(final Path folder) throws IOException {
        this.folder = folder;
        Files.createDirectories(folder.resolve("plugins"));
        Files.copy(Path.of(System.getProperty("sliceworld.jar")), folder.resolve("plugins/SliceWorld.jar"),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /** Starts (or restarts) the server and returns the start's output. */
    String start() throws IOException {
        final int mark = this.output.size();
        this.server = new StubServer(this.folder.toFile(), new PrintStream(this.output, true, StandardCharsets.UTF_8));
        this.server.start();
        return since(mark);
    }

    /** Runs console lines, each followed by the ticks it scheduled, and returns what they printed. */
    String run(final String... lines) {
        final int mark = this.output.size();
        for (final String line : lines) {
            this.server.handle(line);
        }
        return since(mark);
    }

    /** Runs /sliceworld for a player without the ticks that follow a console line. */
    String command(final String player, final String argument) {
        final int mark = this.output.size();
        final PluginCommand command = this.server.getPluginCommand("sliceworld");
        command.getExecutor().onCommand(player(player), command, "sliceworld", new String[]{argument});
        return since(mark);
    }

    String stop() {
        final int mark = this.output.size();
        this.server.stop();
        return since(mark);
    }

    SliceWorldPlugin plugin() {
        return (SliceWorldPlugin) this.server.getPluginCommand("sliceworld").getExecutor();
    }

    private String since(final int mark) {
        final byte[] bytes = this.output.toByteArray();
        return new String(bytes, mark, bytes.length - mark, StandardCharsets.UTF_8);
    }

    Player player(final String name) {
        return this.server.getOnlinePlayers().stream().filter(player -> player.getName().equals(name))
                .findFirst().orElseThrow();
    }

    World world(final String name) {
        return Bukkit.getWorld(name);
    }

    String where(final String name) {
        return run("where " + name).lines().reduce((first, second) -> second).orElse("");
    }

    Path data(final String file) {
        return this.folder.resolve("plugins/SliceWorld").resolve(file);
    }

    String read(final String file) throws IOException {
        return Files.isRegularFile(data(file)) ? Files.readString(data(file)) : "";
    }

    void config(final String from, final String to) throws IOException {
        Files.writeString(data("config.yml"), read("config.yml").replace(from, to));
    }
}
