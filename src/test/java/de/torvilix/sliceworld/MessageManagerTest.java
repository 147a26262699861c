/*
 * Tests MessageManager against a plug-in whose getResource serves two YAML bundles from memory.
 * config.yml is written to a temporary data folder, and every log record is captured in a list.
 * English has every key while German has only greeting, so lookups show the per-key fallback.
 * Counting the captured warnings shows which ones are logged only once.
 */
package de.torvilix.sliceworld;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessageManagerTest {
    /**
     * seed uses the same placeholder twice, so a replacement that stopped after the first match
     * would fail.
     */
    private static final Map<String, String> RESOURCES = Map.of(
            "messages_en.yml", "greeting: Hello\nonly-english: English only\nseed: Seed <seed> of <seed>\n",
            "messages_de.yml", "greeting: Hallo\n");

    @TempDir
    Path dir;

    private final List<String> log = new ArrayList<>();

    @Test
    void germanFallsBackToEnglishPerKeyAndReloadReadsTheDisk() throws IOException {
        final MessageManager messages = manager("de");
        assertEquals("Hallo", messages.get("greeting", Map.of()));
        assertEquals("English only", messages.get("only-english", Map.of()));
        writeLanguage("en");
        messages.reloadLanguageFromDisk();
        assertEquals("Hello", messages.get("greeting", Map.of()));
    }

    @Test
    void unknownLanguageFallsBackToEnglishAndWarnsOnce() throws IOException {
        // "xx" has no bundle, because getResource returns null for it. Even after a second load
        // from disk, the warning appears once.
        final MessageManager messages = manager("xx");
        messages.reloadLanguageFromDisk();
        assertEquals("Hello", messages.get("greeting", Map.of()));
        assertEquals(1, count("Unknown language"));
    }

    @Test
    void missingKeyIsVisibleAndWarnsOnce() throws IOException {
        final MessageManager messages = manager("de");
        // Asking twice checks that the missing key is warned about only once and still gives the
        // same visible text.
        for (int i = 0; i < 2; i++) {
            assertEquals("Message unavailable: nope", messages.get("nope", Map.of()));
        }
        assertEquals(1, count("Missing message key"));
    }

    @Test
    void placeholdersAreReplacedEverywhere() throws IOException {
        assertEquals("Seed 42 of 42", manager("en").get("seed", Map.of("seed", 42)));
    }

    private MessageManager manager(final String language) throws IOException {
        // config.yml is written before the manager is built, since the language comes from there.
        writeLanguage(language);
        final Logger logger = Logger.getAnonymousLogger();
        // Turning off parent handlers keeps the records out of the console, so the list holds
        // exactly what MessageManager logged.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(final LogRecord record) { log.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        final JavaPlugin plugin = new JavaPlugin() {
            @Override
            public InputStream getResource(final String name) {
                final String yaml = RESOURCES.get(name);
                return yaml == null ? null : new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8));
            }
        };
        plugin.init("SliceWorld", new File("unused.jar"), dir.toFile(), logger, Map.of());
        return new MessageManager(plugin);
    }

    private void writeLanguage(final String language) throws IOException {
        Files.writeString(dir.resolve("config.yml"), "language: " + language + "\n");
    }

    private long count(final String text) {
        return log.stream().filter(line -> line.contains(text)).count();
    }
}
