// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Reads and writes a section tree as YAML through SnakeYAML. Item stacks and potion effects are
 * written as maps whose "==" key names their class, and read back into objects.
 */
public final class YamlConfiguration extends ConfigurationSection {
    private static final String TYPE_KEY = "==";
    private static final String ITEM = "org.bukkit.inventory.ItemStack";
    private static final String EFFECT = "org.bukkit.potion.PotionEffect";

    public String saveToString() {
        if (values.isEmpty()) {
            return "";
        }
        final DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return new Yaml(options).dump(plain(this));
    }

    /**
     * Comments in the text are not kept, so a later save writes none, while Bukkit's
     * YamlConfiguration keeps them by default.
     */
    public void loadFromString(final String contents) throws InvalidConfigurationException {
        final Object root;
        try {
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (final YAMLException exception) {
            throw new InvalidConfigurationException("Invalid YAML: " + exception.getMessage(), exception);
        }
        if (root != null && !(root instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a map", null);
        }
        values.clear();
        if (root != null) {
            ((Map<?, ?>) root).forEach((key, value) -> set(String.valueOf(key), object(value)));
        }
    }

    public void load(final File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void save(final File file) throws IOException {
        if (file.getParentFile() != null) {
            Files.createDirectories(file.getParentFile().toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** A missing file gives an empty configuration; an unreadable one is logged and gives one too. */
    public static YamlConfiguration loadConfiguration(final File file) {
        final YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(file);
        } catch (final FileNotFoundException | NoSuchFileException missing) {
            return configuration;
        } catch (final IOException | InvalidConfigurationException exception) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, exception);
        }
        return configuration;
    }

    public static YamlConfiguration loadConfiguration(final Reader reader) {
        final YamlConfiguration configuration = new YamlConfiguration();
        try {
            final StringWriter text = new StringWriter();
            reader.transferTo(text);
            configuration.loadFromString(text.toString());
        } catch (final IOException | InvalidConfigurationException exception) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", exception);
        }
        return configuration;
    }

    private static Object plain(final Object value) {
        if (value instanceof ConfigurationSection section) {
            final Map<String, Object> map = new LinkedHashMap<>();
            section.getKeys(false).forEach(key -> map.put(key, plain(section.get(key))));
            return map;
        }
        if (value instanceof List<?> list) {
            final List<Object> result = new ArrayList<>();
            list.forEach(element -> result.add(plain(element)));
            return result;
        }
        // Only type and amount are written, with no item meta or data version, unlike Bukkit's
        // ItemStack serialization.
        if (value instanceof ItemStack item) {
            final Map<String, Object> map = new LinkedHashMap<>();
            map.put(TYPE_KEY, ITEM);
            map.put("type", item.getType().name());
            map.put("amount", item.getAmount());
            return map;
        }
        // Only type, duration and amplifier are written, while Bukkit's PotionEffect also writes
        // its ambient and particle flags.
        if (value instanceof PotionEffect effect) {
            final Map<String, Object> map = new LinkedHashMap<>();
            map.put(TYPE_KEY, EFFECT);
            map.put("effect", effect.getType().name());
            map.put("duration", effect.getDuration());
            map.put("amplifier", effect.getAmplifier());
            return map;
        }
        return value;
    }

    private static Object object(final Object value) {
        // Only these two classes are rebuilt. A map tagged with any other class stays a plain map
        // and becomes a section, where Bukkit builds any registered ConfigurationSerializable
        // class. An item map must hold amount here, while Bukkit takes 1 when it is absent.
        if (value instanceof Map<?, ?> map && ITEM.equals(map.get(TYPE_KEY))) {
            return new ItemStack(Material.valueOf(String.valueOf(map.get("type"))), ((Number) map.get("amount")).intValue());
        }
        if (value instanceof Map<?, ?> map && EFFECT.equals(map.get(TYPE_KEY))) {
            return new PotionEffect(new PotionEffectType(String.valueOf(map.get("effect"))),
                    ((Number) map.get("duration")).intValue(), ((Number) map.get("amplifier")).intValue());
        }
        if (value instanceof Map<?, ?> map) {
            final Map<String, Object> result = new LinkedHashMap<>();
            map.forEach((key, element) -> result.put(String.valueOf(key), object(element)));
            return result;
        }
        if (value instanceof List<?> list) {
            final List<Object> result = new ArrayList<>();
            list.forEach(element -> result.add(object(element)));
            return result;
        }
        return value;
    }
}
