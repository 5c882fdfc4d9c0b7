/*
 * Checks Settings.validate, ConfigStore and MessageStyle.parse against exact expected results. The
 * store test runs in order: a save, then reloads through fresh stores, then the path turned into a
 * directory so the next write fails, and last a hand-written bad file.
 */
package com.raldaro.discordrelay;

import static org.junit.jupiter.api.Assertions.*;

import com.raldaro.discordrelay.MessageStyle.Span;

import java.io.IOException;
import java.nio.file.*;
import java.util.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on: validation, the settings file, and template styling. */
class RulesTest {
    @Test void validateKeepsDefaultsTrimsAndRejects() {
        Map<String, String> values = Settings.validate(Settings.SERVER, Map.of("pollSeconds", "5 ", "discordFormat", " {message} "));
        // pollSeconds loses its trailing space, while discordFormat keeps its spaces.
        // minecraftToDiscord, which is not given, comes back as its default true.
        assertEquals(List.of("5", " {message} ", "true"), List.of(values.get("pollSeconds"), values.get("discordFormat"), values.get("minecraftToDiscord")));
        // Each map is validated on its own and must be refused, even the well-formed enabled=true;
        // the map's text labels any case that fails.
        for (Map<String, String> bad : List.of(Map.of("enabled", "True"), Map.of("pollSeconds", "31"), Map.of("commandRoleIds", "1,,2"), Map.of("chatChannelId", "007"),
                Map.of("unknown", "x"), Map.of("minecraftFormat", "{name}"), Map.of("serverPrefix", "\u200b"), Map.of("commandPrefix", "/mc"), Map.of("enabled", "true")))
            assertThrows(IllegalArgumentException.class, () -> Settings.validate(Settings.SERVER, bad), bad.toString());
    }

    @Test void configStoreFile(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("new/client.json");
        ConfigStore store = new ConfigStore(file, Settings.CLIENT);
        // A missing file, even in a missing folder, loads as the defaults.
        assertEquals(Settings.defaults(Settings.CLIENT), new ConfigStore(file, Settings.CLIENT).values());
        store.save(Map.of("playSound", "true"), 0, false);
        // The first save moved the revision to 1, so a save quoting 0 is refused; the same empty
        // map with revision 1 gets as far as the write below.
        assertThrows(IllegalArgumentException.class, () -> store.save(Map.of(), 0, false));
        assertEquals("true", new ConfigStore(file, Settings.CLIENT).values().get("playSound"));
        // A failed write leaves the old values in force
        Files.delete(file);
        Files.createDirectory(file);
        assertThrows(IOException.class, () -> store.save(Map.of(), 1, false));
        assertEquals(List.of("true", 1L), List.of(store.values().get("playSound"), store.revision()));
        // A broken file: defaults, a problem naming it, no saving, and the file left as it is
        Path broken = Files.writeString(dir.resolve("server.json"), "{\"enabled\": \"yes\"}");
        ConfigStore server = new ConfigStore(broken, Settings.SERVER);
        // The message names the file, and names the setting by its label rather than by its key
        // enabled.
        assertTrue(server.problem().startsWith("server.json could not be used (Enable relay: invalid value.)"));
        assertEquals("false", server.values().get("enabled"));
        assertThrows(IllegalArgumentException.class, () -> server.save(Map.of(), 0, true));
        assertEquals("{\"enabled\": \"yes\"}", Files.readString(broken));
    }

    @Test void templateTagsStyleOnlyTheTemplate() {
        // Only the template's tags apply. The name's gold tag and the message's bold tag with
        // {name} stay as text, and bogus stays literal. reset falls back to gray, newline becomes
        // its own span, and green keeps the earlier italic.
        assertEquals(List.of(new Span("<gold>N", "red", true, false), new Span(": <bogus><bold>{name}", "gray", false, false),
                        new Span("\n", "gray", false, false), new Span("x", "green", false, true)),
                MessageStyle.parse("<red><bold>{name}<reset>: <bogus>{message}<newline><italic><green>x", "<gold>N", "<bold>{name}", "gray"));
    }
}
