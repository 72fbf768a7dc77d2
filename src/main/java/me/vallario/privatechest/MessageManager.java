package me.vallario.privatechest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Loads and formats every player-facing string in the plugin.
 *
 * All text lives in language files rather than in code:
 *
 *   messages.yml      always loaded, the server's default language. If the file
 *                     does not exist yet it is created from the bundled copy of
 *                     the language named by the "language" config option.
 *   lang/<code>.yml   optional extra languages, used only when "use-player-locale"
 *                     is true. Each player is shown messages in the client language
 *                     they have selected.
 *
 * Keys missing from a language file fall back to messages.yml, so a translation
 * can cover only some messages. Placeholders use {name} syntax:
 *
 *     send(player, "chest-locked", "owner", name);
 *     send(player, "something-else");
 *
 * {@code &} colour codes are translated each time a message is looked up.
 */
public class MessageManager {

    private static final String[] BUNDLED_LANGUAGES = {"en", "es"};
    private static final String FALLBACK_LANGUAGE = "en";

    private final PrivateChest plugin;

    /** Always present: the messages in the default language. */
    private FileConfiguration base;

    /** lang/<code>.yml, keyed by language code. Empty when per-player locale is off. */
    private Map<String, FileConfiguration> languages = new HashMap<>();

    private String defaultLanguage = FALLBACK_LANGUAGE;
    private boolean usePlayerLocale;

    private boolean usePrefix;
    private String prefix;

    public MessageManager(PrivateChest plugin) {
        this.plugin = plugin;
        load();
    }

