/*
 * Loads bundled YAML message templates per language and turns message keys into plain strings or
 * coloured Adventure chat components. The constructor always loads English, optionally adds
 * German, and then picks the active language from the plugin config. reloadLanguageFromDisk can
 * later re-read that choice from config.yml. Every lookup goes through template, which tries the
 * active language, then English, then a visible placeholder text. Two warning sets make each
 * unknown language and each missing key log once per instance, and sendWelcome builds a framed
 * welcome screen with clickable command links.
 */
package de.torvilix.sliceworld;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.Nullable;

final class MessageManager {
    private static final String DEFAULT_LANGUAGE = "en";
    private static final String BOTTOM_SEPARATOR = "-------------------------------";
    /**
     * Group 1 captures a placeholder name in angle brackets, such as <player>. Group 2 captures
     * /sliceworld, optionally followed by one lowercase word such as start, so command mentions
     * can be highlighted.
     */
    private static final Pattern HIGHLIGHT_TOKEN =
            Pattern.compile("<([A-Za-z0-9_-]+)>|(/sliceworld(?: [a-z]+)?)");

    private final JavaPlugin plugin;
    private final Map<String, YamlConfiguration> messages;
    /**
     * Holds keys already reported as missing, so template logs a given key only on its first
     * failed lookup.
     */
    private final Set<String> warnedMissingKeys = new HashSet<>();
    /**
     * Holds the raw configured language values, plus a marker for config read errors, that have
     * already produced a warning.
     */
    private final Set<String> warnedLanguages = new HashSet<>();
    /**
     * Holds a key of messages after construction, because both applyLanguage and the read-error
     * path assign only a loaded language or English.
     */
    private String activeLanguage;

    /**
     * Each constant's key selects the welcome.<key> subtree of messages that sendWelcome reads.
     */
    enum WelcomeType {
        NEW("new"),
        CONTINUE("continue"),
        CHALLENGE("challenge");

        private final String key;
        WelcomeType(String key) { this.key = key; }
    }

    MessageManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.messages = new HashMap<>();
        // English is stored even when its resource fails, as an empty configuration, so template
        // can rely on messages.get(DEFAULT_LANGUAGE) being non-null.
        this.messages.put(DEFAULT_LANGUAGE, loadMessages("messages_en.yml"));
        YamlConfiguration german = loadOptionalMessages("messages_de.yml");
        if (german != null) {
            messages.put("de", german);
        }
        // This must run after the maps are filled, because applyLanguage checks the configured
        // code against the languages actually loaded.
        applyLanguage(plugin.getConfig().getString("language", DEFAULT_LANGUAGE));
        plugin.getLogger().info("Message language: " + activeLanguage + ".");
    }

    /**
     * Reads config.yml straight from the data folder instead of the plugin's cached config, so
     * edits on disk take effect. If reading or parsing fails, the language resets to English.
     */
    void reloadLanguageFromDisk() {
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        YamlConfiguration fresh = new YamlConfiguration();
        try {
            fresh.load(configFile);
            applyLanguage(fresh.getString("language", DEFAULT_LANGUAGE));
        } catch (IOException | InvalidConfigurationException exception) {
            activeLanguage = DEFAULT_LANGUAGE;
            // The angle-bracket marker shares the warned-languages set, so the read error is
            // logged only the first time it happens.
            if (warnedLanguages.add("<config-read-error>")) {
                plugin.getLogger().log(Level.WARNING,
                        "Could not read language from config.yml. Falling back to English.", exception);
            }
        }
    }

    private void applyLanguage(@Nullable String configured) {
        // For example, ' DE ' becomes 'de' and selects German if it was loaded, while null means
        // English. The warning set is keyed by the raw value, so ' xx' and 'xx' each warn
        // separately.
        String normalized = configured == null ? DEFAULT_LANGUAGE : configured.trim().toLowerCase(Locale.ROOT);
        if (!messages.containsKey(normalized)) {
            if (warnedLanguages.add(String.valueOf(configured))) {
                plugin.getLogger().warning("Unknown language '" + configured + "'. Falling back to English.");
            }
            normalized = DEFAULT_LANGUAGE;
        }
        activeLanguage = normalized;
    }

    String get(String key, @Nullable Player player) {
        // Offers only the <player> placeholder. With a null player, any <player> token stays in
        // the text unchanged.
        return get(key, player == null ? Map.of() : Map.of("player", player.getName()));
    }

    /**
     * Replaces each <name> token by plain text substitution with String.valueOf of its value.
     * Tokens without a matching entry stay literally in the result.
     */
    String get(String key, Map<String, ?> placeholders) {
        String value = template(key);
        for (Map.Entry<String, ?> placeholder : placeholders.entrySet()) {
            value = value.replace("<" + placeholder.getKey() + ">", String.valueOf(placeholder.getValue()));
        }
        return value;
    }

    void send(CommandSender recipient, String key, NamedTextColor color) {
        send(recipient, key, color, Map.of());
    }

    Component component(String key, NamedTextColor color) {
        return component(key, color, Map.of());
    }

    void send(CommandSender recipient, String key, NamedTextColor color, Map<String, ?> placeholders) {
        recipient.sendMessage(component(key, color, placeholders));
    }

    /**
     * Walks the template with HIGHLIGHT_TOKEN and emits the text between matches in the base
     * colour. A <name> with a supplied value becomes that value in yellow, a /sliceworld command
     * stays but turns yellow, and an unknown <name> stays literal in the base colour. For example,
     * 'Run /sliceworld start, <player>' with player=Alex gives 'Run ', yellow '/sliceworld start',
     * ', ' and yellow 'Alex'.
     */
    private Component component(String key, NamedTextColor color, Map<String, ?> placeholders) {
        String template = template(key);
        Component result = Component.empty();
        Matcher matcher = HIGHLIGHT_TOKEN.matcher(template);
        int cursor = 0;
        while (matcher.find()) {
            result = result.append(Component.text(template.substring(cursor, matcher.start()), color));
            if (matcher.group(1) != null && placeholders.containsKey(matcher.group(1))) {
                result = result.append(Component.text(String.valueOf(placeholders.get(matcher.group(1))), NamedTextColor.YELLOW));
            } else if (matcher.group(2) != null) {
                result = result.append(Component.text(matcher.group(2), NamedTextColor.YELLOW));
            } else {
                result = result.append(Component.text(matcher.group(), color));
            }
            cursor = matcher.end();
        }
        // Appends whatever follows the last match; for a template without tokens this is the whole
        // string.
        return result.append(Component.text(template.substring(cursor), color));
    }

    /**
     * Returns the first hit in the active language, then in English. A missing key yields 'Message
     * unavailable: key' rather than null, so callers never receive null.
     */
    private String template(String key) {
        String value = messages.get(activeLanguage).getString(key);
        if (value == null) {
            value = messages.get(DEFAULT_LANGUAGE).getString(key);
        }
        if (value != null) {
            return value;
        }
        if (warnedMissingKeys.add(key)) {
            plugin.getLogger().warning("Missing message key: " + key);
        }
        return "Message unavailable: " + key;
    }

    /**
     * Sends a gold bold title line, then the greeting, then lines that depend on the type, then a
     * gold separator. Blank component lines space the sections apart.
     */
    void sendWelcome(Player player, WelcomeType type) {
        String prefix = "welcome." + type.key;
        player.sendMessage(Component.text("---------- ", NamedTextColor.GOLD)
                .append(Component.text(get("welcome.title", player), NamedTextColor.GOLD, TextDecoration.BOLD))
                .append(Component.text(" ----------", NamedTextColor.GOLD)));
        player.sendMessage(Component.empty());

        // The greeting is fetched without placeholders so that the raw <player> token survives for
        // withPlayerPlaceholder to colour on its own.
        player.sendMessage(withPlayerPlaceholder(get(prefix + ".greeting", Map.of()), player));
        player.sendMessage(Component.empty());

        switch (type) {
            case NEW -> {
                // The instruction text must mention create before start, because
                // withHighlightedCommands searches the commands in list order.
                player.sendMessage(withHighlightedCommands(get(prefix + ".instruction", player), List.of(
                        new ClickableCommand("/sliceworld create", prefix + ".create-hover"),
                        new ClickableCommand("/sliceworld start", prefix + ".start-hover"))));
                player.sendMessage(Component.empty());
                player.sendMessage(Component.text(get(prefix + ".footer", player), NamedTextColor.GOLD));
            }
            case CONTINUE -> {
                player.sendMessage(Component.text(get(prefix + ".status", player), NamedTextColor.GRAY));
                player.sendMessage(Component.empty());
                player.sendMessage(withHighlightedCommands(get(prefix + ".instruction", player), List.of(
                        new ClickableCommand("/sliceworld start", prefix + ".start-hover"))));
            }
            case CHALLENGE -> {
                player.sendMessage(Component.text(get(prefix + ".status", player), NamedTextColor.GRAY));
                player.sendMessage(Component.empty());
                player.sendMessage(Component.text(get(prefix + ".footer", player), NamedTextColor.GOLD));
            }
        }

        player.sendMessage(Component.empty());
        player.sendMessage(Component.text(BOTTOM_SEPARATOR, NamedTextColor.GOLD));
    }

    /**
     * Replaces only the first <player> occurrence; any later ones stay as literal grey text.
     */
    private Component withPlayerPlaceholder(String text, Player player) {
        int placeholder = text.indexOf("<player>");
        if (placeholder < 0) {
            return Component.text(text, NamedTextColor.GRAY);
        }
        return Component.text(text.substring(0, placeholder), NamedTextColor.GRAY)
                .append(Component.text(player.getName(), NamedTextColor.YELLOW))
                .append(Component.text(text.substring(placeholder + "<player>".length()), NamedTextColor.GRAY));
    }

    /**
     * Searches each command starting from where the previous one ended, so the commands must
     * appear in the text in list order. A command not found after the cursor is skipped and stays
     * in the plain grey text. For example, with [create, start] and a text naming start before
     * create, create becomes a link but start, now behind the cursor, stays plain.
     */
    private Component withHighlightedCommands(String text, List<ClickableCommand> commands) {
        Component result = Component.empty();
        int cursor = 0;
        for (ClickableCommand clickable : commands) {
            int commandStart = text.indexOf(clickable.command(), cursor);
            if (commandStart < 0) {
                continue;
            }
            result = result
                    .append(Component.text(text.substring(cursor, commandStart), NamedTextColor.GRAY))
                    .append(clickableCommand(clickable));
            cursor = commandStart + clickable.command().length();
        }
        return result.append(Component.text(text.substring(cursor), NamedTextColor.GRAY));
    }

    /**
     * Clicking runs exactly the displayed command. The hover text is looked up when the component
     * is built, in the language active at that time.
     */
    private Component clickableCommand(ClickableCommand clickable) {
        return Component.text(clickable.command(), NamedTextColor.YELLOW)
                .clickEvent(ClickEvent.runCommand(clickable.command()))
                .hoverEvent(HoverEvent.showText(Component.text(
                        get(clickable.hoverKey(), Map.of()), NamedTextColor.GRAY)));
    }

    private record ClickableCommand(String command, String hoverKey) {
    }
    /**
     * Returns an empty configuration when the resource is missing or unreadable, so lookups that
     * reach English then fall through to the 'Message unavailable' text.
     */
    private YamlConfiguration loadMessages(String resourceName) {
        InputStream stream = plugin.getResource(resourceName);
        if (stream == null) {
            plugin.getLogger().severe("Bundled message resource is missing: " + resourceName
                    + ". Safe technical fallbacks will be used.");
            return new YamlConfiguration();
        }
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(reader);
        } catch (Exception exception) {
            plugin.getLogger().log(Level.SEVERE,
                    "Message resource could not be loaded: " + resourceName
                            + ". Safe technical fallbacks will be used.", exception);
            return new YamlConfiguration();
        }
    }

    /**
     * Returns null when the resource is absent or fails to load. The constructor then skips that
     * language, so configuring it falls back to English in applyLanguage.
     */
    private @Nullable YamlConfiguration loadOptionalMessages(String resourceName) {
        InputStream stream = plugin.getResource(resourceName);
        if (stream == null) {
            plugin.getLogger().warning("Message resource " + resourceName + " is unavailable. Falling back to English.");
            return null;
        }
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(reader);
        } catch (Exception exception) {
            plugin.getLogger().log(Level.WARNING,
                    "Message resource " + resourceName + " could not be loaded. Falling back to English.", exception);
            return null;
        }
    }
}
