/*
 * Tests MessageManager with TestServer and player objects that each carry a locale and record the
 * messages they receive. It checks per-recipient language, how messages.yml is created and filled
 * with new keys, fallback and placeholder filling, and the stripping of formatting codes for
 * Bedrock players.
 */
package me.vallario.privatechest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

class MessageManagerTest {

    /**
     * The prefix exactly as it is sent, with '&' already turned into section-sign colour codes.
     */
    private static final String PREFIX = "\u00a77[\u00a76PrivateChest\u00a77] ";

    @TempDir
    File folder;

    @Test
    void freshInstallSpeaksEachRecipientsLanguage() throws Exception {
        // With use-player-locale on, the en_US player is answered in English, while the console,
        // which has no player locale, gets the configured Spanish.
        TestServer t = new TestServer(folder).config("language: es", "use-player-locale: true");
        MessageManager messages = t.enable().getMessageManager();
        StandInPlayer english = new StandInPlayer("Alex", UUID.randomUUID(), "en_US");

        messages.send(english, "chest-locked", "owner", "Steve");
        messages.send(t.server.getConsoleSender(), "chest-locked", "owner", "Steve");
        t.disable();

        assertEquals(List.of(PREFIX + "\u00a7cThis container is locked by \u00a7eSteve\u00a7c."), english.getReceived());
        assertEquals(PREFIX + "\u00a7cEste contenedor est\u00e1 protegido por \u00a7eSteve\u00a7c.",
                messages.getFor(t.server.getConsoleSender(), "chest-locked", "owner", "Steve"));
        // On a fresh install messages.yml is a copy of the configured language file, lang/es.yml.
        assertEquals(Files.readString(new File(t.dataFolder, "lang/es.yml").toPath()),
                Files.readString(new File(t.dataFolder, "messages.yml").toPath()));
        assertTrue(new File(t.dataFolder, "lang/en.yml").isFile());
    }

    @Test
    void messagesFileGainsNewKeysAndKeepsEditedOnes() throws Exception {
        // The existing greeting is kept and the missing chest-locked key is added. On the second
        // enable no key is missing, so the file is not saved again and every line, including the
        // comment, stays as written.
        TestServer t = new TestServer(folder).write("messages.yml", "greeting: '&aHello'");
        t.enable();
        t.disable();
        YamlConfiguration updated = YamlConfiguration.loadConfiguration(new File(t.dataFolder, "messages.yml"));
        assertEquals("&aHello", updated.getString("greeting"));
        assertEquals("&cThis container is locked by &e{owner}&c.", updated.getString("chest-locked"));

        List<String> edited = List.of("# mine", "chest-locked: 'Locked by {owner}'");
        t.write("messages.yml", edited.toArray(new String[0]));
        t.enable();
        t.disable();
        assertEquals(edited, Files.readAllLines(new File(t.dataFolder, "messages.yml").toPath()));
    }

    @Test
    void lookupFallsBackAndFillsPlaceholders() throws Exception {
        // use-prefix is off, so the expected strings below have no prefix.
        TestServer t = new TestServer(folder).config("use-player-locale: true", "use-prefix: false")
                .write("messages.yml", "only-base: '{a}-{b}'");
        MessageManager messages = t.enable().getMessageManager();
        t.disable();
        StandInPlayer argentine = new StandInPlayer("Sol", UUID.randomUUID(), "es_AR");

        // es_AR has no file of its own here and falls back to Spanish.
        assertEquals("\u00a7cEste contenedor est\u00e1 protegido por \u00a7eX\u00a7c.",
                messages.getFor(argentine, "chest-locked", "owner", "X"));
        // Pairs are applied in order: {a} becomes {b}, giving "{b}-{b}", and then both become "y",
        // giving "y-y".
        assertEquals("y-y", messages.getFor(argentine, "only-base", "a", "{b}", "b", "y"));
        // A null value empties its placeholder, and the trailing "unpaired" has no value, so it is
        // ignored; the result is "-z". A missing key gives "[nope]" in red.
        assertEquals("-z", messages.get("only-base", "a", null, "b", "z", "unpaired"));
        assertEquals("\u00a7c[nope]", messages.get("nope"));
    }

    @Test
    void bedrockPlayersGetNoStrikethroughOrUnderline() throws Exception {
        // '&m' is strikethrough and '&N' underline; the expected Java output shows '&N' sent as
        // the lowercase code.
        TestServer t = new TestServer(folder).write("messages.yml", "chest-locked: '&mgone&r &Nby {owner}'");
        MessageManager messages = t.enable().getMessageManager();
        t.disable();
        StandInPlayer java = new StandInPlayer("Java", new UUID(1L, 2L), "en_US");
        StandInPlayer bedrock = new StandInPlayer("Bedrock", new UUID(0L, 2L), "en_US");

        messages.sendRaw(java, "chest-locked", "owner", "Steve");
        // Both calls use sendRaw, and the expected lists show no prefix on either. The assertions
        // show that the second player is handled as Bedrock: the m and n codes are dropped and the
        // §r reset is kept.
        messages.sendRaw(bedrock, "chest-locked", "owner", "Steve");

        assertEquals(List.of("\u00a7mgone\u00a7r \u00a7nby Steve"), java.getReceived());
        assertEquals(List.of("gone\u00a7r by Steve"), bedrock.getReceived());
    }
}