    private void load() {
        defaultLanguage = normalizeLanguage(
                plugin.getConfig().getString("language", FALLBACK_LANGUAGE));
        usePlayerLocale = plugin.getConfig().getBoolean("use-player-locale", false);

        // Extraction runs before messages.yml is created, and both copy from the same bundled
        // resources, so a fresh install ends up with lang/<code>.yml and messages.yml in the
        // configured language.
        extractBundledLanguages();
        ensureBaseFileExists();

        // Update messages.yml from the bundled resource of the default language.
        FileUtil.updateConfigFrom(plugin, "messages.yml", languageResource(defaultLanguage));

        base = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));
        // The reload replaces the whole map, so files deleted from lang disappear and turning
        // per-player locale off clears every extra language.
        languages = usePlayerLocale ? loadLanguageFolder() : Collections.emptyMap();

        if (usePlayerLocale) {
            plugin.getLogger().info("[Messages] Per-player languages enabled: "
                    + (languages.isEmpty() ? "none found" : String.join(", ", languages.keySet()))
                    + ". messages.yml fills any gaps.");
        }

        loadPrefixSettings();
    }

    /**
     * Writes the plugin's bundled language files out to the lang folder in the
     * plugin's data folder, skipping files that already exist.
     */
    private void extractBundledLanguages() {
        File langFolder = new File(plugin.getDataFolder(), "lang");
        if (!langFolder.exists() && !langFolder.mkdirs()) {
            plugin.getLogger().warning("[Messages] Could not create the lang folder.");
            return;
        }

        for (String language : BUNDLED_LANGUAGES) {
            File target = new File(langFolder, language + ".yml");
            // Existing files are never overwritten, so edits server owners make to lang files
            // survive restarts and reloads.
            if (target.exists()) continue;

            try (InputStream in = plugin.getResource(languageResource(language))) {
                // A language in BUNDLED_LANGUAGES with no resource in the JAR is skipped without a
                // warning.
                if (in != null) Files.copy(in, target.toPath());
            } catch (IOException e) {
                plugin.getLogger().warning("[Messages] Could not write lang/" + language
                        + ".yml: " + e.getMessage());
            }
        }
    }

    /**
     * messages.yml is the base layer, so it has to exist. On a fresh install it does
     * not, and is created from whichever bundled language is configured.
     */
    private void ensureBaseFileExists() {
        File target = new File(plugin.getDataFolder(), "messages.yml");
        if (target.exists()) return;

        String resource = languageResource(defaultLanguage);
        try (InputStream in = plugin.getResource(resource)) {
            if (in == null) {
                plugin.getLogger().warning("[Messages] No bundled language '"
                        + defaultLanguage + "'. Falling back to " + FALLBACK_LANGUAGE + ".");
                // If the fallback resource is also missing, messages.yml stays absent and every
                // lookup returns the missing-key marker.
                try (InputStream fallback = plugin.getResource(languageResource(FALLBACK_LANGUAGE))) {
                    if (fallback != null) Files.copy(fallback, target.toPath());
                }
                return;
            }
            Files.copy(in, target.toPath());
            plugin.getLogger().info("[Messages] Created messages.yml from the '"
                    + defaultLanguage + "' translation.");
        } catch (IOException e) {
            plugin.getLogger().severe("[Messages] Could not create messages.yml: " + e.getMessage());
        }
    }

    private Map<String, FileConfiguration> loadLanguageFolder() {
        Map<String, FileConfiguration> loaded = new HashMap<>();
        File langFolder = new File(plugin.getDataFolder(), "lang");
        File[] files = langFolder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (files == null) return loaded;

        for (File file : files) {
            // Strips the four-character ".yml" suffix; the filter accepts any case, so "ES.YML"
            // loads as "es". Two files that normalize to the same code keep whichever the listing
            // returns last.
            String code = normalizeLanguage(file.getName().substring(0, file.getName().length() - 4));
            loaded.put(code, YamlConfiguration.loadConfiguration(file));
        }
        return loaded;
    }

    private void loadPrefixSettings() {
        FileConfiguration config = plugin.getConfig();
        usePrefix = config.getBoolean("use-prefix", true);
        // The prefix is colour-translated once at load time, while message text is translated on
        // every lookup.
        prefix = translate(config.getString("prefix", "&7[&6PrivateChest&7] "));
    }

    public void reload() {
        load();
    }

    /** Language codes loaded from the lang folder; empty when per-player locale is off. */
    public Set<String> getAvailableLanguages() {
        // Returns a copy, so callers cannot change the loaded languages; iteration order follows
        // the HashMap, not load order.
        return new LinkedHashSet<>(languages.keySet());
    }

    // ---- Sending messages -----------------------------------------------------

    /**
     * Sends a message, converting it for Bedrock players when applicable.
     */
    public void send(CommandSender recipient, String key, Object... placeholders) {
        if (recipient == null) return;
        // Placeholders are applied after colour translation, so '&' codes inside placeholder
        // values stay literal.
        deliver(recipient, resolve(key, recipient, true), placeholders);
    }

    /** Sends a message without the plugin prefix, even if use-prefix is on. */
    public void sendRaw(CommandSender recipient, String key, Object... placeholders) {
        if (recipient == null) return;
        deliver(recipient, resolve(key, recipient, false), placeholders);
    }

    /**
     * Sends a message from just a raw String (useful for messages built at runtime).
     */
    public void sendText(CommandSender recipient, String text) {
        if (recipient == null || text == null) return;
        // Text is sent as given: no colour translation and no prefix, only Bedrock adaptation.
        recipient.sendMessage(adaptFor(recipient, text));
    }

    private void deliver(CommandSender recipient, String message, Object... placeholders) {
        recipient.sendMessage(adaptFor(recipient, applyPlaceholders(message, placeholders)));
    }

    /** Returns the message for a key (with prefix if enabled), placeholders applied. */
    public String get(String key, Object... placeholders) {
        // Without a recipient the lookup always uses messages.yml and the result is not adapted
        // for Bedrock.
        return applyPlaceholders(resolve(key, null, true), placeholders);
    }

    /** Returns the message without the prefix. */
    public String raw(String key, Object... placeholders) {
        return applyPlaceholders(resolve(key, null, false), placeholders);
    }

    /** Returns the message for one recipient, so their language is used. */
    public String getFor(CommandSender recipient, String key, Object... placeholders) {
        return applyPlaceholders(resolve(key, recipient, true), placeholders);
    }

    /** Like {@link #getFor} but without the prefix. */
    public String rawFor(CommandSender recipient, String key, Object... placeholders) {
        return applyPlaceholders(resolve(key, recipient, false), placeholders);
    }

    /** Returns the raw string for a key without the prefix prepended, or null if missing. */
    public String rawOrNull(String key) {
        String value = lookup(key, null);
        // Blank values count as missing here, unlike has(), which is true for any key present even
        // if empty.
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return translate(value);
    }

    public boolean has(String key) {
        return lookup(key, null) != null;
    }

    // ---- Lookup ---------------------------------------------------------------

    public List<String> rawList(String key) {
        // Lists are read only from messages.yml; player language files are never consulted for
        // them.
        List<String> values = base == null ? null : base.getStringList(key);
        if (values == null || values.isEmpty()) return Collections.emptyList();

        List<String> translated = new ArrayList<>(values.size());
        for (String value : values) translated.add(translate(value));
        return translated;
    }

    private String resolve(String key, CommandSender recipient, boolean withPrefix) {
        String value = lookup(key, recipient);
        if (value == null) return missing(key);

        String translated = translate(value);
        // The prefix goes in front of the already-translated text and before placeholders are
        // applied, so a placeholder value can never change the prefix.
        return (withPrefix && usePrefix) ? prefix + translated : translated;
    }

    /**
     * Finds the raw (untranslated) string for a key in the recipient's language.
     *
     * Each layer falls through to the next one below if it does not have the key:
     * the player's language file, then messages.yml. Returns null only when no
     * layer has the key at all.
     */
    private String lookup(String key, CommandSender recipient) {
        // The console and other non-player senders always read messages.yml, as does every player
        // when per-player locale is off.
        if (usePlayerLocale && recipient instanceof Player) {
            FileConfiguration localeFile = languages.get(languageOf((Player) recipient));
            if (localeFile != null) {
                String value = localeFile.getString(key);
                // A key present in the locale file wins even when its value is empty; only an
                // absent key falls through to messages.yml.
                if (value != null) return value;
            }
        }
        // Null here makes resolve log a warning and show the key in red instead of failing the
        // send.
        return base == null ? null : base.getString(key);
    }

    /**
     * Works out which loaded language to use for a player.
     *
     * Tries the exact client locale (e.g. "es_ar") first, then the language part
     * before the '_', and otherwise uses the default language.
     */
    private String languageOf(Player player) {
        String locale = player.getLocale();
        if (locale == null || locale.isEmpty()) return defaultLanguage;

        String normalized = normalizeLanguage(locale);
        // With "es_ar" loaded, "es_AR" matches it exactly; with only "es" loaded, it falls back to
        // "es" at the separator below.
        if (languages.containsKey(normalized)) return normalized;

        int separator = normalized.indexOf('_');
        // Requiring a position above zero means a locale such as "_x" never tries an empty
        // language code.
        if (separator > 0) {
            String languageOnly = normalized.substring(0, separator);
            if (languages.containsKey(languageOnly)) return languageOnly;
        }
        // The default language may not exist in the lang map; lookup then finds no file and uses
        // messages.yml, which is written in that language anyway.
        return defaultLanguage;
    }

    private static String normalizeLanguage(String value) {
        // Null maps to FALLBACK_LANGUAGE, so a missing config value and an absent locale resolve the
        // same way.
        return value == null ? FALLBACK_LANGUAGE : value.trim().toLowerCase(Locale.ROOT);
    }

    private static String languageResource(String language) {
        return "lang/" + language + ".yml";
    }

    private String missing(String key) {
        plugin.getLogger().warning("Missing message key '" + key + "'. Check messages.yml.");
        return ChatColor.RED + "[" + key + "]";
    }

    // ---- Formatting -----------------------------------------------------------

    /** Replaces {name} placeholders with their values. Extra args are ignored. */
    private String applyPlaceholders(String message, Object... placeholders) {
        if (message == null || placeholders == null || placeholders.length == 0) {
            return message;
        }
        // An odd count only logs a warning; the loop below uses complete pairs and drops the final
        // unpaired argument.
        if (placeholders.length % 2 != 0) {
            plugin.getLogger().warning("Placeholder list is not in name/value pairs: "
                    + placeholders.length + " argument(s) given.");
        }

        String result = message;
        // Replacement runs in argument order on the growing result, so a value that contains a
        // later "{name}" is itself replaced. For example, ("a", "{b}", "b", "x") turns "{a}" into
        // "x".
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            Object name = placeholders[i];
            Object value = placeholders[i + 1];
            if (name == null) continue;
            // A null value removes the placeholder; an unknown name leaves the text unchanged.
            result = result.replace("{" + name + "}", value == null ? "" : String.valueOf(value));
        }
        return result;
    }

    // ---- Bedrock conversion ---------------------------------------------------

    /**
     * Converts a message for the recipient if they are a Bedrock player.
     *
     * When the Bedrock bridge is not available every message is returned
     * unchanged.
     */
    public String adaptFor(CommandSender recipient, String message) {
        if (!(recipient instanceof Player) || message == null) {
            return message;
        }

        BedrockUtils bedrock = plugin.getBedrockUtils();
        // A null utility or an unavailable bridge means Java formatting is sent to every player.
        if (bedrock == null || !bedrock.isBridgeAvailable()) return message;
        if (!bedrock.isBedrockPlayer((Player) recipient)) return message;

        return bedrock.adaptMessage(message);
    }

    /** Translates {@code &} colour codes into Minecraft legacy format. */
    private String translate(String text) {
        return text == null ? "" : ChatColor.translateAlternateColorCodes('&', text);
    }

    /** Loads a bundled YAML resource, or null if it is not present in the JAR. */
    static FileConfiguration readBundled(PrivateChest plugin, String resource) {
        try (InputStream in = plugin.getResource(resource)) {
            if (in == null) return null;
            // Reading explicitly as UTF-8 keeps accented translations intact regardless of the
            // platform's default charset.
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return YamlConfiguration.loadConfiguration(reader);
            }
        } catch (IOException e) {
            // I/O errors are reported to callers the same way as a missing resource.
            return null;
        }
    }
}
